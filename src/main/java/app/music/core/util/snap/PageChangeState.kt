/*
 * Converts RecyclerView scroll-state ints into named pager states.
 */
package app.music.core.util.snap

import androidx.recyclerview.widget.RecyclerView

/**
 * The pager's scroll state.
 */
enum class PageChangeState {
    IDLE, DRAGGING, SETTLING;

    companion object {
        /**
         * Any value other than dragging or settling, idle included, maps to IDLE.
         */
        fun of(scrollState: Int): PageChangeState = when (scrollState) {
            RecyclerView.SCROLL_STATE_DRAGGING -> DRAGGING
            RecyclerView.SCROLL_STATE_SETTLING -> SETTLING
            else -> IDLE
        }
    }
}
