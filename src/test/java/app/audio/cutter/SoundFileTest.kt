/*
 * Builds small audio files byte by byte in a temporary folder and opens each with
 * SoundFile.create. The files are MP3 behind an ID3 tag and a Xing frame, ADTS AAC, an MP4 with
 * its samples in two chunks, and 16-bit WAV. Each gain is planted at known bits, so the gains that
 * read back show which frames the parser found. Cuts made with writeFile(file, startFrame,
 * frameCount) are opened again; MP3 and WAV cuts are also measured with jaudiotagger.
 */
package app.audio.cutter

import app.core.base.audio.cutter.SeekTest
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import org.jaudiotagger.audio.AudioFileIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The cutter's frame reader over files written here: find frames and gains, cut a range, read it back. */
class SoundFileTest {

    @get:Rule
    val dir = TemporaryFolder()

    /**
     * Returns true on every call, so reading is never stopped.
     */
    private val keepReading = object : SoundFile.ProgressListener {
        override fun onProgress(fraction: Double) = true
    }

    /**
     * Writes the low count bits of value, highest first, starting bitOffset bits past byteOffset,
     * with bit 0 as the top bit of a byte. For example, bitOffset 18 lands in byte byteOffset + 2
     * under mask 0x20.
     */
    private fun setBits(data: ByteArray, byteOffset: Int, bitOffset: Int, count: Int, value: Int) {
        for (i in 0 until count) {
            val bit = bitOffset + i
            val index = byteOffset + bit / 8
            val mask = 0x80 shr (bit % 8)
            data[index] = if ((value shr (count - 1 - i)) and 1 == 1) (data[index].toInt() or mask).toByte()
            else (data[index].toInt() and mask.inv()).toByte()
        }
    }

    /**
     * A 104-byte MPEG-1 Layer III mono frame (the seek test's silent frame) whose first granule
     * codes a bit with the given global gain; the second, empty granule has gain 210.
     */
    private fun mp3Frame(gain: Int): ByteArray = SeekTest.silenceFrame.copyOf().also {
        // Works on a copy, so SeekTest.silenceFrame stays unchanged; bit offsets count from byte
        // 4.
        setBits(it, 4, 18, 12, 1)
        setBits(it, 4, 39, 8, gain)
        setBits(it, 4, 98, 8, 210)
    }

    private fun mp3(name: String, gains: List<Int>): File {
        val out = ByteArrayOutputStream()
        // An ID3v2 tag of 20 bytes, then a Xing header frame, then the sound frames.
        out.write(byteArrayOf('I'.code.toByte(), 'D'.code.toByte(), '3'.code.toByte(), 3, 0, 0, 0, 0, 0, 20))
        // Ten tag header bytes plus 20 filler bytes put the Xing frame at offset 30, the figure
        // the MP3 test adds.
        out.write(ByteArray(20) { 0xFF.toByte() })
        // A copy of the silent frame with "Xing" written at byte 21, so it is 104 bytes like the
        // sound frames.
        out.write(SeekTest.silenceFrame.copyOf().also { "Xing".toByteArray().copyInto(it, 21) })
        gains.forEach { out.write(mp3Frame(it)) }
        return dir.newFile(name).apply { writeBytes(out.toByteArray()) }
    }

    /** A 10-byte raw AAC block whose single channel element has the given global gain. */
    private fun aacBlock(gain: Int) = ByteArray(10).also { setBits(it, 0, 7, 8, gain) }

    private fun adts(gains: List<Int>): File {
        val out = ByteArrayOutputStream()
        for (g in gains) {
            // Each frame is a 7-byte header plus one 10-byte block. The length 17 is spread over
            // the header: bits 11 and up go into the fourth byte, bits 3-10 into the fifth, and
            // bits 0-2 into the top of the sixth.
            val len = 7 + 10
            // AAC LC, 44100 Hz, mono, no CRC
            out.write(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (len shr 11)).toByte(),
                (len shr 3).toByte(), ((len and 7) shl 5 or 0x1F).toByte(), 0xFC.toByte()))
            out.write(aacBlock(g))
        }
        return dir.newFile("clip.aac").apply { writeBytes(out.toByteArray()) }
    }

    private fun box(type: String, body: DataOutputStream.() -> Unit): ByteArray {
        val content = ByteArrayOutputStream().also { DataOutputStream(it).body() }.toByteArray()
        return ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(8 + content.size); writeBytes(type); write(content) } }.toByteArray()
    }

    /** An MP4 with mdat first: chunk 1 holds samples 0-2, chunk 2 samples 3-4, with junk between them. */
    private fun m4a(gains: List<Int>): File {
        val ftyp = box("ftyp") { writeBytes("M4A "); writeInt(0); writeBytes("M4A isom") }
        val chunk1 = ByteArrayOutputStream().apply { gains.take(3).forEach { write(aacBlock(it)) } }.toByteArray()
        val chunk2 = ByteArrayOutputStream().apply { gains.drop(3).forEach { write(aacBlock(it)) } }.toByteArray()
        // The five zero bytes between the chunks are skipped only by a reader that follows the
        // stco offsets.
        val mdat = box("mdat") { write(chunk1); write(ByteArray(5)); write(chunk2) }
        // ftyp is 24 bytes, so the mdat content and chunk 1 start at 24 + 8 = 32, and chunk 2
        // starts 30 + 5 bytes later, at 67.
        val first = ftyp.size + 8
        // Sample entry fields in ISO BMFF order: six reserved bytes, data reference index 1, eight
        // reserved bytes, 2 channels, 16-bit samples, four zero bytes, then 44100 in 16.16 fixed
        // point.
        val mp4a = box("mp4a") { write(ByteArray(6)); writeShort(1); write(ByteArray(8)); writeShort(2); writeShort(16); writeInt(0); writeInt(44100 shl 16) }
        val stbl = box("stbl") {
            write(box("stsd") { writeInt(0); writeInt(1); write(mp4a) })
            write(box("stts") { writeInt(0); writeInt(1); writeInt(gains.size); writeInt(1024) })
            // Two runs: from chunk 1, 3 samples per chunk; from chunk 2, 2 samples per chunk; both
            // use description 1.
            write(box("stsc") { writeInt(0); writeInt(2); writeInt(1); writeInt(3); writeInt(1); writeInt(2); writeInt(2); writeInt(1) })
            // A sample size of 0 means sizes come from the table that follows, 10 bytes each.
            write(box("stsz") { writeInt(0); writeInt(0); writeInt(gains.size); repeat(gains.size) { writeInt(10) } })
            write(box("stco") { writeInt(0); writeInt(2); writeInt(first); writeInt(first + chunk1.size + 5) })
        }
        val moov = box("moov") {
            write(box("trak") {
                write(box("mdia") {
                    write(box("mdhd") { writeInt(0); writeInt(0); writeInt(0); writeInt(44100); writeInt(gains.size * 1024); writeInt(0) })
                    write(box("hdlr") { writeInt(0); writeInt(0); writeBytes("soun"); write(ByteArray(13)) })
                    write(box("minf") { write(stbl) })
                })
            })
        }
        // mdat comes before moov, so the reader has to find the sample tables after the data.
        return dir.newFile("clip.m4a").apply { writeBytes(ftyp + mdat + moov) }
    }

    private fun wav(samples: ShortArray): File {
        val data = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s -> data[2 * i] = s.toByte(); data[2 * i + 1] = (s.toInt() shr 8).toByte() }
        val le = { v: Int -> byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()) }
        val out = ByteArrayOutputStream()
        // The 36 covers "WAVE", the fmt chunk and the data chunk header; the 8 is the empty LIST
        // chunk.
        out.write("RIFF".toByteArray()); out.write(le(36 + 8 + data.size)); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); out.write(le(16))
        out.write(byteArrayOf(1, 0, 1, 0)); out.write(le(8000)); out.write(le(16000)); out.write(byteArrayOf(2, 0, 16, 0))
        // The reader has to step over this empty chunk to reach data; the whole header is 52
        // bytes.
        out.write("LIST".toByteArray()); out.write(le(0))
        out.write("data".toByteArray()); out.write(le(data.size)); out.write(data)
        return dir.newFile("clip.wav").apply { writeBytes(out.toByteArray()) }
    }

    @Test
    fun mp3FramesAndGainsAreFoundAndACutReadsBack() {
        val gains = listOf(10, 200, 150, 90, 30)
        val sound = SoundFile.create(mp3("song.mp3", gains).path, keepReading)!!
        // The ID3 tag and the Xing frame are not sound frames.
        assertEquals(5, sound.numFrames)
        assertEquals(44100, sound.sampleRate)
        assertEquals(1152, sound.samplesPerFrame)
        assertArrayEquals(gains.toIntArray(), sound.frameGains)
        // Frame 1 starts after the 30-byte tag, the 104-byte Xing frame and frame 0; with 5
        // frames, frameByteOffset(5) is the end of the file.
        assertEquals(30 + 104 + 104, sound.frameByteOffset(1))
        assertEquals(30 + 104 + 5 * 104, sound.frameByteOffset(5))

        val cut = dir.newFile("cut.mp3")
        // Starting at frame 1 for three frames gives gains 200, 150 and 90, in a 312-byte cut with
        // no tag or Xing frame.
        sound.writeFile(cut, 1, 3)
        val back = SoundFile.create(cut.path, keepReading)!!
        assertArrayEquals(intArrayOf(200, 150, 90), back.frameGains)
        assertEquals(3 * 104L, cut.length())
        // Another MP3 reader agrees: 3 frames of 1152 samples at 44100 Hz.
        assertEquals(3 * 1152 / 44100.0, AudioFileIO.read(cut).audioHeader.preciseTrackLength, 0.01)
    }

    @Test
    fun theSilenceFrameOfTheSeekTestIsOneSilentFrame() {
        val file = dir.newFile("silence.mp3").apply { writeBytes(ByteArray(0)) }
        // With no tag and no Xing frame, all 80 copies count as frames, so frame 70 starts at 70
        // times the frame size.
        repeat(80) { file.appendBytes(SeekTest.silenceFrame) }
        val sound = SoundFile.create(file.path, keepReading)!!
        assertEquals(80, sound.numFrames)
        assertEquals(70 * SeekTest.silenceFrame.size, sound.frameByteOffset(70))
        assertTrue(sound.frameGains.all { it == 0 })
    }

    @Test
    fun adtsFramesAreFoundAndCopied() {
        val sound = SoundFile.create(adts(listOf(120, 180, 60, 99)).path, keepReading)!!
        assertEquals(44100, sound.sampleRate)
        assertEquals(1, sound.channels)
        assertArrayEquals(intArrayOf(120, 180, 60, 99), sound.frameGains)
        assertEquals(17, sound.frameByteOffset(1))
        val cut = dir.newFile("cut.aac")
        // Asking for 5 frames from frame 2 of 4 leaves only the last two.
        sound.writeFile(cut, 2, 5)
        assertArrayEquals(intArrayOf(60, 99), SoundFile.create(cut.path, keepReading)!!.frameGains)
    }

    @Test
    fun m4aSamplesAreFoundThroughTheChunkTablesAndACutIsAnMp4() {
        val gains = listOf(100, 110, 120, 130, 140)
        val sound = SoundFile.create(m4a(gains).path, keepReading)!!
        assertArrayEquals(gains.toIntArray(), sound.frameGains)
        assertEquals(2, sound.channels)
        assertEquals(44100, sound.sampleRate)
        // MP4 samples are not a playable byte slice.
        assertEquals(-1, sound.frameByteOffset(0))

        val cut = dir.newFile("cut.m4a")
        sound.writeFile(cut, 1, 3)
        val back = SoundFile.create(cut.path, keepReading)!!
        assertArrayEquals(intArrayOf(110, 120, 130), back.frameGains)
        assertEquals(44100, back.sampleRate)
        assertEquals(2, back.channels)
    }

    @Test
    fun wavBlocksHaveTheirPeakAsGainAndACutGetsItsOwnHeader() {
        // 3000 samples: quiet, loud, silent blocks of 1024 (the last one shorter).
        val samples = ShortArray(3000) { i -> when { i < 1024 -> 1000; i < 2048 -> -32000; else -> 0 }.toShort() }
        val sound = SoundFile.create(wav(samples).path, keepReading)!!
        assertEquals(3, sound.numFrames)
        assertEquals(8000, sound.sampleRate)
        // A block's gain is its peak magnitude shifted right by 7: 1000 gives 7, -32000 gives 250,
        // silence gives 0.
        assertArrayEquals(intArrayOf(1000 shr 7, 32000 shr 7, 0), sound.frameGains)
        assertEquals(-1, sound.frameByteOffset(1))

        val cut = dir.newFile("cut.wav")
        sound.writeFile(cut, 1, 2)
        // Blocks 1 and 2 hold 1024 and 952 samples of 2 bytes each, behind a 44-byte header, so
        // the LIST chunk is not copied.
        assertEquals(44L + (1024 + 952) * 2, cut.length())
        val back = SoundFile.create(cut.path, keepReading)!!
        assertArrayEquals(intArrayOf(32000 shr 7, 0), back.frameGains)
        assertEquals((1024 + 952) / 8000.0, AudioFileIO.read(cut).audioHeader.preciseTrackLength, 0.01)
    }

    @Test
    fun unknownExtensionGivesNullAndAFileWithoutFramesThrows() {
        assertNull(SoundFile.create(dir.newFile("notes.txt").path, keepReading))
        val broken = dir.newFile("broken.mp3").apply { writeText("not audio at all") }
        assertThrows(IOException::class.java) { SoundFile.create(broken.path, keepReading) }
    }

    @Test
    fun aCancelFromTheListenerStopsTheReading() {
        val file = mp3("long.mp3", List(500) { 50 })
        var calls = 0
        val sound = SoundFile.create(file.path, object : SoundFile.ProgressListener {
            // The listener returns true on the first call and false on the second. The test
            // expects 200 of the 500 frames, so a refusal ends the reading and still returns a
            // SoundFile holding what was read.
            override fun onProgress(fraction: Double) = ++calls < 2
        })!!
        assertEquals(200, sound.numFrames)
    }
}
