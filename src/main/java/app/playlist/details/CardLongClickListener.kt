/*
 * Forwards a long click to the image card found inside the given row view, and returns whatever
 * the card's long-click handling returns.
 */
package app.playlist.details

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardLongClickListener(
    private val view: View,
) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        return view.findViewById<MaterialCardView>(ViewIds.img_card).performLongClick()
    }
}
