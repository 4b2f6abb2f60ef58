/*
 * Orders file items by file length in bytes, smaller first, returning only -1, 0 or 1.
 */
package app.filebrowser

import app.filebrowser.model.FileItem

class SizeComparator(ascending: Boolean) : SortComparator(ascending) {

    override fun compareFiles(f1: FileItem, f2: FileItem): Int {
        val size1 = f1.file.length()
        val size2 = f2.file.length()
        return if (size1 < size2) -1
        else if (size1 == size2) 0
        else 1
    }
}
