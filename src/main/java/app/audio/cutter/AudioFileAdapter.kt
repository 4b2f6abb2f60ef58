/*
 * Shows audio file paths as rows, each with the file's name and three click listeners: a row tap
 * previews the file, the menu icon opens a popup of file actions, and the card image does nothing.
 * The listeners reach the host fragment through the view holder.
 */
package app.audio.cutter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import kotlinx.android.synthetic.main.rw_music_cutter.view.*
import vqp.cod.live.R

class AudioFileAdapter(
    val host: MusicTrimmedFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Paths in display order; whoever replaces or changes this list must notify the adapter, since
     * nothing here does.
     */
    var files: ArrayList<String> = arrayListOf()

    inner class AudioFileViewHolder(itemLayoutView: View) :
        RecyclerView.ViewHolder(itemLayoutView) {

        // Lets the row's listeners reach the adapter and its host fragment
        val fileAdapter: AudioFileAdapter
            get() = this@AudioFileAdapter
    }

    override fun getItemCount(): Int {
        return files.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as AudioFileViewHolder
        val item: String = files[position]
        val view = holder.itemView
        with(view) {
            val name = File(item).name
            txt_title.text = name
            setOnClickListener(PreviewClickListener(this, holder, item))
            img_menu.setOnClickListener(PopupMenuClickListener(this, holder, item))
            // Giving the card a listener makes it clickable, so its taps stop there and do not
            // start the row's preview.
            img_card.setOnClickListener(NoOpClickListener)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.rw_music_cutter, parent, false)
        return AudioFileViewHolder(view)
    }

}
