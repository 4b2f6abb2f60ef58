package app.video.view

import android.content.Context
import app.db.table.TableVideoDb
import vqp.cod.live.db.AppDatabase

/**
 * Saves the default playback record of a video unless the path has one already.
 */
fun saveVideoRecord(record: TableVideoDb, path: String, ctx: Context) {
    val dao = AppDatabase.getInstance(ctx).videoDao()
    if (dao.getRecord(path) == null) dao.insert(record)
}
