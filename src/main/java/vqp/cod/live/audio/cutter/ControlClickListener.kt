/*
 * One click listener class serves six editor buttons, and the action code passed at construction
 * picks the branch: 0 forward, 1 play, 2 rewind, 3 save, 4 zoom in, 5 zoom out. It works by
 * reading and writing the activity's public fields directly, then calling updateZoomButtons or
 * updateMarkers so the views follow. A code outside 0 to 5 throws on click.
 */
package vqp.cod.live.audio.cutter

import android.app.Dialog
import android.view.View
import android.widget.EditText

import app.constants.ViewIds
import app.audio.cutter.SaveClickListener

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import vqp.cod.live.R

class ControlClickListener(
    actionId: Int,
    target: AudioEditorActivity
) : View.OnClickListener {
    var action = 0
    var activity: AudioEditorActivity? = null

    override fun onClick(v: View) {
        when (action) {
            0 -> if (activity!!.isPlaying) {
                // While playing, forward jumps 5 s but stops at playEndMillis; at 12000 with an
                // end of 15000, it seeks to 15000.
                var seekTarget: Int = activity!!.mediaPlayer!!.getCurrentPosition() + 5000
                if (seekTarget > activity!!.playEndMillis) {
                    seekTarget = activity!!.playEndMillis
                }
                activity!!.mediaPlayer!!.seekTo(seekTarget)
            } else {
                // While stopped, forward instead scrolls to centre the end marker.
                activity!!.findViewById<MarkerGripView>(ViewIds.endmarker).requestFocus()
                activity!!.onMarkerDragEnded(activity!!.findViewById<MarkerGripView>(ViewIds.endmarker))
            }

            1 -> activity!!.startPlayback(activity!!.startPosition)
            2 -> if (activity!!.isPlaying) {
                // Rewind mirrors forward: back 5 s, but not before playStartMillis, or centring on
                // the start marker when stopped.
                var seekTarget: Int = activity!!.mediaPlayer!!.getCurrentPosition() - 5000
                if (seekTarget < activity!!.playStartMillis) {
                    seekTarget = activity!!.playStartMillis
                }
                activity!!.mediaPlayer!!.seekTo(seekTarget)
            } else {
                activity!!.findViewById<MarkerGripView>(ViewIds.startmarker).requestFocus()
                activity!!.onMarkerDragEnded(activity!!.findViewById<MarkerGripView>(ViewIds.startmarker))
            }

            3 -> {
                // Playback is stopped before the save dialog opens.
                if (activity!!.isPlaying) {
                    activity!!.stopPlayback()
                }
                run {
                    val dialogView: View = activity!!.getLayoutInflater().inflate(R.layout.lay_cut_save_as, null)
                    val builder = MaterialAlertDialogBuilder(activity!!)
                    builder.setTitle(R.string.save)
                    builder.setView(dialogView)
                    // SaveClickListener gets the dialog view so it can read the chosen file name
                    // when Save is pressed.
                    builder.setPositiveButton(R.string.save, SaveClickListener(activity!!, dialogView))
                    builder.setNegativeButton(android.R.string.cancel) { _, _ -> }
                    val filenameEditText = dialogView.findViewById<EditText>(R.id.filename)
                    // Prefilled with the song title followed by the ringtone string.
                    filenameEditText.setText(activity!!.songTitle + " " + activity!!.getResources().getString(R.string.ringtone))
                    val dialog: Dialog = builder.create()
                    dialog.show()
                }
            }

            4 -> {
                val graphZoomIn: EditorGraph = activity!!.findViewById(ViewIds.graphview)
                // Zooming changes the pixel scale, so positions, limit and offset are all reread
                // from the graph. Setting the target equal to the offset keeps updateMarkers from
                // easing toward an old-scale target.
                graphZoomIn.zoomIn()
                activity!!.startPosition = graphZoomIn.selectionStart
                activity!!.endPosition = graphZoomIn.selectionEnd
                activity!!.maxPosition = graphZoomIn.maxPosition()
                activity!!.scrollOffset = graphZoomIn.viewOffset
                activity!!.targetScrollOffset = activity!!.scrollOffset
                activity!!.updateZoomButtons()
                activity!!.updateMarkers()
            }

            5 -> {
                val graphZoomOut: EditorGraph = activity!!.findViewById(ViewIds.graphview)
                graphZoomOut.zoomOut()
                activity!!.startPosition = graphZoomOut.selectionStart
                activity!!.endPosition = graphZoomOut.selectionEnd
                activity!!.maxPosition = graphZoomOut.maxPosition()
                activity!!.scrollOffset = graphZoomOut.viewOffset
                activity!!.targetScrollOffset = activity!!.scrollOffset
                activity!!.updateZoomButtons()
                activity!!.updateMarkers()
            }

            else -> throw NullPointerException()
        }
    }

    init {
        action = actionId
        activity = target
    }
}
