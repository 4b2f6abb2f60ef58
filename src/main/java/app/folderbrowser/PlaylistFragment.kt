/*
 * Lists all playlists with drag reordering and a toolbar action for creating a new one. onCreate
 * obtains a fragment-scoped PlaylistViewModel and builds the adapter around its ids. onViewCreated
 * attaches the list, the drag helper and an observer that toggles an empty-state warning. It
 * restores a saved contextual action mode and loads playlists only if the ViewModel has none yet.
 * An EventBus "vidplayslschnged" message loads them again.
 */
package app.folderbrowser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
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
import app.video.folders.PlaylistAdapter
import app.media.video.ui.dialogs.PlaylistDialogs
import app.video.viewmodel.PlaylistViewModel
import kotlinx.android.synthetic.main.frag_fast_recycler.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class PlaylistFragment : BaseFragment(), DragStartListener {


    private lateinit var viewModel: PlaylistViewModel
    private lateinit var adapter: PlaylistAdapter
    private var itemTouchHelper: ItemTouchHelper? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so onViewCreated can restart the contextual action mode when this fragment is
        // rebuilt.
        outState.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // Called by the adapter, which holds this fragment as its drag listener, to start moving a
        // row.
        itemTouchHelper?.startDrag(viewHolder!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(list.context)

        val callback = AdapterDragCallback(adapter)
        itemTouchHelper = ItemTouchHelper(callback)
        // Attaching lets the helper process drag gestures on the list through the adapter's
        // callback.
        itemTouchHelper!!.attachToRecyclerView(list)

        // A null or empty result shows the "no playlist" warning, and any other result hides it.
        // The adapter still takes the value either way and redraws everything.
        viewModel.playlists.observe(viewLifecycleOwner, Observer {
            if (it.isNullOrEmpty()) {
                txt_warning.text = getString(R.string.no_playlist)
                txt_warning.visibility = View.VISIBLE
            } else txt_warning.visibility = View.GONE
            adapter.items = it
            adapter.notifyDataSetChanged()
        })
        if (savedInstanceState != null && savedInstanceState.getBoolean(
                        "actnmd",
                        false
                )
        ) adapter.actionMode =
                adapter.activity.startSupportActionMode(adapter.actionCallback)
        // Skips loading when the ViewModel already holds playlists, for example after rotation,
        // because the observer delivers the existing value.
        if (viewModel.playlists.value == null) viewModel.load(requireContext())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel::class.java)
        // Shares the ViewModel's ids with the adapter, so the ViewModel must exist first.
        adapter = PlaylistAdapter((activity as AppCompatActivity), this, viewModel.ids)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_playlist, menu)
    }

    override fun isActionModeActive(): Boolean = adapter.actionMode != null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_fast_recycler, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSelectionCleared() {
    }


    /**
     * Returns true for every item, including ids not handled below, so no item selection passes on
     * to other handlers.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the new-playlist dialog with null as its second argument.
            R.id.action_new_playlist -> PlaylistDialogs.showNewPlaylistDialog(requireContext(), null)
        }
        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "vidplayslschnged" -> {
                // Calls load again rather than a separate reload, replacing the observed
                // playlists.
                viewModel.load(requireContext())
            }
        }
    }
}
