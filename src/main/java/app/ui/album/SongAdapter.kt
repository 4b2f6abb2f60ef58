/*
 * RecyclerView adapter that shows one cover image per entry in songs, inflating a pager row layout
 * for each. Each bind builds an album-art URI from the song's coverPath through PlayerHelpers. It
 * then asks the shared Universal Image Loader instance to display that URI into the row's
 * img_cover at a square thumbSize, with CoverImageListener putting in a default drawable on
 * failure.
 */
package app.ui.album

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.filebrowser.model.Song
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.assist.ImageSize
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener
import vqp.cod.live.R
import kotlin.math.roundToInt

class SongAdapter(mContext: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val context = mContext
    /**
     * 500dp converted to pixels for the screen density, e.g. 1000 at density 2.0; used as both
     * target width and height.
     */
    val thumbSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 500f,
        mContext.resources.displayMetrics
    ).roundToInt()

    /**
     * Filled by callers; after changing it they must notify the adapter, since nothing here does.
     */
    val songs = ArrayList<Song>()

    override fun getItemCount(): Int {
        return songs.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as SongViewHolder
        val song = songs[position]
        val itemView = holder.itemView
        val imageAware = ImageViewAware(itemView.findViewById<ImageView>(ViewIds.img_cover))

        val options: DisplayImageOptions? = null

        val listener: ImageLoadingListener = CoverImageListener(itemView)

        val progressListener: ImageLoadingProgressListener? = null

        val path = app.util.PlayerHelpers.albumArtUri(song.coverPath).toString()
        ImageLoader.getInstance()
            .displayImage(path, imageAware, options, ImageSize(thumbSize, thumbSize), listener, progressListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.rw_pager, parent, false)
        return SongViewHolder(view)
    }

    inner class SongViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
