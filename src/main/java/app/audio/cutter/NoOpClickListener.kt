package app.audio.cutter

import android.view.View

/**
 * Click handler with no action, for views whose taps should be consumed.
 */
object NoOpClickListener : View.OnClickListener {

    override fun onClick(view: View?) {

    }
}
