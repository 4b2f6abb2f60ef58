/*
 * Reads where a RecyclerView is scrolled: the first visible position, and how far its top view
 * sits past the top padding. Either value falls back to 0 for a non-linear layout or an empty
 * list.
 */
package app.util

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.model.ScrollPosition

object Util {
    /** The first visible row and its top offset, to restore the list where it was. */
    @JvmStatic
    fun getRecycleScrollPos(rv: RecyclerView): ScrollPosition {
        val position = (rv.layoutManager as? LinearLayoutManager)?.findFirstVisibleItemPosition() ?: 0
        val offset = rv.getChildAt(0)?.let { it.top - rv.paddingTop } ?: 0
        return ScrollPosition(position, offset)
    }
}
