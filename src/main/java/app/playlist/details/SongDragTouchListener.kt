/*
 * Starts a drag of a playlist row the moment its touch target gets a down event, by passing the
 * holder to its adapter's dragStartListener. Every other action is ignored.
 */
package app.playlist.details

import android.view.MotionEvent
import android.view.View
import app.filebrowser.model.Song as Track

class SongDragTouchListener constructor(
    val holder: PlaylistSongsAdapter.PlaylistViewHolder,
    track: Track
) : View.OnTouchListener {
    /**
     * A drag starts as soon as the handle is pressed, with no long-press wait.
     */
    override fun onTouch(view: View, event: MotionEvent): Boolean {
        // actionMasked drops the pointer index, so a second finger arrives as ACTION_POINTER_DOWN
        // and does not start a drag.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                holder.adapter.dragStartListener.onStartDrag(holder)
            }
        }
        // Returning false leaves the event unconsumed, so the view still gets its normal touch
        // handling.
        return false
    }

}
