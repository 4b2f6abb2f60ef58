/*
 * Album record with nullable name and artist plus a mutable isNew flag and song count; toString
 * labels it ObjAlbum.
 */
package app.filebrowser.model

data class Album(val id: Long, val name: String?, val date: Long, val artist: String?, var isNew: Boolean,
                 var numberOfSongs: Int) {

    override fun toString(): String {
        return "ObjAlbum(Id=$id, name=$name, date=$date, artist=$artist, isNew=$isNew, numberOfSongs=$numberOfSongs)"
    }
}
