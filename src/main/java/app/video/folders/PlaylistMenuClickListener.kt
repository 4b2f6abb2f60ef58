/*
 * On click, shows an OptionsBottomSheet for one playlist, built from the video_context_playlist
 * menu, and branches on the chosen id. Rename opens a dialog whose text field starts with the
 * current name. Delete opens a confirm dialog showing the name read from AppDatabase. Any other id
 * loads the playlist's video paths on a background thread, then runs PlayVideosAction on the main
 * thread with that id. The dialog listeners receive the playlist id and do the actual rename or
 * delete.
 */
package app.video.folders

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.media.player.video.playlist.DeleteCancelListener
import app.media.player.video.playlist.DeletePlaylistClickListener
import app.media.player.video.playlist.RenameCancelListener
import app.media.player.video.playlist.RenameClickListener
import app.media.player.video.playlist.RenameTextWatcher
import app.db.table.TablePlaylist
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import vqp.cod.live.db.AppDatabase

class PlaylistMenuClickListener(
    private val view: View,
    private val holder: PlaylistAdapter.AdapterViewHolder,
    private val playlist: TablePlaylist
) : View.OnClickListener {
    override fun onClick(v: View) {
        // Use the project's OptionsBottomSheet
        val options = arrayListOf(
            OptionItem(vqp.cod.live.R.menu.video_context_playlist, null)
        )
        
        val header = playlist.playlistName
        val layoutRes = vqp.cod.live.R.layout.bsheet_dialog_fragment_item
        val headerLayoutRes = vqp.cod.live.R.layout.bsheet_dialog_fragment_header
        
        val listener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(requestKey: String?, menuOption: MenuOption) {
                when (menuOption.id) {
                    vqp.cod.live.R.id.action_rename -> {
                        val context = view.context
                        val playlistId = playlist.id
                        val name = playlist.playlistName
                        
                        val dialogBuilder = MaterialAlertDialogBuilder(context)
                        dialogBuilder.setTitle(vqp.cod.live.R.string.rename)
                        // The context must be an Activity to supply its layoutInflater. From the
                        // next line on inside this branch, view means the inflated layout, not the
                        // clicked view.
                        val layoutInflater = (context as android.app.Activity).layoutInflater
                        val view = layoutInflater.inflate(vqp.cod.live.R.layout.lay_edittext, null)
                        val editText = view.findViewById<EditText>(vqp.cod.live.R.id.playlist_name)
                        dialogBuilder.setView(view)
                        // The positive listener gets the EditText and the playlist id; the new
                        // name is not captured at this point.
                        dialogBuilder.setPositiveButton(vqp.cod.live.R.string.rename, RenameClickListener(editText, context, playlistId))
                        
                        val cancel: DialogInterface.OnClickListener = RenameCancelListener
                        dialogBuilder.setNegativeButton(android.R.string.cancel, cancel)
                        // The name is set before the watcher is attached below, so filling it in
                        // does not fire RenameTextWatcher.
                        editText.setText(name)
                        
                        val dialog = dialogBuilder.create()
                        dialog.show()
                        
                        // getButton returns the button only once the dialog is shown, so disabling
                        // it must follow show(). The button starts off disabled even though the
                        // field already holds the current name.
                        val button = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        button.isEnabled = false
                        editText.addTextChangedListener(RenameTextWatcher(dialog, context))
                    }
                    vqp.cod.live.R.id.action_delete_playlist -> {
                        val context = view.context
                        val playlistId = playlist.id
                        val dialogBuilder = MaterialAlertDialogBuilder(context)
                        dialogBuilder.setTitle(vqp.cod.live.R.string.delete_playlist)
                        // The message is fetched from the database by id, synchronously on the
                        // calling thread, rather than taken from playlist.playlistName.
                        dialogBuilder.setMessage(
                            AppDatabase.getInstance(context)
                                .playlistDao()
                                .getPlaylistName(playlistId)
                        )
                        // Confirming hands the context and id to DeletePlaylistClickListener;
                        // cancelling uses the shared DeleteCancelListener object.
                        dialogBuilder.setPositiveButton(context.getString(vqp.cod.live.R.string.delete), DeletePlaylistClickListener(context, playlistId))
                        val cancel = DeleteCancelListener
                        dialogBuilder.setNegativeButton(android.R.string.cancel, cancel)
                        dialogBuilder.show()
                    }
                    else -> {
                        // Any id other than rename and delete falls through to here and is passed
                        // to handleItemAction unchanged.
                        app.util.Helpers.runInBackground {
                            // get videos from database
                            val paths = ArrayList(
                                AppDatabase.getInstance(view.context)
                                    .playlistDao()
                                    .getPlaylistVideos(playlist.id)
                                    .map { it!!.videoPath }
                            )
                            // Here view is the clicked view, because the inflated one exists only
                            // in the rename branch. The action is posted back to the main thread
                            // before it uses the view's context.
                            app.util.Helpers.runOnMainThread(
                                PlayVideosAction(
                                    view,
                                    menuOption.id,
                                    paths
                                )
                            )
                        }
                    }
                }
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
        // The clicked view's context must be an AppCompatActivity, and the tag "custom" names the
        // sheet in the fragment manager.
        bottomSheet.show((view.context as AppCompatActivity).supportFragmentManager, "custom")
    }
}
