/*
 * Forwards a click to the row's itemView, so tapping this child acts exactly like tapping the row.
 */
package app.video.folders

import android.view.View
import vqp.cod.live.video.model.ObjLastPlayed

class ForwardClickListener(val holder: VideoFolderAdapter.LastPlayedViewHolder, val lastPlayed: ObjLastPlayed) : View.OnClickListener {
    override fun onClick(v: View) {
        holder.itemView.performClick()
    }
}
