/*
 * Artist record with a nullable name and album and track counts; toString labels it ObjArtist.
 */
package app.filebrowser.model

data class Artist(val id: Long, val name: String?, val albumCount: Int, val trackCount: Int) {

    override fun toString(): String {
        return "ObjArtist(Id=$id, name=$name, albumCount=$albumCount, trackCount=$trackCount)"
    }
}
