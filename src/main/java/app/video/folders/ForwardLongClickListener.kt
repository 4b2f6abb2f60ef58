/*
 * Forwards a long press to the row's itemView and returns whether the row handled it, so both
 * share one long-press path.
 */
package app.video.folders

import android.view.View
import vqp.cod.live.video.model.ObjLastPlayed

class ForwardLongClickListener(val holder: VideoFolderAdapter.LastPlayedViewHolder, val lastPlayed: ObjLastPlayed) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return holder.itemView.performLongClick()
    }
}
