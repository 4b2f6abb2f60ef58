package app.filebrowser.model

/**
 * A saved list scroll: the first visible position and the top offset of its view.
 */
class ScrollPosition(val position: Int, val offset: Int)
