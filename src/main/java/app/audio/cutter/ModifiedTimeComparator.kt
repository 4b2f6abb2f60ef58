/*
 * Orders files by lastModified, newest first: a 200 file sorts before a 100 file.
 */
package app.audio.cutter

import java.io.File
import java.util.Comparator

class ModifiedTimeComparator : Comparator<File> {

    override fun compare(lhs: File, rhs: File): Int {
        return compareValues(rhs.lastModified(), lhs.lastModified())
    }
}
