/*
 * Room DAO over TableVideoDb, keyed by video path. Rows come from insert, which never overwrites,
 * and from update, which rewrites a whole row. The single-column getters and updateLastPos then
 * read or change one field by path.
 */
package app.video.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import app.db.table.TableVideoDb;

/**
 * Per-video playback records: resume position, tracks, decoder, aspect ratios, subtitle.
 */
@Dao
public abstract class VideoDao {

    /**
     * Room returns null when no record has this path.
     */
    @Query("SELECT * FROM TableVideoDb WHERE videoPath = :path")
    public abstract TableVideoDb getRecord(String path);

    /** Keeps a row that exists already. */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    public abstract void insert(TableVideoDb record);

    /** Saves the tracks, subtitle delay and aspect ratios the player screen chose. */
    @Update
    public abstract void update(TableVideoDb record);

    @Query("SELECT lastPos FROM TableVideoDb WHERE videoPath = :path")
    public abstract long getLastPos(String path);

    @Query("SELECT decoder FROM TableVideoDb WHERE videoPath = :path")
    public abstract int getDecoder(String path);

    @Query("SELECT aspRatioP FROM TableVideoDb WHERE videoPath = :path")
    public abstract int getAspectRatioP(String path);

    @Query("SELECT aspRatioL FROM TableVideoDb WHERE videoPath = :path")
    public abstract int getAspectRatioL(String path);

    /**
     * No row changes when the path has no record, so a position is kept only for videos that were
     * inserted earlier.
     */
    @Query("UPDATE TableVideoDb SET lastPos = :position WHERE videoPath = :path")
    public abstract void updateLastPos(String path, long position);

    /** Saves the resume position of a video with a record; the duration is not stored. */
    public void updateProgress(String path, long position, long duration) {
        updateLastPos(path, position);
    }
}
