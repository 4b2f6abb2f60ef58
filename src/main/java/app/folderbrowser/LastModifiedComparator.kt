/*
 * Sorts MediaWrapper items newest first, because the swapped arguments to compareValues put the
 * larger last-modified value first.
 */
package app.folderbrowser

import vqp.cod.live.video.model.MediaWrapper

class LastModifiedComparator<T> : java.util.Comparator<T> {
    override fun compare(file1: T, file2: T): Int {
        val f1 = (file1 as MediaWrapper).getLastModified()
        val f2 = (file2 as MediaWrapper).getLastModified()
        return compareValues(f2, f1)
    }
}
