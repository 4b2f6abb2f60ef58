/*
 * Opens a playlist's song list from its row, or toggles the row's selection while the list is in
 * multi-select.
 */
package app.playlist.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.core.os.bundleOf
import app.audio.fragment.PlaylistDetailsFragment
import app.filebrowser.model.Playlist
import vqp.cod.live.R

/**
 * A playlist row's tap. In mode 0 it toggles the row's selection while action mode is active and
 * otherwise opens the playlist's songs, with a back-stack entry so that Back returns to the list;
 * mode 1 forwards the card's tap to the row.
 */
class PlaylistOpenClickListener(val mode: Int, val holder: PlaylistsAdapter.PlaylistViewHolder, val item: Playlist?) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        if (mode == 1) {
            holder.itemView.performClick()
            return
        }
        // A row being removed has no position and ignores the tap.
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
        val adapter = holder.owner
        if (adapter.actionMode != null) {
            // A row taken out of the selection also unchecks select-all.
            if (!adapter.toggleSelection(holder.adapterPosition) && adapter.allSelected) {
                adapter.allSelected = false
                adapter.actionMode?.invalidate()
            }
            return
        }
        val fragment = PlaylistDetailsFragment()
        // The playlist travels in the fragment arguments under "playlist"; a null item is passed
        // on as null.
        fragment.arguments = bundleOf("playlist" to item)
        // replace swaps out the list fragment in fragmentContainer, and the tag frSub lets the new
        // fragment be found later.
        adapter.activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment, "frSub")
            .addToBackStack("detail_frag")
            .commit()
    }
}
