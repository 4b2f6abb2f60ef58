/*
 * Opens a popup of song actions anchored at the tapped icon and runs the chosen action on this
 * row's file through SongActions.
 */
package app.audio.cutter

import android.view.View
import app.filebrowser.SongActions
import androidx.appcompat.widget.PopupMenu
import vqp.cod.live.R

internal class PopupMenuClickListener(
    private val view: View,
    private val holder: AudioFileAdapter.AudioFileViewHolder,
    private val item: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // The clicked view is the anchor; the row view from the constructor, shadowed here,
        // supplies the context below.
        val popupMenu = PopupMenu(holder.fileAdapter.host.requireActivity(), view!!)
        popupMenu.menuInflater
            .inflate(R.menu.menu_mp3_editor_list, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener {
            val songs = SongActions.getSongsByPaths(this.view.context, arrayOf(item))
            SongActions.performAction(holder.fileAdapter.host.requireActivity(), it.itemId, songs)
            // Returning true marks the menu click as handled.
            true
        }
        popupMenu.show()
    }
}
