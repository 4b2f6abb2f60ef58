/*
 * Shows a mixed, fast-scrollable list of directories and video files, with multi-selection and
 * per-row option sheets. Each FileItem's isDirectory flag picks a view type and holder, and the
 * bind step fills that holder's row. The selection list and the video details map come from the
 * caller and are shared with it, and toggleSelection edits the selection list in place. Excluded
 * folders are loaded on a background coroutine at construction and are used to colour directory
 * titles. When nothing is selected, taps and long presses go to the SelectionListener; while a
 * selection exists, a tap toggles that row instead.
 */
package app.video.folders

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.RecyclerView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import kotlin.math.log10
import kotlin.math.pow
import app.constants.ViewIds
import app.filebrowser.model.FileItem
import app.db.table.TableFolder
import app.settings.LibraryPrefs
import app.util.MediaUtils
import app.thumbs.VideoDurationLoader
import app.folder.options.OptionsBottomSheet
import app.folder.options.MenuOption
import app.folder.options.OptionItem
import app.util.runInBackground
import app.util.runOnMainThread
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.videodet
import vqp.cod.live.widgets.SqureImageView

class FolderBrowserAdapter(val context: Context, list: ArrayList<FileItem>?, val selectedPositions: ArrayList<Int>, val videoDetails: HashMap<Int, videodet>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {

    var folders: ArrayList<FileItem>? = list

    var accentColor: Int = Color.RED
    var primaryTextColor: Int = Color.BLACK

    /**
     * Stays null until the background query in init finishes. Directory rows bound before then
     * keep the primary text colour until they are bound again.
     */
    var excludedFolders: List<TableFolder>? = null
    var listener: SelectionListener? = null

    init {
        // The database query runs on the IO dispatcher so construction does not block the calling
        // thread. It is not tied to any lifecycle.
        GlobalScope.launch(Dispatchers.IO) {
            excludedFolders = AppDatabase.getInstance(context).videoExcludeDao().getAll()
        }

        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)
        val resourceId = typedValue.resourceId
        // A zero resource id means the attribute holds a literal color value
        primaryTextColor = if (resourceId == 0) typedValue.data else ContextCompat.getColor(context, resourceId)

        // Resolved with the same literal-or-resource rule as the primary text colour above.
        val accentValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.colorAccent, accentValue, true)
        val accentResourceId = accentValue.resourceId
        accentColor = if (accentResourceId == 0) accentValue.data else ContextCompat.getColor(context, accentResourceId)
    }


    interface SelectionListener {
        fun onItemClick(position: Int)
        fun onItemLongClick(position: Int)
    }

    /**
     * Returns the first character of the item's name in upper case, for the fast-scroll bubble, so
     * "movies" gives "M". An empty or null name, a null list, or any exception such as an
     * out-of-range position gives "".
     */
    override fun getSectionName(position: Int): String {
        try {

            val folder = folders ?: return ""
            val name = folder[position].name

            return if (name is String && name.isNotEmpty()) name.substring(0, 1).uppercase() else ""
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    override fun getItemCount(): Int {
        return folders?.size ?: 0
    }

    /**
     * Returns 2 for directories and 110 for everything else. onCreateViewHolder and
     * onBindViewHolder branch on these same two codes, so all three must change together.
     */
    override fun getItemViewType(position: Int): Int {
        val folder = folders!![position]
        val isDir = folder.isDirectory
        return when (isDir) {
            true -> 2
            else -> 110
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val folder = folders!![position]

        when (holder.itemViewType) {
            110 -> {
                val videoHolder = holder as VideoViewHolder
                val itemView = videoHolder.itemView
                itemView.findViewById<TextView>(ViewIds.txt_title).text = folder.name


                // Selection is checked by the holder's current adapter position. This is the same
                // kind of value toggleSelection stores.
                val selected = selectedPositions.contains(videoHolder.adapterPosition)
                itemView.findViewById<ImageView>(ViewIds.img_selection).visibility = if (selected) View.VISIBLE else View.INVISIBLE


                // Cached details are looked up by the hash code of the file path.
                val details = videoDetails[folder.path.hashCode()]
                if (details != null) {

                    itemView.findViewById<AsynchTextView>(ViewIds.txt_dur).text = details.getDur().toLong().let { MediaUtils.formatDuration(it) }
                    itemView.findViewById<AsynchTextView>(ViewIds.txt_reso).text = (details.getWidth().toString() + details.getHeight().toString())
                } else {
                    // Clears text left over from a recycled row before the loader fills the
                    // duration and resolution fields asynchronously.
                    itemView.findViewById<AsynchTextView>(ViewIds.txt_dur).text = ""
                    itemView.findViewById<AsynchTextView>(ViewIds.txt_reso).text = ""

                    val durationLoader =
                            VideoDurationLoader.getInstance()
                    if (durationLoader != null) {
                        durationLoader.loadDuration(itemView.context.resources, folder.path, itemView.findViewById<AsynchTextView>(ViewIds.txt_dur), itemView.findViewById<AsynchTextView>(ViewIds.txt_reso))
                    }
                }

                //file size
                itemView.findViewById<TextView>(ViewIds.txt_size).text = folder.file.length().let {
                    // Picks a 1024-based unit from the base-1024 logarithm of the byte count. For
                    // example, 1,572,864 bytes gives log ≈ 2.06, so the group is 2, and 1,572,864
                    // / 1024² = 1.5 is shown as "1.5 MB". Zero or negative lengths show an empty
                    // string.
                    val suffixes = arrayOf("B", "KB", "MB", "GB", "TB")
                    if (it <= 0) return@let ""
                    val digitGroups = (log10(it.toDouble()) / log10(1024.0)).toInt()
                    DecimalFormat("#,##0.#").format(it / 1024.0.pow(digitGroups.toDouble())) + " " + suffixes[digitGroups]
                }


                // Creates the shared LibraryPrefs on first use, so the non-null assertion below
                // always finds an instance.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(itemView.context)
                }
                val libraryPrefs = LibraryPrefs.instance!!
                val progress = libraryPrefs.getSavedProgress(folder.path)
                // The bar is shown only when the saved progress is above 1, so values of 0 or 1
                // hide it.
                if (progress > 1) {
                    itemView.findViewById<ProgressBar>(ViewIds.progressBar3).progress = progress
                    itemView.findViewById<ProgressBar>(ViewIds.progressBar3).visibility = View.VISIBLE
                } else
                    itemView.findViewById<ProgressBar>(ViewIds.progressBar3).visibility = View.GONE

                MediaUtils.loadThumbnail(itemView.context, itemView.findViewById<ImageView>(ViewIds.img_thumb), Uri.fromFile(folder.file))


                itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener {
                    showOptions(folder.name, arrayListOf(folder.path), false)
                }

                // Positions are read from adapterPosition when the click happens, not captured at
                // bind time, so they still match after items move.
                itemView.setOnClickListener {

                    if (selectedPositions.isNotEmpty()) {
                        toggleSelection(videoHolder.adapterPosition)

                    } else
                        listener?.onItemClick(videoHolder.adapterPosition)


                }

                itemView.setOnLongClickListener {
                    // The listener opens the selection mode with this row selected.
                    listener?.onItemLongClick(videoHolder.adapterPosition)
                    true
                }



                // The card has its own listeners with the same selection logic as the row, so taps
                // on either behave the same way.
                videoHolder.card.setOnClickListener {

                    if (selectedPositions.isNotEmpty()) {
                        toggleSelection(videoHolder.adapterPosition)

                    } else
                        listener?.onItemClick(videoHolder.adapterPosition)
                }

                videoHolder.card.setOnLongClickListener {
                    listener?.onItemLongClick(videoHolder.adapterPosition)
                    true
                }
            }
            2 -> {

                val folderHolder = holder as FolderViewHolder
                val itemView = folderHolder.itemView
                // Uses a substring match. An excluded path that contains this folder's path, such
                // as "/sdcard/Movies/Old" for the folder "/sdcard/Movies", marks the folder with
                // the accent colour.
                val excludeList = excludedFolders?.filter { it?.folderpath?.contains(folder.path) == true }

                if (excludeList?.isNotEmpty() == true) {

                    itemView.findViewById<TextView>(ViewIds.txt_title).setTextColor(accentColor)
                } else {
                    itemView.findViewById<TextView>(ViewIds.txt_title).setTextColor(primaryTextColor)
                }


                val img = itemView.findViewById<SqureImageView>(ViewIds.img_folder)
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(itemView.context)
                }
                val libraryPrefs = LibraryPrefs.instance!!
                // Tints the folder icon with the value that LibraryPrefs returns for this path.
                img.setColorFilter(libraryPrefs.getFolderCollectionId(folder.path, true))


                val selected = selectedPositions.contains(folderHolder.adapterPosition)
                itemView.findViewById<ImageView>(ViewIds.img_selection_dir).visibility = if (selected) View.VISIBLE else View.INVISIBLE



                // The subtitle is hidden when the count is zero. If formatting throws, the
                // exception is printed and the subtitle's previous text and visibility stay as
                // they were.
                if (folder.videoCount > 0) {
                    try {
                        itemView.findViewById<TextView>(ViewIds.txt_subtitle).text = String.format(itemView.context.getString(R.string.num_video), folder.videoCount)
                        itemView.findViewById<TextView>(ViewIds.txt_subtitle).visibility = View.VISIBLE

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else
                    itemView.findViewById<TextView>(ViewIds.txt_subtitle).visibility = View.GONE


                itemView.findViewById<TextView>(ViewIds.txt_title).text = folder.name

                itemView.findViewById<ImageButton>(ViewIds.img_menu_dir).setOnClickListener {
                    folderHolder.adapterPosition
                    // The options sheet is shown from inside runOnMainThread, so the fragment
                    // transaction happens on the main thread.
                    runInBackground {
                        runOnMainThread {
                            showOptions(folder.name, arrayListOf(folder.path), true)
                        }
                    }
                }


                // For directories, a tap with nothing selected goes to the listener, which opens the
                // directory; the options sheet is on the menu button.
                itemView.setOnClickListener {

                    if (selectedPositions.isNotEmpty()) {
                        toggleSelection(folderHolder.adapterPosition)

                    } else
                        listener?.onItemClick(folderHolder.adapterPosition)

                }


                itemView.setOnLongClickListener {
                    listener?.onItemLongClick(folderHolder.adapterPosition)
                    true
                }



                folderHolder.card.setOnClickListener {

                    if (selectedPositions.isNotEmpty()) {
                        toggleSelection(folderHolder.adapterPosition)

                    } else
                        listener?.onItemClick(folderHolder.adapterPosition)
                }

                folderHolder.card.setOnLongClickListener {
                    listener?.onItemLongClick(folderHolder.adapterPosition)
                    true
                }
            }
        }
    }

    /**
     * Builds a single-option list whose menu resource depends on isForFolder and shows it in an
     * OptionsBottomSheet titled with the given name. Directory actions get the paths as an array
     * through performAction, and file actions get the list through performActionOnPaths. The
     * adapter's context must be an AppCompatActivity, or the cast fails when the sheet is shown.
     */
    fun showOptions(title: String?, paths: java.util.ArrayList<String>, isForFolder: Boolean) {
        val items = ArrayList<OptionItem>()

        val menu = if (isForFolder)
            R.menu.video_context_folder_browser
        else R.menu.video_context_folder_browser_list

        items.add(OptionItem(menu,
                null))

        val optionListener = object : OptionsBottomSheet.OptionListener {
            override fun onOptionSelected(tag: String?, option: MenuOption) {


                if (isForFolder) {

                    // Converts the path list to a String array because performAction takes an
                    // array.
                    val arr = Array(paths.size) { "" }
                    paths.toArray(arr)

                    MediaUtils.performAction(context, option.id, 0,
                            arr, false)
                } else {
                    MediaUtils.performActionOnPaths(context, option.id, 0, paths)
                }
            }
        }


        val dialogFragment = OptionsBottomSheet()
        // The sheet reads its option list, item layout, column count, header text and header
        // layout from these argument keys.
        val bundle = bundleOf("options" to items, "layout" to R.layout.bsheet_dialog_fragment_item)
        bundle.putInt("columns", 1)
        bundle.putString("header", title)
        bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
        dialogFragment.arguments = bundle
        dialogFragment.listener = optionListener
        dialogFragment.show((context as AppCompatActivity).supportFragmentManager, "custom")


    }


    /**
     * Only view type 2 gets the folder layout. Every other type, including 110, gets the video row
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        when (viewType) {
            2 -> {
                return FolderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.rw_folder, parent, false))

            }
            else -> {
                return VideoViewHolder(LayoutInflater.from(parent.context)
                        .inflate(R.layout.rw_video_folder_item, parent, false))
            }
        }
    }


    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val adapter = this@FolderBrowserAdapter
        /**
         * Both row layouts must contain R.id.img_card. Assigning a missing view to this non-null
         * property throws when the holder is created.
         */
        val card: View = itemView.findViewById(R.id.img_card)
    }

    inner class FolderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val card: View = itemView.findViewById(R.id.img_card)


    }


    /**
     * Adds the position if it is absent or removes it if present, and returns true when it ends up
     * selected. notifyItemChanged then rebinds that row to refresh its selection marker. With an
     * Int list, remove here removes the matching value, not the element at that index.
     */
    fun toggleSelection(pos: Int): Boolean {
        if (selectedPositions.contains(pos)) {
            selectedPositions.remove(pos)
            notifyItemChanged(pos)

            return false
        } else {
            selectedPositions.add(pos)
            notifyItemChanged(pos)

            return true
        }
    }
}
