package app.data.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One play of a song (PlaybackService writes one per track change and keeps the latest 2000).
 */
@Entity(tableName = "TableMusicHistory")
class TableMusicHistory(
    @ColumnInfo(name = "song_id")
    var songId: Long,
    @ColumnInfo(name = "time_play")
    var timePlay: Long,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
)
