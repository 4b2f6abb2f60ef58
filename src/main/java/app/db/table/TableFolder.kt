package app.db.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Default id 0 lets Room assign the key on insert.
 */
@Entity(tableName = "TableFolderEntity")
class TableFolder(
    @ColumnInfo
    var folderpath: String,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
)
