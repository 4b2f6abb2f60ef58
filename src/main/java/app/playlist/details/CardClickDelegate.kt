/*
 * Forwards a click on whatever view this listens to into a click on the card inside the given
 * view.
 */
package app.playlist.details

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardClickDelegate(private val view: View) : View.OnClickListener {
    override fun onClick(v: View?) {
        val card: MaterialCardView = view.findViewById(ViewIds.img_card)
        card.performClick()
    }

}
