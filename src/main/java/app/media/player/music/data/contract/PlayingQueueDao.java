package app.media.player.music.data.contract;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import app.data.table.TablePlayingQueue;

/**
 * The saved playing queue.
 */
@Dao
public abstract class PlayingQueueDao {

    @Query("SELECT * FROM TablePlayingQueue ORDER BY _order ")
    public abstract Cursor getQueueCursor();

    @Query("DELETE FROM TablePlayingQueue")
    public abstract void clear();

    @Insert
    public abstract void insertAll(List<TablePlayingQueue> queue);

    /** Replaces the whole saved queue in one transaction. */
    @Transaction
    public void replaceQueue(List<TablePlayingQueue> queue) {
        clear();
        insertAll(queue);
    }
}
