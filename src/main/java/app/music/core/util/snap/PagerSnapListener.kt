/*
 * Receives the scroll state, the visible pages while moving, and the settled page from a snapping
 * pager.
 */
package app.music.core.util.snap

/**
 * What a snapping pager reports: its scroll state, the pages on screen while it scrolls, and the
 * page it settled on.
 */
interface PagerSnapListener {
    fun onPageStateChanged(pageState: PageChangeState)
    fun onPagesStateChanged(pagesState: List<PageState>)
    fun onPageSelected(index: Int)
}
