/*
 * Shows the activity's current playlist as a queue that can be reordered by dragging. It also
 * holds the close, shuffle and repeat controls. Playlist paths and their loaded details feed a
 * VideoQueueAdapter, which reports drags and selections back here. Picking an item, or changing
 * shuffle or repeat, writes straight into the hosting VideoActivity's playback state. Each of
 * these changes then calls computeNextIndex on the activity. Picking an item or pressing close
 * removes the fragment.
 */
package app.folderbrowser

import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.constants.ViewIds
import app.drag.AdapterDragCallback
import app.drag.DragStartListener
import app.folder.base.BaseFragment
import app.util.MediaUtils
import app.thumbs.ThumbnailLoader
import app.video.folders.VideoQueueAdapter
import es.dmoral.toasty.Toasty
import vqp.cod.live.R
import vqp.cod.live.video.activity.VideoActivity
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet

class VideoQueueFragment : BaseFragment(true), DragStartListener, View.OnClickListener, VideoQueueAdapter.SelectionListener {
    var adapter: VideoQueueAdapter? = null
    private var touchHelper: ItemTouchHelper? = null
    /**
     * The playlist index taken from the activity when the view is created; it is used to highlight
     * and scroll to the playing item.
     */
    private var currentIndex: Int = 0
    /**
     * Video details filled in onCreate and handed to the adapter; it is not refreshed later.
     */
    private val videoMap: HashMap<Int, videodet> = HashMap()

    /**
     * Called by the adapter when an item is picked. It makes that item the current one, restarts
     * playback from its path and resumes playback if the player was paused.
     */
    override fun onPositionChanged(position: Int) {
        val activity = context as VideoActivity
        try {
            activity.playlistIndex = position
            // Throws if the playlist is null or the position is out of range. The catch below
            // swallows this, so playback stays as it was.
            activity.currentPath = activity.playlist!![position]
            activity.releasePlayer()
            activity.playPath(activity.currentPath)
            if (!activity.isPlaying) {
                activity.play()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        (context as AppCompatActivity).supportFragmentManager.beginTransaction().remove(this).commit()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val paths = (context as VideoActivity).playlist
        try {
            // If the activity's playlist is null, the cast of the null result throws and is
            // caught. The details map then stays empty.
            videoMap.putAll(MediaUtils.loadVideoDetails(requireContext(), paths?.map { MediaWrapper(it) } as ArrayList<MediaWrapper>))
        } catch(e : Exception) {
            e.printStackTrace()
        }
        // videoMap is filled before this call, so the adapter starts with whatever details were
        // loaded.
        adapter = VideoQueueAdapter(requireContext(), paths, videoMap, this)
        adapter?.listener = this
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder) {
        // touchHelper is created in onViewCreated, so a drag must not start before the view
        // exists.
        touchHelper!!.startDrag(viewHolder)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_vid_queue, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Read again on every view creation so that the highlight follows the activity's current
        // item.
        currentIndex = (context as VideoActivity).playlistIndex
        adapter?.apply {
            selectedPosition = currentIndex
            notifyDataSetChanged()
        }
        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.recyclerview)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter
        recyclerView.scrollToPosition(currentIndex)
        // The callback works on the same adapter instance the RecyclerView shows, so dragged rows
        // reorder that adapter's data.
        val callback = AdapterDragCallback(adapter)
        touchHelper = ItemTouchHelper(callback)
        touchHelper!!.attachToRecyclerView(requireView().findViewById<RecyclerView>(ViewIds.recyclerview))
        requireView().findViewById<ImageView>(ViewIds.img_close).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.btn_shuffle).setOnClickListener(this)
        requireView().findViewById<ImageView>(ViewIds.btn_repeat).setOnClickListener(this)
        // Brings the button tints into line with the activity's state, which may have changed
        // while no view existed.
        updateRepeatIcon()
        updateShuffleIcon()
    }

    override fun clearViewCache() {}

    override fun onClearView() {}

    // Play modes: 0 = repeat off, 1 = repeat one, 2 = repeat all
     fun updateRepeatIcon() {
        val activity = activity as VideoActivity
        val repeatButton = requireView().findViewById<ImageView>(ViewIds.btn_repeat)

        // Modes 0 and 2 use the same drawable and differ only in tint. Any other value leaves the
        // icon unchanged.
        when (activity.playMode) {
            0 -> {
                repeatButton.setImageResource(R.drawable.repeat_black_24dp)
                repeatButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
            }
            1 -> {
                repeatButton.setImageResource(R.drawable.repeat_one_black_24dp)
                val color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
            2 -> {
                repeatButton.setImageResource(R.drawable.repeat_black_24dp)
                val color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
                repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            }
        }
    }

     /**
      * Shuffle state is shown only by tint: accent when on, white when off.
      */
     fun updateShuffleIcon() {
        val activity = activity as VideoActivity
        val shuffleButton = requireView().findViewById<ImageView>(ViewIds.btn_shuffle)
        if (activity.shuffleEnabled) {
            val color = ContextCompat.getColor(requireContext(), R.color.colorAccent)
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        } else {
            shuffleButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        }
    }

    override fun onDestroyView() {
        ThumbnailLoader.getInstance()?.cancelAll()
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        val activity = activity as VideoActivity
        // v is assumed non-null. Only the three views wired in onViewCreated are handled.
        when (v!!.id) {
            R.id.img_close -> {
                // Closes the queue without changing playback.
                this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
            }
            R.id.btn_shuffle -> {
                // The check runs before the toggle, so history is cleared only when shuffle is
                // being turned off.
                if (activity.shuffleEnabled) {
                    activity.playbackHistory!!.clear()
                }
                activity.shuffleEnabled = !activity.shuffleEnabled
                // The next index depends on the shuffle flag, so it is recomputed after the flip.
                activity.computeNextIndex()
                if (activity.shuffleEnabled) {
                    Toasty.success(activity, activity.getString(R.string.shuffle_on), Toast.LENGTH_SHORT, true).show()
                } else {
                    Toasty.success(activity, activity.getString(R.string.shuffle_off), Toast.LENGTH_SHORT, true).show()
                }
                updateShuffleIcon()
            }
            R.id.btn_repeat -> {
                // Cycles 0 → 2 → 1 → 0. For example, off goes to repeat all, then repeat one, then
                // back to off. Any unexpected value resets to 0.
                when (activity.playMode) {
                    0 -> {
                        activity.playMode = 2
                        Toasty.success(activity, activity.getString(R.string.repeat_all), Toast.LENGTH_SHORT, true).show()
                    }
                    2 -> {
                        activity.playMode = 1
                        Toasty.success(activity, activity.getString(R.string.repeat_single), Toast.LENGTH_SHORT, true).show()
                    }
                    else -> {
                        activity.playMode = 0
                        Toasty.success(activity, activity.getString(R.string.repeat_off), Toast.LENGTH_SHORT, true).show()
                    }
                }
                // Recomputed because the repeat mode decides what plays after the current item.
                activity.computeNextIndex()
                updateRepeatIcon()
            }
        }
    }
}
