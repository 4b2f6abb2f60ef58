/*
 * Checks AdapterDragCallback against a small RecyclerView adapter that implements DragItemListener
 * and whose view holders implement ItemTouchViewHolder. The list is measured and laid out by hand
 * at 480 × 800 so that view holders exist, and then the callback is called directly in the order
 * ItemTouchHelper uses: selection for drag, move, then clear. The adapter records the selection
 * and clear calls and reorders its backing list when a row moves.
 */
package app.drag

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AdapterDragCallbackTest {

    /** A queue like the app's: rows move in the list and report pick-up and drop. */
    class Queue(val items: MutableList<String>) : RecyclerView.Adapter<Queue.Row>(), DragItemListener {
        /**
         * Records the holder calls in the order they happen.
         */
        val events = ArrayList<String>()

        inner class Row(view: View) : RecyclerView.ViewHolder(view), ItemTouchViewHolder {
            // The position is read when the holder is selected, so it shows where the drag began.
            override fun onItemSelected() { events.add("selected $adapterPosition") }
            override fun onItemClear() { events.add("cleared") }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Row(TextView(parent.context))
        override fun onBindViewHolder(holder: Row, position: Int) { (holder.itemView as TextView).text = items[position] }
        override fun getItemCount() = items.size

        override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
            // Moving 0 to 2 on a, b, c, d first removes a, leaving b, c, d, and then inserts it at
            // 2, giving b, c, a, d.
            items.add(toPosition, items.removeAt(fromPosition))
            // Keeps the RecyclerView's rows in step with the reordered list.
            notifyItemMoved(fromPosition, toPosition)
            return true
        }

        override fun onItemDismiss(position: Int) {}
    }

    @Test
    fun draggedRowMovesThroughTheAdapter() {
        val queue = Queue(mutableListOf("a", "b", "c", "d"))
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = LinearLayoutManager(list.context)
        list.adapter = queue
        // The exact measure and layout make the list create holders for the visible rows, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 480, 800)
        val callback = AdapterDragCallback(queue)
        val first = list.findViewHolderForAdapterPosition(0)!!

        // drags start from the handles only, and rows are not swiped away
        assertFalse(callback.isLongPressDragEnabled)
        // Movement flags keep swipe directions in bits 8 to 15, so 0 there means no swipe
        // direction is allowed.
        assertEquals(0, callback.getMovementFlags(list, first) shr 8 and 0xff)
        callback.onSelectedChanged(first, ItemTouchHelper.ACTION_STATE_DRAG)
        // Holder 0 onto holder 2 must reach the adapter as onItemMove(0, 2).
        assertTrue(callback.onMove(list, first, list.findViewHolderForAdapterPosition(2)!!))
        // clearView is where the holder's onItemClear is expected to be called.
        callback.clearView(list, first)

        assertEquals(listOf("b", "c", "a", "d"), queue.items)
        assertEquals(listOf("selected 0", "cleared"), queue.events)
    }
}
