/*
 * Sorts an older and a newer temporary file, listed oldest first, with ModifiedTimeComparator and
 * expects the newer one first.
 */
package app.audio.cutter

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class ModifiedTimeComparatorTest {

    /** The trimmed-files list of the audio cutter shows the newest file first. */
    @Test
    fun newestFileSortsFirst() {
        val dir = Files.createTempDirectory("trimmed").toFile()
        // The times are set after writing, since writing would update them.
        val old = File(dir, "old.mp3").apply { writeText("a"); setLastModified(1_000_000L) }
        val new = File(dir, "new.mp3").apply { writeText("b"); setLastModified(2_000_000L) }
        val files = arrayListOf(old, new)
        files.sortWith(ModifiedTimeComparator())
        assertEquals(listOf(new, old), files)
        dir.deleteRecursively()
    }
}
