/*
 * Runs on the main thread after VideoMenuTask and opens the options sheet for the clicked video.
 * The title and the view's context come from the listener reached through action.owner. paths is
 * kept as a field so VideoOptionListener can read it when an option is picked.
 */
package app.playlist.details

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

/**
 * Shows a one-column bottom sheet of the video_context_list menu, headed by the media title.
 * Selections go to VideoOptionListener.
 */
class VideoOptionsAction internal constructor(val action: VideoMenuTask, val paths:ArrayList<String>) : () -> Unit {
    override fun invoke() {
        var options = ArrayList<OptionItem>();
        val optionsItem  = OptionItem(R.menu.video_context_list, null);
        options.add(optionsItem)
        var title = action.owner.wrapper.title
        val context = action.owner.view.context
        val listener = VideoOptionListener(this)
        val sheet = OptionsBottomSheet()
        val bundle = Bundle()
        bundle.putSerializable("options", options)
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", title)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        // Arguments are set before show, so the sheet has them when it is created.
        sheet.arguments = bundle
        sheet.onOptionSelected = listener
        // Throws ClassCastException if the row view's context is not an AppCompatActivity, for
        // example a ContextWrapper.
        sheet.show((context as AppCompatActivity).supportFragmentManager, "custom");
    }

}
