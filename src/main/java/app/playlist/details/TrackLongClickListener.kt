/*
 * Opens an options sheet for one song when a SongAdapter row is long-pressed. The song is looked
 * up by the holder's adapter position at press time and wrapped in a one-song list. The sheet is
 * set up through an arguments Bundle: the track menu as its single option group, one column, and
 * the song title as header. Picking an option sends its id and that one-song list to
 * SongActions.performAction.
 */
package app.playlist.details

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

/**
 * Opens the options sheet for the song at the holder's position when pressed, read from the
 * adapter's list at that moment.
 */
class TrackLongClickListener(private val view: View, private val holder: SongAdapter.SongViewHolder,song: Song) : View.OnLongClickListener {
    override fun onLongClick(v: View?): Boolean {
        // Used directly as the index into songs, with no header offset.
        val pos = holder.adapterPosition
        val song = holder.adapter.songs[pos]
        var songArray = arrayOf(song)
        // The action runs on this copied one-song list, not on the adapter's list.
        val selectedSongs = ArrayList(
            songArray.asList()
        )
        val options = ArrayList<OptionItem?>()
        val trackOptions = OptionItem(R.menu.menu_bottomsheet_track,null)
        options.add(trackOptions)
        val header = selectedSongs[0].title
        val context = view.context
        val listener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(msg: String?, option: MenuOption) {
                // The context is read again when the option is picked, not kept from press time.
                val context = view.context
                SongActions.performAction(context, option.id, selectedSongs)
            }
        }
        val fragment = OptionsBottomSheet()
        val bundle = Bundle()
        // putSerializable requires the options list to be Serializable.
        bundle.putSerializable("options", options)
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        fragment.arguments = bundle
        fragment.optionListener = listener
        // The view's context must be an AppCompatActivity; the cast throws otherwise.
        fragment.show((context as AppCompatActivity).supportFragmentManager, "custom")
        // True consumes the long press, so no click follows it.
        return true
    }

}
