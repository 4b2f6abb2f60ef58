/*
 * Long-click listener that fires a long click on the row's card view and returns whether the card
 * consumed it.
 */
package app.ui.album

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardLongClickListener(private val itemView: View) : View.OnLongClickListener {

    override fun onLongClick(v: View?): Boolean {
        return itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .performLongClick()
    }

}
