/*
 * Tells the holder's adapter, through its drag-start listener, to start dragging this row on the
 * first finger-down.
 */
package app.video.folders

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import vqp.cod.live.video.model.MediaWrapper

@SuppressLint("ClickableViewAccessibility")
class DragTouchListener(
    private val holder: VideoQueueAdapter.ItemViewHolder,
    item: MediaWrapper
) : View.OnTouchListener {

  override fun onTouch(v: View, event: MotionEvent): Boolean {

    // dragging starts as soon as the row is touched
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> holder.adapter.dragStartListener.onStartDrag(holder)
    }
    // Returning false leaves the touch unconsumed, so the view's other touch handling still runs.
    return false
  }

}
