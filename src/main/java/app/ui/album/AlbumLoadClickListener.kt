/*
 * Loads the album's songs on a worker thread. On the main thread it then builds an
 * OptionsBottomSheet by hand: one OptionItem for the album menu, a one-column item layout, the
 * album name as the header, and a SongOptionListener bound to those songs. The sheet is shown on
 * the activity's support fragment manager under the tag "custom".
 */
package app.ui.album

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.filebrowser.SongActions
import app.filebrowser.model.Album
import app.ui.album.MediaListAdapter.AlbumHolder as MenuHost
import vqp.cod.live.R

/**
 * On click, loads the album's songs and offers the album bottom sheet for them.
 */
class AlbumLoadClickListener(
        private val view: View,
        private val album: Album,
        private val host: MenuHost,
        private val extra: Any?
) : View.OnClickListener {

    override fun onClick(v: View?) {

        // The song query blocks, so it runs off the main thread; the sheet is built only after it
        // returns.
        app.util.Helpers.runInBackground {

            // The album id is passed as a string in a one-element array, with request type 101.
            val songs =
                    SongActions.getSongsByCategory(
                            view.context,
                            arrayOf("${album.id}"),
                            101
                    )

            app.util.Helpers.runOnMainThread {

                val context = view.context
                val options = arrayListOf(OptionItem(R.menu.menu_bottomsheet_album, null))
                // The listener holds the songs just loaded, so any chosen action applies to all of
                // them.
                val listener = SongOptionListener(context, songs)

                val sheet = OptionsBottomSheet()
                // Uses the same bundle keys and layouts as BaseSongAdapter.showSongOptions, with
                // the album name as the header.
                val bundle = bundleOf(
                        "options" to options,
                        "layout" to R.layout.bsheet_dialog_fragment_item
                )
                bundle.putInt("columns", 1)
                bundle.putString("header", album.name)
                bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
                // Arguments are attached before show, so the sheet already has them when the
                // fragment manager creates its views.
                sheet.arguments = bundle

                // The listener is set on the instance directly, not through the bundle.
                sheet.optionListener = listener
                // view.context must be an AppCompatActivity here, or this cast throws ClassCastException.
                sheet.show((context as AppCompatActivity).supportFragmentManager, "custom")
            }
        }
    }
}
