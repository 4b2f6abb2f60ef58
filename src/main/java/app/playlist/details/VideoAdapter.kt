/*
 * Binds a list of media items to rows of a fast-scroll list, using one row layout for every item.
 * Each bind fills the title, duration and resolution, file size, saved playback progress and
 * thumbnail, then wires the click handlers. Duration and resolution come from videoDetailsById,
 * keyed by the hash of the item's path. When an entry is missing, those fields are cleared and a
 * shared loader is asked to fill them. The public videos list is read both on bind and on click,
 * so changes to it show only after the adapter is notified.
 */
package app.playlist.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.settings.LibraryPrefs
import app.util.MediaUtils
import app.thumbs.VideoDurationLoader
import com.google.android.material.card.MaterialCardView
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import java.text.DecimalFormat
import kotlin.math.log10
import kotlin.math.pow
import vqp.cod.live.R
import vqp.cod.live.thumb.AsynchTextView
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

class VideoAdapter(
    private val activity: AppCompatActivity,
    private val videoDetailsById: HashMap<Int, videodet>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {
    /**
     * Returned for every position, so all rows share one holder type and layout.
     */
    private val viewType: Int = 1
    var videos: ArrayList<MediaWrapper> = ArrayList()
    /**
     * Rows before the first video. It is zero here, so an adapter position equals an index in
     * videos; it is subtracted on bind and on click to map one to the other.
     */
    private val headerCount = 0


    override fun getItemCount(): Int {
        return videos.size + headerCount
    }

    override fun getItemViewType(position: Int): Int {
        return viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        return VideoHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.rw_video_item, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val videoHolder = holder as VideoHolder
        val video: MediaWrapper = videos[position - headerCount]
        val itemView: View = videoHolder.itemView
        val titleView: TextView = itemView.findViewById(ViewIds.txt_title)
        titleView.text = video.title

        // Must match how videoDetailsById was filled: the String hashCode of the path, so paths
        // with equal hashes share one entry.
        val videoKey = video.path.hashCode()
        val videoData: videodet? = videoDetailsById[videoKey]
        if (videoData != null) {
            val dur: String = videoData.dur
            // toLong needs dur to hold a plain integer string; any other text throws during bind.
            val durLong = dur.toLong()
            val txt = app.util.PlayerHelpers.formatDuration(durLong)
            val durationView: AsynchTextView = itemView.findViewById(ViewIds.txt_dur)
            durationView.setText(txt)
            val resolution = videoData.width + videoData.height
            val resolutionView: AsynchTextView = itemView.findViewById(ViewIds.txt_reso)
            resolutionView.setText(resolution)
        } else {
            // Holders are recycled, so text left from another video is cleared before the
            // asynchronous load fills these views.
            val durationView: AsynchTextView = itemView.findViewById(ViewIds.txt_dur)
            durationView.setText("")

            val resolutionView: AsynchTextView = itemView.findViewById(ViewIds.txt_reso)
            resolutionView.setText("")
            val instance = VideoDurationLoader.getInstance()
            // If there is no loader instance, both fields stay blank.
            if (instance != null) {
                val resources = itemView.getContext().resources
                val path = video.path
                instance.loadDuration(resources, path, durationView, resolutionView)
            }

        }
        val size = video.size
        val sizeView: TextView = itemView.findViewById(ViewIds.txt_size)
        val sizeString: String

        // Human-readable file size (B, KB, MB, ...)
        if (size > 0) {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val bytes = size.toDouble()
            // Counts the 1024 steps in the size. 1536 bytes gives a log ratio of about 1.06,
            // truncated to 1, so it shows as 1.5 KB. 500 bytes gives 0 and shows as 500 B.
            val digitGroups = (log10(bytes) / log10(1024.0)).toInt()
            // The pattern keeps at most one fractional digit and adds grouping separators, so 2.0
            // prints as 2.
            val displaySize = DecimalFormat("#,##0.#").format(bytes / 1024.0.pow(digitGroups.toDouble()))
            sizeString = "$displaySize ${units[digitGroups]}"
        } else {
            // Zero or negative sizes show nothing, which also keeps log10 away from zero.
            sizeString = ""
        }
        sizeView.text = sizeString


        val context = itemView.context
        // Created on the first bind if nothing set it earlier, then reused by every later bind.
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
        val history = LibraryPrefs.instance!!.getSavedProgress(video.path)
        // The bar is shown only for saved values above 1. Otherwise it is set to GONE so a
        // recycled row doesn't keep another video's progress.
        if (history > 1) {
            val progressBar: ProgressBar = itemView.findViewById(ViewIds.progressBar3)
            progressBar.setProgress(history)
            progressBar.visibility = View.VISIBLE
        } else {
            val progressBar: ProgressBar = itemView.findViewById(ViewIds.progressBar3)
            progressBar.visibility = View.GONE
        }

        val mediaUtils = MediaUtils.Companion.instance
        val thumbView: ImageView = itemView.findViewById(ViewIds.img_thumb)
        mediaUtils.loadThumbnail(context, thumbView, video.uri)
        val menuButton: ImageButton = itemView.findViewById(ViewIds.img_menu)
        menuButton.setOnClickListener(MediaMenuClickListener(menuButton, null, video))
        itemView.setOnClickListener {
            // adapterPosition is read when the click happens, not at bind time, so the start index
            // follows later moves. The paths of the whole list are passed, with the clicked index
            // as the starting item.
            MediaUtils.instance.playVideos(context, MediaUtils.extractPaths(videos), videoHolder.adapterPosition - headerCount, true)
        }
        // A long press on the row itself does nothing; a long press on the card goes to
        // the row's listener.
        val longClickListener: View.OnLongClickListener? = ConsumeLongClickListener
        itemView.setOnLongClickListener(longClickListener)
        val card: MaterialCardView = itemView.findViewById(ViewIds.img_card)
        card.setOnClickListener(
            CardClickListener(
                videoHolder,
                video
            )
        )
        card.setOnLongClickListener(RowLongClickForwarder(videoHolder, video))
    }

    /**
     * Text for the fast-scroll section label; it is the empty string for every position.
     */
    override fun getSectionName(position: Int): String {
        return ""
    }

    inner class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
