/*
 * Long-click listener that forwards to the wrapped view and returns its result.
 */
package app.ui.album

import android.view.View

class ViewLongClickForwarder(val view: View) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return view.performLongClick()
    }
}
