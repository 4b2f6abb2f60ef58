/*
 * On click, passes the folder's id to videoExcludeDao().delete; a null item makes the click do
 * nothing.
 */
package app.video.folders

import android.view.View
import app.db.table.TableFolder
import vqp.cod.live.db.AppDatabase

class DeleteOnClickListener(private val view:View, private val item: TableFolder?): View.OnClickListener{
    override fun onClick(v: View?) {
        item ?: return
        val excludeDao = AppDatabase.getInstance(view.context).videoExcludeDao()
        excludeDao.delete(item.id)
    }
}
