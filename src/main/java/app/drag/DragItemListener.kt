/*
 * Adapter side of AdapterDragCallback; onItemDismiss is only reached from that callback's swipe
 * handler.
 */
package app.drag

/**
 * An adapter whose rows can be moved by drag: onItemMove returns true when it moved the row.
 */
interface DragItemListener {
    fun onItemMove(fromPosition: Int, toPosition: Int): Boolean
    fun onItemDismiss(position: Int)
}
