/*
 * Long-click handler that always returns true, consuming every long press without any other
 * action.
 */
package app.playlist.details

import android.view.View

object ConsumeLongClickListener : View.OnLongClickListener {
    override fun onLongClick(view: View?): Boolean {
        return true
    }

}
