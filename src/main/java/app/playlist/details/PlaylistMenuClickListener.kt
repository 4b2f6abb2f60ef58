/*
 * Opens the options bottom sheet for one playlist row when its menu button is tapped. It reaches
 * the adapter and its activity through holder.owner. It puts the menu_bottomsheet_playlist entry
 * into the sheet's arguments, with the playlist name as the header. Option choices go to a
 * PlaylistMenuListener built from that adapter, the playlist and the row's context.
 */
package app.playlist.details

import android.os.Bundle
import android.view.View
import app.filebrowser.model.Playlist
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import vqp.cod.live.R

class PlaylistMenuClickListener(val itemView:View, val holder:PlaylistsAdapter.PlaylistViewHolder, val playlist:Playlist?) : View.OnClickListener {

    override fun onClick(v: View?) {
        var adapter = holder.owner;
        var context = itemView.context
        var options = ArrayList<OptionItem>();
        val optionsItem            = OptionItem(R.menu.menu_bottomsheet_playlist, null);
        options.add(optionsItem)
        // A null playlist gives a null header.
        var title = playlist?.name
        var activity = adapter.activity
        var listener = PlaylistMenuListener(adapter, playlist,context)
        val sheet = OptionsBottomSheet()
        val bundle = Bundle()
        bundle.putSerializable("options", options)
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", title)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = bundle
        sheet.onOptionSelected = listener
        sheet.show(activity.supportFragmentManager, "custom");
    }

}
