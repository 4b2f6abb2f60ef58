/*
 * Callback for ItemTouchHelper that turns a drag into onItemMove calls on the adapter and tells
 * the dragged row, through ItemTouchViewHolder, when it is picked up and when it is dropped.
 */
package app.drag

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Moves rows of the adapter while they are dragged. Drags start from the rows' handles (through
 * DragStartListener and ItemTouchHelper.startDrag), not from a long press; swiping is off, as
 * every adapter leaves its rows in place on a dismiss.
 */
class AdapterDragCallback(private val adapter: DragItemListener?) : ItemTouchHelper.Callback() {

    override fun isLongPressDragEnabled(): Boolean = false

    override fun isItemViewSwipeEnabled(): Boolean = false

    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        // In a grid a row can move to neighbours on every side, in a list only up and down; the
        // swipe flags are 0.
        val dragFlags = if (recyclerView.layoutManager is GridLayoutManager)
            ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
        else ItemTouchHelper.UP or ItemTouchHelper.DOWN
        return makeMovementFlags(dragFlags, 0)
    }

    override fun onMove(recyclerView: RecyclerView, source: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Refusing moves across view types keeps each row among rows of its own kind; a null
        // adapter refuses every move.
        if (source.itemViewType != target.itemViewType) return false
        return adapter?.onItemMove(source.adapterPosition, target.adapterPosition) ?: false
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        adapter?.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        // With swiping disabled, any non-idle state here is a drag; the row is told before super
        // runs.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder is ItemTouchViewHolder) {
            viewHolder.onItemSelected()
        }
        super.onSelectedChanged(viewHolder, actionState)
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        // super resets the row's drag translation first, then the row restores its own look.
        super.clearView(recyclerView, viewHolder)
        if (viewHolder is ItemTouchViewHolder) viewHolder.onItemClear()
    }
}
