/*
 * Shows the composers in a fast-scroll RecyclerView, fed by ComposerViewModel's composers
 * LiveData. onCreate builds the view model and adapter once, and onCreateView inflates the layout.
 * onViewCreated attaches the adapter, observes the list, restores an open action mode and starts
 * the first load. The base-class hooks onQueryChanged and onRefresh hand the now-playing composer
 * to the adapter, and a filedel event reloads the list through the view model.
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
import app.ui.album.ComposerAdapter
import app.audio.settings.MusicPlayerRemote
import app.audio.viewmodel.load
import app.audio.viewmodel.reload
import app.audio.viewmodel.ComposerViewModel
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class ComposerFragment : BaseFragment() {
    lateinit var viewModel: ComposerViewModel
    lateinit var adapter: ComposerAdapter

    override fun onSaveInstanceState(bundle: Bundle) {
        // Records whether an action mode is open, under the same key that onViewCreated reads back
        // to reopen it.
        bundle.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        // Shadows the parameter with the fragment's current view, read through requireView.
        val view = requireView()
        val listView: FastScrollRecyclerView = view.findViewById(ViewIds.list)
        // This is the adapter built in onCreate, so its action mode and expanded ids carry over to
        // each new view.
        listView.adapter = adapter
        listView.layoutManager = LinearLayoutManager(listView.context)
        // Bound to viewLifecycleOwner, so each new view gets its own observer and the old one is
        // dropped with the old view. The whole list is replaced, so the adapter is fully
        // refreshed.
        viewModel.composers.observe(viewLifecycleOwner, Observer {
            adapter.composers = ArrayList(it)
            adapter.notifyDataSetChanged()
        })
        // Restore the action mode that was active before the state was saved
        if (bundle != null) if (bundle.getBoolean("actnmd", false)) adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionModeCallback)
        // Taken before launching, so the coroutine never calls requireContext itself.
        val context = requireContext()
        // Load only when nothing has been loaded yet
        if (viewModel.composers.value == null) {
            // viewModelScope outlives the view, so a load started here keeps running across a view
            // recreation.
            viewModel.viewModelScope.launch {
                viewModel.load(context)
            }
        }

    }

    override fun onQueryChanged() {
        // With no current query, the adapter keeps its previous composer.
        MusicPlayerRemote.nowPlaying.currentComposer?.apply {
            adapter.composer = this
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sortKey = 96
        viewModel = ViewModelProviders.of(this).get(ComposerViewModel::class.java)
        // Built once per fragment, not per view, and reattached in onViewCreated. Its expanded ids
        // come from the view model, so they outlive the fragment.
        adapter =
            ComposerAdapter(
                activity as AppCompatActivity,
                viewModel.selectedIds, ""
            )
    }

    /**
     * Does the same as onQueryChanged: a null current composer leaves the adapter as it was.
     */
    override fun onRefresh() {
        MusicPlayerRemote.nowPlaying.currentComposer?.apply {
            adapter.composer = this
            adapter.notifyDataSetChanged()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout must hold a FastScrollRecyclerView with id ViewIds.list, which onViewCreated
        // looks up.
        return inflater.inflate(R.layout.frag_fast_recycler, container, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(eventName: String?) {
        // The base class handles every event before the filedel check below.
        super.onMessageEvent(eventName)
        // "filedel" forces a reload even when a list is already loaded. Other event names are
        // ignored.
        when (eventName) {
            "filedel" -> {
                // Taken on the main thread, as the subscription asks, before the coroutine starts;
                // the same pattern as in onViewCreated.
                val context = requireContext()
                viewModel.viewModelScope.launch {
                    viewModel.reload(context)
                }
            }
        }
    }

    /**
     * A selection exists exactly while an action mode is open.
     */
    override fun hasSelection() = adapter.actionMode != null

}
