/*
 * Holds a read-only list of MediaWrapper. Each bind fills the title and thumbnail and sets a tap
 * handler. That handler builds a path list from every current item and starts playback at the
 * tapped position.
 */
package app.video.folders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.util.MediaUtils
import vqp.cod.live.R
import vqp.cod.live.video.model.MediaWrapper

/**
 * The horizontal strip of new videos: a thumbnail and a title for each. A tap plays the strip's
 * videos from the tapped one. The owner calls notifyDataSetChanged after setItems.
 */
class MediaListAdapter : RecyclerView.Adapter<MediaListAdapter.ItemHolder>() {

    private var items: List<MediaWrapper> = emptyList()

    fun setItems(list: List<MediaWrapper>?) {
        // Null becomes an empty list, so counting and binding never see null.
        items = list ?: emptyList()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder =
        ItemHolder(LayoutInflater.from(parent.context).inflate(R.layout.rw_video_item_new, parent, false))

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        val video = items[position]
        val itemView = holder.itemView
        itemView.findViewById<TextView>(ViewIds.txt_title).text = video.title
        MediaUtils.loadThumbnail(itemView.context, itemView.findViewById<ImageView>(ViewIds.img_thumb), video.uri)
        itemView.setOnClickListener {
            if (holder.adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // The paths and position are read at tap time, so they follow the latest setItems.
            // With [a, b, c], a tap on b plays from index 1. The last argument is passed as true.
            MediaUtils.playVideos(itemView.context, items.mapTo(ArrayList()) { it.path }, holder.adapterPosition, true)
        }
    }

    class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
