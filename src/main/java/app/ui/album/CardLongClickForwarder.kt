/*
 * Forwards a long press on a row to its img_card child and returns whatever that card's long-click
 * handling returns.
 */
package app.ui.album

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardLongClickForwarder(private val itemView: View) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {

        // Long presses on the row are handled by the img_card view's listener.
        return itemView.findViewById<MaterialCardView>(ViewIds.img_card).performLongClick()
    }
}
