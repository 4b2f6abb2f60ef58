/*
 * Implemented by a screen that owns an ItemTouchHelper; onStopDrag may be left out, as its default
 * does nothing.
 */
package app.drag;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Starts a drag from a row's handle; onStopDrag is told when the dragged row is dropped.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

    default void onStopDrag() {
    }
}
