/*
 * Registers itself on the pager when built, and turns each scroll into per-page visibility shares
 * for the listener.
 */
package app.music.core.util.snap

import androidx.recyclerview.widget.RecyclerView

/**
 * Watches a horizontal pager: reports its scroll state, and while it moves up to maxPages pages
 * on screen with the share of each that shows. It adds itself to the list.
 */
class PageScrollListener(recyclerView: RecyclerView, private val listener: PagerSnapListener, private val maxPages: Int) :
        RecyclerView.OnScrollListener() {

    init {
        recyclerView.addOnScrollListener(this)
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        listener.onPageStateChanged(PageChangeState.of(newState))
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        val width = recyclerView.width
        // Before layout the width is 0, and returning here avoids dividing by it.
        if (width == 0) return
        val pages = ArrayList<PageState>()
        // Children are taken in layout order, at most maxPages of them.
        for (i in 0 until minOf(recyclerView.childCount, maxPages)) {
            val child = recyclerView.getChildAt(i)
            // Example: with width 1000, a child from -300 to 700 shows 700 - 0 = 700, or 0.7. A
            // child wholly off screen goes negative and is clamped to 0.
            val shown = minOf(child.right, width) - maxOf(child.left, 0)
            pages.add(PageState(recyclerView.getChildAdapterPosition(child), shown.coerceAtLeast(0).toFloat() / width))
        }
        listener.onPagesStateChanged(pages)
    }
}
