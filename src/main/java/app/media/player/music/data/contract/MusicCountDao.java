package app.media.player.music.data.contract;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.data.table.TableMusicCount;

/**
 * Play counts per song.
 */
@Dao
public interface MusicCountDao {

    @Query("SELECT * FROM TableMusicCount WHERE song_id = :songId")
    Cursor getCount(long songId);

    /** Replaces the song's row, so a count is never stored twice. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(TableMusicCount count);

    /** Last play times, oldest first. */
    @Query("SELECT time_play FROM TableMusicCount ORDER BY time_play")
    Cursor getPlayTimes();

    @Query("DELETE FROM TableMusicCount WHERE time_play < :time")
    void deleteBefore(long time);
}
