/*
 * Room DAO over TableFolderEntity rows: loadExcludeList gives LiveData that emits again when the
 * table changes, while getAll reads the same rows once and blocks.
 */
package app.data.contract;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import app.db.table.TableFolder;

/**
 * Video folders the user hid.
 */
@Dao
public interface VideoExcludeDao {

    @Query("SELECT * FROM TableFolderEntity")
    LiveData<List<TableFolder>> loadExcludeList();

    @Query("SELECT * FROM TableFolderEntity")
    List<TableFolder> getAll();

    @Insert
    void insert(TableFolder folder);

    @Query("DELETE FROM TableFolderEntity WHERE id = :id")
    void delete(long id);
}
