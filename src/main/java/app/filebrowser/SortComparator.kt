/*
 * Base for the file-item orderings: compare swaps its two arguments when ascending is false, so
 * each subclass writes only the ascending comparison in compareFiles.
 */
package app.filebrowser

import app.filebrowser.model.FileItem
import java.util.Comparator

abstract class SortComparator(var ascending: Boolean) : Comparator<FileItem> {

    override fun compare(f1: FileItem, f2: FileItem): Int {
        val f1Proxy: FileItem
        val f2Proxy: FileItem
        if (ascending) {
            f1Proxy = f1
            f2Proxy = f2
        } else {
            f1Proxy = f2
            f2Proxy = f1
        }
        return compareFiles(f1Proxy, f2Proxy)
    }


    abstract fun compareFiles(f1: FileItem, f2: FileItem): Int
}
