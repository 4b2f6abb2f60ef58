/*
 * Shows a plain list of songs as cards, reusing the album card layout. The indicator appears on
 * songs whose album id equals albumId. Unlike AlbumAdapter, this adapter holds the list itself in
 * songs and reports its size as the item count. Each bind loads the song's art, sets the title and
 * formatted duration, and attaches track listeners to the card. A long click on the item view is
 * forwarded to the card's listener.
 */
package app.playlist.details

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import com.google.android.material.card.MaterialCardView
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

class SongAdapter(var albumId: Long) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replacing this list does not notify the adapter, so the caller has to request a refresh
     * before the rows change.
     */
    var songs: List<Song> = emptyList()

    inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val adapter: SongAdapter
            get() = this@SongAdapter
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as SongViewHolder
        val song = songs[position]

        val itemView = holder.itemView

        // Show "new" indicator for current album
        if (song.albumId.toLong() == albumId) {
            // The else branch is needed because a recycled view may still show the indicator from
            // an earlier song.
            itemView.findViewById<ImageView>(ViewIds.img_new)
                .setVisibility(View.VISIBLE)
        } else {
            itemView.findViewById<ImageView>(ViewIds.img_new)
                .setVisibility(View.INVISIBLE)
        }

        // Load album art
        SongActions.loadSongAlbumArt(
            itemView.getContext(),
            song,
            itemView.findViewById<SqureImageView>(ViewIds.img_thumb)
        )

        // Set title & duration
        itemView.findViewById<TextView>(ViewIds.txt_title).setText(song.title)
        itemView.findViewById<TextView>(ViewIds.txt_dur)
            .setText(
                SongActions.formatDurationMillis(
                    itemView.getContext(),
                    song.duration
                )
            )

        // Card click and long-click listeners
        itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .setOnLongClickListener(
                TrackLongClickListener(
                    itemView,
                    holder,
                    song
                )
            )
        itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .setOnClickListener(TrackClickListener(holder, song))

        itemView.setOnClickListener(ThumbCardClickListener(itemView))
        // A long click on the item view calls performLongClick on the card, so the
        // TrackLongClickListener set above handles both.
        itemView.setOnLongClickListener(CardLongClickForwarder(itemView))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.rw_music_card_new, parent, false)
        return SongViewHolder(view)
    }

    override fun getItemCount(): Int {
        return songs.size
    }

}
