/*
 * Starts a queue drag as soon as a finger goes down on the drag handle, by handing the holder to
 * its adapter's dragStartListener.
 */
package app.ui.album

import android.view.MotionEvent
import android.view.View
import app.filebrowser.model.Song

class DragTouchListener(private val holder: PlayingQueueAdapter.QueueViewHolder, song: Song):
    View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent): Boolean {

        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            holder.adapter.dragStartListener.onStartDrag(holder)
        }
        // Returning false leaves the touch unconsumed, so other handling of the event still runs.
        return false
    }
}
