/*
 * Shows the playing queue as draggable rows and keeps the playback service's queue in step with
 * drags. onBindViewHolder fills each row from songs, marks selected positions and the row whose
 * song id equals playingSongId, and wires drag, click and long-click listeners that receive the
 * holder and song. When a drag moves a row, onItemMove reorders the service's queue, shifts
 * currentIndex so it still points at the same song, and sends queue-changed notices.
 * selectedPositions is the caller's own list, so toggleSelection changes that list too.
 */
package app.ui.album

import android.content.Context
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
import app.drag.ItemTouchViewHolder
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import app.audio.settings.MusicPlayerRemote
import com.google.android.material.card.MaterialCardView
import vqp.cod.live.R
import vqp.cod.live.widgets.SqureImageView

class PlayingQueueAdapter(
        mContext: Context,
        mSelectedPositions: ArrayList<Int>,
        mSongs: List<Song>,
        songId: Int,
        mDragStartListener: DragStartListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragItemListener {

    private val TAG = "PlayingQueueAdapter"

    var songs: List<Song> = mSongs
    val context: Context = mContext
    val selectedPositions: ArrayList<Int> = mSelectedPositions
    val dragStartListener: DragStartListener = mDragStartListener
    /**
     * This is compared with each song's id in onBindViewHolder to show img_new, and it stays -1
     * until a caller sets it.
     */
    var playingSongId: Int = -1
    var actionListener: SongActionListener? = null


    override fun getItemCount(): Int = songs.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as QueueViewHolder).apply {
            val song = songs[position]
            itemView.run {
                findViewById<TextView>(ViewIds.txt_title).text = songs[position].title
                findViewById<TextView>(ViewIds.txt_reso).text = songs[position].resolution
                findViewById<TextView>(ViewIds.txt_dur).text = SongActions.formatDurationMillis(this@PlayingQueueAdapter.context, songs[position].duration)
                // Selection is keyed by adapter position, the same numbers that toggleSelection
                // stores.
                val isSelected = selectedPositions.contains(adapterPosition)
                findViewById<ImageView>(ViewIds.img_selection).visibility = if (isSelected) View.VISIBLE else View.INVISIBLE

                SongActions.loadSongAlbumArt(this@PlayingQueueAdapter.context, songs[position], findViewById<SqureImageView>(ViewIds.img_thumb))

                if (songs[position].id == playingSongId) {
                    findViewById<ImageView>(ViewIds.img_new).visibility  = View.VISIBLE
                } else {
                    findViewById<ImageView>(ViewIds.img_new).visibility  = View.INVISIBLE
                }

                // Listeners are set anew on every bind, replacing those left from the song a
                // recycled view showed before.
                findViewById<ImageView>(ViewIds.img_drag).setOnTouchListener(DragTouchListener(holder, song))

                // The menu button, the whole row and the card get click listeners with first
                // arguments 0, 1 and 2, and long clicks use 0 for the row and 1 for the card.
                findViewById<ImageButton>(ViewIds.img_menu).setOnClickListener(QueueItemClickListener(0, holder, song))
                setOnClickListener(QueueItemClickListener(1, holder, song))
                setOnLongClickListener(QueueItemLongClickListener(0, holder, song))

                findViewById<MaterialCardView>(ViewIds.img_card).setOnClickListener(QueueItemClickListener(2, holder, song))
                findViewById<MaterialCardView>(ViewIds.img_card).setOnLongClickListener(QueueItemLongClickListener(1, holder, song))
            }
        }
    }

    /**
     * This is left empty, so a dismiss gesture neither removes a song nor changes the service
     * queue.
     */
    override fun onItemDismiss(position: Int) { }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(viewGroup.context)
        val view = inflater.inflate(R.layout.rw_music_queue, viewGroup, false)
        return QueueViewHolder(view)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int): kotlin.Boolean {
        // Both positions are checked against the service's queue size, not songs, because that is
        // the list being reordered.
        if (MusicPlayerRemote.playbackService != null &&
                fromPosition >= 0 && toPosition >= 0 &&
                fromPosition < MusicPlayerRemote.getPlayingQueue().size &&
                toPosition < MusicPlayerRemote.getPlayingQueue().size) {

            MusicPlayerRemote.playbackService!!.apply {
                if (fromPosition != toPosition) {
                    var currIndex = currentIndex
                    val item = playingQueue.removeAt(fromPosition)
                    playingQueue.add(toPosition, item)
                    // originalQueue is reordered the same way only when shuffleMode is 0;
                    // otherwise its order is left as it was.
                    if (shuffleMode == 0) {
                        val originalItem = originalQueue.removeAt(fromPosition)
                        originalQueue.add(toPosition, originalItem)
                    }
                    // This keeps currentIndex on the same song. With currentIndex 3, a move from 5
                    // to 1 pushes that song to 4; a move from 1 to 5 pulls it back to 2; a move
                    // from 3 to 0 makes it 0.
                    if (fromPosition > currIndex && toPosition <= currIndex) {
                        currIndex++
                        currentIndex = currIndex
                    } else if (fromPosition < currIndex && toPosition >= currIndex) {
                        currIndex--
                        currentIndex = currIndex
                    } else if (fromPosition == currIndex) {
                        currentIndex = toPosition
                    }
                    // All three notices carry the same action string and go out only after the
                    // queue and index are updated.
                    dispatchChange("vqp.cod.live.queue_changed")
                    broadcastChange("vqp.cod.live.queue_changed")
                    broadcastMusicChange("vqp.cod.live.queue_changed")
                }
            }
        }
        // This runs even when the service checks fail, so the visible row moves either way.
        notifyItemMoved(fromPosition, toPosition)
        return true
    }

    /**
     * The holder is an inner class so its drag callbacks reach dragStartListener.
     */
    inner class QueueViewHolder(itemLayoutView: View) : RecyclerView.ViewHolder(itemLayoutView), ItemTouchViewHolder {

        // Owning adapter, for listeners declared outside this class
        val adapter: PlayingQueueAdapter
            get() = this@PlayingQueueAdapter

        /**
         * The drag was already started from the handle; the drop is reported to the listener
         * given to the adapter.
         */
        override fun onItemSelected() {
        }

        override fun onItemClear() {
            dragStartListener.onStopDrag()
        }
    }

    fun toggleSelection(pos: Int): Boolean {
        return if (selectedPositions.contains(pos)) {
            // Integer.valueOf makes this remove(Object); remove(3) on the list [3] would instead
            // try index 3 and throw.
            selectedPositions.remove(Integer.valueOf(pos))
            // Only that row is rebound, so its img_selection visibility follows the new state.
            notifyItemRangeChanged(pos, 1, null)
            false
        } else {
            selectedPositions.add(pos)
            notifyItemRangeChanged(pos, 1, null)
            true
        }
    }

    /**
     * These are callbacks a host can set through actionListener, each given the row position and
     * its song.
     */
    interface SongActionListener {
        fun onItemClick(position: Int, song: Song)
        fun onItemLongClick(position: Int, song: Song)
    }
}
