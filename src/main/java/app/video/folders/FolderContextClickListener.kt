/*
 * Handles a tap on a folder's context button by showing an OptionsBottomSheet titled with the
 * folder name. The sheet offers the video_context_folder menu as its single option list. A chosen
 * option runs MediaUtils.performAction on this one folder's path. The context comes from the view
 * passed to the constructor and must be an AppCompatActivity, or the cast fails.
 */
package app.video.folders

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import vqp.cod.live.R
import vqp.cod.live.video.model.Folder
import vqp.cod.live.video.model.Foldertype
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.folder.options.MenuOption
import app.util.MediaUtils

class FolderContextClickListener(
    private val view: View,
    private val folder: Folder,
    holder: VideoFolderAdapter.FolderViewHolder,
    type: Foldertype,
) : View.OnClickListener {


    override fun onClick(v: View) {

        val items = java.util.ArrayList<OptionItem>()
        items.add(OptionItem(R.menu.video_context_folder,
                null))

        val name = folder.getName()
        val context = view.context

        val optionListener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(tag: String?, option: MenuOption) {

                // The folder path is wrapped in a one-element array because performAction takes an
                // array of paths.
                MediaUtils.performAction(view.context, option.id, 0,
                        arrayOf(folder.path), false)

            }
        }


        val dialogFragment = OptionsBottomSheet()
        val bundle = bundleOf("options" to items, "layout" to R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", name)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        dialogFragment.arguments = bundle
        dialogFragment.listener = optionListener
        dialogFragment.show((context as AppCompatActivity).supportFragmentManager, "custom")

    }
}
