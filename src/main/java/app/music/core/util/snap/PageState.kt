package app.music.core.util.snap

/**
 * A page on screen: its adapter position and the share of its width that shows (0 to 1).
 */
data class PageState(val index: Int, val visibleFraction: Float)
