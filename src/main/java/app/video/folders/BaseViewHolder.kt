/*
 * Hiding sets the height to 0 as well as setting GONE, and showing restores WRAP_CONTENT. The
 * params are assigned back so the view asks for a new layout. A row without layout params only
 * changes its visibility.
 */
package app.video.folders

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A row that can be collapsed (hidden and of no height) when it has nothing to show, and shown
 * again.
 */
open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun show() {
        itemView.visibility = View.VISIBLE
        itemView.layoutParams?.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.layoutParams = it
        }
    }

    fun hide() {
        itemView.visibility = View.GONE
        itemView.layoutParams?.let {
            it.height = 0
            itemView.layoutParams = it
        }
    }
}
