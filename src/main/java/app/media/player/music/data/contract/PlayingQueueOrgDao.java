package app.media.player.music.data.contract;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;

import java.util.List;

import app.data.table.TablePlayingQueueOrg;

/**
 * The saved queue in its order before shuffling.
 */
@Dao
public abstract class PlayingQueueOrgDao {

    @Query("SELECT * FROM TablePlayingQueueOrg ORDER BY _order ")
    public abstract Cursor getQueueCursor();

    @Query("DELETE FROM TablePlayingQueueOrg")
    public abstract void clear();

    @Insert
    public abstract void insertAll(List<TablePlayingQueueOrg> queue);

    /** Replaces the whole saved queue in one transaction. */
    @Transaction
    public void replaceQueue(List<TablePlayingQueueOrg> queue) {
        clear();
        insertAll(queue);
    }
}
