/*
 * Shows the entries of one folder in a RecyclerView, with folder rows and track rows inflated from
 * two layouts and told apart by each FileItem's isDirectory flag. The caller supplies the item
 * list, the current path and a selection list that it shares with the adapter. toggleSelection
 * changes that shared list, and binding reads it to show check marks. The init block loads
 * excluded-folder paths from the database on a background coroutine, and binding uses them to grey
 * out folder titles. showBottomSheet builds an options sheet for one item, and
 * FolderOptionListener carries out the chosen option through database, file or song helpers.
 */
package app.ui.album

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds.img_folder
import app.constants.ViewIds.img_indicator_dir
import app.constants.ViewIds.img_menu
import app.constants.ViewIds.img_menu_dir
import app.constants.ViewIds.img_new
import app.constants.ViewIds.img_selection
import app.constants.ViewIds.img_selection_dir
import app.constants.ViewIds.txt_reso
import app.constants.ViewIds.txt_subtitle
import app.constants.ViewIds.txt_title
import app.data.table.FolderEntry
import app.files.FileActions
import app.filebrowser.FileUtils
import app.filebrowser.SongActions
import app.filebrowser.model.FileItem
import app.filebrowser.model.Song
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.folder.options.OptionsBottomSheet
import app.settings.LibraryPrefs
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.widgets.SqureImageView

class MusicFolderBrowserAdapter(
    private val context: Context,
    list: ArrayList<FileItem>?,
    private val mSelectedPositions: ArrayList<Int>,
    curPath: String?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    var folders: ArrayList<FileItem>? = null
    var currentPath: String? = curPath
    var excludedFolders: List<FolderEntry?>? = null
    /**
     * Returns the same list instance the caller passed in, so selection changes made here are
     * visible to the caller.
     */
    val selectedPositions: ArrayList<Int>
        get() = mSelectedPositions
    /**
     * The rename option reads the folder at this index instead of the sheet's own item, so it has
     * to hold the row the sheet was opened for.
     */
    var clickedPos: Int = 0
    /**
     * Only the primary color is read from the theme in init; this gray is never changed.
     */
    private var secondaryTextColor = Color.GRAY
    private var primaryTextColor = Color.BLACK

    interface OnFolderActionListener {
        fun onFolderClick(position: Int)
        fun onFolderLongClick(position: Int)
    }

    var listener: OnFolderActionListener? = null

    init {
        folders = list
        // The coroutine assigns excludedFolders off the main thread without notifying the adapter.
        // Rows bound before it finishes show the primary color until they are bound again.
        GlobalScope.launch(Dispatchers.IO) {
            val excludedDirDao = AppDatabase.getInstance(context).excludedDirDao()
            // Each stored path is wrapped in a FolderEntry so binding can compare folderPath. A
            // null DAO leaves excludedFolders null.
            excludedFolders = excludedDirDao?.getAllPaths()?.map { FolderEntry(it) }
        }

        val typedValue = TypedValue()
        // When the theme attribute refers to a color resource, resourceId is nonzero and that
        // resource is used; otherwise data holds the color itself.
        context.theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        val colorResId = typedValue.resourceId
        this.primaryTextColor = if (colorResId != 0) ContextCompat.getColor(
            context,
            colorResId
        ) else typedValue.data
    }

    /**
     * Gives the fast-scroll section letter as the name's first character in upper case, so "rock"
     * becomes "R". An empty name or a null list gives "", and an index out of range is caught and
     * also gives "".
     */
    override fun getSectionName(position: Int): String {
        try {
            return folders?.get(position)?.name?.takeIf { it.isNotEmpty() }?.get(0)?.toString().orEmpty().uppercase(Locale.getDefault())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }


    override fun getItemCount(): Int = folders?.size ?: 0

    /**
     * Folders are TYPE_FOLDER and everything else is SONG_VIEW_TYPE. The !! is reached only when
     * getItemCount is above zero, which needs folders to be non-null.
     */
    override fun getItemViewType(position: Int): Int {
        val item = folders!![position]
        return if (item.isDirectory) TYPE_FOLDER else SONG_VIEW_TYPE

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = folders!![position]
        when (holder.itemViewType) {
            TYPE_FOLDER -> {
                holder as FolderViewHolder
                val itemView = holder.itemView

                val excluded = excludedFolders
                if (excluded != null) {
                    val matchingEntries = mutableListOf<FolderEntry?>()
                    for (entry in excluded) {
                        // The match is exact and case-sensitive. All matches are collected, but
                        // only whether any were found decides the color.
                        if (entry?.folderPath.equals(item.path, ignoreCase = false)) {
                            matchingEntries.add(entry)
                        }
                    }
                    // Excluded folders are shown in the secondary text color
                    if (matchingEntries.isNotEmpty()) {
                        itemView.findViewById<TextView>(txt_title).setTextColor(secondaryTextColor)
                    } else {
                        itemView.findViewById<TextView>(txt_title)
                            .setTextColor(primaryTextColor)

                    }
                } else {
                    itemView.findViewById<TextView>(txt_title).setTextColor(primaryTextColor)
                }

                // Lazily create the shared LibraryPrefs instance
                val context = itemView.context
                // The shared LibraryPrefs is created once, from the first folder row's context,
                // and reused for every later row.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                // The folder icon is tinted with the value LibraryPrefs returns for this folder's
                // path.
                itemView.findViewById<SqureImageView>(img_folder)
                    .setColorFilter(LibraryPrefs.instance!!
                        .getFolderCollectionId(item.path, true))

                // Selection is looked up by holder.adapterPosition, the same kind of index
                // toggleSelection stores.
                val isSelected = mSelectedPositions.contains(holder.adapterPosition)
                itemView.findViewById<ImageView>(img_selection_dir).visibility =
                    if (isSelected) View.VISIBLE else View.INVISIBLE


                val path = currentPath
                // This is a plain string prefix test. With currentPath "/music/rock", both
                // "/music" and "/music/ro" light the indicator.
                if (path != null && path.startsWith(item.path)) {
                    itemView.findViewById<ImageView>(img_indicator_dir).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(img_indicator_dir).visibility = View.INVISIBLE
                }
                val songCount = item.songCount
                // A count of 3 is formatted into the num_song string. A count of zero hides the
                // subtitle entirely.
                if (songCount > 0) {
                    itemView.findViewById<TextView>(txt_subtitle).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(txt_subtitle).text =
                        String.format(itemView.context.getString(R.string.num_song), songCount)
                } else {

                    itemView.findViewById<TextView>(txt_subtitle).visibility = View.GONE
                }

                itemView.findViewById<TextView>(txt_title).text = item.name
                // New listener objects are created on every bind, so each one captures the holder
                // and item of the current binding, not a recycled one.
                itemView.findViewById<ImageButton>(img_menu_dir)
                    .setOnClickListener(FolderMenuClickListener(itemView, holder, item))
                itemView.setOnClickListener(FolderRowClickListener(holder, item))
                itemView.setOnLongClickListener(FolderRowLongClickListener(holder, item))
                // The card forwards taps and long presses to the row, so touching the image acts
                // like touching the row.
                holder.cardView.setOnClickListener(ViewClickForwarder(itemView))
                holder.cardView.setOnLongClickListener(ViewLongClickForwarder(itemView))



            }

            SONG_VIEW_TYPE -> {
                holder as TrackViewHolder
                val itemView = holder.itemView
                itemView.findViewById<TextView>(txt_title).text = item.name
                // Track rows always hide the resolution text.
                itemView.findViewById<TextView>(txt_reso).visibility = View.GONE
                val isSelected = mSelectedPositions.contains(holder.adapterPosition)
                itemView.findViewById<ImageView>(img_selection).visibility =
                    if (isSelected) View.VISIBLE else View.INVISIBLE

                val path = currentPath
                // Uses the same prefix test as folder rows, but here it shows img_new.
                if (path != null && path.startsWith(item.path)) {
                    itemView.findViewById<ImageView>(img_new).visibility = View.VISIBLE
                } else {
                    itemView.findViewById<ImageView>(img_new).visibility = View.INVISIBLE
                }

                itemView.findViewById<ImageButton>(img_menu)
                    .setOnClickListener(SongMenuClickListener(itemView, holder, item))
                itemView.setOnClickListener(HolderItemClickListener(holder, item))
                itemView.setOnLongClickListener(HolderItemLongClickListener(holder, item))
                holder.cardView.setOnClickListener(RowClickForwarder(itemView))
                holder.cardView.setOnLongClickListener(ViewLongClickForwarder(itemView))

            }
        }
    }

    /**
     * Any view type other than TYPE_FOLDER inflates the track layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_FOLDER -> {
                return FolderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rw_folder,parent,false))
            }
            else -> { return TrackViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rw_folder_track,parent,false))}
        }

    }

    /**
     * Toggles the selection state of an item at given a position.
     *
     * @param position The position of the item to toggle.
     * @return True if the item is now selected, otherwise false.
     */
    fun toggleSelection(position: Int): Boolean {
        // Returns whether the item is now selected, e.g. true when position was not yet in the
        // list.
        val isSelected = mSelectedPositions.contains(position)

        return if (isSelected) {
            // On an ArrayList<Int>, remove(Int) removes the element with that value, not the entry
            // at that index. With the list [4, 0], toggling 0 leaves [4].
            mSelectedPositions.remove(position)
            // Only the one toggled row is rebound, which refreshes its selection mark.
            notifyItemRangeChanged(position, 1)
            false
        } else {
            mSelectedPositions.add(position)
            notifyItemRangeChanged(position, 1)
            true
        }
    }

    fun showBottomSheet(
        item: FileItem,
        songs: ArrayList<Song>,
        isFolder: Boolean,
        isExcluded: Boolean
    ) {
        val optionList = ArrayList<OptionItem>()
        // An excluded folder gets the include menu, any other folder gets the folder menu, and a
        // track gets the track menu.
        val menu = if (isFolder) {
            if (isExcluded) R.menu.menu_bottomsheet_include
            else R.menu.menu_bottomsheet_music_folder_dir

        } else R.menu.menu_bottomsheet_music_folder_track



        // The whole menu resource is passed as a single OptionItem.
        optionList.add(OptionItem(menu, null))


        val header = item.name
        val listener = FolderOptionListener(this,item,songs)
        val bottomSheet = OptionsBottomSheet()
        val bundle = Bundle()
        // The sheet receives its options, item layout, a single column and the item name as header
        // through these arguments.
        bundle.putParcelableArrayList("options", optionList)
        bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", header)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        bottomSheet.arguments = bundle
        bottomSheet.listener = listener
        // The cast requires the adapter to have been built with an AppCompatActivity context. Any
        // other context throws ClassCastException here.
        bottomSheet.show((context as AppCompatActivity).supportFragmentManager, "custom")


    }

    /**
     * Holds the item and its songs for one sheet. Database and file actions go through the outer
     * adapter's context.
     */
    private class FolderOptionListener(
        private val adapter: MusicFolderBrowserAdapter,
        private val item: FileItem,
        var songs: ArrayList<Song>
    ) : OptionsBottomSheet.OptionListener {
        override fun onOptionSelected(header: String?, option: MenuOption) {
            val scope = GlobalScope

            // Folder-specific ids are handled here. Every other id is passed to
            // SongActions.performAction with the stored songs.
            when (option.id) {
                R.id.action_setcolor -> {

                    FileUtils.showColorPicker(adapter.context, this.item.path)

                }
                R.id.action_exclude -> {
                    // Stores the folder path as excluded. The adapter's excludedFolders list is
                    // not updated here, so the title color only changes after that list is
                    // reloaded.
                    scope.launch {

                        val excludedDirDao = AppDatabase.getInstance(adapter.context).excludedDirDao()
                        excludedDirDao?.insertAll(FolderEntry(this@FolderOptionListener.item.path))


                    }
                }

                R.id.action_include -> {
                    scope.launch {


                        val excludedDirDao = AppDatabase.getInstance(adapter.context).excludedDirDao()

                        // Deletes the exclusion by path. As with exclude, the loaded
                        // excludedFolders list is left as it was.
                        excludedDirDao?.delete(this@FolderOptionListener.item.path)

                    }
                }
                // Rescans the audio files in the item's folder.
                R.id.action_refresh -> SongActions.scanAudioFilesInFolder(
                    adapter.context,
                    File(item.path)
                )

                // Renames the folder at clickedPos, not this listener's item, so the two must
                // refer to the same row.
                R.id.action_rename -> {
                    FileActions.showRenameDialog(
                        adapter.context,
                        adapter.folders!![adapter.clickedPos].path
                    )

                }

                else -> SongActions.performAction(adapter.context, option.id, songs)
            }
        }
    }

    /**
     * Folder row holder. It exposes the card view that forwards clicks to the row.
     */
    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: View = itemView.findViewById(R.id.img_card)
        val adapter: MusicFolderBrowserAdapter
            get() = this@MusicFolderBrowserAdapter
    }
    /**
     * Track row holder with the same card view as folder rows.
     */
    inner class TrackViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: View = itemView.findViewById(R.id.img_card)
        val outer: MusicFolderBrowserAdapter
            get() = this@MusicFolderBrowserAdapter

    }

    companion object {
        /**
         * Only the fact that these two values differ matters, since they are compared solely with
         * each other in binding and inflation.
         */
        private const val TYPE_FOLDER = 2
        private const val SONG_VIEW_TYPE = 110
    }
}
