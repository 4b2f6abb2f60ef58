/*
 * Routes the three click targets of a playlist song row (menu button, row and card) to one handler
 * keyed by mode. All three share the adapter's selection and action-mode state.
 */
package app.playlist.details

import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.audio.settings.MusicPlayerRemote
import app.filebrowser.model.Song
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

/**
 * The taps of a song row in an audio playlist. Mode 0 (the menu button) opens the song's sheet,
 * whose choice PlaylistSongMenuListener runs; mode 1 (the row) toggles the row's selection while
 * action mode is active and otherwise plays the playlist from this song; mode 2 forwards the
 * card's tap to the row.
 */
class PlaylistItemClickListener(val mode: Int, val holder: PlaylistSongsAdapter.PlaylistViewHolder, val song: Song) :
    View.OnClickListener {

    override fun onClick(view: View?) {
        val adapter = holder.adapter
        // The position is read at tap time, not bind time, so after a drag it is the row's current
        // index. NO_POSITION means the row is being removed or not yet laid out, and modes 0 and 1
        // ignore the tap.
        val position = holder.adapterPosition
        when (mode) {
            0 -> {
                if (position == RecyclerView.NO_POSITION) return
                val options = arrayListOf(
                    OptionItem(R.menu.menu_bottomsheet_playlist_item, null),
                    OptionItem(R.menu.menu_bottomsheet_track, null)
                )
                val sheet = OptionsBottomSheet()
                val bundle = Bundle()
                bundle.putParcelableArrayList("options", options)
                bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
                bundle.putInt("columns", 1)
                bundle.putString("header", song.title)
                bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
                sheet.arguments = bundle
                // The menu listener gets a one-song list and this position, so its choice acts on
                // the tapped song alone.
                sheet.optionListener = PlaylistSongMenuListener(adapter, arrayListOf(song), position)
                sheet.show(adapter.activity.supportFragmentManager, "custom")
            }
            1 -> {
                if (position == RecyclerView.NO_POSITION) return
                // The live actionMode field decides the outcome: while a mode is open the tap
                // selects, and only with none open does it play.
                if (adapter.actionMode != null) {
                    // A row taken out of the selection also unchecks select-all.
                    if (!adapter.toggleSelection(position) && adapter.allSelected) {
                        adapter.allSelected = false
                        adapter.actionMode?.invalidate()
                    }
                } else {
                    MusicPlayerRemote.openQueue(adapter.songs, position, true)
                }
            }
            else -> holder.itemView.performClick()
        }
    }
}
