/*
 * Room entity keeping per-video playback settings keyed by videoPath, so a path has at most one
 * row; id is an ordinary column, not the key.
 */
package app.db.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "TableVideoDb")
data class TableVideoDb(
    @PrimaryKey
    val videoPath: String,
    @ColumnInfo
    var id: Long,
    @ColumnInfo
    var lastPos: Long,
    @ColumnInfo
    var audTrack: Int,
    @ColumnInfo
    var subTrack: Int,
    @ColumnInfo
    var decoder: Int,

    @ColumnInfo
    var aspRatioP: Int,
    @ColumnInfo
    var aspRatioL: Int,

    @ColumnInfo
    var subPath: String,
    @ColumnInfo
    var subDelay: Long,
    @ColumnInfo
    var audDelay: Long,
    @ColumnInfo
    var zoom: Int,

    )
