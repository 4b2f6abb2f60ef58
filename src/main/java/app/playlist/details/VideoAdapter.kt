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
import app.settings2.LibraryPrefs
import app.settings2.MediaUtils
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

/**
 * Shows one row per video with no header row. Details are looked up by a hash of the video's path;
 * rows without details are filled in by the duration loader.
 */
class VideoAdapter(
    private val activity: AppCompatActivity,
    private val videoDetailsById: HashMap<Int, videodet>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), FastScrollRecyclerView.SectionedAdapter {
    private val viewType: Int = 1
    var videos: ArrayList<MediaWrapper> = ArrayList()
    /**
     * Zero header rows, so adapter positions equal indexes into videos. onBindViewHolder still
     * subtracts headerCount.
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
        val video = holder as VideoHolder
        val video2: MediaWrapper = videos[position - headerCount]
        val itemView: View = video.itemView
        val durInitial: TextView = itemView.findViewById(ViewIds.txt_title)
        durInitial.text = video2.title

        // The map must be keyed by path.hashCode() as well. Two paths with equal hashes would
        // share one entry.
        val videoKey = video2.path.hashCode()
        val videoData: videodet? = videoDetailsById[videoKey]
        if (videoData != null) {
            val dur: String = videoData.dur
            // dur must hold a whole number; toLong throws NumberFormatException otherwise.
            val durLong = dur.toLong()
            val txt = i0.a.a.a.v0.m.o1.c.t0(durLong)
            val artist: AsynchTextView = itemView.findViewById(ViewIds.txt_dur)
            artist.setText(txt)
            val txt2 = videoData.width + videoData.height
            val artist2: AsynchTextView = itemView.findViewById(ViewIds.txt_reso)
            artist2.setText(txt2)
        } else {
            // Both fields are cleared first because the holder may be recycled and still show the
            // previous video's values until the loader fills them.
            val artist: AsynchTextView = itemView.findViewById(ViewIds.txt_dur)
            artist.setText("")

            val artist2: AsynchTextView = itemView.findViewById(ViewIds.txt_reso)
            artist2.setText("")
            val instance = VideoDurationLoader.getInstance()
            if (instance != null) {
                val resources = itemView.getContext().resources
                val path = video2.path
                val dur2: AsynchTextView = itemView.findViewById(ViewIds.txt_dur)
                val reso2: AsynchTextView = itemView.findViewById(ViewIds.txt_reso)
                instance.loadDuration(resources, path, dur2, reso2)
            }

        }
        val track = video2.size
        val titleTextView: TextView = itemView.findViewById(ViewIds.txt_size)
        val sizeString: String

        // Human-readable file size (B, KB, MB, ...)
        if (track > 0) {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            val d = track.toDouble()
            // digitGroups is the highest power of 1024 not above the size. For example, 1,536
            // bytes gives 1 and "1.5 KB", and 5,000,000 bytes gives 2 and "4.8 MB".
            val digitGroups = (log10(d) / log10(1024.0)).toInt()
            val displaySize = DecimalFormat("#,##0.#").format(d / 1024.0.pow(digitGroups.toDouble()))
            sizeString = "$displaySize ${units[digitGroups]}"
        } else {
            sizeString = ""
        }
        titleTextView.text = sizeString


        val context = itemView.context
        // The prefs instance is created on first bind from the row's context and reused after
        // that.
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
        val history = LibraryPrefs.instance!!.getSavedProgress(video2.path)
        // Saved progress of 0 or 1 hides the bar. Both branches set visibility so a recycled row
        // never keeps a stale bar.
        if (history > 1) {
            val artist: ProgressBar = itemView.findViewById(ViewIds.progressBar3)
            artist.setProgress(history)
            artist.visibility = View.VISIBLE
        } else {
            val avd: ProgressBar = itemView.findViewById(ViewIds.progressBar3)
            avd.visibility = View.GONE
        }

        val d = MediaUtils.Companion.instance
        val imgAvatar: ImageView = itemView.findViewById(ViewIds.img_thumb)
        d.loadThumbnail(context, imgAvatar, video2.uri)
        val imgAvatar2: ImageButton = itemView.findViewById(ViewIds.img_menu)
        // Listeners are set on every bind so they capture this holder and the current video.
        imgAvatar2.setOnClickListener(MediaMenuClickListener(imgAvatar2, null, video2))
        itemView.setOnClickListener {
            MediaUtils.instance.playVideos(context, MediaUtils.extractPaths(videos), video.adapterPosition - headerCount, true)
        }
        // A long press on the row itself does nothing; a long press on the card goes to
        // the row's listener.
        val artist2: View.OnLongClickListener? = ConsumeLongClickListener
        itemView.setOnLongClickListener(artist2)
        val artist3: MaterialCardView = itemView.findViewById(ViewIds.img_card)
        artist3.setOnClickListener(
            CardClickListener(
                video,
                video2
            )
        )
        val artist4: MaterialCardView = itemView.findViewById(ViewIds.img_card)
        artist4.setOnLongClickListener(RowLongClickForwarder(video, video2))
    }

    override fun getSectionName(position: Int): String {
        return ""
    }

    inner class VideoHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
