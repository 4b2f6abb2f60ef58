/*
 * ComposerAdapter attaches two instances to each row, mode 0 on the row and mode 1 on its card.
 * The card's performClick therefore runs the row's path. Opening passes the composer name to
 * DetailsFragment as both the id and the title, together with the adapter's requestType.
 */
package app.ui.album

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.audio.fragment.DetailsFragment
import app.filebrowser.model.NamedCount
import vqp.cod.live.R

/**
 * A composer row's tap. In mode 0 it toggles the row's selection while action mode is active and
 * otherwise opens the composer's songs in the details screen; mode 1 forwards the tap to the row.
 */
class ComposerClickListener(val mode: Int, val holder: ComposerAdapter.ComposerViewHolder, val item: NamedCount?) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        if (mode == 1) {
            // performClick goes through the row's own listener, a mode 0 instance, so the card
            // adds no logic of its own.
            holder.itemView.performClick()
            return
        }
        // An unbound holder would report -1, which cannot key the selection, so the tap is
        // ignored.
        if (holder.adapterPosition == RecyclerView.NO_POSITION) return
        val adapter = holder.adapter
        if (adapter.actionMode != null) {
            // A row taken out of the selection also unchecks select-all.
            if (!adapter.toggleSelection(holder.adapterPosition) && adapter.allSelected) {
                adapter.allSelected = false
                adapter.actionMode?.invalidate()
            }
            return
        }
        // A null item or a null name makes the tap do nothing.
        val name = item?.name ?: return
        adapter.activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, DetailsFragment.newInstance(name, adapter.requestType, name), "frSub")
            .addToBackStack("detail_frag")
            .commit()
    }
}
