package app.player.data

import android.content.Context
import app.db.table.TableVideoDb
import vqp.cod.live.db.AppDatabase

/**
 * Reads the saved playback record (tracks, subtitle delay, ...) of a video.
 */
object PlaybackRecordLookup {
    /** The record of the path, or null for a null path or a video never played. */
    fun getPlayback(context: Context, path: String?): TableVideoDb? =
        path?.let { AppDatabase.getInstance(context).videoDao().getRecord(it) }
}
