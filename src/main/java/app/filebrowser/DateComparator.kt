/*
 * Orders file items by last-modified time, earlier first; SortComparator swaps the arguments for
 * descending order. Returns only -1, 0 or 1.
 */
package app.filebrowser

import app.filebrowser.model.FileItem

class DateComparator(ascending: Boolean) : SortComparator(ascending) {

    override fun compareFiles(f1: FileItem, f2: FileItem): Int {
        val date1 = f1.file.lastModified()
        val date2 = f2.file.lastModified()
        return when {
            date1 < date2 -> -1
            date1 == date2 -> 0
            else -> 1
        }
    }

}
