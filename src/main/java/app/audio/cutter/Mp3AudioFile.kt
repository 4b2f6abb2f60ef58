/*
 * Scans an MP3 file's bytes for Layer III frame headers and records each frame's offset, length
 * and gain through setFrames. readFile skips an ID3v2 tag and checks headers with frameLength. It
 * drops a leading Xing, Info or VBRI frame and takes sample rate, channels and samples per frame
 * from the first sound frame. The companion serves as the format's Factory and exposes frameLength
 * to other callers.
 */
package app.audio.cutter

import java.io.File
import java.io.IOException

/**
 * Finds the MPEG audio Layer III frames of an MP3 file. A frame's gain is the largest global gain
 * of its granules, read from the side information; a granule that codes no bits (silence, or the
 * empty side channel of joint stereo) is left out.
 */
class Mp3AudioFile(listener: ProgressListener?) : AudioFile() {

    init {
        progressListener = listener
    }

    override fun readFile(f: File) {
        file = f
        val data = f.readBytes()
        val offsets = ArrayList<Int>()
        val lens = ArrayList<Int>()
        val gains = ArrayList<Int>()
        var pos = id3Length(data, 0)
        while (pos + 4 <= data.size) {
            val len = frameLength(data, pos)
            // A header must be followed by another one (or the end), so stray 0xFF bytes in a
            // tag or in junk between frames are not taken for frames.
            if (len <= 0 || pos + len > data.size ||
                (pos + len + 4 <= data.size && frameLength(data, pos + len) <= 0 && offsets.isEmpty())) {
                // The next-header check applies only before the first frame is accepted; once in
                // sync, a frame whose successor fails to parse is still kept.
                pos++
                continue
            }
            // Only the very first frame can be an info frame; it is skipped without being counted.
            if (offsets.isEmpty() && isInfoFrame(data, pos)) {
                pos += len
                continue
            }
            if (offsets.isEmpty()) {
                val b1 = data[pos + 1].toInt()
                val version = (b1 shr 3) and 3
                // RATES holds the MPEG-1 rates. The shift is 0 for version 3, 1 for version 2 and
                // capped at 2 for version 0; e.g. rate index 0 with version 2 gives 44100 shr 1 =
                // 22050.
                sampleRate = RATES[(data[pos + 2].toInt() shr 2) and 3] shr (3 - version).coerceAtMost(2)
                // Channel mode 3 is a single channel; every other mode carries two.
                channels = if ((data[pos + 3].toInt() shr 6) and 3 == 3) 1 else 2
                // MPEG-1 Layer III frames hold 1152 samples, MPEG-2 and 2.5 frames hold 576.
                samplesPerFrame = if (version == 3) 1152 else 576
            }
            offsets.add(pos)
            lens.add(len)
            gains.add(gain(data, pos, pos + len))
            pos += len
            if (offsets.size % 100 == 0 && !progress(pos.toDouble() / data.size)) break
        }
        if (offsets.isEmpty()) throw IOException("No MP3 frames in ${f.name}")
        setFrames(offsets, lens, gains)
    }

    /** The largest global_gain of the frame's granules and channels that carry data, 0 if none does. */
    private fun gain(data: ByteArray, pos: Int, end: Int): Int {
        val mpeg1 = (data[pos + 1].toInt() shr 3) and 3 == 3
        val mono = (data[pos + 3].toInt() shr 6) and 3 == 3
        // A protection bit of 0 means a 16-bit CRC follows the 4-byte header, which moves the side
        // information to byte 6.
        val crc = data[pos + 1].toInt() and 1 == 0
        val chans = if (mono) 1 else 2
        val bits = BitReader(data, pos + if (crc) 6 else 4, end)
        return try {
            // Skips main_data_begin, the private bits and, for MPEG-1, the scfsi bits: 9 + 3 + 8 =
            // 20 bits for MPEG-1 stereo, and 8 + 2 = 10 for MPEG-2 stereo.
            bits.skip(if (mpeg1) 9 + (if (mono) 5 else 3) + 4 * chans else 8 + chans)
            var max = 0
            // MPEG-1 has two granules per channel, MPEG-2 has one.
            repeat((if (mpeg1) 2 else 1) * chans) {
                val part23Length = bits.read(12)
                // big_values lies between part2_3_length and global_gain.
                bits.skip(9)
                val gain = bits.read(8)
                if (part23Length > 0) max = maxOf(max, gain)
                // A granule's remaining fields take 30 bits in MPEG-1 and 34 in MPEG-2, whose
                // scalefac_compress has 9 bits instead of 4 and which has no preflag.
                bits.skip(if (mpeg1) 30 else 34)
            }
            max
        } catch (e: IndexOutOfBoundsException) {
            0
        }
    }

    /** A Xing, Info or VBRI header frame carries no sound, only the stream's frame count. */
    private fun isInfoFrame(data: ByteArray, pos: Int): Boolean {
        val mpeg1 = (data[pos + 1].toInt() shr 3) and 3 == 3
        val mono = (data[pos + 3].toInt() shr 6) and 3 == 3
        // Xing and Info tags follow the side information, whose size depends on version and
        // channel mode; VBRI always sits 32 bytes after the header.
        val side = if (mpeg1) (if (mono) 17 else 32) else (if (mono) 9 else 17)
        return tagAt(data, pos + 4 + side) in INFO_TAGS || tagAt(data, pos + 36) == "VBRI"
    }

    /**
     * Past the end it returns an empty string, so a short file never matches a tag.
     */
    private fun tagAt(data: ByteArray, at: Int): String =
        if (at + 4 <= data.size) String(data, at, 4, Charsets.ISO_8859_1) else ""

    companion object : Factory {
        private val INFO_TAGS = setOf("Xing", "Info")
        private val RATES = intArrayOf(44100, 48000, 32000, 0)
        private val BITRATES_V1 = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)
        private val BITRATES_V2 = intArrayOf(0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0)

        /** Length in bytes of the Layer III frame whose header is at pos, 0 if none is there. */
        @JvmStatic
        fun frameLength(data: ByteArray, pos: Int): Int {
            if (pos + 4 > data.size || data[pos].toInt() and 0xFF != 0xFF) return 0
            val b1 = data[pos + 1].toInt() and 0xFF
            val b2 = data[pos + 2].toInt() and 0xFF
            val version = (b1 shr 3) and 3
            // Rejects a missing 3-bit sync, the reserved version 1 and any layer other than Layer
            // III (layer bits 01).
            if (b1 and 0xE0 != 0xE0 || version == 1 || (b1 shr 1) and 3 != 1) return 0
            // Bitrate index 0 (free format) and index 15 map to 0 and are rejected below.
            val bitrate = (if (version == 3) BITRATES_V1 else BITRATES_V2)[b2 shr 4]
            val rate = RATES[(b2 shr 2) and 3] shr (3 - version).coerceAtMost(2)
            if (bitrate == 0 || rate == 0) return 0
            val padding = (b2 shr 1) and 1
            // The length is 144 times the bitrate over the rate for MPEG-1 and 72 times for
            // MPEG-2, with the bitrate in kbit/s, plus the padding byte; e.g. 128 kbit/s at 44100
            // gives 144000 * 128 / 44100 = 417 bytes.
            return (if (version == 3) 144000 else 72000) * bitrate / rate + padding
        }

        override fun getSupportedExtensions() = arrayOf("mp3")

        override fun create(): AudioFile = Mp3AudioFile(null)
    }
}
