package app.ui.album

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.filebrowser.model.Song
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

/**
 * Shows the album options sheet with the artist's name as its header. Picked options act on the
 * given songs.
 */
class ShowAlbumMenuAction2 : () -> Unit {
    constructor(
        menuState: AlbumMenuState,
        songs: ArrayList<Song>,
    ) {
        this.menuState = menuState
        this.songs = songs
    }

    private val menuState: AlbumMenuState
    private val songs: ArrayList<Song>

    override operator fun invoke() {
        val menuListener: SongClickListener = menuState.owner
        val context: Context = menuListener.view.context
        val header = menuListener.artist.name
        val list: ArrayList<OptionItem> = ArrayList()
        list.add(OptionItem(R.menu.menu_bottomsheet_album, null))
        // Unlike AlbumMenuClickListener3, this callback receives the song list rather than the
        // clicked item.
        val listener: OptionsBottomSheet.OptionListener = ShareOptionListener(
            context,
            songs
        )
        val sheet = OptionsBottomSheet()
        val bundle: Bundle = n0.d.b.a.b.x("options", list, "layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle
        sheet.listener = listener
        // The listener view's context must be an AppCompatActivity, or this cast throws
        // ClassCastException.
        sheet.show((context as AppCompatActivity).getSupportFragmentManager(), "custom")
    }
}
