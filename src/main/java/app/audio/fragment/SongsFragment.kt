/*
 * Lists the song library in a fast-scroll list and keeps its sort settings in the shared
 * LibraryPrefs instance. onCreate must run first: it builds the view model and a TrackAdapter that
 * shares the view model's selected positions. onViewCreated attaches that adapter, observes the
 * songs LiveData and starts a load only when no list is held yet. Menu choices and a "filedel"
 * event reload the songs, and the observer then refills the adapter and redraws. Refresh and query
 * changes copy the playing song's id into the adapter.
 */
package app.audio.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.audio.settings.MusicPlayerRemote
import app.audio.viewmodel.SongsViewModel
import app.playlist.details.ReverseDateComparator
import app.playlist.details.TrackAdapter
import app.settings.LibraryPrefs
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import app.util.logDebug as log
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

class SongsFragment : BaseFragment() {

    /**
     * Created once in onCreate; each new view attaches this same instance.
     */
    lateinit var adapter: TrackAdapter
    lateinit var viewModel: SongsViewModel

    override fun onSaveInstanceState(outState: Bundle) {
        // Only whether an action mode is open is stored; the selected positions stay in the view
        // model, which outlives recreation.
        outState.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val manager = LinearLayoutManager(context)
        val list = requireView().findViewById<FastScrollRecyclerView>(R.id.list)
        list.adapter = adapter
        list.layoutManager = manager

        // Bound to viewLifecycleOwner, so the observer is removed with the view and a recreated
        // view never gets a second one.
        viewModel.songs.observe(viewLifecycleOwner, Observer { songs ->
            // The warning shows only while the list is empty.
            val textView = requireView().findViewById<TextView>(R.id.txt_warning)
            textView.visibility = if (songs.isEmpty()) View.VISIBLE else View.GONE
            adapter.songs = songs
            // header with the ten most recent new songs, one per album
            adapter.newSongs =
                songs.filter { it.isNew }.distinctBy { it.albumId }.sortedWith(ReverseDateComparator()).take(10)
            // distinctBy keeps the first song of each album in list order, before the sort runs.
            // With new songs A then B from one album and C from another, the header gets A and C.
            // With no new songs, the header stays hidden.
            adapter.headerVisible = adapter.newSongs.isNotEmpty()
            // A full redraw is needed because the rows, the header content and whether the header
            // shows can all change together.
            adapter.notifyDataSetChanged()
        })

        // restore the selection action mode after recreation
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            adapter.log("startSupportActionMode()")
            adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionModeCallback)
        }

        // The context is read here on the main thread, before the coroutine starts, rather than
        // inside it.
        val c = requireContext()
        // The value is null only before the first load, so a recreated view reuses the held list
        // and the observer delivers it again.
        if (viewModel.songs.value == null)
            viewModel.viewModelScope.launch {
                viewModel.loadSongs(c)
            }
    }

    override fun onQueryChanged() {
        // Re-reads the playing song's id and redraws every row so the new marking follows it.
        adapter.newSince = MusicPlayerRemote.nowPlaying.currentSongId
        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before the adapter, which takes the view model's selectedPositions.
        viewModel = ViewModelProviders.of(this).get(SongsViewModel::class.java)
        adapter = TrackAdapter(
            activity as AppCompatActivity, viewModel.selectedPositions,
            MusicPlayerRemote.nowPlaying.currentSongId
        )
        // This key selects this screen's entries in LibraryPrefs for every sort read and write
        // below.
        sortKey = 99
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_songs, menu)
    }

    override fun clearViews() {
    }

    /**
     * Same work as onQueryChanged.
     */
    override fun onRefresh() {
        adapter.newSince = MusicPlayerRemote.nowPlaying.currentSongId
        adapter.notifyDataSetChanged()
    }

    /**
     * Not attached here, because the fragment host attaches the returned view; the layout supplies
     * R.id.list and R.id.txt_warning.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.frag_fast_recycler, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * EventBus calls this on the main thread. Only "filedel" triggers a reload; other strings and
     * null go only to the base class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "filedel" -> {
                val c = requireContext()
                viewModel.loadSongs(c)
            }
        }
    }

    /**
     * An open action mode is what counts as a selection here.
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
                // The prefs object is created on first use and then shared through
                // LibraryPrefs.instance.
                if (LibraryPrefs.instance == null)
                    LibraryPrefs.instance =
                        LibraryPrefs(
                            context
                        )
                LibraryPrefs.instance!!
                    .toggleAscending(sortKey)
                val c = requireContext()
                viewModel.loadSongs(c)
            }
            // Returns before invalidateOptionsMenu, so opening this item changes nothing.
            R.id.action_sort ->
                return true
            else -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null)
                    LibraryPrefs.instance =
                        LibraryPrefs(
                            context
                        )
                LibraryPrefs.instance!!
                    .saveSortItem(sortKey, item.itemId)
                val c = requireContext()
                viewModel.loadSongs(c)
            }
        }
        // Rebuilding the menu runs onPrepareOptionsMenu, which re-checks the items from the new
        // prefs.
        requireActivity().invalidateOptionsMenu()
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // If the saved sort id is not in this menu, findItem returns null and the assignment
        // throws; the catch only logs it, and the menu shows without that check.
        try {
            val context = requireContext()
            if (LibraryPrefs.instance == null)
                LibraryPrefs.instance =
                    LibraryPrefs(
                        context
                    )
            menu.findItem(R.id.action_asc).isChecked =
                LibraryPrefs.instance!!
                    .isAscending(sortKey)
            val context1 = requireContext()
            if (LibraryPrefs.instance == null)
                LibraryPrefs.instance =
                    LibraryPrefs(
                        context1
                    )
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
