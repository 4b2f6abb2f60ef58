package app.data.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * How often a song was heard past its half (at most 10) and when last; one row per song.
 */
@Entity(tableName = "TableMusicCount")
class TableMusicCount(
    @PrimaryKey
    @ColumnInfo(name = "song_id")
    var songId: Long,
    @ColumnInfo(name = "play_count")
    var playCount: Int,
    @ColumnInfo(name = "time_play")
    var timePlay: Long
)
