/*
 * Room DAO for FolderEntry rows: getAll is observed as LiveData, and getAllPaths is a blocking
 * read.
 */
package app.data.contract;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

import app.data.table.FolderEntry;

/**
 * Music folders left out of every library query.
 */
@Dao
public interface ExcludedDirDao {

    @Query("SELECT * FROM FolderEntry")
    LiveData<List<FolderEntry>> getAll();

    @Query("SELECT folderPath FROM FolderEntry")
    List<String> getAllPaths();

    /**
     * REPLACE acts only on a clashing id; with id 0 every insert gets a new key, so one path can
     * end up in several rows, all of which delete(path) removes.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(FolderEntry... entries);

    @Query("DELETE FROM FolderEntry WHERE folderPath = :path")
    void delete(String path);

    @Query("DELETE FROM FolderEntry WHERE id = :id")
    void delete(long id);
}
