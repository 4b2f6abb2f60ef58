/*
 * Shows the songs of the playlist passed in the "playlist" argument as a fast-scrolling list whose
 * rows can be dragged to reorder. onCreate reads that argument, gets the view model and builds the
 * adapter around the view model's selected items. onViewCreated then wires the list, feeds each
 * songs update into the adapter, attaches the drag helper and finally asks the view model to load.
 * The event-bus messages "filedel" and "plylstcgd" trigger a reload, and whether an action mode
 * was open is saved and restored across recreation.
 */
package app.audio.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.audio.viewmodel.PlaylistDetailsViewModel
import app.drag.AdapterDragCallback
import app.drag.DragStartListener
import app.filebrowser.model.Playlist
import app.playlist.details.PlaylistSongsAdapter
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import app.util.Helpers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class PlaylistDetailsFragment : BaseFragment(), DragStartListener {
    lateinit var mAdapter: PlaylistSongsAdapter
    lateinit var viewModel: PlaylistDetailsViewModel
    private var itemTouchHelper: ItemTouchHelper? = null
    private var playlist: Playlist? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // Only this flag is saved; the selection itself lives in the view model's selectedItems,
        // which the adapter shares.
        outState.putBoolean("actnmd", mAdapter.actionMode != null)
    }

    @ExperimentalStdlibApi
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linearLayoutManager = LinearLayoutManager(context)
        val recyclerView = requireView().findViewById<FastScrollRecyclerView>(R.id.list)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.setHasFixedSize(true)
        // Each emitted list replaces the adapter's songs wholesale and notifyDataSetChanged
        // redraws every row; playlist!! throws if the "playlist" argument was missing.
        viewModel.songs.observe(
            viewLifecycleOwner,
            Observer { list ->
                // set data here
                Helpers.debug(
                    this@PlaylistDetailsFragment,
                    "playlist id is aby " + playlist!!.id
                )
                // the name is only read so that a missing playlist fails here
                val title: String = playlist!!.name
                mAdapter.songs = list
                mAdapter.playlist = playlist
                mAdapter.notifyDataSetChanged()
            })
        // onStartDrag reads itemTouchHelper, so the helper has to be stored here before any row
        // can start a drag.
        val callback: ItemTouchHelper.Callback = AdapterDragCallback(mAdapter)
        val touchHelper = ItemTouchHelper(callback)
        itemTouchHelper = touchHelper
        touchHelper.attachToRecyclerView(recyclerView)
        // Reopens the action mode recorded by the saved flag, so hasSelection reports true again
        // after recreation.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false))
            mAdapter.actionMode = mAdapter.activity.startSupportActionMode(mAdapter.actionModeCallback)
        // Loading starts only after the observer is registered, so its results reach the adapter.
        viewModel.loadSongs(requireContext(), playlist)
    }

    @ExperimentalStdlibApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        playlist = arguments?.getParcelable("playlist")
        // Scoping to this fragment keeps the view model, and with it selectedItems, across
        // configuration changes while the adapter is rebuilt.
        viewModel = ViewModelProviders.of(this).get(PlaylistDetailsViewModel::class.java)
        mAdapter = PlaylistSongsAdapter(
            activity as AppCompatActivity,
            viewModel.selectedItems,
            this
        )
    }

    @ExperimentalStdlibApi
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_details, container, false)
    }

    @ExperimentalStdlibApi
    override fun onDestroyView() {
        super.onDestroyView()
    }

    @ExperimentalStdlibApi
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(message: String?) {
        super.onMessageEvent(message)
        when (message) {
            "filedel", "plylstcgd" -> viewModel.loadSongs(requireContext(), playlist)
        }
    }

    override fun hasSelection(): Boolean {
        // Selection is judged by whether an action mode is open, not by how many items are
        // selected.
        return mAdapter.actionMode != null
    }

    fun onSelectionCleared() {}
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // The adapter calls this through DragStartListener; it throws if called before
        // onViewCreated has set the helper or with a null holder.
        itemTouchHelper!!.startDrag(viewHolder!!)
    }

    companion object {
        val TAG = PlaylistDetailsFragment::class.java.name
    }
}
