/*
 * Click listener that clicks the row's card view, so a tap on the row runs the card's handler.
 */
package app.ui.album

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardClickForwarder(private val itemView: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        itemView.findViewById<MaterialCardView>(ViewIds.img_card).performClick()
    }

}
