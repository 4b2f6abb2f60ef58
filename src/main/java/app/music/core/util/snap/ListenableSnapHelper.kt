/*
 * Adds a settle callback to the pager snap: an idle scroll whose snap view is already in place
 * reports that view's adapter position.
 */
package app.music.core.util.snap

import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Snaps a horizontal list one page at a time and reports each page it comes to rest on, after a
 * drag or a fling alike.
 */
class ListenableSnapHelper(private val recyclerView: RecyclerView, private val listener: PagerSnapListener) :
        PagerSnapHelper() {

    private val settleListener = object : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            if (newState != RecyclerView.SCROLL_STATE_IDLE) return
            val layoutManager = recyclerView.layoutManager ?: return
            val page = findSnapView(layoutManager) ?: return
            // A drag stops short of the page first; the page counts once the snap has placed it.
            if (calculateDistanceToFinalSnap(layoutManager, page)?.all { it == 0 } != false) {
                listener.onPageSelected(layoutManager.getPosition(page))
            }
        }
    }

    override fun attachToRecyclerView(recyclerView: RecyclerView?) {
        // The listener is removed before it is added, so attaching again to the same list does not
        // register it twice.
        this.recyclerView.removeOnScrollListener(settleListener)
        super.attachToRecyclerView(recyclerView)
        recyclerView?.addOnScrollListener(settleListener)
    }
}
