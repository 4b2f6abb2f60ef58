package app.ui.album

import android.view.View

class RowLongClickForwarder2(private val view: View) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        // The target's long-click result is returned as this listener's own result.
        return view.performLongClick()
    }

}
