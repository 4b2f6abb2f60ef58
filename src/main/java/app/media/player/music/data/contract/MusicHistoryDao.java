package app.media.player.music.data.contract;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import app.data.table.TableMusicHistory;

/**
 * Songs played, with the time of each play.
 */
@Dao
public interface MusicHistoryDao {

    @Insert
    void insert(TableMusicHistory entry);

    /** Play times, oldest first. */
    @Query("SELECT time_play FROM TableMusicHistory ORDER BY time_play ")
    Cursor getPlayTimes();

    @Query("DELETE FROM TableMusicHistory WHERE time_play < :time")
    void deleteHistoryBefore(long time);
}
