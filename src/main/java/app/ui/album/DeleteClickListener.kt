/*
 * Removes an excluded-folder entry from the database when its delete button is tapped, getting the
 * DAO through the row view's context.
 */
package app.ui.album

import android.view.View
import app.data.contract.ExcludedDirDao
import app.data.table.FolderEntry
import vqp.cod.live.db.AppDatabase

class DeleteClickListener : View.OnClickListener {
    private val view: View
    private val item: FolderEntry?

    internal constructor(view: View, item: FolderEntry?) {
        this.view = view
        this.item = item
    }
    override fun onClick(v: View) {
        // A null item makes the click do nothing.
        item?.apply {
            val folderId = id
            val dao = AppDatabase.getInstance(view.context).excludedDirDao() as ExcludedDirDao
            // Deletes the excluded folder row by id
            dao.delete(folderId)
        }
    }
}
