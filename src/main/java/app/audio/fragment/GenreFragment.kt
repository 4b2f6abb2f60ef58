/*
 * Shows the genre list in a fast-scrolling RecyclerView backed by GenreViewModel. onCreate must
 * run first, because it gets the view model and builds the adapter that onViewCreated,
 * onSaveInstanceState and hasSelection all read. onViewCreated binds the list and copies the view
 * model's genres into the adapter. It also reopens a saved action mode and starts the first load
 * only when no genres are held yet. A "filedel" event from the bus reloads the genres whether or
 * not they were already loaded.
 */
package app.audio.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.constants.ViewIds
import app.ui.album.GenreAdapter
import app.audio.viewmodel.load
import app.audio.viewmodel.GenreViewModel
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class GenreFragment : BaseFragment() {
    /**
     * Set in onCreate. Both this and adapter are lateinit, so reading either before onCreate
     * throws.
     */
    lateinit var viewModel: GenreViewModel
    lateinit var adapter: GenreAdapter

    override fun onSaveInstanceState(bundle: Bundle) {
        // Saved flag for whether an action mode is open; the key matches the one read in
        // onViewCreated.
        bundle.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        val view = requireView()
        val listView: FastScrollRecyclerView = view.findViewById(ViewIds.list)
        listView.adapter = adapter
        listView.layoutManager = LinearLayoutManager(listView.context)
        // Observer lives only as long as the current view. Each emission replaces all items, so
        // nothing finer than a full refresh is done.
        viewModel.genres.observe(viewLifecycleOwner, Observer {
            adapter.items = ArrayList(it)
            adapter.notifyDataSetChanged()
        })
        // Restore the action mode that was active before the state was saved
        if (bundle != null) if (bundle.getBoolean("actnmd", false)) adapter.actionMode = adapter.activity.startSupportActionMode(adapter.callback)
        // Captured on the main thread, so the launched coroutine does not depend on the fragment
        // still being attached.
        val context = requireContext()
        // Load only when nothing has been loaded yet
        if (viewModel.genres.value == null) {
            // Runs in the view model's scope, so it is cancelled only when the view model is
            // cleared, not when this view goes.
            viewModel.viewModelScope.launch {
                viewModel.load(context)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so a recreated fragment gets back the same view model with its
        // loaded genres.
        viewModel = ViewModelProviders.of(this).get(GenreViewModel::class.java)
        // The adapter outlives any single view. The expanded ids come from the view model, so they
        // are kept when the fragment is recreated.
        adapter = GenreAdapter(activity as AppCompatActivity, viewModel.genreIds)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Not attached here, because the fragment adds the returned view itself.
        return inflater.inflate(R.layout.frag_fast_recycler, container, false)
    }

    /**
     * The bus calls this on the main thread. The base handler runs first for every message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(eventName: String?) {
        super.onMessageEvent(eventName)
        // Only "filedel" triggers a reload, even if the list is already loaded.
        when (eventName) {
            "filedel" -> {
                val context = requireContext()
                viewModel.viewModelScope.launch {
                    viewModel.load(context)
                }
            }
        }
    }


    /**
     * True only while the adapter has an action mode open.
     */
    override fun hasSelection() = adapter.actionMode != null

}
