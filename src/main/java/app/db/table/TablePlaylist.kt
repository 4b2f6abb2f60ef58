package app.db.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity(tableName = "TablePlaylist")
data class TablePlaylist(
    @ColumnInfo
    var playlistName: String,
    @ColumnInfo
    var sortOrder: Int,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
) {
    /**
     * Not a column, so Room neither stores nor loads it, and it starts at 0.
     */
    @Ignore
    var videoCount: Int = 0
}
