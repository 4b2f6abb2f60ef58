/*
 * Handles a row tap by turning the row's path into songs and running the preview action in the
 * host's activity, which requireActivity needs to be attached.
 */
package app.audio.cutter

import android.view.View
import app.filebrowser.SongActions
import vqp.cod.live.R

internal class PreviewClickListener(
    private val view: View,
    private val holder: AudioFileAdapter.AudioFileViewHolder,
    val item: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val songs = SongActions.getSongsByPaths(this.view.context, arrayOf(item))
        SongActions.performAction(holder.fileAdapter.host.requireActivity(), R.id.action_preview, songs)
    }
}
