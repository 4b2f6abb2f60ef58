/*
 * Click listener that performs a click on the wrapped view.
 */
package app.ui.album

import android.view.View

class ViewClickForwarder(val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.performClick()
    }
}
