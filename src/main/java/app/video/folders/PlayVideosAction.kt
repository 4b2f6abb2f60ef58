/*
 * Captures an option id and a list of paths so that a handleItemAction call can be passed around
 * as a function and run later.
 */
package app.video.folders

import android.view.View
import app.util.MediaUtils

class PlayVideosAction(
    private val view: View,
    private val optionId: Int,
    private val paths: ArrayList<String>
) : () -> Unit {
    override fun invoke() {
        MediaUtils.handleItemAction(
            view.context,
            optionId,
            0,
            paths
        )
    }
}
