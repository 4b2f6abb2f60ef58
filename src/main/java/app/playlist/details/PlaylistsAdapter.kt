/*
 * Lists playlists in a RecyclerView, with a native ad at position 0 and each playlist at index
 * position - extraCount. Row and card taps and long presses go to PlaylistOpenClickListener and
 * PlaylistLongClickListener, and the menu button goes to PlaylistMenuClickListener; these reach
 * the adapter through PlaylistViewHolder.owner. Multi-select keeps adapter positions in the
 * caller's selectedPositions list, edited by toggleSelection and the action mode's select-all box.
 * An action-bar choice either opens a delete dialog for the selected playlists or loads their
 * songs through PlayerHelpers and acts on those songs.
 */
package app.playlist.details

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.dialog.PlaylistDeleteDialog
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song as Track
import app.nativead.NativeAdViewHolder
import app.ui.album.BaseSongAdapter
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R

/**
 * Uses extraCount, headerCount, allSelected, actionMode and the view type values from
 * BaseSongAdapter. playlists may be null, which gives zero rows.
 */
class PlaylistsAdapter(
    val activity: AppCompatActivity, private val selectedPositions: ArrayList<Int>
) : BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {
    var playlists: ArrayList<Playlist>? = ArrayList()


    /**
     * extraCount is the single ad row ahead of the playlists. headerCount is the lowest position
     * that select-all and toggleSelection act on.
     */
    init {
        extraCount=1
        headerCount=3
    }

    val actionCallback = object : ActionMode.Callback {

        @SuppressLint("CheckResult")
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // A missing select-all item or a non-CheckBox action view throws here; the exception
            // is caught and printed.
            try {
                var menuAllSelect = menu.findItem(R.id.action_selectall)
                val checkBox = menuAllSelect.actionView as CheckBox
                checkBox.setOnCheckedChangeListener(null);
                checkBox.isChecked = allSelected;
                checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
                        allSelected = isChecked
                        // Clears the list and, when checked, adds every position from headerCount
                        // to itemCount - 1, then redraws all rows.
                        selectedPositions.clear()
                        if (allSelected) {
                            var i = headerCount
                            while (i < itemCount) {
                                selectedPositions.add(i)
                                i++
                            }
                        }
                        this@PlaylistsAdapter.notifyDataSetChanged()
                    }
                });

            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        // However the mode closes, the selection is cleared and the select-all state is reset.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null;
            selectedPositions.clear()
            this@PlaylistsAdapter.notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // Both branches read selectedPlaylists before mode.finish(). finish() clears
            // selectedPositions through onDestroyActionMode, so a later read would find nothing
            // selected.
            if (item.itemId == R.id.action_delete_playlist) {
                val deletePlaylistDialog =
                    PlaylistDeleteDialog.newInstance(selectedPlaylists)
                deletePlaylistDialog.show(activity.supportFragmentManager, "DELETE_PLAYLIST")
            } else {
                val selected = selectedPlaylists
                // Calls PlayerHelpers.songsOfPlaylists inside Helpers.runInBackground, then posts
                // a PlaylistSongsAction, wrapping this adapter, the clicked item and those songs,
                // through Helpers.runOnMainThread.
                app.util.Helpers.runInBackground(object : () -> Unit {
                    override fun invoke() {
                        val tracks: ArrayList<Track> =
                            app.util.PlayerHelpers.songsOfPlaylists(activity, selected)
                        app.util.Helpers.runOnMainThread(PlaylistSongsAction(ActionItemClick(this@PlaylistsAdapter, item), tracks))
                    }
                });
            }
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_playlist, menu)
            return true
        }
    }

    /**
     * Create new views (invoked by the layout manager)
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):  RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            viewTypeAd -> NativeAdViewHolder(
                inflater.inflate(
                    R.layout.ad_row_big_unified,
                    parent,
                    false
                )
            )
            else -> PlaylistViewHolder(inflater.inflate(R.layout.rw_music_artist, parent, false));
        }


    }

    /**
     * Replace the contents of a view (invoked by the layout manager)
     */
    override fun onBindViewHolder(holder:  RecyclerView.ViewHolder, position: Int) {
        var viewType: Int = holder.getItemViewType()
        if (viewType == viewTypeItem) {


            val holder = holder as PlaylistViewHolder
            // Position 1 maps to playlists[0]. A null list reports zero rows, so binding never
            // reaches the !! with null.
            val item: Playlist? = playlists!![position - extraCount]
            val title  = holder.itemView.findViewById<TextView>(ViewIds.txt_title)
            title!!.text = item?.name

            val selected = selectedPositions.contains(holder.adapterPosition)
            holder.itemView.findViewById<ImageView>(ViewIds.img_selection).visibility = if (selected) View.VISIBLE else View.INVISIBLE

            if (item != null) {
                // The song count shows only when it is above zero; GONE also frees its space.
                if (item.songCount>0 ) {
                    holder.itemView.findViewById<TextView>(ViewIds.txt_reso).text = item.songCount.toString() + " " + activity.getString(R.string.song);
                    holder.itemView.findViewById<TextView>(ViewIds.txt_reso).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<TextView>(ViewIds.txt_reso).visibility = View.GONE
                }
                // Only playlists with a positive id show the menu button; INVISIBLE keeps its
                // space.
                if (item.id > 0) {
                    holder.itemView.findViewById<ImageButton>(ViewIds.img_menu).visibility = View.VISIBLE
                } else {
                    holder.itemView.findViewById<ImageButton>(ViewIds.img_menu).visibility = View.INVISIBLE
                }
            }
            holder.itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(PlaylistMenuClickListener(holder.itemView, holder, item));
            // Row and card each get their own open and long-press listener; the first argument is
            // 0 for the row and 1 for the card.
            holder.itemView.setOnClickListener(PlaylistOpenClickListener(0, holder, item));
            holder.itemView.setOnLongClickListener(PlaylistLongClickListener(0, holder, item))


            holder.itemView.findViewById<MaterialCardView>(ViewIds.img_card)
                .setOnClickListener(PlaylistOpenClickListener(1, holder, item))
            holder.itemView.findViewById<MaterialCardView>(ViewIds.img_card)
                .setOnLongClickListener(PlaylistLongClickListener(1, holder, item))
        } else if (viewType == viewTypeAd) {
            (holder as NativeAdViewHolder).bindAd()
        }
    }

    /**
     * Return the size of your dataset (invoked by the layout manager)
     */
    override fun getItemCount(): Int = if (playlists != null) playlists!!.size + extraCount else 0

    // the first row shows an ad
    override fun getItemViewType(position: Int): Int {
        // Row 0 is always the ad, so an empty but non-null list still has one row.
        if (position == 0) {
            return viewTypeAd
        }
        return viewTypeItem
    }

    /**
     * Maps each selected position back to its playlist, in the order the positions were added: [4,
     * 2] gives playlists[3] then playlists[1]. A new list is built on every read.
     */
    val selectedPlaylists: ArrayList<Playlist>
        get() {
            val list = ArrayList<Playlist>()
            for (i in selectedPositions) {
                list.add(playlists!![i - extraCount])
            }
            return list
        }

    /**
     * owner exposes the enclosing adapter, so listener classes holding only the holder can reach
     * its activity and data.
     */
    inner class PlaylistViewHolder(itemView:View) : RecyclerView.ViewHolder(itemView) {
        val owner: PlaylistsAdapter
            get() = this@PlaylistsAdapter
    }

    /**
     * Returns the new selection state of pos. Positions below headerCount are never added. Any
     * other pos is removed by value or added, and only that row is rebound.
     */
    fun toggleSelection(pos: Int): Boolean {
        if (pos<headerCount){
            return  true
        }
        var select: Boolean;
        if (selectedPositions.contains(pos)) {
            selectedPositions.remove(pos)
            this.notifyItemChanged(pos)
            select=false;
        } else {
            selectedPositions.add(pos)
            this.notifyItemChanged(pos)
            select=true;

        }

        return select;
    }

    override fun getSectionName(position: Int): String {
        return ""
    }

}
