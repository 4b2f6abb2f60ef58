/*
 * Handles a tap on an artist card. The tap is ignored when the holder has no position, toggles the
 * row's selection while the adapter's action mode is active, and otherwise opens the details
 * screen. That screen is a DetailsFragment built from the artist id, the adapter's requestType and
 * the artist name, swapped into fragmentContainer.
 */
package app.ui.album

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.audio.fragment.DetailsFragment
import app.filebrowser.model.Artist
import vqp.cod.live.R
import vqp.cod.live.activity.MainActivity

class ArtistCardClickListener(private val holder: ArtistAdapter.ArtistViewHolder, private val artist: Artist) : View.OnClickListener {

    override fun onClick(v: View?) {
        // NO_POSITION means the holder is not bound to a row, for example during removal, so the
        // tap does nothing.
        if (holder.adapterPosition != RecyclerView.NO_POSITION) {
            // While action mode is active, a tap toggles this row's selection instead of opening
            // the details fragment.
            if (holder.outer.actionMode != null) {
               // toggleSelection returns false when the row was removed, so "all selected" no
               // longer holds and is cleared.
               if(!holder.outer.toggleSelection(holder.adapterPosition)) {
                   if (holder.outer.allSelected) {
                       holder.outer.allSelected = false
                       // invalidate makes the action mode prepare its menu again, so it can show
                       // select-all as unchecked.
                       holder.outer.actionMode?.invalidate()
                   }

               }
            } else {
                val fm = holder.outer.activity.supportFragmentManager
                fm.beginTransaction().apply {
                    val f = DetailsFragment.newInstance(artist.id.toString(), holder.outer.requestType, artist.name)
                    MainActivity.isActivityVisible
                    replace(R.id.fragmentContainer, f, "frSub")
                    // With the back-stack entry, Back pops this transaction and returns to the
                    // artist list.
                    addToBackStack("detail_frag")
                    commit()
                }
            }
        }
    }
}
