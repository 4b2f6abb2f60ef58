/*
 * Shows an audio playlist's songs as draggable rows and runs a multi-select action mode over them.
 * Row listeners reach back through PlaylistViewHolder.adapter to the shared state: songs,
 * selectedPositions, actionMode, allSelected and playlist. Selection is held as positions, so
 * onItemMove and select-all must keep it in step with songs. A drag moves the stored playlist
 * first and the in-memory list second. The action mode opens from a long press and clears the
 * selection when it ends.
 */
package app.playlist.details

import android.provider.MediaStore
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
import app.drag.DragItemListener
import app.drag.DragStartListener
import app.filebrowser.SongActions
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song as Track
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import app.util.PlayerHelpers
import java.util.ArrayList
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

/**
 * selectedPositions comes from the caller and is changed in place, so the caller sees every
 * selection change.
 */
class PlaylistSongsAdapter(val activity: AppCompatActivity, val selectedPositions: ArrayList<Int>, val dragStartListener: DragStartListener)
    :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    FastScrollRecyclerView.SectionedAdapter,
    DragItemListener {
    /**
     * The in-memory list and the view move only when the stored playlist move succeeds, so the
     * screen keeps the stored order. A playlist must be set before dragging. True is returned
     * either way.
     */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // moveItem reports whether the stored move succeeded, and a failure leaves songs, the
        // selection and the view untouched.
        if (MediaStore.Audio.Playlists.Members.moveItem(
                activity.contentResolver,
                playlist!!.id.toLong(),
                fromPosition,
                toPosition
            )
        ) {
            // Remove then insert at the target index. For example, from=0 and to=2 on [A,B,C]
            // gives [B,C,A].
            songs.add(toPosition, songs.removeAt(fromPosition))
            // Selected positions move with their tracks: the dragged one to toPosition, those
            // between shift by one towards fromPosition.
            for (i in selectedPositions.indices) selectedPositions[i] = when (val p = selectedPositions[i]) {
                // Example: from 0 to 2 with selection [0, 2] gives [2, 1]; from 2 to 0 with [1]
                // gives [2].
                fromPosition -> toPosition
                in fromPosition + 1..toPosition -> p - 1
                in toPosition until fromPosition -> p + 1
                else -> p
            }
            notifyItemMoved(fromPosition, toPosition)
        }
        return true
    }

    override fun onItemDismiss(position: Int) {

    }

    inner class PlaylistViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Gives row listeners the adapter, so they share its selection and action mode.
         */
        val adapter = this@PlaylistSongsAdapter
    }

    /**
     * Dereferenced with !! on drag and on remove-from-playlist, so it must be set before either.
     */
    var playlist: Playlist? = null
    /**
     * Non-null while a selection mode is open; click listeners check it to choose between
     * selecting and playing.
     */
    var actionMode: ActionMode? = null
    val TAG = "DetailsAdapter"

    override fun getItemCount(): Int {
        return songs.size
    }

    override fun getSectionName(position: Int): String {
        // An empty name gives the fast scroller no section label.
        return ""
    }

    /**
     * Mirrors the select-all box; row taps uncheck it when they deselect a row.
     */
    var allSelected: Boolean = false
    /**
     * Its order is the displayed order, and drags keep it matched to the rows.
     */
    var songs: ArrayList<Track> = ArrayList()
    /**
     * Every bind reattaches all listeners, because recycled views may still hold ones from a
     * previous row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as PlaylistViewHolder
        val song = songs.get(position)
        (holder.itemView.findViewById(ViewIds.txt_title) as TextView).setText(song.title)
        (holder.itemView.findViewById(ViewIds.txt_reso) as TextView).setText(song.resolution)
        (holder.itemView.findViewById(ViewIds.txt_dur) as TextView).setText(
            SongActions.formatDurationMillis(
                holder.adapter.activity,
                song.duration
            )
        )
        // Selection is tracked by adapter position; onItemMove moves it along with the tracks.
        val isChecked = (holder.adapter.selectedPositions.contains(holder.adapterPosition))
        (holder.itemView.findViewById(ViewIds.img_selection) as ImageView).visibility =
            if (isChecked) View.VISIBLE else View.INVISIBLE

        SongActions.loadSongAlbumArt(
            holder.adapter.activity,
            song,
            holder.itemView.findViewById(ViewIds.img_thumb) as SqureImageView
        )


        (holder.itemView.findViewById(ViewIds.img_drag) as ImageView).setOnTouchListener(
            SongDragTouchListener(holder, song)
        )

        (holder.itemView.findViewById(ViewIds.img_menu) as ImageButton).setOnClickListener(
            PlaylistItemClickListener(
                0,
                holder,
                song
            )
        )
        // Mode 1 on the row and mode 2 on the card make a card tap behave exactly like a row tap.
        holder.itemView.setOnClickListener(
            PlaylistItemClickListener(1, holder, song)
        )

        // Likewise, the card's long press (mode 1) forwards to the row's mode 0.
        holder.itemView.setOnLongClickListener(
            PlaylistItemLongClickListener(0, holder, song)
        )

        (holder.itemView.findViewById(ViewIds.img_card) as MaterialCardView).setOnClickListener(
            PlaylistItemClickListener(2, holder, song)
        )

        (holder.itemView.findViewById(ViewIds.img_card) as MaterialCardView).setOnLongClickListener(
            PlaylistItemLongClickListener(1, holder, song)
        )
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.rw_music_queue, parent, false)
        return PlaylistViewHolder(view)

    }

    /**
     * Adds or removes the position and redraws just that row. Returns the new selected state.
     * `remove(position)` on this Int list removes the value, not the index.
     */
    fun toggleSelection(position: Int): Boolean {
        // Example: with [1, 4], toggling 4 leaves [1] and returns false, while toggling 2 gives
        // [1, 4, 2] and returns true.
        val contains = selectedPositions.contains(position)
        if (contains) {
            selectedPositions.remove(position)
            notifyItemRangeChanged(position, 1, null)
        } else {
            selectedPositions.add(position)
            notifyItemRangeChanged(position, 1, null)
        }
        return !contains

    }

    /**
     * One callback serves every mode this adapter opens: its menu comes from onCreateActionMode,
     * and its end resets all selection state.
     */
    val actionModeCallback = object : ActionMode.Callback {
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            try {
                (menu.findItem(R.id.action_selectall).actionView as CheckBox).apply {
                    // The listener is detached before `isChecked` is set, so syncing the box does
                    // not re-run the select-all logic.
                    setOnCheckedChangeListener(null)
                    isChecked = allSelected
                    setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                        override fun onCheckedChanged(button: CompoundButton?, checked: Boolean) {
                            // allSelected is set first, so a later onPrepareActionMode shows the
                            // box in the new state.
                            allSelected = checked
                            selectedPositions.clear()

                            // Select-all fills positions 0 to itemCount-1. Unchecking leaves the
                            // selection empty.
                            if (checked) {
                                // With 3 rows the list becomes [0, 1, 2].
                                var i = 0
                                val count = itemCount
                                while (i < count) {
                                    selectedPositions.add(i)
                                    i = i + 1
                                }
                            }
                            // Every row is rebound so each selection mark updates.
                            notifyDataSetChanged()
                        }
                    })

                }
            } catch (exception: Exception) {
                // A missing menu item, or an action view that is not a CheckBox, is only logged,
                // and the mode still opens.
                exception.printStackTrace()
            }
            return false
        }

        // Ending the mode drops every selection and resets select-all, so a new mode starts empty.
        override fun onDestroyActionMode(mode: ActionMode) {

            // Clearing actionMode lets the next long press start a new mode, because the
            // long-press listeners only start one while it is null.
            actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }

        // The selected songs are gathered before `finish()`, because finishing calls
        // onDestroyActionMode, which clears the selection.
        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            item.title.toString()
            // Both branches act on the selected songs in list order, not selection order: songs
            // [A, B, C] with selection [2, 0] gives [A, C]. Remove-from-playlist also needs the
            // playlist id.
            if (item.itemId == R.id.action_remove_from_playlist) {
                PlayerHelpers.removeFromPlaylist(
                    activity, songs.filterIndexedTo(ArrayList()) { index, _ ->
                        selectedPositions.contains(index)
                    }, playlist!!.id
                )
            } else {
                SongActions.performAction(
                    activity,
                    item.itemId,
                    songs.filterIndexedTo(ArrayList()) { index, _ ->
                        selectedPositions.contains(index)
                    })
            }
            mode?.finish()
            // true marks the item as handled.
            return true
        }


        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The mode's menu comes from frag_action_mod_playlist_details, and returning true lets
            // the mode start.
            mode.menuInflater.inflate(R.menu.frag_action_mod_playlist_details, menu)
            return true
        }
    }
}
