/*
 * Shows a popup menu for one queue row and acts on the picked item. Removal edits the adapter's
 * path list and keeps its selected index and the activity's playlist index aligned; other actions
 * go to MediaUtils.
 */
package app.video.folders

import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.PopupMenu
import app.filebrowser.FileUtils
import app.util.MediaUtils
import java.io.File
import vqp.cod.live.R
import vqp.cod.live.video.activity.VideoActivity
import vqp.cod.live.video.model.MediaWrapper

class QueueMenuClickListener(
    private val anchorView: View,
    private val holder: VideoQueueAdapter.ItemViewHolder,
    private val wrapper: MediaWrapper
) : View.OnClickListener {

    override fun onClick(v: View) {
        val isEncoded = wrapper.path.contains(".@__@")
        val fileName = File(holder.adapter.videoPaths?.get(holder.adapterPosition)).name
        if (isEncoded) {
            FileUtils.decodeBase64Url(fileName)
        }

        val popupMenu = PopupMenu(holder.adapter.context, v)
        // Paths holding the encoded marker get the locked menu instead of the normal one.
        val menuRes = if (isEncoded) R.menu.video_context_queue_locked else R.menu.video_context_queue
        popupMenu.menuInflater.inflate(menuRes, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Other actions receive just this row's path, at index 0.
                val videoPaths = arrayListOf(wrapper.path)
                if (item.itemId == R.id.action_remove_from_queue) {
                    // Remove item from queue; a row above the playing one moves its index up
                    val removed = holder.adapterPosition
                    holder.adapter.videoPaths?.removeAt(removed)
                    // Only rows above the playing one shift it: with selection 3, removing row 1
                    // makes both indexes 2.
                    if (removed < holder.adapter.selectedPosition) (holder.adapter.context as VideoActivity).playlistIndex = --holder.adapter.selectedPosition
                    // Rebinds every row so the green highlight follows the shifted selection.
                    holder.adapter.notifyDataSetChanged()
                } else {
                    // Handle other actions with MediaUtils
                    MediaUtils.handleItemAction(anchorView.context, item.itemId, 0, videoPaths)
                }
                return true
            }
        })
        popupMenu.show()
    }

}
