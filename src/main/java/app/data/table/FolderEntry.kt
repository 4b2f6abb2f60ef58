package app.data.table

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A music folder the user excluded from the library; id 0 lets Room assign the key.
 */
@Entity(tableName = "FolderEntry")
class FolderEntry(
    @ColumnInfo
    var folderPath: String?,
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
)
