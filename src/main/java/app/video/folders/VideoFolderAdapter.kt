/*
 * Shows a RecyclerView list of video folders below three fixed rows: a native ad at position 0, a
 * horizontal strip of new videos at 1 and the last played video at 2. updateFolders splits one
 * mixed list by type into the folder rows and the data for the two content rows, and getItemCount
 * adds the three fixed rows to the folder count. selectedPositions is passed in from outside and
 * holds adapter positions, not folder indexes. toggleSelection and the action mode's select-all
 * change it, and onBindViewHolder reads it to draw the selection mark. When a menu item is picked,
 * the selected folders' videos are gathered in the background and handed to AddMediaAction on the
 * main thread.
 */
package app.video.folders

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.filebrowser.AdLoader
import app.nativead.NativeAdViewHolder
import app.settings.LibraryPrefs
import app.util.MediaUtils
import app.ui.album.BaseSongAdapter
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.io.File
import vqp.cod.live.R
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.Foldertype
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.ObjLastPlayed

class VideoFolderAdapter(val activity: AppCompatActivity, val selectedPositions: ArrayList<Int>) :
    BaseSongAdapter(activity), FastScrollRecyclerView.SectionedAdapter {
    /**
     * Gives the fast-scroll bubble the folder name's first letter in upper case, so position 3
     * with a folder named "movies" gives "M". The three fixed rows give a negative index, which
     * throws and is caught, so they show "".
     */
    override fun getSectionName(position: Int): String {
        return try {
            // Adapter positions include the header rows
            folderTypes!![position - headerCount].folder?.getName()?.getOrNull(0)?.toString()?.uppercase() ?: ""
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
    /**
     * Drives the contextual action bar for multi-selection. Its select-all checkbox lives in the
     * menu and is rebuilt on every prepare.
     */
    val actionCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            try {
                val selectView = menu.findItem(R.id.action_selectall).actionView
                val checkBox = selectView as CheckBox
                // The listener is removed before isChecked is set, so restoring the checkbox state
                // does not run the handler and clear or refill the selection.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                checkBox.setOnCheckedChangeListener { _, isChecked ->
                    allSelected = isChecked
                    selectedPositions.clear()
                    if (isChecked) {
                        // Selection holds adapter positions, not folder indexes. With 5 folders
                        // itemCount is 8, so select-all adds positions 3 to 7.
                        for (i in headerCount until this@VideoFolderAdapter.itemCount) {
                            selectedPositions.add(i)
                        }
                    }
                    notifyDataSetChanged()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return false
        }

        // Ending the mode drops the reference, empties the selection and redraws, so no row keeps
        // its selection mark.
        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            selectedPositions.clear()
            notifyDataSetChanged()
            allSelected = false
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // Selected positions are turned into folder paths now, on the calling thread, because
            // mode.finish() below runs onDestroyActionMode, which empties selectedPositions before
            // the background work starts. Position 4, for example, maps to folderTypes[1].
            val items = Array(selectedPositions.size) { "" }
            var index = 0
            for (i in selectedPositions) {
                items[index] = folderTypes!![i - headerCount].folder?.path.toString()
                index++
            }
            app.util.Helpers.runInBackground {
                // The collected paths and the menu item id go to AddMediaAction, which runs on the
                // main thread, so the chosen menu action knows which command to apply.
                var paths = MediaUtils.extractPaths(MediaUtils.instance.collectVideos(context, items, 4, false))
                val addMediaAction = AddMediaAction(this@VideoFolderAdapter, paths!!, item.itemId)
                app.util.Helpers.runOnMainThread(addMediaAction)
            }
            // The mode closes right away and does not wait for the background collection to
            // finish.
            mode?.finish()
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frg_action_mod_v_folder, menu)
            return true
        }
    }
    /**
     * A null or empty folder list gives 0, which also hides the ad, new-videos and last-played
     * rows. With 5 folders the count is 5 + 3 = 8.
     */
    override fun getItemCount(): Int {
        return if (folderTypes != null && !folderTypes!!.isEmpty()) {
            folderTypes!!.size + headerCount
        } else 0
    }

    override fun getItemViewType(position: Int): Int {
        // The row type depends only on the position: 0 is the ad, 1 is new videos, 2 is last
        // played, and any later position is a folder.
        return if (position == 0) viewTypeAd else if (position == 1) viewTypeHeader else if (position == 2) viewTypeFooter else viewTypeItem
    }

    /**
     * Binds each row by its view type. Listeners are set again on every bind because holders are
     * reused for other data.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == viewTypeFooter) {
            val footerViewHolder = holder as LastPlayedViewHolder
            // updateFolders never clears lastPlayed, so hasLastPlayed decides whether an old value
            // may still be shown. When this check fails the row is hidden instead of left empty.
            if (lastPlayed != null && hasLastPlayed) {
                val itemView = footerViewHolder.itemView
                footerViewHolder.show()
                val path = lastPlayed!!.path
                val videoFile = File(path)
                (itemView.findViewById(R.id.txt_title) as TextView).text = videoFile.name
                (itemView.findViewById(R.id.txt_dur) as AsynchTextView).text = app.util.PlayerHelpers.formatDuration(lastPlayed!!.duration)
                MediaUtils.instance
                    .loadThumbnail(itemView.context, itemView.findViewById<ImageView>(R.id.img_thumb), Uri.fromFile(videoFile))
                MediaUtils.instance
                    .loadThumbnail(itemView.context, itemView.findViewById<ImageView>(R.id.img_thumb), Uri.fromFile(videoFile))
                // The shared LibraryPrefs instance is created on first use from the row's context.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(itemView.context)
                }
                // Playback progress is read from the key built from the video path plus "prog100".
                // It is 0 when nothing has been saved.
                val progress: Int = LibraryPrefs.instance!!.prefs.getInt(lastPlayed!!.path + "prog100", 0)
                (itemView.findViewById(R.id.progressBar3) as ProgressBar).progress = progress
                itemView.setOnClickListener(LastPlaylistClickListener(itemView,footerViewHolder,lastPlayed!!))
                itemView.setOnLongClickListener(FileLongClickListener( itemView, videoFile,footerViewHolder,lastPlayed!!))
                (itemView.findViewById(R.id.img_card) as MaterialCardView).setOnClickListener(ForwardClickListener(footerViewHolder,lastPlayed!!))
                (itemView.findViewById(R.id.img_card) as MaterialCardView).setOnLongClickListener(ForwardLongClickListener(footerViewHolder, lastPlayed!!))
                (itemView.findViewById(R.id.img_menu) as ImageButton).setOnClickListener(ClearLastPlayedClickListener(itemView))
            } else {
                footerViewHolder.hide()
            }
        } else if (holder.itemViewType == viewTypeHeader) {
            val newVideosHolder = holder as NewVideosViewHolder
            // As with the last-played row, newVideos keeps its old list when an update has none,
            // so hasNewVideos gates the display.
            if (newVideos != null && hasNewVideos) {
                val itemView = newVideosHolder.itemView
                newVideosHolder.show()
                // One inner adapter is created and then reused on later binds. Only its items are
                // replaced.
                if (innerAdapter == null) {
                    innerAdapter = MediaListAdapter()
                }
                val innerRecyclerView = itemView.findViewById<RecyclerView>(R.id.inner_recyclerView)
                if (innerRecyclerView.layoutManager == null) {
                    // New videos scroll sideways.
                    innerRecyclerView.layoutManager =
                        LinearLayoutManager(innerRecyclerView.context, LinearLayoutManager.HORIZONTAL, false)
                }
                innerAdapter?.setItems(newVideos)
                // The adapter is attached on the first bind. Later binds only refresh the adapter
                // that is already attached.
                if (innerRecyclerView.adapter == null) {
                    innerRecyclerView.adapter = innerAdapter
                    innerRecyclerView.setHasFixedSize(true)
                } else {
                    innerRecyclerView.adapter?.notifyDataSetChanged()
                }
                (itemView.findViewById(R.id.txt_title_new) as TextView).text = itemView.context.getString(R.string.new_videos)
                (itemView.findViewById<TextView>(R.id.txt_title_all)).visibility = View.GONE
            } else {
                newVideosHolder.hide()
            }
        } else if (holder.itemViewType == viewTypeItem) {
            val viewHolder = holder as FolderViewHolder
            // Folder rows start after the fixed rows, so position 3 reads folderTypes[0].
            val item = folderTypes!![position - headerCount]
            val itemView = viewHolder.itemView
            val folder = item.folder
            if (folder != null) {
                (itemView.findViewById(R.id.txt_title)as TextView).text = folder.getName()
                // A leading slash is left out of the displayed path, so "/DCIM/Camera" shows as
                // "DCIM/Camera".
                if (folder.path?.let { it.startsWith("/") }!!) {
                    viewHolder.pathText.text = folder.path?.substring(1)
                } else {
                    viewHolder.pathText.text = folder.path
                }
                // The count is padded with a space on each side, so 12 shows as " 12 ".
                viewHolder.countText.text = StringBuilder().append(' ').append(folder.count)
                    .append(' ').toString()
                // The thumbnail is tinted with a colour that LibraryPrefs returns for the folder
                // path.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(itemView.context)
                }
                (itemView.findViewById(R.id.img_thumb) as ImageView).setColorFilter(
                    LibraryPrefs.instance!!.getFolderCollectionId(folder.path,true)
                )
                // The check uses the holder's adapter position, which is the same kind of key that
                // toggleSelection and select-all store.
                val isSelected = selectedPositions.contains(viewHolder.adapterPosition)
                (itemView.findViewById<ImageView>(R.id.img_selection)).visibility =
                    if (isSelected) View.VISIBLE else View.INVISIBLE
                (itemView.findViewById<ImageView>(R.id.img_new)).visibility =
                    if (folder._new) View.VISIBLE else View.INVISIBLE
                (itemView.findViewById(R.id.img_menu) as ImageButton).setOnClickListener(
                    FolderContextClickListener(itemView,folder,viewHolder,item)
                )
                (itemView.findViewById(R.id.img_card) as MaterialCardView).setOnClickListener(
                    FolderItemClickListener(0, itemView, folder, viewHolder, item)
                )
                (itemView.findViewById(R.id.img_card) as MaterialCardView).setOnLongClickListener(
                    FolderItemLongClickListener(0, itemView, folder, viewHolder, item)
                )
                // The whole row and its card each get their own click and long-click listeners,
                // which are told apart by the first argument, 1 or 0.
                itemView.setOnLongClickListener(
                    FolderItemLongClickListener(1, itemView, folder, viewHolder, item)
                )
                itemView.setOnClickListener(
                    FolderItemClickListener(1, itemView, folder, viewHolder, item)
                )
            }
        } else if (holder.itemViewType == viewTypeAd) {
            val adViewHolder = holder as NativeAdViewHolder
            println()
            // A failed connectivity check counts as connected
            var connected = true
            try {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                var active = false
                // The device counts as connected if any network reports CONNECTED. With no
                // networks, connected becomes false and the ad row is hidden.
                val networks = connectivityManager.allNetworks
                for (network in networks) {
                    if (connectivityManager.getNetworkInfo(network)!!.state == NetworkInfo.State.CONNECTED) {
                        active = true
                        break
                    }
                }
                connected = active
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (connected) {
                // The last loaded ad and stableIdBase are passed in. When a new ad loads, it is
                // stored and stableIdBase is set to the current time for the next bind.
                AdLoader.loadAd(context,
                    stableIdBase,
                    adLoader,
                    adViewHolder,
                    object : AdLoader.AdLoadListener {
                        override fun onAdLoaded(nativeAd: com.google.android.gms.ads.formats.UnifiedNativeAd?) {
                            adLoader = nativeAd
                            stableIdBase = System.currentTimeMillis()
                        }
                    })
            } else {
                adViewHolder.hide()
            }
        }
    }

    /**
     * Inflates a layout that matches the row type. Any type that is not one of the three fixed
     * ones gets a folder row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val viewHolder: RecyclerView.ViewHolder
        val view: View
        if (viewType == viewTypeHeader) {
            view = inflater.inflate(R.layout.lay_new_items_rv_video, parent,false)
            viewHolder = NewVideosViewHolder(view)
        } else if (viewType == viewTypeFooter) {
            view = inflater.inflate(R.layout.rw_video_item_lastplayed, parent, false)
            viewHolder = LastPlayedViewHolder(view)
        } else if (viewType == viewTypeAd) {
            view = inflater.inflate(R.layout.ad_row_big_unified, parent, false)
            viewHolder = NativeAdViewHolder(view)
        } else {
            view = inflater.inflate(R.layout.rw_video_all_folder, parent, false)
            viewHolder = FolderViewHolder(view)
        }
        return viewHolder
    }

    /**
     * Switches one adapter position in or out of the selection and redraws only that row. It
     * returns true if the position is now selected.
     */
    fun toggleSelection(position: Int): Boolean {
        val isSelected: Boolean
        if (selectedPositions.contains(position)) {
            isSelected = false
            selectedPositions.remove(position)
            notifyItemRangeChanged(position, 1, null)
        } else {
            selectedPositions.add(position)
            notifyItemRangeChanged(position, 1, null)
            isSelected = true
        }
        return isSelected
    }

    /**
     * Created on the first bind of the new-videos row and kept so the horizontal list does not
     * reset on each rebind.
     */
    var innerAdapter: MediaListAdapter? = null

    init {
        // Must match the three fixed rows returned by getItemViewType().
        headerCount = 3
    }

    var hasNewVideos = false
    var hasLastPlayed = false
    var lastPlayed: ObjLastPlayed? = null
    var folderTypes: List<Foldertype>? = ArrayList()
    var newVideos: ArrayList<MediaWrapper>? = ArrayList()
    /**
     * Splits the mixed list by type: type 2 entries become folder rows, and the first type 5 entry
     * and the first type 4 entry supply new videos and the last played video. The return value
     * reports whether the input had any entries at all. A list holding only a type 4 entry returns
     * true, yet itemCount is 0. Nothing here notifies the RecyclerView.
     */
    fun updateFolders(elements: List<Foldertype>?): Boolean {
        val hasEntries = !elements.isNullOrEmpty()
        // A null input makes folderTypes null, and getItemCount treats that as empty.
        folderTypes = elements?.filter { it: Foldertype -> it.type == 2 }
        val newVideoEntries = elements?.filter { it -> it.type == 5 }
        if (newVideoEntries.isNullOrEmpty()) {
            hasNewVideos = false
        } else {
            newVideos = newVideoEntries.first().newVideos
            hasNewVideos = true
        }
        val lastPlayedEntries = elements?.filter { it -> it.type == 4 }
        if (lastPlayedEntries.isNullOrEmpty()) {
            hasLastPlayed = false
        } else {
            lastPlayed = lastPlayedEntries.first().last_played_video
            hasLastPlayed = true
        }
        return hasEntries
    }

    inner class NewVideosViewHolder(itemView: View) : BaseViewHolder(itemView)
    inner class LastPlayedViewHolder(itemView: View) : BaseViewHolder(itemView) {
        init {
            val titleText: TextView = itemView.findViewById(R.id.txt_title)
            val durText: TextView = itemView.findViewById(R.id.txt_dur)
            val thumbImage: ImageView = itemView.findViewById(R.id.img_thumb)
            val menuBtn: View = itemView.findViewById(R.id.img_menu)
            val imgCard: View = itemView.findViewById(R.id.img_card)
            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar3)
        }
    }

    /**
     * Keeps the path and count views for bind-time updates. The adapter property returns the
     * enclosing adapter.
     */
    inner class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val pathText: TextView
        val countText: TextView
        val adapter: VideoFolderAdapter
            get() = this@VideoFolderAdapter

        init {
            val titleText: TextView = view.findViewById(R.id.txt_title)
            pathText = view.findViewById(R.id.txt_reso)
            countText = view.findViewById(R.id.txt_dur)
            val menuButton = view.findViewById<ImageView>(R.id.img_menu)
            val selectionImg = view.findViewById<ImageView>(R.id.img_selection)
            val newImg = view.findViewById<ImageView>(R.id.img_new)
            val cardView = view.findViewById<View>(R.id.img_card)
        }
    }
}
