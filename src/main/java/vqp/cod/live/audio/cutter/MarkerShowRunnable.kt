/*
 * A Runnable that updateMarkers posts with a 50 ms delay to show a marker again once it scrolls
 * back into view: kind 0 is the start marker and kind 1 the end marker. It also sets the
 * visibility flag that updateMarkers checks, and any other kind throws.
 */
package vqp.cod.live.audio.cutter

import android.view.View
import android.widget.ImageView
import app.constants.ViewIds

class MarkerShowRunnable(
    markerKind: Int,
    target: AudioEditorActivity
) : Runnable {
    var activity: AudioEditorActivity? = null
    var kind: Int = 0

    override fun run() {
        when (kind) {
            0 -> {
                activity!!.startMarkerVisible = true
                val markerView: ImageView = activity!!.findViewById(ViewIds.startmarker)
                markerView.visibility = View.VISIBLE
            }

            1 -> {
                activity!!.endMarkerVisible = true
                val endMarker: ImageView = activity!!.findViewById(ViewIds.endmarker)
                endMarker.visibility = View.VISIBLE
            }

            else -> throw NullPointerException()
        }
    }

    init {
        kind = markerKind
        activity = target
    }
}
