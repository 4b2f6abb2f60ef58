package app.playlist.details

import android.view.MenuItem
import androidx.appcompat.widget.PopupMenu
import app.settings2.MediaUtils

/**
 * The menu item must be non-null. Returning true marks every click as handled.
 */
class VideoMenuItemClickListener constructor(private val popupHolder: PopupHolder) :
    PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        MediaUtils.instance.handleItemAction(
            popupHolder.action.owner.parentHolder.owner.activity,
            item!!.itemId,
            0,
            popupHolder.songs
        )
        return true
    }

}
