/*
 * Orders albums by date in reverse by passing o2's date before o1's to Helpers.compare.
 */
package app.ui.album

import app.filebrowser.model.Album

class AlbumComparator : Comparator<Album> {
    override fun compare(o1: Album, o2: Album): Int {
        return app.util.Helpers.compare(
                o2.date,
                o1.date
        )
    }
}
