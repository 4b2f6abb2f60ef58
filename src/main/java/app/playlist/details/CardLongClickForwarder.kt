package app.playlist.details

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

// Forwards a long click on the item to its card
class CardLongClickForwarder(val itemView: View) : View.OnLongClickListener {
    /**
     * Returns the card's result, so the item reports the long click as handled exactly when the
     * card does.
     */
    override fun onLongClick(v: View): Boolean {
        return itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .performLongClick()
    }
}
