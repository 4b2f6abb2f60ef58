/*
 * Shows albums as cards in a RecyclerView. ListAdapter and the diff callback in the companion
 * object handle the item list and change detection. Each bind marks the card whose album id
 * matches currentAlbumId, fills in the name and hides the duration field. It then loads art from
 * the media store's album-art content URI. The card and the surrounding item view each get their
 * own click and long-click listeners, built on every bind from the holder and the album.
 */
package app.playlist.details

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.SongActions
import app.filebrowser.model.Album
import com.google.android.material.card.MaterialCardView
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

/**
 * The list arrives through ListAdapter.submitList, which diffs it off the main thread and drives
 * the item count. currentAlbumId is only read while binding, so a new value shows only on rows
 * that get rebound.
 */
class AlbumAdapter(
    val activity: AppCompatActivity,
    var currentAlbumId: Long
) : ListAdapter<Album, RecyclerView.ViewHolder>(DIFF_CALLBACK) {

    var multiSelect = -1

    init {
        multiSelect = 101
    }

    inner class AlbumViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Lets code that holds only the view holder reach the adapter that created it.
         */
        val adapter: AlbumAdapter
            get() = this@AlbumAdapter
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as AlbumViewHolder
        val album = getItem(position)

        val itemView = holder.itemView

        // Show "new" indicator if this is the current album
        if (album.id == currentAlbumId) {
            // Both branches set visibility because views are recycled. INVISIBLE rather than GONE
            // keeps the indicator's space in the layout.
            itemView.findViewById<ImageView>(ViewIds.img_new)
                .setVisibility(View.VISIBLE)
        } else {
            itemView.findViewById<ImageView>(ViewIds.img_new)
                .setVisibility(View.INVISIBLE)
        }

        // Set album name and hide duration
        itemView.findViewById<TextView>(ViewIds.txt_title).setText(album.name)
        itemView.findViewById<TextView>(ViewIds.txt_dur).setVisibility(View.GONE)

        // Load album art
        val artUri = Uri.withAppendedPath(
            Uri.parse("content://media/external/audio/albumart"),
            album.id.toString()
        )
        SongActions.loadAlbumArt(
            activity,
            artUri,
            itemView.findViewById<SqureImageView>(ViewIds.img_thumb)
        )


        // Card click and long-click listeners
        itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .setOnLongClickListener(
                AlbumLongClickListener(
                    itemView,
                    holder,
                    album
                )
            )
        itemView.findViewById<MaterialCardView>(ViewIds.img_card)
            .setOnClickListener(OpenDetailClickListener(holder, album))

        itemView.setOnClickListener(ThumbCardClickListener(itemView))
        itemView.setOnLongClickListener(CardLongClickListener(itemView))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.rw_music_card_new, parent, false)
        return AlbumViewHolder(view)
    }

    private class AlbumDiffCallback : DiffUtil.ItemCallback<Album>() {
        override fun areItemsTheSame(oldItem: Album, newItem: Album): Boolean {
            return oldItem.id == newItem.id
        }

        override fun areContentsTheSame(oldItem: Album, newItem: Album): Boolean {
            // Only the name is compared. An album with the same id and name counts as unchanged,
            // and its row is not rebound.
            return oldItem.name == newItem.name
        }
    }

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<Album> = AlbumDiffCallback()
    }
}
