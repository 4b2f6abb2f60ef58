/*
 * Shows artists in a single-column list fed by an ArtistViewModel created in onCreate and loaded
 * in onViewCreated only when it holds no artists. A LiveData observer tied to the view lifecycle
 * hands each new list to the adapter and redraws it. Sort order and sort field live in
 * LibraryPrefs under sortKey. Menu choices update them, reload the view model and invalidate the
 * menu so onPrepareOptionsMenu checks the new choice.
 */
package app.audio.fragment

import android.content.Context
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
import app.audio.viewmodel.load
import app.audio.viewmodel.ArtistViewModel
import app.constants.ViewIds
import app.filebrowser.model.Artist
import app.settings.LibraryPrefs
import app.ui.album.ArtistAdapter
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.logDebug
import vqp.cod.live.R

/**
 * Artist list. Sort choices are stored in LibraryPrefs under sortKey 100.
 */
class ArtistFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so the artist list and artistIds survive a configuration change.
     */
    lateinit var artistViewModel: ArtistViewModel
    lateinit var adapter: ArtistAdapter

    /**
     * Saves only whether an action mode is open; the selected artists stay in artistIds.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.apply {
            putBoolean("actnmd", adapter.actionMode != null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val linearLayoutManager = LinearLayoutManager(context)

        val recyclerView = requireView().findViewById<FastScrollRecyclerView>(ViewIds.list)
        recyclerView.adapter = adapter

        recyclerView.layoutManager = linearLayoutManager

        artistViewModel.artists.observe(viewLifecycleOwner,
            object : Observer<List<*>> {
                override fun onChanged(artists: List<*>) {
                    // The list is cast, not copied, so the adapter holds the same list object the
                    // LiveData emitted.
                    adapter.artists = artists as ArrayList<Artist>
                    adapter.notifyDataSetChanged()
                }
            })

        // Reopens the action mode after recreation when the saved flag says one was active.
        savedInstanceState?.let {
            if (it.getBoolean("actnmd", false)) {
                adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionModeCallback)
            }
        }

        // Taken before the launch so the coroutine does not call requireContext itself. Loading
        // runs only when the retained view model has no artists yet.
        val ctx = requireContext()
        if (artistViewModel.artists.value == null) {
            artistViewModel.viewModelScope.launch {
                artistViewModel.load(ctx)
            }
        }
    }

    /**
     * Marks the artist of the song now playing and redraws the list. onRefresh does the same.
     */
    override fun onQueryChanged() {
        adapter.selectedId = MusicPlayerRemote.nowPlaying
            .currentArtistId

        adapter.notifyDataSetChanged()
    }

    /**
     * Runs before the view callbacks, which all use the adapter and view model set here.
     * setHasOptionsMenu(true) turns on the menu callbacks below.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        artistViewModel = ViewModelProviders.of(this)
            .get(ArtistViewModel::class.java)
        // The adapter marks the artist of the playing song.
        adapter = ArtistAdapter(
            activity = (activity as AppCompatActivity),
            selectedPositions = artistViewModel.artistIds,
            selectedId = MusicPlayerRemote.nowPlaying
                .currentArtistId
        )
        sortKey = 100
        setHasOptionsMenu(true)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_artist, menu)
    }

    override fun onRefresh() {
        adapter.selectedId = MusicPlayerRemote.nowPlaying
            .currentArtistId

        adapter.notifyDataSetChanged()
    }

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

    override fun hasSelection(): Boolean {
        return adapter.actionMode != null
    }



    /**
     * Checks the ascending item and the stored sort item. A missing item makes findItem return
     * null, and the exception is caught and printed.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            val menuAscending = menu.findItem(R.id.action_asc)
            val ctx = requireContext()
            val libraryPrefs = LibraryPrefs.instance(ctx)
            val ascending = libraryPrefs.isAscending(
                key = sortKey
            )

            menuAscending.isChecked = ascending

            val menuSortItem = libraryPrefs.getSortItemId(
                id = sortKey
            )

            val menuSort = menu.findItem(menuSortItem)
            menuSort.isChecked = true
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The menu invalidation sits after the when, so it runs for every item, unmatched ones
     * included. The one exception is action_sort, which returns true early.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logDebug("onOptionsItemSelected")
        logDebug(item.itemId.toString())
        when (item.itemId) {
            R.id.action_sort -> return true
            R.id.action_asc -> {
                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)
                libraryPrefs.toggleAscending(
                    key = sortKey
                )
                artistViewModel.reload(requireContext())
            }
            R.id.action_artist -> {
                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)
                // The clicked item's id is itself stored as the sort field, and
                // onPrepareOptionsMenu later matches it back with findItem.
                libraryPrefs.saveSortItem(
                    section = sortKey,
                    itemId = item.itemId
                )
                artistViewModel.reload(requireContext())
            }
            R.id.action_number_of_album -> {

                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)

                libraryPrefs.saveSortItem(
                    section = sortKey,
                    itemId = item.itemId
                )

                artistViewModel.reload(requireContext())
            }
            R.id.action_number_of_track -> {

                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)

                libraryPrefs.saveSortItem(
                    section = sortKey,
                    itemId = item.itemId
                )
                artistViewModel.reload(requireContext())
            }
            else -> {

            }
        }

        requireActivity().invalidateOptionsMenu()

        return false
    }

    /**
     * Called by EventBus on the main thread. A filedel event reloads the artists; other events go
     * only to the base class.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "filedel" -> {
                val ctx: Context = this@ArtistFragment.requireContext()
                artistViewModel.reload(ctx)
            }
        }
    }
}
