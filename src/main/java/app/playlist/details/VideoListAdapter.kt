/*
 * Shows videos as rows with title, duration, resolution, size, a new badge, a selection mark and a
 * thumbnail. Duration and resolution come from the videoDetails cache. When a video is missing
 * from that cache, VideoDurationLoader fills them in. Selection state lives in the shared
 * selectedPositions list, which this adapter only reads. Each bind attaches fresh listeners. Row
 * and card clicks play the video, and long presses end in ConsumeLongClickListener.
 */
package app.playlist.details

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.util.MediaUtils
import app.thumbs.VideoDurationLoader
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import app.util.PlayerHelpers
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.HashMap
import vqp.cod.live.R
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

class VideoListAdapter(
    context: Context,
    val selectedPositions: ArrayList<Int>,
    val videoDetails: HashMap<Int, videodet>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {
    /**
     * An inner class, so listeners given a holder can reach the adapter's videos and details
     * through the adapter field.
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter = this@VideoListAdapter
    }

    /**
     * Backing list, and the item count follows it, so replacing or changing it needs a notify call
     * before rows redraw.
     */
    var videos: ArrayList<MediaWrapper> = ArrayList()
    override fun getItemCount() = videos.size
    /**
     * Every row reports view type 1, matching the only branch onBindViewHolder binds.
     */
    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun getSectionName(position: Int): String {
        return ""
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == viewType) {
            val holder = holder as VideoViewHolder
            val media: MediaWrapper = videos[position]
            val size = media.size
            val view = holder.itemView
            (view.findViewById(ViewIds.txt_title) as TextView).setText(media.title)
            // Details are keyed by the hash of the path, so rows with the same path share one
            // cached entry.
            val details = holder.adapter.videoDetails[media.path.hashCode()]
            if (details != null) {
                (view.findViewById(ViewIds.txt_dur) as AsynchTextView).setText(
                    PlayerHelpers.formatDuration(
                        details.dur.toLong()
                    )
                )
                (view.findViewById(ViewIds.txt_reso) as AsynchTextView).setText(details.width + details.height)
            } else {
                (view.findViewById(ViewIds.txt_dur) as AsynchTextView).text = ""
                (view.findViewById(ViewIds.txt_reso) as AsynchTextView).text = ""
                // The texts are cleared first, so a recycled row doesn't show the previous video's
                // values while the loader fills them.
                VideoDurationLoader.getInstance()?.loadDuration(
                    view.context.resources, media.path,
                    view.findViewById(ViewIds.txt_dur) as AsynchTextView,
                    view.findViewById(ViewIds.txt_reso) as AsynchTextView
                )
            }

            // Human-readable size using 1024-based units
            (view.findViewById(ViewIds.txt_size) as TextView).text =
                if (size > 0) {
                    val units = arrayOf("B", "KB", "MB", "GB", "TB")
                    val sizeValue = size.toDouble()
                    // The unit index is the floor of log base 1024, and size > 0 keeps log10 away
                    // from zero. For example, 1,572,864 bytes gives 2.06, so index 2, and
                    // 1,572,864 / 1024² = 1.5 prints "1.5 MB". 500 bytes gives index 0 and "500
                    // B".
                    val unitIndex = (Math.log10(sizeValue) / Math.log10(1024.0)).toInt()
                    DecimalFormat("#,##0.#").format(sizeValue / Math.pow(1024.0, unitIndex.toDouble())) + " " + units[unitIndex]
                } else ""


            // Selection is checked against the holder's current adapter position, not the position
            // argument.
            val isChecked = (holder.adapter.selectedPositions.contains(holder.adapterPosition))

            (view.findViewById(ViewIds.img_new) as ImageView).visibility =
                if (media.lastModified > newThreshold) View.VISIBLE else View.INVISIBLE

            (view.findViewById(ViewIds.img_selection) as ImageView).visibility =
                if (isChecked) View.VISIBLE else View.INVISIBLE
            MediaUtils.instance.loadThumbnail(
                view.context,
                view.findViewById(ViewIds.img_thumb) as ImageView, media.getUri()
            )
            (view.findViewById(ViewIds.img_menu) as ImageButton).setOnClickListener(
                MediaMenuClickListener(
                    view,
                    holder,
                    media
                )
            )
            // Listeners are set again on every bind, so they capture the holder now showing this
            // row.
            view.setOnClickListener(
                VideoClickListener(
                    view,
                    holder,
                    media
                )
            )
            // Long presses on the row are consumed and do nothing, and the card's forwarded long
            // press ends here too.
            view.setOnLongClickListener(
                ConsumeLongClickListener
            )
            (view.findViewById(ViewIds.img_card) as MaterialCardView).setOnClickListener(
                CardClickListener(
                    holder,
                    media
                )
            )
            (view.findViewById(ViewIds.img_card) as MaterialCardView).setOnLongClickListener(
                RowLongClickForwarder(
                    holder,
                    media
                )
            )

        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: VideoViewHolder
        val inflater = LayoutInflater.from(parent.context)
        val view: View
        // Both branches inflate the same layout, so any viewType yields a VideoViewHolder.
        holder = if (viewType == this.viewType) {
            view = inflater.inflate(R.layout.rw_video_item, parent, false)
            VideoViewHolder(view)
        } else {
            view = inflater.inflate(R.layout.rw_video_item, parent, false)
            VideoViewHolder(view)
        }
        return holder
    }

    init {
        ArrayList<Any>()
    }

    /**
     * It is declared after init but read only in callbacks that run after construction.
     */
    val viewType = 1

    /**
     * Rows whose lastModified is above this value show the new badge. The value is computed at
     * construction and changes only if reassigned.
     */
    var newThreshold: Long = MediaUtils.instance.getDaysAgoMillis(3)

}
