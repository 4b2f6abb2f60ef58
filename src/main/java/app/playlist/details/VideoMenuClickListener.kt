/*
 * Shows a bottom sheet of options for one playlist row when its menu button is clicked. The sheet
 * is built from a single menu resource and titled with the video's title. Its settings are passed
 * through the arguments bundle before show. Removing deletes only this row's playlist entry and
 * posts the same "vidplayslschnged" event as the adapter's bulk remove. Every other option passes
 * the video's path to MediaUtils.
 */
package app.playlist.details

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.db.table.TablePlaylistDetails
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.util.MediaUtils
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.model.MediaWrapper

class VideoMenuClickListener(
    private val view: View,
    private var video: MediaWrapper,
    holder: PlaylistDetailsAdapter.VideoHolder,
    private var playlistItem: TablePlaylistDetails,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        val options = ArrayList<OptionItem>()
        options.add(OptionItem(R.menu.video_context_playlist_details, null))
        val header = video.title

        val optionListener =
            object : OptionsBottomSheet.OptionListener {
                override fun onOptionSelected(
                    tag: String?,
                    menuItem: MenuOption,
                ) {
                    if (menuItem.id == R.id.action_remove_from_playlist) {
                        // Wraps the single entry in a list so the same delete call as the bulk
                        // remove can be used.
                        val items = app.util.Helpers.singletonList(playlistItem)
                        AppDatabase
                            .getInstance(view.context)
                            .playlistDao()
                            .delete(items)
                        EventBus.getDefault().post("vidplayslschnged")
                    } else {
                        MediaUtils.instance.handleItemAction(
                            view.context,
                            menuItem.id,
                            0,
                            arrayListOf(video.path),
                        )
                    }
                }
            }

        val sheet = OptionsBottomSheet()
        val bundle = Bundle()
        bundle.putParcelableArrayList("options", options)
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle
        sheet.listener = optionListener
        // The view's context must be an AppCompatActivity, otherwise the cast throws
        // ClassCastException.
        sheet.show((view.context as AppCompatActivity).supportFragmentManager, "custom")
    }
}
