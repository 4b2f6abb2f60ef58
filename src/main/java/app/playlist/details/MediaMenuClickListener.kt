package app.playlist.details

import android.view.View
import vqp.cod.live.video.model.MediaWrapper

class MediaMenuClickListener(val view: View, holder: VideoListAdapter.VideoViewHolder?, val wrapper: MediaWrapper) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Starts the VideoMenuTask chain, which later shows the sheet for wrapper.
        app.util.Helpers.runInBackground(VideoMenuTask(this))
    }

}
