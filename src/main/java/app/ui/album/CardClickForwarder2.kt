package app.ui.album

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardClickForwarder2(private val itemView: View) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A tap anywhere on the row acts as a tap on img_card.
        itemView.findViewById<MaterialCardView>(ViewIds.img_card).performClick()
    }

}
