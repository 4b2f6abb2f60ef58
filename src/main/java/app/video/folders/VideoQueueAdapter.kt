package app.video.folders

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.drag.DragItemListener
import app.drag.DragStartListener
import app.filebrowser.FileUtils
import app.thumbs.VideoDurationLoader
import app.util.MediaUtils
import com.google.android.material.card.MaterialCardView
import java.text.DecimalFormat
import java.util.Collections
import kotlin.math.log10
import kotlin.math.pow
import vqp.cod.live.R
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.activity.VideoActivity
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

/**
 * Adapter over the queue paths that reorders videoPaths in place on drag. The context must be a
 * VideoActivity, because moves write the selection into its playlistIndex.
 */
class VideoQueueAdapter(
    val context: Context,
    val videoPaths: ArrayList<String>?,
    val videoDetails: HashMap<Int, videodet>,
    val dragStartListener: DragStartListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragItemListener {

    interface SelectionListener {
        fun onPositionChanged(position: Int)
    }

    var listener: SelectionListener? = null
    /**
     * Index into videoPaths of the highlighted row. onItemMove keeps it pointing at the same path
     * while rows shift.
     */
    var selectedPosition = 0 // Tracks the currently selected position

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.rw_vid_queue, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ItemViewHolder
        // A null list gives getItemCount 0, so binding only happens when videoPaths is non-null.
        val videoPath = videoPaths!![position]
        val mediaWrapper = MediaWrapper(videoPath)

        val itemView = holder.itemView
        // Titles containing "@__@" are stored base64url-encoded and are decoded only for display.
        val videoTitle = mediaWrapper.title.let { if (it.contains("@__@")) FileUtils.decodeBase64Url(it) else it }

        itemView.findViewById<TextView>(ViewIds.txt_title).text = videoTitle

        // Highlight the title if this is the selected position
        if (holder.adapter.selectedPosition == holder.adapterPosition) {
            itemView.findViewById<TextView>(ViewIds.txt_title).setTextColor(Color.GREEN)
        } else {
            itemView.findViewById<TextView>(ViewIds.txt_title).setTextColor(Color.WHITE)
        }

        // Set file size
        itemView.findViewById<TextView>(ViewIds.txt_size).text = mediaWrapper.size.takeIf { it > 0 }?.let {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            // Picks the 1024-based unit. For example, 1,572,864 bytes gives 2, then 1,572,864 /
            // 1024² = 1.5, shown as "1.5 MB". Sizes of zero or less show an empty label.
            val digitGroups = (log10(it.toDouble()) / log10(1024.0)).toInt()
            DecimalFormat("#,##0.#").format(it / 1024.0.pow(digitGroups.toDouble())) + " ${units[digitGroups]}"
        } ?: ""

        // Cached details are keyed by the path's hashCode, not by list position, so they survive
        // reordering.
        val pathKey: Int = mediaWrapper.path.hashCode()
        val videoDetail = holder.adapter.videoDetails[pathKey]

        if (videoDetail != null) {
            val duration=videoDetail.dur.toLong()

            itemView.findViewById<AsynchTextView>(ViewIds.txt_dur).text = app.util.PlayerHelpers.formatDuration(duration)
            itemView.findViewById<AsynchTextView>(ViewIds.txt_reso).text = videoDetail.width + videoDetail.height
        } else {
            // Recycled views still hold the previous row's text, so both fields are cleared before
            // the asynchronous load fills them.
            itemView.findViewById<AsynchTextView>(ViewIds.txt_dur).text =""
            itemView.findViewById<AsynchTextView>(ViewIds.txt_reso).text = ""
            // getInstance may return null, in which case the fields stay empty.
            val durationLoader = VideoDurationLoader.getInstance()
            durationLoader?.loadDuration(itemView.context.resources, mediaWrapper.path, itemView.findViewById(ViewIds.txt_dur), itemView.findViewById(ViewIds.txt_reso))
        }

        // Set item click listener
        itemView.setOnClickListener(QueueClickListener(0, holder, mediaWrapper))

        // Menu click listener
        itemView.findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(QueueMenuClickListener(itemView, holder, mediaWrapper))

        // Card click listener
        itemView.findViewById<MaterialCardView>(ViewIds.img_card).setOnClickListener(QueueClickListener(1, holder, mediaWrapper))

        // Drag handle setup
        itemView.findViewById<ImageView>(ViewIds.img).setOnTouchListener(DragTouchListener(holder, mediaWrapper))

        // Load thumbnail
        MediaUtils.loadThumbnail(itemView.context, itemView.findViewById(ViewIds.img_thumb), mediaWrapper.uri)
    }

    override fun getItemCount(): Int {
        return videoPaths?.size ?: 0
    }

    // Handle drag-and-drop reordering
    override fun onItemMove(fromPosition: Int, toPosition: Int): Boolean {
        // Adjacent swaps move one element from fromPosition to toPosition and shift those between
        // by one. For example, [A,B,C,D] with fromPosition=0 and toPosition=2 becomes [B,C,A,D].
        // When fromPosition == toPosition, nothing changes.
        if (fromPosition < toPosition) {
            for (i in fromPosition until toPosition) {
                Collections.swap(videoPaths, i, i + 1)
            }
        } else if (fromPosition >= toPosition) {
            for (i in fromPosition downTo toPosition + 1) {
                Collections.swap(videoPaths, i, i - 1)
            }
        }

        // Update selectedPosition
        val previousSelectedPosition = selectedPosition
        // An item moved from after the selection to at or before it pushes the selection down one
        // index. For example, sel=2, fromPosition=4, toPosition=1 gives 3. The reverse case pulls
        // it back, and moving the selected item itself carries the selection to toPosition.
        if (toPosition <= previousSelectedPosition && fromPosition > previousSelectedPosition) {
            selectedPosition++
        } else if (fromPosition + 1 <= previousSelectedPosition && toPosition >= previousSelectedPosition) {
            selectedPosition--
        } else if (fromPosition == previousSelectedPosition) {
            selectedPosition = toPosition
        }

        // Apply the updated selected position to the context
        (context as VideoActivity).playlistIndex = selectedPosition
        // The list is already swapped, so the moved row rebinds with matching data.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * Swiping leaves the queue unchanged.
     */
    override fun onItemDismiss(position: Int) {
    }

    // ViewHolder class
    inner class ItemViewHolder(itemLayoutView: View) :
        RecyclerView.ViewHolder(itemLayoutView) {
        /**
         * Gives listeners access to the list and context through the holder.
         */
        val adapter: VideoQueueAdapter
            get() = this@VideoQueueAdapter
    }
}
