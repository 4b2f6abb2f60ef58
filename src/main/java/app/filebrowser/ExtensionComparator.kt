/*
 * Orders file items by comparing their extension values; Collections.sort keeps equal extensions
 * in input order.
 */
package app.filebrowser

import app.filebrowser.model.FileItem

class ExtensionComparator(ascending: Boolean) : SortComparator(ascending) {

    override fun compareFiles(f1: FileItem, f2: FileItem): Int {
        return f1.extension.compareTo(f2.extension)
    }
}
