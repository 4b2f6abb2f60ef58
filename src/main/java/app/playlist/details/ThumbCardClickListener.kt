/*
 * Forwards a click to the image card inside the given row view, so tapping elsewhere acts like
 * tapping the card.
 */
package app.playlist.details

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class ThumbCardClickListener(
    private val view: View,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        view.findViewById<MaterialCardView>(ViewIds.img_card).performClick()
    }
}
