/*
 * Reads an AAC file into the frame tables that SoundFile shares with the other readers, and writes
 * cuts back out. readFile takes the MP4 box walk when bytes 4..7 spell ftyp, and the ADTS header
 * scan otherwise. Both paths gather an offset, a length and a gain per frame and hand them to
 * setFrames. The MP4 path also keeps the sample description, and its presence switches
 * frameByteOffset and writeFile to MP4 behaviour. The companion's helpers read big-endian box
 * headers from the whole file held in memory and build new boxes for output.
 */
package app.audio.cutter

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Finds the AAC frames of an ADTS stream (.aac) or of the sound track of an MP4 file (.m4a). A
 * frame's gain is the global gain of its first channel element.
 */
class AacAudioFile(listener: ProgressListener?) : AudioFile() {
    /** The MP4 sample description box, kept to write an MP4 cut; null for ADTS. */
    private var sampleDescription: ByteArray? = null

    init {
        progressListener = listener
    }

    override fun readFile(f: File) {
        file = f
        val data = f.readBytes()
        // Each AAC frame decodes to 1024 samples in both containers, so this is set before
        // branching and both paths share it.
        samplesPerFrame = 1024
        // A 4-byte box size followed by the type ftyp marks an MP4 file; the length check keeps
        // the 4-byte slice inside the data.
        if (data.size >= 8 && String(data, 4, 4, Charsets.ISO_8859_1) == "ftyp") readMp4(data) else readAdts(data)
        // numFrames is 0 only when no frame was found at all, because a cancelled scan has already
        // kept its first hundred frames.
        if (numFrames == 0) throw IOException("No AAC frames in ${f.name}")
    }

    private fun readAdts(data: ByteArray) {
        val offsets = ArrayList<Int>()
        val lens = ArrayList<Int>()
        val gains = ArrayList<Int>()
        // Scanning starts after any ID3v2 tag at the start of the file.
        var pos = id3Length(data, 0)
        while (pos + 7 <= data.size) {
            val b1 = data[pos + 1].toInt() and 0xFF
            // The 13-bit frame length spans bytes 3..5 and includes the header itself; e.g. bytes
            // 0x01, 0x70, 0x20 give 2048 + 896 + 1 = 2945.
            val len = ((data[pos + 3].toInt() and 3) shl 11) or ((data[pos + 4].toInt() and 0xFF) shl 3) or
                ((data[pos + 5].toInt() and 0xFF) shr 5)
            // Mask 0xF6 keeps the sync bits and the two layer bits, which must be 0, and drops the
            // version and protection bits. A header also needs a length of at least its own 7
            // bytes and must fit in the data; anything else moves one byte on, so junk is skipped
            // byte by byte.
            if (data[pos].toInt() and 0xFF != 0xFF || b1 and 0xF6 != 0xF0 || len < 7 || pos + len > data.size) {
                pos++
                continue
            }
            if (offsets.isEmpty()) {
                // Sample rate and channel configuration come from the first accepted frame only; a
                // rate index of 13..15 gives 0.
                sampleRate = RATES[(data[pos + 2].toInt() shr 2) and 15]
                channels = ((data[pos + 2].toInt() and 1) shl 2) or ((data[pos + 3].toInt() and 0xFF) shr 6)
            }
            offsets.add(pos)
            lens.add(len)
            // With protection_absent 0, a 2-byte CRC follows the 7-byte header, so the raw data
            // block starts at 9 instead of 7.
            gains.add(gain(data, pos + if (b1 and 1 == 0) 9 else 7, pos + len))
            pos += len
            // Progress is reported every 100 frames as the fraction of bytes scanned; a false
            // return keeps the frames found so far.
            if (offsets.size % 100 == 0 && !progress(pos.toDouble() / data.size)) break
        }
        setFrames(offsets, lens, gains)
    }

    /** Reads the first sound track: sample sizes (stsz), chunk offsets (stco/co64), chunk map (stsc). */
    private fun readMp4(data: ByteArray) {
        // Uses the first trak under moov whose hdlr handler type (after 4 bytes of version/flags
        // and 4 of pre_defined) is soun; a file with none throws.
        val track = boxes(data, 0, data.size, "moov").flatMap { boxes(data, it.first, it.last, "trak") }.firstOrNull { trak ->
            path(data, trak, "mdia", "hdlr")?.let { String(data, it.first + 8, 4, Charsets.ISO_8859_1) } == "soun"
        } ?: throw IOException("No sound track")
        val mdhd = path(data, track, "mdia", "mdhd")!!
        // A version 1 mdhd has 64-bit creation and modification times, so its timescale sits at 20
        // instead of 12; that timescale is taken as the sample rate.
        sampleRate = int(data, mdhd.first + if (data[mdhd.first].toInt() == 1) 20 else 12)
        val stbl = path(data, track, "mdia", "minf", "stbl")!!
        val stsd = boxes(data, stbl.first, stbl.last, "stsd").first()
        // Copies the whole stsd box with its 8-byte header, so writeFile can emit it unchanged.
        sampleDescription = data.copyOfRange(stsd.first - 8, stsd.last)
        // Skips stsd's version/flags and entry count (8), the sample entry's box header (8), and
        // 16 bytes of reserved and reference fields to reach channelcount.
        channels = short(data, stsd.first + 8 + 8 + 16)
        val stsz = boxes(data, stbl.first, stbl.last, "stsz").first()
        // stsz holds version/flags, a size shared by all samples (0 when each sample has its own
        // entry from offset 12), then the sample count.
        val fixedSize = int(data, stsz.first + 4)
        val count = int(data, stsz.first + 8)
        val sizes = IntArray(count) { if (fixedSize != 0) fixedSize else int(data, stsz.first + 12 + 4 * it) }
        val co64 = boxes(data, stbl.first, stbl.last, "co64").firstOrNull()
        val stco = co64 ?: boxes(data, stbl.first, stbl.last, "stco").first()
        // co64 is preferred when present; its 8-byte entries are joined from two big-endian
        // halves, while stco's 4-byte entries are read unsigned.
        val chunkOffsets = LongArray(int(data, stco.first + 4)) {
            if (co64 != null) (int(data, stco.first + 8 + 8 * it).toLong() shl 32) or (int(data, stco.first + 12 + 8 * it).toLong() and 0xFFFFFFFFL)
            else int(data, stco.first + 8 + 4 * it).toLong() and 0xFFFFFFFFL
        }
        val stsc = boxes(data, stbl.first, stbl.last, "stsc").first()
        val entries = int(data, stsc.first + 4)
        val offsets = ArrayList<Int>(count)
        var sample = 0
        // Samples are laid out chunk by chunk: a chunk's first sample starts at the chunk offset
        // and each next one follows the previous size; e.g. a chunk at 1000 with samples of 300
        // and 310 bytes gives offsets 1000 and 1300.
        for (chunk in chunkOffsets.indices) {
            // The last stsc entry whose first chunk (1-based) is at or before this chunk applies.
            var perChunk = 0
            for (e in 0 until entries) if (int(data, stsc.first + 8 + 12 * e) <= chunk + 1) perChunk = int(data, stsc.first + 12 + 12 * e)
            // The frame tables store Int offsets, so the chunk offset is narrowed here.
            var offset = chunkOffsets[chunk].toInt()
            repeat(perChunk) {
                // Chunks may promise more samples than stsz lists; this guard stops at the last
                // listed sample.
                if (sample < count) {
                    offsets.add(offset)
                    offset += sizes[sample++]
                }
            }
        }
        val gains = ArrayList<Int>(offsets.size)
        for (i in offsets.indices) {
            // The gain read is clipped at the end of the data, so a sample running past it is
            // parsed only up to there.
            gains.add(gain(data, offsets[i], minOf(data.size, offsets[i] + sizes[i])))
            if (i % 100 == 99 && !progress(i.toDouble() / offsets.size)) break
        }
        // After a cancel, offsets and sizes are cut to the samples that got a gain, so the three
        // tables keep one length.
        setFrames(offsets.subList(0, gains.size), sizes.toList().subList(0, gains.size), gains)
    }

    /** global_gain of the first element of a raw AAC-LC data block. */
    private fun gain(data: ByteArray, start: Int, end: Int): Int {
        val bits = BitReader(data, start, end)
        return try {
            // The first 3 bits are the element id. 0 and 3 are a single-channel or LFE element,
            // whose 4-bit tag directly precedes global_gain; 1 is a channel pair; any other
            // element gives 0.
            when (bits.read(3)) {
                0, 3 -> bits.skip(4)
                1 -> {
                    bits.skip(4)
                    if (bits.read(1) == 1) {
                        // A common window: ics_info and the M/S mask come before the first gain.
                        bits.skip(1)
                        // window_sequence 2 means eight short windows, which use a 4-bit max_sfb
                        // and 7 grouping bits; each 0 bit starts a new group.
                        val eightShort = bits.read(2) == 2
                        bits.skip(1)
                        val maxSfb: Int
                        var groups = 1
                        if (eightShort) {
                            maxSfb = bits.read(4)
                            repeat(7) { if (bits.read(1) == 0) groups++ }
                        } else {
                            maxSfb = bits.read(6)
                            // predictor_data_present makes the length of the bits before the gain
                            // unknown here, so 0 is returned.
                            if (bits.read(1) == 1) return 0
                        }
                        // ms_mask_present 1 sends one mask bit per group and band; e.g. 3 groups
                        // with max_sfb 12 skip 36 bits.
                        if (bits.read(2) == 1) bits.skip(groups * maxSfb)
                    }
                }
                else -> return 0
            }
            // These 8 bits are global_gain, the method's result.
            bits.read(8)
        } catch (e: IndexOutOfBoundsException) {
            0
        }
    }

    /** MP4 samples lie anywhere in the file, so they can't be played as one byte slice. */
    override fun frameByteOffset(frame: Int): Int = if (sampleDescription != null) -1 else super.frameByteOffset(frame)

    /** ADTS frames are copied as they are; an MP4 cut gets its own single-track MP4 file. */
    override fun writeFile(out: File, startFrame: Int, numFrames: Int) {
        // Without a sample description the file is ADTS, and the base byte copy applies.
        val description = sampleDescription ?: return super.writeFile(out, startFrame, numFrames)
        val range = frameRange(startFrame, numFrames)
        val count = range.count()
        // Every timescale below is the sample rate and each sample lasts samplesPerFrame ticks, so
        // the duration is counted in samples; e.g. 430 frames give 440320.
        val duration = count * samplesPerFrame
        val ftyp = box("ftyp") { writeBytes("M4A "); writeInt(0); writeBytes("M4A mp42isom") }
        val stbl = box("stbl") {
            write(description)
            // stts: one run of count samples, each samplesPerFrame long.
            write(box("stts") { writeInt(0); writeInt(1); writeInt(count); writeInt(samplesPerFrame) })
            // stsc: from chunk 1 on, each chunk holds count samples of description 1, so every
            // sample sits in one chunk.
            write(box("stsc") { writeInt(0); writeInt(1); writeInt(1); writeInt(count); writeInt(1) })
            // stsz: no shared size, then one length per cut frame.
            write(box("stsz") { writeInt(0); writeInt(0); writeInt(count); for (i in range) writeInt(frameLens[i]) })
            // stco with one entry, written as 0 and patched once the size of moov is known.
            write(box("stco") { writeInt(0); writeInt(1); writeInt(0) })
        }
        val moov = box("moov") {
            write(box("mvhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(sampleRate); writeInt(duration)
                // Ends with next_track_ID 2, one past the single track's id 1.
                writeInt(0x00010000); writeShort(0x0100); write(ByteArray(10)); matrix(); write(ByteArray(24)); writeInt(2) })
            write(box("trak") {
                // Flags 7 mark the track as enabled, in the movie and in the preview; the track id
                // is 1.
                write(box("tkhd") { writeInt(7); writeInt(0); writeInt(0); writeInt(1); writeInt(0); writeInt(duration)
                    write(ByteArray(12)); writeShort(0x0100); writeShort(0); matrix(); writeInt(0); writeInt(0) })
                write(box("mdia") {
                    write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(sampleRate); writeInt(duration)
                        writeShort(0x55C4); writeShort(0) })
                    write(box("hdlr") { writeInt(0); writeInt(0); writeBytes("soun"); write(ByteArray(12)); writeBytes("SoundHandler\u0000") })
                    write(box("minf") {
                        write(box("smhd") { writeInt(0); writeInt(0) })
                        write(box("dinf") { write(box("dref") { writeInt(0); writeInt(1); write(box("url ") { writeInt(1) }) }) })
                        // stbl is the last box of minf, so stco's entry ends up as the last field
                        // of moov.
                        write(stbl)
                    })
                })
            })
        }
        // The one chunk starts right after the mdat header, which follows ftyp and moov.
        val chunkOffset = ftyp.size + moov.size + 8
        // stco is the last box of stbl and stbl ends the nesting, so stco's single entry is moov's
        // last 4 bytes.
        val stcoAt = moov.size - 4
        // Patched big-endian, matching how box writes every other int.
        moov[stcoAt] = (chunkOffset ushr 24).toByte()
        moov[stcoAt + 1] = (chunkOffset ushr 16).toByte()
        moov[stcoAt + 2] = (chunkOffset ushr 8).toByte()
        moov[stcoAt + 3] = chunkOffset.toByte()
        RandomAccessFile(file, "r").use { input ->
            DataOutputStream(FileOutputStream(out).buffered()).use { output ->
                output.write(ftyp)
                output.write(moov)
                // The mdat size covers its own 8-byte header plus every copied frame.
                output.writeInt(8 + range.sumOf { frameLens[it] })
                output.writeBytes("mdat")
                // Frames are copied in order, so they match the stsz lengths and the patched chunk
                // offset.
                for (i in range) {
                    val frame = ByteArray(frameLens[i])
                    input.seek(frameOffsets[i].toLong())
                    input.readFully(frame)
                    output.write(frame)
                }
            }
        }
    }

    private fun DataOutputStream.matrix() {
        for (v in intArrayOf(0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000)) writeInt(v)
    }

    companion object {
        /**
         * Indexed by the ADTS sampling_frequency_index; indexes 13 to 15 hold 0.
         */
        private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, 0, 0, 0)

        /** An MP4 box of the given type around what body writes. */
        private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
            // The body is written first, so the size field (8 plus the body's length) is known
            // before the header is written.
            val content = ByteArrayOutputStream()
            DataOutputStream(content).body()
            val result = ByteArrayOutputStream()
            DataOutputStream(result).apply { writeInt(8 + content.size()); writeBytes(type); write(content.toByteArray()) }
            return result.toByteArray()
        }

        /** Content ranges (start inclusive, end exclusive as last) of the boxes of one type in start..end. */
        private fun boxes(data: ByteArray, start: Int, end: Int, type: String): List<IntRange> {
            val found = ArrayList<IntRange>()
            var pos = start
            // Walks sibling boxes: size 1 means a 64-bit size follows the type, and size 0 means
            // the box runs to end.
            while (pos + 8 <= end) {
                var size = int(data, pos).toLong() and 0xFFFFFFFFL
                var header = 8
                if (size == 1L) {
                    size = (int(data, pos + 8).toLong() shl 32) or (int(data, pos + 12).toLong() and 0xFFFFFFFFL)
                    header = 16
                } else if (size == 0L) {
                    size = (end - pos).toLong()
                }
                // A size smaller than its own header, or one running past end, stops the walk and
                // returns what was found so far.
                if (size < header || pos + size > end) break
                // A range's last is the exclusive end, which callers pass back as end when they
                // search inside the box.
                if (String(data, pos + 4, 4, Charsets.ISO_8859_1) == type) found.add(IntRange(pos + header, (pos + size).toInt()))
                pos += size.toInt()
            }
            return found
        }

        private fun path(data: ByteArray, from: IntRange, vararg types: String): IntRange? {
            var box = from
            // Takes the first match for each type in turn; a missing step gives null.
            for (type in types) box = boxes(data, box.first, box.last, type).firstOrNull() ?: return null
            return box
        }

        /**
         * Reads a big-endian 32-bit value; the result is signed, so callers mask it with
         * 0xFFFFFFFFL for unsigned fields.
         */
        private fun int(data: ByteArray, at: Int): Int =
            ((data[at].toInt() and 0xFF) shl 24) or ((data[at + 1].toInt() and 0xFF) shl 16) or
                ((data[at + 2].toInt() and 0xFF) shl 8) or (data[at + 3].toInt() and 0xFF)

        private fun short(data: ByteArray, at: Int): Int = ((data[at].toInt() and 0xFF) shl 8) or (data[at + 1].toInt() and 0xFF)
    }
}
