/*
 * Forwards a click on an inner view to the holder's row view by calling performClick on its
 * itemView.
 */
package app.playlist.details

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import vqp.cod.live.video.model.MediaWrapper

class CardClickListener constructor(val holder: RecyclerView.ViewHolder, wrapper: MediaWrapper) :
    View.OnClickListener {
    override fun onClick(view: View) {
        holder.itemView.performClick()
    }
}
