/*
 * Turns a long click on the attached view into a long click on the card inside the given view.
 */
package app.video.folders

import android.view.View
import app.constants.ViewIds
import com.google.android.material.card.MaterialCardView

class CardLongClickListener(private val view: View) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        return view.findViewById<MaterialCardView>(ViewIds.img_card).performLongClick()
    }
}
