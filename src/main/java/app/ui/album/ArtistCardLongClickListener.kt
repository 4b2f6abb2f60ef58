/*
 * Enters multi-select on a long press. It starts the adapter's action mode with
 * actionModeCallback, stores the mode on the adapter, then selects the pressed row so it becomes
 * the first selection.
 */
package app.ui.album

import android.view.View
import app.filebrowser.model.Artist

class ArtistCardLongClickListener(private val holder: ArtistAdapter.ArtistViewHolder, artist: Artist) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // During action mode a long press is consumed without toggling, so only taps change the
        // selection then.
        if (holder.outer.actionMode != null) {
            return true
        }

        holder.outer.actionMode = holder.outer.activity.startSupportActionMode(holder.outer.actionModeCallback)
        // The mode is stored before the toggle, so a tap handled afterwards already sees action
        // mode as active.
        holder.outer.toggleSelection(holder.adapterPosition)
        return true
    }
}
