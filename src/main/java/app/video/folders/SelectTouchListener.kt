/*
 * Starts a drag through the adapter's dragListener as soon as a finger touches down on this view.
 */
package app.video.folders

import android.view.MotionEvent
import android.view.View
import app.db.table.TablePlaylist

class SelectTouchListener(val holder: PlaylistAdapter.AdapterViewHolder, val playlist: TablePlaylist) : View.OnTouchListener {
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            holder.adapter.dragListener.onStartDrag(holder)
        }
        // Returning false leaves the event unconsumed.
        return false
    }
}
