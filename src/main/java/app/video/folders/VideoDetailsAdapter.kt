/*
 * Shows a folder's videos in a RecyclerView: row 0 is a header with title and count, row 1 holds
 * an optional horizontal strip of new videos, and every later row binds one entry of videos.
 * Selection is stored as row positions, including the two-row offset, in the shared
 * mSelectedPositions list. A long press starts an action mode driven by actionCallback, and while
 * it is active a tap toggles a row instead of playing it. The mode's select-all checkbox fills or
 * empties that list. Menu actions map positions back to videos, collect their paths off the main
 * thread, run the action on the main thread and end the mode.
 */
package app.video.folders

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.folder.options.MenuOption
import app.folder.options.OptionItem as MenuOptionGroup
import app.folder.options.OptionsBottomSheet
import app.constants.ViewIds
import app.settings.LibraryPrefs
import app.util.MediaUtils
import app.thumbs.VideoDurationLoader
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.text.DecimalFormat
import java.util.Objects
import kotlin.math.log10
import kotlin.math.pow
import vqp.cod.live.R
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.MediaWrapper

class VideoDetailsAdapter(
    val activity: AppCompatActivity,
    private val mSelectedPositions: ArrayList<Int>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {


  private val TYPE_VIDEO = 1
  private val TYPE_NEW_ITEMS = 2
  private val TYPE_HEADER = 3
  /**
   * Row 1 is shown only when this is non-null and showNewItems is true.
   */
  var newVideos: List<MediaWrapper>? = ArrayList()
  var videos = ArrayList<MediaWrapper>() // all the items to load
  /**
   * Created on the first bind of row 1 and reused by later binds.
   */
  private var innerAdapter: MediaListAdapter? = null
  var title = ""
  var showNewItems = false
  /**
   * A video whose lastModified is greater than this value gets the new badge.
   */
  var newThreshold = MediaUtils.getDaysAgoMillis(3)
  /**
   * Non-null while selection mode is active; then taps toggle selection and long presses are not
   * consumed.
   */
  var actionMode: ActionMode? = null
  /**
   * Mirrors the select-all checkbox; a tap that deselects a row clears it.
   */
  private var allSelected = false
  // the header row and the new-items row come before the videos
  private var ROW_ADJUSTMENT = 2


  override fun getItemCount(): Int {
    // For example, 5 videos give 7 rows.
    return videos.size + ROW_ADJUSTMENT
  }


  /**
   * Positions 0 and 1 are the fixed rows; every position from 2 on is a video.
   */
  override fun getItemViewType(position: Int): Int {
    return if (position == 0) {
      TYPE_HEADER
    } else if (position == 1) {
      TYPE_NEW_ITEMS
    } else {
      TYPE_VIDEO
    }
  }


  override fun getSectionName(position: Int): String {
    return ""
  }


  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    if (holder.itemViewType == TYPE_HEADER) {
      val vh = holder as HeaderViewHolder
      // The count covers all videos, not just the new ones.
      val header = "${videos.size} ${activity.getString(R.string.video)}"
      val view = vh.itemView
      view.findViewById<TextView>(ViewIds.txt_title).text = title
      view.findViewById<TextView>(ViewIds.txt_subtitle).text = header

    } else if (holder.itemViewType == TYPE_NEW_ITEMS) {
      val vh = holder as NewItemsViewHolder
      if (newVideos != null && showNewItems) {
        val view = vh.itemView
        vh.show()
        val horizontalList = view.findViewById<RecyclerView>(ViewIds.inner_recyclerView)
        val layoutManager = horizontalList.layoutManager
        // The layout manager is set only the first time; later binds keep the existing one.
        if (layoutManager == null) {
          horizontalList.layoutManager = LinearLayoutManager(horizontalList.context, RecyclerView.HORIZONTAL, false)
        }
        if (innerAdapter == null) {
          innerAdapter = MediaListAdapter()
        }
        // The inner list is refreshed with the current newVideos on every bind.
        innerAdapter?.setItems(newVideos)
        val adapter = horizontalList.adapter
        // The first bind attaches the inner adapter; later binds only tell it the data changed.
        if (adapter == null) {
          horizontalList.adapter = innerAdapter
          horizontalList.setHasFixedSize(true)
        } else {
          adapter.notifyDataSetChanged()
        }
        // The section titles are set only when there is at least one new video.
        if (!newVideos!!.isEmpty()) {
          view.findViewById<TextView>(ViewIds.txt_title_new)
              .text = view.context.getString(R.string.new_videos)
          view.findViewById<TextView>(ViewIds.txt_title_all)
              .text = view.context.getString(R.string.videos)

        }
      } else {
        vh.hide()
      }


    } else if (holder.itemViewType == TYPE_VIDEO) {
      val vh = holder as VideoViewHolder
      // Subtracting the offset maps rows to list entries, for example row 2 to videos[0].
      val video = videos[position - ROW_ADJUSTMENT]
      val view = vh.itemView
      view.findViewById<TextView>(ViewIds.txt_title)
          .text = video.title
      val timeInSecs: Long
      // A duration above zero counts as known; otherwise both fields are cleared and the loader
      // fills them from the file.
      if (video.duration > 0) {
        timeInSecs = video.duration
        view.findViewById<AsynchTextView>(ViewIds.txt_dur)
            .text = app.util.PlayerHelpers.formatDuration(timeInSecs)
        view.findViewById<AsynchTextView>(ViewIds.txt_reso).text = video.width + video.height

      } else {
        view.findViewById<AsynchTextView>(ViewIds.txt_dur).text = ""
        view.findViewById<AsynchTextView>(ViewIds.txt_reso).text = ""
        val context = view.context
        // If getInstance returns null, the safe call skips loading and the fields stay empty.
        VideoDurationLoader.getInstance()
            ?.loadDuration(context.resources, video.path,
                view.findViewById(ViewIds.txt_dur),
                view.findViewById(ViewIds.txt_reso))

      }
      val sizeView = view.findViewById<TextView>(ViewIds.txt_size)
      val size = video.size
      var res = ""
      if (size > 0) {
        val units = arrayOf("B", "KB", "MB", "GB", "TB")
        // For example, 1,572,864 bytes gives log1024 ≈ 2.06, so 2 groups; 1,572,864 / 1024² = 1.5
        // gives "1.5 MB". A size of zero leaves the text empty.
        val digitGroups = (log10(size.toDouble()) / log10(1024.0)).toInt()
        res =
          DecimalFormat("#,##0.#").format(size.toDouble() / 1024.0.pow(digitGroups.toDouble())) + " " + units[digitGroups]

      }
      sizeView.text = res
      // Selection is looked up by adapter position because the list stores row positions, not
      // video indexes.
      val selected = mSelectedPositions.contains(vh.adapterPosition)
      view.findViewById<ImageView>(ViewIds.img_new).visibility =
        if (video.lastModified > newThreshold) View.VISIBLE else View.INVISIBLE
      view.findViewById<ImageView>(ViewIds.img_selection)
          .visibility = if (selected) View.VISIBLE else View.INVISIBLE
      val context = view.context
      // The shared LibraryPrefs instance is created here if nothing has created it yet.
      if (LibraryPrefs.instance == null) {
        LibraryPrefs.instance = LibraryPrefs(context)
      }
      val progress = LibraryPrefs.instance!!.getSavedProgress(video.path)
      // Progress values of 0 or 1 hide the bar.
      if (progress > 1) {
        view.findViewById<ProgressBar>(ViewIds.progressBar3).progress = progress
        view.findViewById<ProgressBar>(ViewIds.progressBar3).visibility = View.VISIBLE
      } else {
        view.findViewById<ProgressBar>(ViewIds.progressBar3).visibility = View.GONE
      }


      MediaUtils.loadThumbnail(
          view.context,
          view.findViewById<ImageView>(ViewIds.img_thumb),
          video.uri)


      // The menu button opens an options sheet for this one video; the chosen option's id and the
      // single path go to handleItemAction.
      view.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener {
        app.util.Helpers.runInBackground {
          val list = arrayListOf(video.path)
          app.util.Helpers.runOnMainThread {
            val options = ArrayList<MenuOptionGroup>()
            options.add(MenuOptionGroup(R.menu.video_context_list, null))
            val header = video.title
            val sheetContext = view.context
            val listener = object : OptionsBottomSheet.OptionListener {
              override fun onOptionSelected(
                tag: String?,
                option: MenuOption
              ) {
                MediaUtils.handleItemAction(view.context, option.id, 0, list)
              }
            }
            val sheet = OptionsBottomSheet()
            val bundle = Bundle()
            bundle.putSerializable("options", options)
            bundle.putInt("layout", R.layout.bsheet_dialog_fragment_item)
            bundle.putInt("columns", 1)
            bundle.putString("header", header)
            bundle.putInt("header_layout_res", R.layout.bsheet_dialog_fragment_header)
            sheet.arguments = bundle
            sheet.listener = listener
            // This cast throws unless the view's context is an AppCompatActivity.
            sheet.show((sheetContext as AppCompatActivity).supportFragmentManager, "custom")
          }
        }
      }
      view.setOnClickListener {
        // RecyclerView.NO_POSITION is ignored, so a stale row never toggles or plays.
        if (vh.adapterPosition == RecyclerView.NO_POSITION)
          return@setOnClickListener
        val adapter = this@VideoDetailsAdapter
        if (adapter.actionMode != null) {
          // toggleSelection returns false when the row was deselected; invalidate then re-runs
          // onPrepareActionMode so the checkbox shows unchecked.
          if (!adapter.toggleSelection(vh.adapterPosition)) {
            if (adapter.allSelected) {
              adapter.allSelected = false
              adapter.actionMode?.invalidate()
            }
          }
          return@setOnClickListener
        }
        // Plays the whole folder starting at the tapped video, for example row 4 starts at
        // videos[2].
        MediaUtils.playVideos(
            Objects.requireNonNull<Context>(
                view.context
            ),
            adapter.videos.mapTo(
                ArrayList(adapter.videos.size)
            ) { it.path },
            vh.adapterPosition - adapter.ROW_ADJUSTMENT, true)

      }
      view.setOnLongClickListener(VideoLongClickListener(vh, video, 0))
      // A tap on the card behaves like a tap on the row.
      view.findViewById<MaterialCardView>(ViewIds.img_card).setOnClickListener { vh.itemView.performClick() }
      view.findViewById<MaterialCardView>(ViewIds.img_card).setOnLongClickListener(VideoLongClickListener(vh, video, 1))
    }
  }


  /**
   * Any view type other than header or new items inflates a video row.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val holder: RecyclerView.ViewHolder
    val inflater = LayoutInflater.from(parent.context)
    if (viewType == TYPE_HEADER) {
      val view = inflater.inflate(R.layout.lay_music_details_header, parent, false)
      holder = HeaderViewHolder(view)
    } else if (viewType == TYPE_NEW_ITEMS) {
      val view = inflater.inflate(R.layout.lay_new_items_rv, parent, false)
      holder = NewItemsViewHolder(view)
    } else {
      val view = inflater.inflate(R.layout.rw_video_item, parent, false)
      holder = VideoViewHolder(view)
    }
    return holder
  }


  /**
   * Returns true if the row is now selected, false if it was just deselected.
   */
  fun toggleSelection(position: Int): Boolean {
    val selected: Boolean
    if (mSelectedPositions.contains(position)) {
      selected = false
      // Casting to Any calls remove(Object), so the value is removed; remove(Int) would remove by
      // index instead.
      mSelectedPositions.remove(position as Any)

      // Rebinding only this row updates its selection mark.
      notifyItemRangeChanged(position, 1, null)

    } else {
      selected = true
      mSelectedPositions.add(position)
      notifyItemRangeChanged(position, 1, null)
    }
    return selected
  }


  inner class VideoViewHolder(
      itemView: View
  ) : RecyclerView.ViewHolder(itemView)


  inner class NewItemsViewHolder(
    itemView: View
  ) : BaseViewHolder(itemView)


  class HeaderViewHolder(
      itemView: View
  ) : RecyclerView.ViewHolder(itemView)


  /**
   * One callback object serves every selection mode started by a long press.
   */
  val actionCallback = object : ActionMode.Callback {

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
      // Any failure here, such as a missing menu item or an action view that is not a CheckBox, is
      // printed and then ignored.
      try {
        val item = menu.findItem(R.id.action_selectall)
        val checkBox = item.actionView as CheckBox
        // The listener is removed before isChecked is set, so syncing the box from allSelected
        // does not fire the handler.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = allSelected
        checkBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
          override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
          ) {
            allSelected = isChecked

            mSelectedPositions.clear()
            if (isChecked) {
              (ROW_ADJUSTMENT until itemCount).forEach {
                mSelectedPositions.add(it)
              }

            }
            notifyDataSetChanged()

          }
        })
      } catch (e: Exception) {
        e.printStackTrace()
      }

      // Returning false reports that the menu itself was not changed.
      return false
    }

    /**
     * Ending the mode clears the selection and rebinds all rows so every selection mark
     * disappears.
     */
    override fun onDestroyActionMode(mode: ActionMode) {
      actionMode = null
      mSelectedPositions.clear()
      notifyDataSetChanged()
      allSelected = false
    }

    override fun onActionItemClicked(
      mode: ActionMode?,
      item: MenuItem
    ): Boolean {
      val selected = ArrayList<MediaWrapper>()
      videos.forEachIndexed { i, video ->
        if (mSelectedPositions.contains(i + ROW_ADJUSTMENT)) {
          selected.add(video)
        }
      }
      // Paths are extracted on a background thread; the action runs on the main thread with the
      // activity as context.
      app.util.Helpers.runInBackground {
        val paths = MediaUtils.extractPaths(selected)
        app.util.Helpers.runOnMainThread {
          MediaUtils.handleItemAction(activity, item.itemId, 0, paths)
        }

      }

      // The selection was copied into selected above, so the clearing done by onDestroyActionMode
      // does not affect this action.
      mode?.finish()
      return true
    }

    override fun onCreateActionMode(
      mode: ActionMode,
      menu: Menu
    ): Boolean {

      // Returning true after inflating the menu lets the mode start.
      mode.menuInflater.inflate(R.menu.frg_action_mod_v_folder,
          menu)
      return true
    }

  }


  /**
   * Starts selection mode on a long press of a video row or its card.
   */
  inner class VideoLongClickListener(
    private val holder: VideoViewHolder,
    video: MediaWrapper,
    pos: Int
  ) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
      if (v.id == ViewIds.img_card)
        // On the card, the parent is told not to intercept the rest of this gesture.
        v.parent.requestDisallowInterceptTouchEvent(true)
      if (actionMode != null) {
        return false
      }
      // a long press starts the selection mode with this item selected
      actionMode = (v.context as AppCompatActivity).startSupportActionMode(actionCallback)
      // The pressed row becomes the first selected item.
      toggleSelection(holder.adapterPosition)
      return true
    }

  }


}
