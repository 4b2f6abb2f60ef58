/*
 * Room entities that store the playing queue as one row per position, keyed by _order, with the
 * Song fields copied into columns. TablePlayingQueueOrg gets every column through inheritance but
 * lives in its own table. Both secondary constructors build a row from a Song at a given position.
 */
package app.data.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import app.filebrowser.model.Song

/**
 * The saved playing queue: one song a row, under the MediaStore column names SongLoader reads,
 * in the order of _order.
 */
@Entity(tableName = "TablePlayingQueue")
open class TablePlayingQueue(
    @PrimaryKey @ColumnInfo(name = "_order") var order: Int,
    @ColumnInfo(name = "_id") var songId: Int,
    @ColumnInfo(name = "title") var title: String,
    @ColumnInfo(name = "track") var track: Int,
    @ColumnInfo(name = "year") var year: Int,
    @ColumnInfo(name = "duration") var duration: Long,
    @ColumnInfo(name = "_data") var data: String,
    @ColumnInfo(name = "date_added") var dateAdded: Long,
    @ColumnInfo(name = "album_id") var albumId: Int,
    @ColumnInfo(name = "album") var album: String?,
    @ColumnInfo(name = "artist_id") var artistId: Int,
    @ColumnInfo(name = "artist") var artist: String?,
    @ColumnInfo(name = "composer") var composer: String?
) {
    /**
     * The arguments follow the primary constructor's order; a field added to Song has to be added
     * here, in the Org constructor and to the columns.
     */
    constructor(order: Int, song: Song) : this(order, song.id, song.title, song.track, song.year, song.duration, song.data,
        song.dateAdded, song.albumId, song.album, song.artistId, song.artist, song.composer)
}

/**
 * The queue in its order before shuffling; same columns as TablePlayingQueue.
 */
@Entity(tableName = "TablePlayingQueueOrg", primaryKeys = ["_order"])
class TablePlayingQueueOrg(
    order: Int, songId: Int, title: String, track: Int, year: Int, duration: Long, data: String,
    dateAdded: Long, albumId: Int, album: String?, artistId: Int, artist: String?, composer: String?
) : TablePlayingQueue(order, songId, title, track, year, duration, data, dateAdded, albumId, album,
    artistId, artist, composer) {
    /**
     * Same mapping as in TablePlayingQueue, so a queue and its unshuffled copy hold equal rows for
     * equal songs.
     */
    constructor(order: Int, song: Song) : this(order, song.id, song.title, song.track, song.year, song.duration, song.data,
        song.dateAdded, song.albumId, song.album, song.artistId, song.artist, song.composer)
}
