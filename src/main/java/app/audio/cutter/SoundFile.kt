/*
 * Holds the frame tables that every format reader fills, and the operations shared on them. create
 * picks a Factory by the file's lowercase extension, builds a reader, attaches the listener and
 * calls readFile. readFile fills the tables through setFrames and reports through progress.
 * frameByteOffset and writeFile read the tables afterwards. The three tables run in parallel,
 * indexed by frame number, and BitReader serves the readers' gain parsing.
 */
package app.audio.cutter

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.Locale

/**
 * The audio cutter's view of one audio file: where each compressed frame lies in the file and how
 * loud it is (the frame's global gain, or the peak of a PCM block), found without decoding. The
 * waveform is drawn from frameGains, and a cut is written by copying whole frames.
 */
abstract class SoundFile {
    var file: File? = null
        protected set
    var progressListener: ProgressListener? = null
    var numFrames = 0
        protected set
    var sampleRate = 0
        protected set
    var channels = 0
        protected set
    var samplesPerFrame = 0
        protected set
    var frameOffsets = IntArray(0)
        protected set
    var frameLens = IntArray(0)
        protected set
    var frameGains = IntArray(0)
        protected set

    /**
     * Byte offset of a frame in the file, or of the end of the last frame for frame == numFrames.
     * A negative value means the frames cannot be played as a plain byte slice of the file.
     */
    open fun frameByteOffset(frame: Int): Int {
        // A negative frame, or a file with no frames, has no offset.
        if (frame < 0 || numFrames == 0) return -1
        // Any frame at or past the end maps to the end of the last frame; e.g. a last frame at 517
        // with length 418 gives 935.
        if (frame >= numFrames) return frameOffsets[numFrames - 1] + frameLens[numFrames - 1]
        return frameOffsets[frame]
    }

    /**
     * Writes frames startFrame until startFrame + numFrames to out. The base form copies the
     * frames' bytes one after the other, which is a valid stream for MP3 and ADTS.
     */
    open fun writeFile(out: File, startFrame: Int, numFrames: Int) {
        RandomAccessFile(file, "r").use { input ->
            FileOutputStream(out).use { output ->
                var buffer = ByteArray(4096)
                for (i in frameRange(startFrame, numFrames)) {
                    // The buffer grows to the largest frame seen so far, so 4096 is only a
                    // starting size.
                    if (frameLens[i] > buffer.size) buffer = ByteArray(frameLens[i])
                    input.seek(frameOffsets[i].toLong())
                    input.readFully(buffer, 0, frameLens[i])
                    output.write(buffer, 0, frameLens[i])
                }
            }
        }
    }

    /**
     * Clamps both ends to 0..numFrames, so a start past the end or a negative count gives an empty
     * range; e.g. with 50 frames, start 40 and count 20 give 40 until 50.
     */
    protected fun frameRange(startFrame: Int, count: Int): IntRange =
        startFrame.coerceIn(0, numFrames) until (startFrame + count).coerceIn(0, numFrames)

    /** Fills the frame tables from lists gathered while reading. */
    protected fun setFrames(offsets: List<Int>, lens: List<Int>, gains: List<Int>) {
        // numFrames is taken from offsets alone, so callers pass three lists of equal length.
        numFrames = offsets.size
        frameOffsets = offsets.toIntArray()
        frameLens = lens.toIntArray()
        frameGains = gains.toIntArray()
    }

    /** Reports progress; false from the listener stops the reading. */
    protected fun progress(fraction: Double): Boolean = progressListener?.onProgress(fraction) ?: true

    /** Receives the fraction read so far; returning false cancels the reading. */
    interface ProgressListener {
        fun onProgress(fraction: Double): Boolean
    }

    companion object {
        /**
         * Checked in this order, and the first factory that lists the extension wins.
         */
        private val factories = arrayOf<AudioFile.Factory>(Mp3AudioFile, AacAudioFileFactory(), WavAudioFile)

        /**
         * Reads the file at path with the reader for its extension. Returns null when no reader
         * takes the extension; throws when the file can't be read or holds no frames.
         */
        @JvmStatic
        fun create(path: String, listener: ProgressListener): SoundFile? {
            val f = File(path)
            if (!f.exists()) throw FileNotFoundException(path)
            // A name without a dot gives an empty extension.
            val extension = f.name.substringAfterLast('.', "").lowercase(Locale.ROOT)
            val factory = factories.firstOrNull { extension in it.getSupportedExtensions() } ?: return null
            val sound = factory.create()
            sound.progressListener = listener
            sound.readFile(f)
            return sound
        }

        /** Length of an ID3v2 tag at offset, 0 if there is none. */
        @JvmStatic
        fun id3Length(data: ByteArray, offset: Int): Int {
            if (data.size < offset + 10 || data[offset] != 'I'.code.toByte() || data[offset + 1] != 'D'.code.toByte() ||
                data[offset + 2] != '3'.code.toByte()) return 0
            var size = 0
            // Each of bytes 6..9 adds 7 bits to the size; e.g. 00 00 02 01 gives 2 * 128 + 1 =
            // 257, for a total length of 267.
            for (i in 6..9) size = (size shl 7) or (data[offset + i].toInt() and 0x7F)
            // Flag bit 0x10 in byte 5 marks a 10-byte footer after the tag.
            val footer = if (data[offset + 5].toInt() and 0x10 != 0) 10 else 0
            return 10 + size + footer
        }
    }
}

/**
 * A reader of one audio format. Each format has a Factory naming the extensions it reads.
 */
abstract class AudioFile : SoundFile() {
    /** Finds the frames of f; throws when f is not in this format. */
    abstract fun readFile(f: File)

    /**
     * SoundFile.create matches the lowercase extension, without its dot, against
     * getSupportedExtensions.
     */
    interface Factory {
        fun getSupportedExtensions(): Array<String>
        fun create(): AudioFile
    }
}

/** Reads bits from a byte array, most significant bit first. */
internal class BitReader(private val data: ByteArray, offset: Int, private val end: Int) {
    /**
     * The position is kept in bits as a Long and starts at the first bit of byte offset.
     */
    private var bit = offset * 8L

    fun read(n: Int): Int {
        var value = 0
        repeat(n) {
            val index = (bit shr 3).toInt()
            // Reading at or past end throws IndexOutOfBoundsException, which the gain parsers turn
            // into 0; skip never checks, so an overrun shows only on the next read.
            if (index >= end) throw IndexOutOfBoundsException()
            value = (value shl 1) or ((data[index].toInt() shr (7 - (bit and 7).toInt())) and 1)
            bit++
        }
        return value
    }

    fun skip(n: Int) {
        bit += n
    }
}
