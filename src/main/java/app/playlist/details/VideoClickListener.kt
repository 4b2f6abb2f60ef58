/*
 * Plays only the clicked row's video. It reads the path at the holder's current adapter position
 * and passes a one-item list to playVideos, starting at index 0.
 */
package app.playlist.details

import android.view.View
import app.util.MediaUtils
import vqp.cod.live.video.model.MediaWrapper

class VideoClickListener constructor(
    val itemView: View,
    val holder: VideoListAdapter.VideoViewHolder,
    wrapper: MediaWrapper
) : View.OnClickListener {
    override fun onClick(view: View) {
        MediaUtils.instance
            .playVideos(itemView.context!!, ArrayList(arrayOf(holder.adapter.videos[holder.adapterPosition].path).toList()), 0, true)
    }
}
