/*
 * Turns a click on any view into a click on the holder's whole row, so the row's own click
 * listener runs.
 */
package app.playlist.details

import android.view.View
import app.db.table.TablePlaylistDetails

class HolderClickListener(
    private var holder: PlaylistDetailsAdapter.VideoHolder,
    item: TablePlaylistDetails,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        holder.itemView.performClick()
    }
}
