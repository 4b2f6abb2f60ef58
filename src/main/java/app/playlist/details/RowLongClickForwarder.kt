/*
 * Forwards a long click on an inner view to the row's item view and returns whether that item view
 * consumed it.
 */
package app.playlist.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import vqp.cod.live.video.model.MediaWrapper

class RowLongClickForwarder constructor(val holder: RecyclerView.ViewHolder, wrapper: MediaWrapper) :
    View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        return holder.itemView.performLongClick()
    }
}
