/*
 * Shows a mixed list of songs, albums, artists and string section headers in one RecyclerView.
 * getItemViewType maps each item's runtime class to a holder's viewType code, onCreateViewHolder
 * inflates the layout for that code, and onBindViewHolder fills the row and sets click listeners
 * according to the holder's class. Song, album and artist rows share one track layout and differ
 * only in the fields and listeners they set. The items list is a public property replaced as a
 * whole, and the adapter itself never calls a notify method.
 */
package app.ui.album

import android.content.Context
import app.util.PlayerHelpers
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.filebrowser.model.Album
import app.filebrowser.model.Artist
import app.filebrowser.model.Song
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

class MediaListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each element should be a Song, Album, Artist or String, since these are the only types
     * getItemViewType maps to a holder.
     */
    var items: List<Any> = emptyList()
    /**
     * Used to inflate every row layout in onCreateViewHolder.
     */
    val context: Context

    constructor(context: Context) : super() {
        this.context = context
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is Song -> TrackHolder.viewType
            is Album -> AlbumHolder.viewType
            is Artist -> ArtistHolder.viewType
            is String -> HeaderHolder.viewType
            else -> 109
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        // The holder's class chooses the branch, and each branch casts the item to the type that
        // getItemViewType matched at the same position.
        when (holder) {
            is HeaderHolder -> {
                val header = item as String
                val view = holder.itemView
                val title = view.findViewById<TextView>(ViewIds.txt_title)
                title.text = header
            }

            is TrackHolder -> {
                val song = item as Song
                val view = holder.itemView
                val title: TextView = view.findViewById(ViewIds.txt_title)
                title.text = song.name
                val reso: TextView = view.findViewById(ViewIds.txt_reso)
                reso.text = song.resolution
                val dur: TextView = view.findViewById(ViewIds.txt_dur)
                dur.text =
                    SongActions.formatDurationMillis(view.context, song.duration)
                val thumbView = view.findViewById<SqureImageView>(ViewIds.img_thumb)
                SongActions.loadSongAlbumArt(view.context, song, thumbView)
                val menuButton = view.findViewById<ImageButton>(ViewIds.img_menu)
                // The first argument is 0 for the menu button and 1 for the whole row; all other
                // arguments are the same for both listeners.
                menuButton.setOnClickListener(SongRowClickListener(0, view, song, holder, item))
                view.setOnClickListener(SongRowClickListener(1, view, song, holder, item))
            }

            is AlbumHolder -> {
                val view = holder.itemView
                val arg = item
                val album = arg as Album?
                val title: TextView = view.findViewById(ViewIds.txt_title)
                title.text = album!!.name
                val songText: String = view.context.getString(R.string.song)
                val albumText: String = view.context.getString(R.string.album)
                val reso: TextView = view.findViewById(ViewIds.txt_reso)
                // Example: an album with 12 songs shows "12 " followed by the localized
                // R.string.song text.
                reso.text = album.numberOfSongs.toString() + " " + songText
                val dur: TextView = view.findViewById(ViewIds.txt_dur)
                // INVISIBLE, not GONE, so the duration view keeps its space in the shared track
                // layout.
                dur.visibility = View.INVISIBLE
                val artworkUri =
                    Uri.withAppendedPath(
                        Uri.parse("content://media/external/audio/albumart"),
                        album.id.toString()
                    )
                val thumbView = view.findViewById<SqureImageView>(ViewIds.img_thumb)
                SongActions.loadAlbumArt(
                    view.context,
                    PlayerHelpers.albumArtUri(
                        album.id.toLong(),
                    ), thumbView
                )
                // Tapping the row opens album details, and the menu button gets an
                // AlbumLoadClickListener holding the album and holder.
                view.setOnClickListener(AlbumClickListener(view, album))
                val menuButton = view.findViewById<ImageButton>(ViewIds.img_menu)
                menuButton.setOnClickListener(
                    AlbumLoadClickListener(
                        view,
                        album,
                        holder,
                        arg

                    )
                )
                // Same img_thumb id as thumbView, so the PlayerHelpers load and this displayImage
                // call both target one image view.
                val coverView = view.findViewById<SqureImageView>(ViewIds.img_thumb)
                SongActions.displayImage(artworkUri, coverView)
            }

            is ArtistHolder -> {
                val view = holder.itemView
                val arg = item
                val artist = arg as Artist?
                val title: TextView = view.findViewById(ViewIds.txt_title)
                title.text = artist!!.name
                val reso: TextView = view.findViewById(ViewIds.txt_reso)
                // Example: 30 tracks in 3 albums shows "30 <song> . 3 <album>" using the localized
                // strings.
                reso.text = artist!!.trackCount.toString() + " " + view.context.getString(R.string.song) + " . " + artist.albumCount + " " + view.context.getString(
                    R.string.album
                )
                val dur: TextView? = view.findViewById<TextView?>(ViewIds.txt_dur)
                dur!!.visibility = View.INVISIBLE
                val thumbView = view.findViewById<SqureImageView?>(ViewIds.img_thumb)
                SongActions.loadAlbumArt(
                    view.context,
                    PlayerHelpers.albumArtUri(-1), thumbView
                )
                view.setOnClickListener(ArtistClickListener(view, artist))
                val menuButton = view.findViewById<ImageButton?>(ViewIds.img_menu)
                menuButton!!.setOnClickListener(
                    ArtistPopupClickListener(
                        view,
                        artist,
                        holder,
                        arg,
                    )
                )
            }
        }
    }

    /**
     * Song, artist and album rows reuse rw_music_track, and every other code, including
     * HeaderHolder's 108 and the fallback 109, gets the search header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TrackHolder.viewType -> TrackHolder(
                LayoutInflater.from(this.context).inflate(R.layout.rw_music_track, parent, false)
            )

            ArtistHolder.viewType -> ArtistHolder(
                LayoutInflater.from(this.context).inflate(R.layout.rw_music_track, parent, false)
            )

            AlbumHolder.viewType -> AlbumHolder(
                LayoutInflater.from(this.context).inflate(R.layout.rw_music_track, parent, false)
            )

            else -> HeaderHolder(
                LayoutInflater.from(this.context)
                    .inflate(R.layout.lay_header_search, parent, false)
            )
        }
    }

    /**
     * The holder classes have no fields, and each has its own viewType code (99, 100, 101, 108).
     * getItemViewType and onCreateViewHolder need these codes to differ, and onBindViewHolder
     * branches on the holder class.
     */
    class HeaderHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        companion object {
            const val viewType: Int = 108
        }
    }

    class TrackHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        companion object {
            const val viewType: Int = 99
        }
    }

    class AlbumHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        companion object {
            const val viewType: Int = 101
        }
    }

    class ArtistHolder : RecyclerView.ViewHolder {
        constructor(view: View) : super(view)

        companion object {
            const val viewType: Int = 100
        }
    }
}
