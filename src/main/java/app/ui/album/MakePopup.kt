/*
 * Context extension that shows the album actions as a popup menu rather than a bottom sheet. The
 * receiver is both the popup's context and the context SongActions runs the action with.
 */
package app.ui.album

import android.content.Context
import android.view.View
import androidx.appcompat.widget.PopupMenu
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import vqp.cod.live.R

/**
 * Shows the album menu in a popup anchored at anchor; the picked item's action runs on all songs.
 */
fun Context.makePopup(songs: ArrayList<Song>, anchor: View) {
    val popup = PopupMenu(this, anchor)
    popup.menuInflater.inflate(R.menu.menu_bottomsheet_album, popup.menu)
    popup.setOnMenuItemClickListener { item ->
        SongActions.performAction(this, item.itemId, songs)
        true
    }
    popup.show()
}
