/*
 * Orders file items by name lowercased in the default locale, so "apple" sorts before "Banana".
 */
package app.filebrowser

import app.filebrowser.model.FileItem
import java.util.Locale

class NameComparator(ascending: Boolean) : SortComparator(ascending) {
    override fun compareFiles(f1: FileItem, f2: FileItem): Int {
        return f1.name.lowercase(Locale.getDefault())
                .compareTo(f2.name.lowercase(Locale.getDefault()))
    }

}
