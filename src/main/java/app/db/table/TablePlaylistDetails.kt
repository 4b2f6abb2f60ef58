package app.db.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Each row links one videoPath to a playlist through playlist_id.
 */
@Entity(tableName = "TablePlaylistDetails")
data class TablePlaylistDetails (
    @ColumnInfo
    var playlist_id: Long,
    @ColumnInfo
    var videoPath: String,
    @ColumnInfo
    var sortOrder: Int,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
)
