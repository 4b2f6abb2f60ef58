/*
 * Shows the entries of one playlist, chosen by the "playlistid" argument, in a list whose rows can
 * be reordered by dragging. onCreate reads the id, gets a fragment-scoped PlaylistDetailsViewModel
 * and builds the adapter around that ViewModel's ids and details. onViewCreated then wires the
 * list, attaches drag handling and observes the ViewModel's entries. It also restores a contextual
 * action mode and loads data only when none is held yet. A "vidplayslschnged" message on the
 * EventBus triggers a reload.
 */
package app.folderbrowser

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
import app.drag.AdapterDragCallback
import app.drag.DragStartListener
import app.playlist.details.PlaylistDetailsAdapter
import app.thumbs.ThumbnailLoader
import app.video.viewmodel.PlaylistDetailsViewModel
import kotlinx.android.synthetic.main.frag_details.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class PlaylistDetailsFragment : BaseFragment(), DragStartListener {


    companion object {
        val TAG: String = PlaylistDetailsFragment::class.java.name

    }

    private lateinit
    var viewModel: PlaylistDetailsViewModel
    lateinit var adapter: PlaylistDetailsAdapter
    private var itemTouchHelper: ItemTouchHelper? = null
    /**
     * The adapter receives this fragment as its DragStartListener and calls here to begin a drag;
     * before onViewCreated the helper is null and the call does nothing.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        itemTouchHelper?.startDrag(viewHolder!!)
    }

    /**
     * Replaced in onCreate by the "playlistid" argument; Bundle.getLong yields 0 when that key is
     * absent.
     */
    var playlistId: Long? = -1
    override fun onSaveInstanceState(outState: Bundle) {
        // Records whether the contextual action mode is open so onViewCreated can reopen it after
        // the fragment is recreated.
        outState.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        list.layoutManager = layoutManager
        list.setHasFixedSize(true)

        val callback = AdapterDragCallback(adapter)
        // Kept in a field so onStartDrag can hand row drags to the same helper that is attached to
        // the list.
        itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper?.attachToRecyclerView(list)
        // Each emission replaces the adapter's whole list and rereads the title from the
        // arguments, falling back to an empty string, then redraws every row.
        viewModel.entries.observe(viewLifecycleOwner, Observer { list ->
            val title = requireArguments().getString("playlistname")
            adapter.playlist = list
            adapter.title = title ?: ""
            adapter.notifyDataSetChanged()
        })
        // The restored action mode is stored on the adapter, so isActionModeActive and the next
        // onSaveInstanceState both see it.
        if (savedInstanceState != null && savedInstanceState.getBoolean(
                        "actnmd",
                        false
                )
        ) adapter.actionMode =
                adapter.activity.startSupportActionMode(adapter.actionModeCallback)
        val context = requireContext()
        val playlistId = playlistId!!
        // The ViewModel outlives the view, so after a configuration change the entries are already
        // present and the observer above receives them without another load.
        if (viewModel.entries.value == null) viewModel.load(context, playlistId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        playlistId = requireArguments().getLong("playlistid")
        // Must be created before the adapter, which is built from this ViewModel's ids and
        // details.
        viewModel = ViewModelProviders.of(this).get(PlaylistDetailsViewModel::class.java)

        adapter =
                PlaylistDetailsAdapter(
                        (activity as AppCompatActivity),
                        viewModel.ids,
                        viewModel.details,
                        this
                )
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_details, container, false)
    }

    override fun onDestroyView() {
        // Cancels pending thumbnail loads before the list goes away; when getInstance returns null
        // nothing is cancelled.
        ThumbnailLoader.getInstance()?.cancelAll()
        super.onDestroyView()
    }

    override fun isActionModeActive(): Boolean =
            adapter.actionMode != null

    override fun onSelectionCleared() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "vidplayslschnged" -> {
                // Delivered on the main thread, as the annotation requests, so the reload starts
                // from the UI thread.
                viewModel.reload(requireContext(), playlistId!!)
            }
        }
    }
}
