/*
 * On long press, opens an OptionsBottomSheet of one-column items built from the
 * video_context_list_new menu, headed by the file name. The chosen option's id goes to
 * MediaUtils.handleItemAction together with the last-played path as a one-item list.
 */
package app.video.folders

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.util.MediaUtils
import java.io.File
import vqp.cod.live.video.model.ObjLastPlayed

class FileLongClickListener(
    val view: View,
    val file: File,
    val holder: VideoFolderAdapter.LastPlayedViewHolder,
    val lastPlayed: ObjLastPlayed
) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        // Use the project's OptionsBottomSheet with context menu
        val options = arrayListOf(
            OptionItem(vqp.cod.live.R.menu.video_context_list_new, null)
        )
        
        val header = file.name
        val layoutRes = vqp.cod.live.R.layout.bsheet_dialog_fragment_item
        val headerLayoutRes = vqp.cod.live.R.layout.bsheet_dialog_fragment_header
        
        // Every option reaches the same call, and the 0 and the single path are fixed, so the
        // chosen action always applies to just this last-played entry.
        val listener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(requestKey: String?, menuOption: MenuOption) {
                val actionId = menuOption.id
                MediaUtils.handleItemAction(
                    view.context,
                    actionId,
                    0,
                    arrayListOf(lastPlayed.path)
                )
            }
        }
        
        val bottomSheet = OptionsBottomSheet()
        val bundle = Bundle()
        bundle.putParcelableArrayList("options", options)
        bundle.putInt("layout", layoutRes)
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", headerLayoutRes)
        bottomSheet.arguments = bundle
        bottomSheet.optionListener = listener
        // The view's context must be an AppCompatActivity, or this cast throws. Returning true
        // consumes the long press, so no click follows it.
        bottomSheet.show((view.context as AppCompatActivity).supportFragmentManager, "custom")
        return true
    }
}
