/*
 * AdapterDragCallback calls onItemSelected when a drag starts and onItemClear after the drop.
 */
package app.drag

/**
 * A row told when a drag picks it up and when it is dropped.
 */
interface ItemTouchViewHolder {
    fun onItemSelected()
    fun onItemClear()
}
