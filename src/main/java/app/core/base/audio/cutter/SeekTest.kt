/*
 * Holds the silent frame the seek test plays and the time its completion listener records.
 */
package app.core.base.audio.cutter

/**
 * Data of the editor's seek test, which checks that the player can play a byte slice of an MP3
 * file and finish it in time.
 */
object SeekTest {
    /**
     * One silent MPEG-1 Layer III frame: 32 kbit/s, 44100 Hz, mono, 104 bytes. Its side
     * information is all zero, so every granule decodes to silence.
     */
    @JvmField
    val silenceFrame: ByteArray = ByteArray(104).also {
        // Only the first four bytes are set; the other 100 stay zero from the array's creation.
        it[0] = 0xFF.toByte()
        it[1] = 0xFB.toByte()
        it[2] = 0x10
        it[3] = 0xC4.toByte()
    }

    /** Set by SeekTestCompletionListener when the test slice has played to its end; 0 before. */
    @Volatile
    @JvmField
    var completionTime: Long = 0L
}
