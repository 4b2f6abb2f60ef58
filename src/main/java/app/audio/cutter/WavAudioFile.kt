/*
 * Reads a RIFF/WAVE file's chunks to find its PCM format and data, then splits the data into
 * blocks of samplesPerFrame sample frames. Each block's file offset, length and peak go into
 * setFrames. blockAlign and bitsPerSample are kept from the fmt chunk, because peak and writeFile
 * need them. A cut gets a fresh 44-byte header followed by the chosen blocks copied from the
 * source.
 */
package app.audio.cutter

import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Splits the PCM data of a WAV file into blocks of 1024 sample frames. A block's gain is its peak
 * amplitude on a 0..255 scale.
 */
class WavAudioFile(listener: ProgressListener?) : AudioFile() {
    private var blockAlign = 0
    private var bitsPerSample = 0

    init {
        progressListener = listener
    }

    override fun readFile(f: File) {
        file = f
        RandomAccessFile(f, "r").use { input ->
            val header = ByteArray(12)
            input.readFully(header)
            if (String(header, 0, 4, Charsets.ISO_8859_1) != "RIFF" || String(header, 8, 4, Charsets.ISO_8859_1) != "WAVE") {
                throw IOException("Not a WAV file: ${f.name}")
            }
            var dataStart = -1L
            var dataSize = 0L
            // Chunks are read only until data is found, so a fmt chunk that comes after data is
            // never seen and the file is rejected below.
            while (dataStart < 0 && input.filePointer + 8 <= input.length()) {
                val chunk = ByteArray(8)
                input.readFully(chunk)
                val id = String(chunk, 0, 4, Charsets.ISO_8859_1)
                // Chunk sizes are little-endian and unsigned.
                val size = ByteBuffer.wrap(chunk, 4, 4).order(ByteOrder.LITTLE_ENDIAN).int.toLong() and 0xFFFFFFFFL
                if (id == "fmt ") {
                    val fmt = ByteArray(16)
                    input.readFully(fmt)
                    val b = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN)
                    val format = b.short.toInt() and 0xFFFF
                    channels = b.short.toInt()
                    sampleRate = b.int
                    // The byte rate is skipped; writeFile recomputes it.
                    b.int
                    blockAlign = b.short.toInt()
                    bitsPerSample = b.short.toInt()
                    if (format != 1 && format != 0xFFFE) throw IOException("Not PCM: ${f.name}")
                    // Skips any fmt bytes past the first 16, plus the pad byte of an odd-sized
                    // chunk.
                    input.seek(input.filePointer + size - 16 + (size and 1))
                } else if (id == "data") {
                    dataStart = input.filePointer
                    // The data size is capped at what the file really holds.
                    dataSize = minOf(size, input.length() - dataStart)
                } else {
                    // Other chunks are skipped together with their pad byte.
                    input.seek(input.filePointer + size + (size and 1))
                }
            }
            if (dataStart < 0 || blockAlign <= 0 || channels <= 0) throw IOException("No PCM data in ${f.name}")
            samplesPerFrame = 1024
            // E.g. 16-bit stereo has blockAlign 4, so a full block is 4096 bytes.
            val frameBytes = samplesPerFrame * blockAlign
            val offsets = ArrayList<Int>()
            val lens = ArrayList<Int>()
            val gains = ArrayList<Int>()
            val block = ByteArray(frameBytes)
            var offset = 0L
            while (offset + blockAlign <= dataSize) {
                // The last block may be shorter and is rounded down to whole sample frames; e.g.
                // 1002 bytes left with blockAlign 4 give 1000.
                val len = minOf(frameBytes.toLong(), dataSize - offset).toInt() / blockAlign * blockAlign
                input.seek(dataStart + offset)
                input.readFully(block, 0, len)
                offsets.add((dataStart + offset).toInt())
                lens.add(len)
                gains.add(peak(block, len))
                offset += len
                if (offsets.size % 100 == 0 && !progress(offset.toDouble() / dataSize)) break
            }
            setFrames(offsets, lens, gains)
        }
    }

    /** Peak of the block's samples, each taken at 16-bit precision from its top two bytes. */
    private fun peak(block: ByteArray, len: Int): Int {
        val bytes = bitsPerSample / 8
        var max = 0
        var i = 0
        while (i + bytes <= len) {
            // 8-bit samples are unsigned, so they are recentred by 128 and then scaled to 16 bits;
            // wider samples use their top two bytes, with the high byte signed.
            val sample = if (bytes == 1) ((block[i].toInt() and 0xFF) - 128) shl 8
            else (block[i + bytes - 1].toInt() shl 8) or (block[i + bytes - 2].toInt() and 0xFF)
            max = maxOf(max, Math.abs(sample))
            i += bytes
        }
        // A 16-bit peak of up to 32768 shifted right by 7 gives 0..256, capped at 255; e.g. 10000
        // gives 78.
        return minOf(255, max shr 7)
    }

    /** PCM blocks can't be played without a header, so no byte slice of the file is offered. */
    override fun frameByteOffset(frame: Int): Int = -1

    /** Writes a plain 44-byte PCM header, then the chosen blocks. */
    override fun writeFile(out: File, startFrame: Int, numFrames: Int) {
        val range = frameRange(startFrame, numFrames)
        val dataLen = range.sumOf { frameLens[it] }
        RandomAccessFile(file, "r").use { input ->
            DataOutputStream(FileOutputStream(out).buffered()).use { output ->
                val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                // The RIFF size is 36 plus the data length, which is the 44-byte header minus the
                // 8 bytes of the RIFF id and size; the format is always written as 1.
                header.put("RIFF".toByteArray()).putInt(36 + dataLen).put("WAVEfmt ".toByteArray()).putInt(16)
                    .putShort(1).putShort(channels.toShort()).putInt(sampleRate).putInt(sampleRate * blockAlign)
                    .putShort(blockAlign.toShort()).putShort(bitsPerSample.toShort()).put("data".toByteArray()).putInt(dataLen)
                output.write(header.array())
                // A full block is the largest length a frame can have, so this buffer fits every
                // frame.
                val buffer = ByteArray(samplesPerFrame * blockAlign)
                for (i in range) {
                    input.seek(frameOffsets[i].toLong())
                    input.readFully(buffer, 0, frameLens[i])
                    output.write(buffer, 0, frameLens[i])
                }
            }
        }
    }

    companion object : Factory {
        override fun getSupportedExtensions() = arrayOf("wav")

        override fun create(): AudioFile = WavAudioFile(null)
    }
}
