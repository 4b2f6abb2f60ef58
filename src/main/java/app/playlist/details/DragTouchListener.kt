/*
 * Starts dragging the bound row as soon as a finger goes down on the view, by handing the holder
 * to the adapter's drag-start listener. Returning false leaves the touch unconsumed, so normal
 * handling continues.
 */
package app.playlist.details

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import app.db.table.TablePlaylistDetails

class DragTouchListener(
    var holder: PlaylistDetailsAdapter.VideoHolder,
    item: TablePlaylistDetails,
) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(
        v: View?,
        event: MotionEvent?,
    ): Boolean {
        if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
            holder.adapter.dragListener.onStartDrag(holder)
        }
        return false
    }
}
