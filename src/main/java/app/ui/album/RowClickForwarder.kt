/*
 * Turns a click on any view into performClick on the wrapped view.
 */
package app.ui.album

import android.view.View

class RowClickForwarder(private val view: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        view.performClick()
    }

}
