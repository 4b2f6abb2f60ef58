/*
 * Shows TablePlaylist rows, each with a title, a video count and a selection mark taken from the
 * shared selectedPositions list. The action mode starts elsewhere through actionCallback and is
 * kept in actionMode. While it is set, taps toggle selection, the select-all checkbox fills or
 * empties the list, and menu actions read the selected playlists. Ending the mode clears the
 * selection and allSelected. A drag calls onItemMove, which swaps two rows and their sortOrder
 * values in memory and through the playlist DAO at once.
 */
package app.video.folders

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.commit
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.db.table.TablePlaylist
import app.drag.DragItemListener
import app.drag.DragStartListener
import app.folderbrowser.PlaylistDetailsFragment
import app.util.MediaUtils
import com.google.android.material.card.MaterialCardView
import java.util.Collections
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

/**
 * The video playlists, in sortOrder. A tap opens the playlist's videos, a long press starts the
 * selection mode, the handle drags a row to another place (kept in sortOrder), the menu button
 * opens the playlist's options. selectedPositions holds adapter positions.
 */
class PlaylistAdapter(
    @JvmField val activity: AppCompatActivity,
    @JvmField val dragListener: DragStartListener,
    private val selectedPositions: ArrayList<Int>
) : RecyclerView.Adapter<PlaylistAdapter.AdapterViewHolder>(), DragItemListener {

    @JvmField
    var actionMode: ActionMode? = null
    /**
     * True only while the select-all checkbox is checked. A single deselection clears it.
     */
    var allSelected = false
    /**
     * Null until it is set. getItemCount treats null as empty, but binding needs the list to be
     * set.
     */
    var items: List<TablePlaylist>? = null

    @JvmField
    val actionCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frg_action_mod_v_playlist, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The checkbox is the action view of the select-all item. After each invalidate,
            // onPrepareActionMode runs again and brings it back in line with allSelected.
            val checkBox = menu.findItem(R.id.action_selectall).actionView as CheckBox
            // Detached first, so restoring the state does not rebuild the selection.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = allSelected
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                allSelected = isChecked
                // Checking selects every position from 0 to itemCount - 1, so three rows give [0,
                // 1, 2]. Unchecking empties the list. Either way every row is rebound.
                selectedPositions.clear()
                if (isChecked) for (i in 0 until itemCount) selectedPositions.add(i)
                notifyDataSetChanged()
            }
            return false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // Filters by index, so selected positions must still match items. Positions past the
            // end are skipped.
            val playlists = items.orEmpty().filterIndexed { i, _ -> selectedPositions.contains(i) }
            val dao = AppDatabase.getInstance(activity).playlistDao()
            if (item.itemId == R.id.action_delete_playlist) {
                for (playlist in playlists) {
                    // Each playlist's video rows are deleted before the playlist row itself.
                    dao.deletePlaylistVideos(playlist.id)
                    dao.deletePlaylist(playlist.id)
                }
                // The string event tells EventBus subscribers that the playlists changed. This
                // adapter does not change items here.
                EventBus.getDefault().post("vidplayslschnged")
            } else {
                // Any other action runs on the videos of the selected playlists, in their order.
                val paths = ArrayList<String>()
                // Null entries and null paths are dropped. Paths follow playlist order and then
                // each playlist's video order, so a video in two playlists is listed twice.
                for (playlist in playlists) dao.getPlaylistVideos(playlist.id).mapNotNullTo(paths) { it?.videoPath }
                MediaUtils.handleItemAction(activity, item.itemId, 0, paths)
            }
            // Finishing the mode calls onDestroyActionMode, which clears the selection.
            mode?.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // With actionMode cleared, taps open playlists again instead of toggling selection.
            actionMode = null
            selectedPositions.clear()
            allSelected = false
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdapterViewHolder =
        AdapterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rw_video_playlist, parent, false))

    override fun onBindViewHolder(holder: AdapterViewHolder, position: Int) {
        val playlist = items!![position]
        val itemView = holder.itemView
        itemView.findViewById<TextView>(ViewIds.txt_title).text = playlist.playlistName
        // For example, 3 videos show as 3 followed by the video string. The word is never made
        // plural.
        itemView.findViewById<TextView>(ViewIds.txt_reso).text = "${playlist.videoCount} ${activity.getString(R.string.video)}"
        // INVISIBLE rather than GONE keeps the row's layout the same whether or not it is
        // selected.
        itemView.findViewById<ImageView>(ViewIds.img_selection).visibility =
            if (selectedPositions.contains(position)) View.VISIBLE else View.INVISIBLE
        // The handler keeps playlist from this bind, but it reads pos at tap time.
        itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener
            if (actionMode != null) {
                if (!toggleSelection(pos) && allSelected) {
                    allSelected = false
                    actionMode?.invalidate()
                }
                return@setOnClickListener
            }
            val fragment = PlaylistDetailsFragment()
            fragment.arguments = Bundle().apply {
                // The details screen receives the playlist id and name under these keys.
                putLong("playlistid", playlist.id)
                putString("playlistname", playlist.playlistName)
            }
            activity.supportFragmentManager.commit {
                replace(R.id.fragmentContainer, fragment, "frSub")
                addToBackStack("detail_frag")
            }
        }
        // The row and the card get long-press listeners in modes 0 and 1. A tap on the card
        // replays the row's click, so both take the same path.
        itemView.setOnLongClickListener(VideoPlaylistLongClickListener(0, holder, playlist))
        val card = itemView.findViewById<MaterialCardView>(ViewIds.img_card)
        card.setOnClickListener { itemView.performClick() }
        card.setOnLongClickListener(VideoPlaylistLongClickListener(1, holder, playlist))
        itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(PlaylistMenuClickListener(itemView, holder, playlist))
        itemView.findViewById<ImageView>(ViewIds.img_drag).setOnTouchListener(SelectTouchListener(holder, playlist))
    }

    /** Adds or removes position and redraws that row; returns whether it is selected now. */
    fun toggleSelection(position: Int): Boolean {
        // On this ArrayList<Int>, Kotlin's remove takes the value (removeAt is the index form) and
        // reports whether the value was there. So 2 in [0, 2] gives [0] and returns false, and 2
        // in [0] gives [0, 2] and returns true.
        val selected = !selectedPositions.remove(position)
        if (selected) selectedPositions.add(position)
        notifyItemChanged(position)
        return selected
    }

    /** The two rows trade places and sortOrder values, in the list and in the database. */
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // The move is refused while there is no list.
        val list = items ?: return false
        val from = list[fromPosition]
        val to = list[toPosition]
        val dao = AppDatabase.getInstance(activity).playlistDao()
        // The database is written first, then the in-memory rows swap too, so rows with orders 1
        // and 4 end up with 4 and 1. Rows between the two keep their values.
        dao.updatePlaylistSortOrder(from.id, to.sortOrder)
        dao.updatePlaylistSortOrder(to.id, from.sortOrder)
        // also reads to.sortOrder before it is overwritten, so no temporary is needed for the
        // swap.
        from.sortOrder = to.sortOrder.also { to.sortOrder = from.sortOrder }
        // The swap needs items to be backed by a mutable list.
        Collections.swap(list, fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * A swipe to dismiss does nothing here.
     */
    override fun onItemDismiss(position: Int) {
    }

    inner class AdapterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lets code that holds only a holder reach the enclosing adapter's selection state and
         * activity.
         */
        @JvmField
        val adapter: PlaylistAdapter = this@PlaylistAdapter
    }
}
