/*
 * Lists songs grouped by year in a fast-scroll list, with sort settings kept in the shared
 * LibraryPrefs instance. onCreate must run first: it builds the view model and a YearAdapter that
 * shares the view model's selected years and gets the playing song's year. onViewCreated attaches
 * the adapter, observes the years LiveData and loads only when nothing is held yet. Menu choices
 * and a "filedel" event reload the years, and the observer then redraws the list.
 */
package app.audio.fragment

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
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.settings.MusicPlayerRemote
import app.audio.viewmodel.YearsViewModel
import app.playlist.details.YearAdapter
import app.settings.LibraryPrefs
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import app.util.logDebug as log
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class YearsFragment : BaseFragment() {

    /**
     * Created once in onCreate; each new view attaches this same instance.
     */
    lateinit var adapter: YearAdapter
    lateinit var viewModel: YearsViewModel

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the open action mode is recorded; selectedYears lives in the view model and
        // survives recreation.
        outState.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val list = requireView().findViewById<FastScrollRecyclerView>(R.id.list)
        list.adapter = adapter
        list.layoutManager = LinearLayoutManager(list.context)

        // Each delivered list replaces the adapter's years and redraws all rows. Unlike the songs
        // screen, this screen shows no empty warning.
        viewModel.years.observe(viewLifecycleOwner, Observer { years ->
            adapter.years = years
            adapter.notifyDataSetChanged()
        })
        // restore the selection action mode after recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false))
            // The adapter was given the view model's selected years in onCreate, so that selection
            // is still there when the action mode reopens.
            adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionModeCallback)

        // The context is taken here on the main thread, before the coroutine starts.
        val c = requireContext()
        // The value is null only before the first load; after recreation, the held list is
        // delivered again instead.
        if (viewModel.years.value == null)
            viewModel.viewModelScope.launch {
                viewModel.loadYears(c)
            }
    }

    override fun onQueryChanged() {
        // Re-reads the playing song's year and redraws every row.
        adapter.currentYear = MusicPlayerRemote.nowPlaying.currentYear
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // This key selects this screen's entries in LibraryPrefs; it differs from the songs
        // screen's key, so the two screens keep separate sort settings.
        sortKey = 110
        // Must precede the adapter, which takes selectedYears.
        viewModel = ViewModelProviders.of(this).get(YearsViewModel::class.java)
        adapter = YearAdapter(
            activity as AppCompatActivity, viewModel.selectedYears,
            MusicPlayerRemote.nowPlaying.currentYear
        )
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_year, menu)
    }

    override fun clearViews() {
    }

    override fun onRefresh() {
        // Same work as onQueryChanged.
        adapter.currentYear = MusicPlayerRemote.nowPlaying.currentYear
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_fast_recycler, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        // Runs on the main thread via EventBus; only "filedel" reloads, and any other value goes
        // only to the base class.
        when (event) {
            "filedel" -> {
                val c = requireContext()
                viewModel.loadYears(c)
            }
        }
    }

    /**
     * An open action mode means a selection is active.
     */
    override fun hasSelection(): Boolean {
        return adapter.actionMode != null
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        log("onOptionsItemSelected")
        log(item.itemId.toString())
        when (item.itemId) {
            R.id.action_asc -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null)
                    LibraryPrefs.instance =
                        LibraryPrefs(
                            context
                        )
                LibraryPrefs.instance!!.toggleAscending(sortKey)
                val c = requireContext()
                viewModel.loadYears(c)
            }
            // Returns true before invalidateOptionsMenu, so the menu is not rebuilt.
            R.id.action_sort ->
                return true
            // Only this item is saved as a sort choice. For example, choosing it stores
            // R.id.action_year under sortKey 110, and the years are reloaded.
            R.id.action_year -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null)
                    LibraryPrefs.instance =
                        LibraryPrefs(
                            context
                        )
                LibraryPrefs.instance!!.saveSortItem(
                    sortKey,
                    item.itemId
                )
                val c = requireContext()
                viewModel.loadYears(c)
            }
            else -> {
            }
        }
        // Runs for every item except action_sort, including unknown ones that change nothing; the
        // rebuild calls onPrepareOptionsMenu.
        requireActivity().invalidateOptionsMenu()
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            val context = requireContext()
            if (LibraryPrefs.instance == null)
                LibraryPrefs.instance =
                    LibraryPrefs(
                        context
                    )
            menu.findItem(R.id.action_asc).isChecked =
                LibraryPrefs.instance!!.isAscending(
                    sortKey
                )
            val context1 = requireContext()
            if (LibraryPrefs.instance == null)
                LibraryPrefs.instance =
                    LibraryPrefs(
                        context1
                    )
            // findItem returns null if the saved id is missing from menu_year; the exception that
            // follows is caught and printed, and the other checks already set remain.
            menu.findItem(
                LibraryPrefs.instance!!.getSortItemId(
                    sortKey
                )
            ).isChecked = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
