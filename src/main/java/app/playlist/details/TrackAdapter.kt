/*
 * Shows a header row followed by one row per song, and runs a multi-select action mode over the
 * song rows. A tap on a song row queues the whole list from that song, or toggles the row in
 * selectedPositions while the action mode is active; a long press starts the mode. The mode's
 * callback turns the selected positions back into songs in list order, hands them to SongActions
 * and finishes. Its destroy step clears the selection and the select-all flag. Positions and list
 * indexes always differ by headerCount, so song i sits at adapter position i + 1.
 */
package app.playlist.details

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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.settings.MusicPlayerRemote
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

/**
 * The Songs tab. Row 0 holds the strip of new songs (collapsed while headerVisible is false),
 * then one row per song. selectedPositions holds adapter positions and is shared with the caller.
 * The song whose id is newSince, the playing one, carries the "new" badge.
 */
class TrackAdapter(val activity: AppCompatActivity, private val selectedPositions: ArrayList<Int>, var newSince: Long) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    /**
     * Read on every bind and when queueing, so replacing it needs a notify call before the rows
     * change.
     */
    var songs: List<Song> = ArrayList()
    /**
     * Handed to the strip adapter each time row 0 is bound.
     */
    var newSongs: List<Song> = ArrayList()
    /**
     * Read only when row 0 is bound, so a change shows once that row is rebound.
     */
    var headerVisible = false
    /**
     * Non-null while multi-select is active; the card click handler switches from playing to
     * toggling on it.
     */
    var actionMode: ActionMode? = null
    /**
     * Mirrors the select-all checkbox so onPrepareActionMode can restore its state.
     */
    private var allSelected = false
    /**
     * Rows before the first song; every position-to-index conversion subtracts it.
     */
    private val headerCount = 1
    /**
     * One strip adapter kept across header binds, so a rebind only refreshes its data.
     */
    private val newSongsAdapter = SongAdapter(-1)

    /**
     * Handed to startSupportActionMode on the first long press and reused for every later mode.
     */
    val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Without a CheckBox action view for select-all, nothing is wired and false is
            // returned.
            val checkBox = menu.findItem(R.id.action_selectall)?.actionView as? CheckBox ?: return false
            // Detached while the saved state is restored, so restoring does not refill the selection.
            checkBox.setOnCheckedChangeListener(null)
            checkBox.isChecked = allSelected
            checkBox.setOnCheckedChangeListener { _, checked ->
                allSelected = checked
                selectedPositions.clear()
                // Every song row, never the header: 3 songs give positions 1, 2 and 3.
                if (checked) for (i in headerCount until itemCount) selectedPositions.add(i)
                notifyDataSetChanged()
            }
            // False tells the action mode that the menu itself was not changed.
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            val tracks = ArrayList<Song>()
            // In list order, whatever the order of the taps.
            for ((index, song) in songs.withIndex()) if (selectedPositions.contains(index + headerCount)) tracks.add(song)
            // The menu item's id selects which action SongActions runs.
            SongActions.performAction(activity, item.itemId, tracks)
            // Finishing calls onDestroyActionMode, which clears the selection after the action has
            // its songs.
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Cleared first, so taps go back to playing instead of toggling.
            actionMode = null
            selectedPositions.clear()
            allSelected = false
            notifyDataSetChanged()
        }
    }

    /**
     * There is always at least one row, the header, even with no songs.
     */
    override fun getItemCount(): Int = songs.size + headerCount

    /**
     * Type 0 is the header strip and type 1 a song row; onCreateViewHolder inflates by this value.
     */
    override fun getItemViewType(position: Int): Int = if (position < headerCount) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Plain anonymous holders; all binding is done by findViewById in onBindViewHolder.
        return if (viewType == 0) object : RecyclerView.ViewHolder(inflater.inflate(R.layout.lay_new_items_rv, parent, false)) {}
        else object : RecyclerView.ViewHolder(inflater.inflate(R.layout.rw_music_track, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The song index is position minus headerCount, so position 1 binds songs[0].
        if (position < headerCount) bindHeader(holder.itemView) else bindSong(holder, songs[position - headerCount])
    }

    private fun bindHeader(itemView: View) {
        // Collapsed rather than removed, so song positions stay one past their index.
        itemView.visibility = if (headerVisible) View.VISIBLE else View.GONE
        // The height is forced too, WRAP_CONTENT when shown and 0 when hidden, because the same
        // view moves between both states.
        itemView.layoutParams.height = if (headerVisible) ViewGroup.LayoutParams.WRAP_CONTENT else 0
        if (!headerVisible) return
        val strip = itemView.findViewById<RecyclerView>(ViewIds.inner_recyclerView)
        // The layout manager is set once; later binds keep it.
        if (strip.layoutManager == null) strip.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        // The strip marks the songs of the playing album.
        newSongsAdapter.albumId = MusicPlayerRemote.nowPlaying.currentAlbumId
        newSongsAdapter.songs = newSongs
        // Attached on the first bind; later binds only refresh the data the strip already shows.
        if (strip.adapter == null) strip.adapter = newSongsAdapter else newSongsAdapter.notifyDataSetChanged()
        itemView.findViewById<TextView>(ViewIds.txt_title_new).text = activity.getString(R.string.new_songs)
        itemView.findViewById<TextView>(ViewIds.txt_title_all).text = activity.getString(R.string.songs)
    }

    private fun bindSong(holder: RecyclerView.ViewHolder, song: Song) {
        val itemView = holder.itemView
        itemView.findViewById<TextView>(ViewIds.txt_title).text = song.title
        itemView.findViewById<TextView>(ViewIds.txt_reso).text = song.resolution
        itemView.findViewById<TextView>(ViewIds.txt_dur).text = SongActions.formatDurationMillis(activity, song.duration)
        // Both states are set, because rows are recycled.
        itemView.findViewById<ImageView>(ViewIds.img_new).visibility = if (song.id.toLong() == newSince) View.VISIBLE else View.INVISIBLE
        itemView.findViewById<ImageView>(ViewIds.img_selection).visibility =
            if (selectedPositions.contains(holder.adapterPosition)) View.VISIBLE else View.INVISIBLE
        SongActions.loadSongAlbumArt(activity, song, itemView.findViewById<SqureImageView>(ViewIds.img_thumb))
        itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener { showOptions(song) }
        val card = itemView.findViewById<MaterialCardView>(ViewIds.img_card)
        card.setOnClickListener {
            // Read at tap time rather than bind time, so the position stays right after rows move.
            val pos = holder.adapterPosition
            if (actionMode != null) {
                // While selecting, a tap toggles the row; deselecting the last row ends the mode.
                toggleSelection(pos)
                if (selectedPositions.isEmpty()) actionMode?.finish()
            } else {
                // The whole list is queued and playback starts at the tapped song.
                MusicPlayerRemote.openQueue(ArrayList(songs), pos - headerCount, true)
            }
        }
        card.setOnLongClickListener {
            // Only the first long press starts the mode; later ones just toggle a row.
            if (actionMode == null) actionMode = activity.startSupportActionMode(actionModeCallback)
            toggleSelection(holder.adapterPosition)
            // True consumes the long press, so no click follows it.
            true
        }
        // The row forwards to the card, so a tap or long press anywhere on the row behaves alike.
        itemView.setOnClickListener { card.performClick() }
        itemView.setOnLongClickListener { card.performLongClick() }
    }

    /** The song's options sheet; the chosen option runs on that song. */
    private fun showOptions(song: Song) {
        // Each call builds a new sheet that is set up only through its arguments Bundle and its
        // listener.
        val sheet = OptionsBottomSheet()
        val args = android.os.Bundle()
        args.putSerializable("options", arrayListOf(OptionItem(R.menu.menu_bottomsheet_track, null)))
        args.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        args.putInt("columns", 1)
        args.putString("header", song.title)
        args.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        sheet.arguments = args
        sheet.optionListener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(tag: String?, option: MenuOption) {
                SongActions.performAction(activity, option.id, arrayListOf(song))
            }
        }
        // Shown on the activity's fragment manager under the tag custom.
        sheet.show(activity.supportFragmentManager, "custom")
    }

    /** Toggles adapter position pos and returns true if it is now selected. */
    fun toggleSelection(pos: Int): Boolean {
        // Integer.valueOf makes remove match by value, not by index, and remove returns true when
        // pos was present. For example, with [2, 5], toggling 5 leaves [2] and returns false.
        val selected = !selectedPositions.remove(Integer.valueOf(pos))
        if (selected) selectedPositions.add(pos)
        // Only the toggled row is rebound to update its selection mark.
        notifyItemChanged(pos)
        return selected
    }

    /** The fast-scroll bubble: the first letter of the song's title. */
    override fun getSectionName(position: Int): String =
        songs.getOrNull(position - headerCount)?.title?.take(1)?.uppercase() ?: ""
}
