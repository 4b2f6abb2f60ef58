package app.audio.cutter

import android.view.View
import app.filebrowser.SongActions
import m0.b.q.i0_2
import vqp.cod.live.R

/**
 * Opens the editor menu anchored at the clicked view and applies the chosen menu id as the action
 * for this file.
 */
internal class PopupMenuClickListener(
    private val view: View,
    private val holder: AudioFileAdapter.AudioFileViewHolder,
    private val item: String
) : View.OnClickListener {
    override fun onClick(view: View?) {
        val popupMenu = i0_2(holder.outer.host.N0(), view)
        popupMenu.a()
            .inflate(R.menu.menu_mp3_editor_list, popupMenu.b)
        popupMenu.d = i0_2.a {
            // Songs are looked up only when an entry is picked, not when the menu opens.
            val songs = SongActions.getSongsByPaths(this.view.context, arrayOf(item))
            SongActions.performAction(holder.outer.host.N0(), it.itemId, songs)
            // Returning true marks the menu click as handled.
            true
        }
        popupMenu.b()
    }
}
