/*
 * Binds a playlist's videos into a RecyclerView with one extra row on top, so list indices are
 * shifted by rowAdjustment when mapped to adapter positions and back. Row listeners reach this
 * adapter through VideoHolder.adapter and share its selection state. selectedPositions holds
 * adapter positions, actionMode is non-null while selecting, and allSelected mirrors the
 * select-all checkbox. A long press opens action mode and later taps toggle rows. The action menu
 * either deletes the selected entries from the database or passes their paths to MediaUtils.
 * Dragging swaps two entries' sortOrder in the database and in memory, then moves the rows.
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.db.table.TablePlaylistDetails
import app.drag.DragItemListener
import app.drag.DragStartListener
import app.settings.LibraryPrefs
import app.util.MediaUtils
import app.thumbs.VideoDurationLoader
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.text.DecimalFormat
import java.util.Collections
import kotlin.math.log10
import kotlin.math.pow
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

/**
 * Adapter for the videos of a playlist.
 * Shows a header row followed by the playlist's videos.
 */
class PlaylistDetailsAdapter(
    val activity: AppCompatActivity,
    val selectedPositions: ArrayList<Int>,
    val videos: HashMap<Int, videodet>,
    val dragListener: DragStartListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    FastScrollRecyclerView.SectionedAdapter,
    DragItemListener {
    /**
     * Non-null only while the contextual selection bar is shown. It is set by the row long press
     * and cleared in onDestroyActionMode, and ItemClickListener checks it to choose between
     * toggling selection and playing.
     */
    var actionMode: ActionMode? = null
    /**
     * Mirrors the select-all checkbox. It is reset when the mode ends and, in ItemClickListener,
     * whenever a row is deselected.
     */
    var allSelected = false

    val typeItem = 1
    val typeExtra = 2
    val typeHeader = 3

    /**
     * Entries in display order; element i is shown at adapter position i + rowAdjustment.
     */
    var playlist: ArrayList<TablePlaylistDetails> = arrayListOf()
    var title = ""

    /**
     * Number of rows before the first video, here the single header at position 0. Item count,
     * binding, moves, selection lookup and the playback start index all add or subtract it.
     */
    var rowAdjustment = 1

    init {
        MediaUtils.instance.getDaysAgoMillis(3)
    }

    val actionModeCallback = object : ActionMode.Callback {
        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu,
        ): Boolean {
            // Runs whenever the mode is invalidated, for example after ItemClickListener deselects
            // a row, so the checkbox is resynced from allSelected without triggering its listener.
            try {
                val selectAllItem = menu.findItem(R.id.action_selectall)
                val checkBoxSelectAll = selectAllItem.actionView as CheckBox

                // Remove listener before setting state
                checkBoxSelectAll.setOnCheckedChangeListener(null)
                checkBoxSelectAll.isChecked = allSelected
                checkBoxSelectAll.setOnCheckedChangeListener { buttonView, isChecked ->
                    allSelected = isChecked
                    selectedPositions.clear()
                    if (isChecked) {

                        // Selects adapter positions 1 through itemCount - 1, skipping the header
                        // at 0. With 3 videos, itemCount is 4 and positions 1, 2 and 3 are added.
                        for (i in 1..<itemCount) {
                            selectedPositions.add(i)
                        }
                    }
                    // Full rebind, because any number of rows may have changed their selection
                    // mark.
                    notifyDataSetChanged()
                }
            } catch (e: Exception) {
                // A failure finding or casting the select-all view is only logged, so the mode
                // still shows, just without the checkbox behaviour.
                e.printStackTrace()
            }

            return false
        }

        // Ends selection completely. Clearing actionMode sends later taps back to playback, and
        // the rebind hides every selection mark.
        override fun onDestroyActionMode(mode: ActionMode) {
            this@PlaylistDetailsAdapter.actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(
            mode: ActionMode?,
            item: MenuItem,
        ): Boolean =
            if (item.itemId == R.id.action_remove_from_playlist) {
                // Maps the selected adapter positions back to entries, deletes them from the
                // playlist table and posts the string event "vidplayslschnged" on the default
                // EventBus. The in-memory list itself is not changed here.
                val items = getSelectedPlaylist()

                AppDatabase
                    .getInstance(activity)
                    .playlistDao()
                    .delete(items)
                EventBus.getDefault().post("vidplayslschnged")
                mode?.finish()
                true
            } else {
                val selectedEntries = getSelectedPlaylist()
                val selectedPaths = ArrayList<String>()
                for (it in selectedEntries) {
                    selectedPaths.add(it.videoPath)
                }
                // Every other menu id goes to MediaUtils with the selected paths in playlist
                // order. The mode is then finished, which clears the selection.
                MediaUtils.instance.handleItemAction(
                    activity,
                    item.itemId,
                    0,
                    selectedPaths,
                )
                mode?.finish()
                true
            }

        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu,
        ): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_v_playlist_details, menu)
            return true
        }
    }

    /**
     * Only position 0 is the header; every other position is bound as a video row.
     */
    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return typeHeader
        } else {
            return typeItem
        }
    }

    /**
     * Called for each step of a drag, with adapter positions shifted to list indices; moving from
     * 2 to 3 with one header swaps entries 1 and 2. The two sortOrder values are exchanged in the
     * database and in the entries before the entries swap places, so the stored order matches what
     * is shown.
     */
    override fun onItemMove(
        fromPosition: Int,
        toPosition: Int,
    ): Boolean {
        val fromIndex = fromPosition - rowAdjustment
        val toIndex = toPosition - rowAdjustment
        val fromId = playlist[fromIndex].id
        val toId = playlist[toIndex].id
        val fromSort = playlist[fromIndex].sortOrder
        val toSort = playlist[toIndex].sortOrder

        AppDatabase
            .getInstance(activity)
            .playlistDao()
            .updateSortOrder(fromId, toSort)
        AppDatabase
            .getInstance(activity)
            .playlistDao()
            .updateSortOrder(toId, fromSort)

        playlist[fromIndex].sortOrder = toSort
        playlist[toIndex].sortOrder = fromSort

        // Swap elements in the array
        Collections.swap(playlist, fromIndex, toIndex)

        // Notify the adapter that the item has moved
        notifyItemMoved(fromPosition, toPosition)
        return true // Indicate that the move was executed
    }

    /**
     * One extra count for the header, so an empty playlist still shows one row.
     */
    override fun getItemCount(): Int = playlist.size + rowAdjustment

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        val viewType = holder.itemViewType

        if (viewType == typeHeader) {
            val headerHolder = holder as HeaderHolder

            val videoCount = playlist.size.toString() + " " + activity.getString(R.string.video)
            headerHolder.itemView.findViewById<TextView>(ViewIds.txt_title).text = title
            headerHolder.subtitleView.text = videoCount
            return
        }

        // Rows of any other view type are left unbound.
        if (viewType != typeItem) {
            return
        }

        app.util.Helpers.debug(this, "position $position rowadj=$rowAdjustment")
        val itemHolder = holder as VideoHolder
        // Adapter position minus the header offset gives the entry index.
        val entry = playlist[position - rowAdjustment]
        val itemView = itemHolder.itemView

        val item = MediaWrapper(entry.videoPath)
        itemView.findViewById<TextView>(ViewIds.txt_title).text = item.title

        // Cached details are looked up by the hash of the video path. On a miss, both text views
        // are cleared first so a recycled row does not keep another video's values, and
        // VideoDurationLoader fills them later when it has an instance.
        val pathHash = item.path.hashCode()
        val details = videos[pathHash]

        if (details != null) {
            val dur = details.dur.toLong()
            itemView.findViewById<AsynchTextView>(ViewIds.txt_dur).text = app.util.PlayerHelpers.formatDuration(dur)
            val reso = details.width + details.height
            itemView.findViewById<AsynchTextView>(ViewIds.txt_reso).text = reso
        } else {
            itemView.findViewById<AsynchTextView>(ViewIds.txt_dur).text = ""
            itemView.findViewById<AsynchTextView>(ViewIds.txt_reso).text = ""

            VideoDurationLoader.getInstance()?.loadDuration(
                itemView.context.resources,
                item.path,
                itemView.findViewById<AsynchTextView>(ViewIds.txt_dur),
                itemView.findViewById<AsynchTextView>(ViewIds.txt_reso),
            )
        }

        val txtSize = itemView.findViewById<TextView>(ViewIds.txt_size)
        val size = item.size
        // digitGroups is the power of 1024 that fits the size. For 1536 bytes,
        // log10(1536)/log10(1024) ≈ 1.06 truncates to 1, giving 1536/1024 = 1.5 and the text "1.5
        // KB". A size of 0 or less shows nothing.
        val formattedSize =
            if (size > 0) {
                val units = arrayOf("B", "KB", "MB", "GB", "TB")
                val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
                val formatter = DecimalFormat("#,##0.#")
                val value = formatter.format(size / 1024.0.pow(digitGroups.toDouble()))
                "$value ${units[digitGroups]}"
            } else {
                ""
            }
        txtSize.text = formattedSize

        // Selection is keyed by adapter position, the same value toggleSelection stores.
        val isSelected = selectedPositions.contains(itemHolder.adapterPosition)

        val imageViewSelected = itemView.findViewById<ImageView>(ViewIds.img_selection)
        imageViewSelected.visibility =
            if (isSelected
            ) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }

        val context = itemView.context
        // Creates the shared preferences helper on first use, so saved progress can be read.
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }
        val libraryPrefs = LibraryPrefs.instance!!
        val progress = libraryPrefs.getSavedProgress(item.path)
        // A saved progress of 0 or 1 hides the bar.
        if (progress > 1) {
            itemView.findViewById<ProgressBar>(ViewIds.progressBar3).progress = progress
            itemView.findViewById<ProgressBar>(ViewIds.progressBar3).visibility = View.VISIBLE
        } else {
            itemView.findViewById<ProgressBar>(ViewIds.progressBar3).visibility = View.GONE
        }

        MediaUtils.instance.loadThumbnail(
            itemView.context,
            itemView.findViewById<ImageView>(ViewIds.img_thumb),
            item.uri,
        )
        // Listeners are recreated on every bind, so they capture this row's current entry and
        // holder.
        itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(VideoMenuClickListener(itemView, item, itemHolder, entry))
        itemView
            .findViewById<ImageView>(ViewIds.img_drag)
            .setOnTouchListener(DragTouchListener(itemHolder, entry))
        itemView.setOnClickListener(ItemClickListener(itemView, itemHolder, entry))
        // Long press starts selection mode and selects the item
        itemView.setOnLongClickListener {
            // A row that is being removed or is unbound has no position, and the long press is
            // left unconsumed.
            if (itemHolder.adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnLongClickListener false
            }
            // Only the first long press opens the mode; later ones just toggle their own row.
            if (actionMode == null) {
                actionMode = activity.startSupportActionMode(actionModeCallback)
            }
            toggleSelection(itemHolder.adapterPosition)
            true
        }

        // Taps and long presses on the card are forwarded to the whole row, so they behave the
        // same as on the row itself.
        itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .setOnClickListener(HolderClickListener(itemHolder, entry))
        itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .setOnLongClickListener {
                itemHolder.itemView.performLongClick()
            }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The header gets its own layout; every other view type gets a video row.
        return if (viewType ==
            typeHeader
        ) {
            val view =
                inflater.inflate(
                    R.layout.lay_music_details_header,
                    parent,
                    false,
                )
            HeaderHolder(view)
        } else {
            val view =
                inflater.inflate(
                    R.layout.rw_video_playlist_details,
                    parent,
                    false,
                )
            VideoHolder(view)
        }
    }

    override fun getSectionName(position: Int): String = ""

    override fun onItemDismiss(position: Int) {
    }

    /**
     * Adds or removes the adapter position and rebinds only that row, returning true when the row
     * is now selected. ItemClickListener uses a false result to clear select-all.
     */
    fun toggleSelection(position: Int): Boolean {
        // Determine new state (Selected or Not)

        val newSelection: Boolean
        if (selectedPositions.contains(position)) {
            // Currently selected -> Deselect
            selectedPositions.remove(position)
            notifyItemChanged(position)
            newSelection = false
        } else {
            // Currently unselected -> Select
            selectedPositions.add(position)
            notifyItemChanged(position)
            newSelection = true
        }

        return newSelection
    }

    /**
     * Walks the playlist in order and keeps the entries whose adapter position (index +
     * rowAdjustment) is selected. With selections {1, 3}, entries 0 and 2 are returned.
     */
    fun getSelectedPlaylist(): ArrayList<TablePlaylistDetails> {
        val selectedList = ArrayList<TablePlaylistDetails>()
        for ((index, item) in playlist.withIndex()) {
            val actualPosition = index + rowAdjustment
            if (selectedPositions.contains(
                    actualPosition,
                )
            ) {
                selectedList.add(item)
            }
        }
        return selectedList
    }

    /**
     * Holds the top row. Its title is set in onBindViewHolder by looking the view up again, and
     * its subtitle shows the video count.
     */
    inner class HeaderHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.txt_title)
        val subtitleView = itemView.findViewById<TextView>(R.id.txt_subtitle)
    }

    inner class VideoHolder(
        itemView: View,
    ) : RecyclerView.ViewHolder(itemView) {
        val titleView = itemView.findViewById<TextView>(R.id.txt_title)
        val durationView = itemView.findViewById<AsynchTextView>(R.id.txt_dur)
        val resolution = itemView.findViewById<AsynchTextView>(R.id.txt_reso)

        /**
         * Gives row listeners access to the outer adapter's selection state, playlist and drag
         * listener.
         */
        val adapter: PlaylistDetailsAdapter
            get() = this@PlaylistDetailsAdapter
    }
}
