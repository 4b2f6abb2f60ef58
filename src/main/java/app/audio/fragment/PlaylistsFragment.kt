/*
 * Lists the media store's playlists from PlaylistViewModel and lets the menu create a playlist or
 * change the sort. onCreate must come first: it turns on the options menu, sets sortKey to 103 and
 * builds the adapter on the view model's shared selection. onViewCreated binds the list to the
 * view model's playlists, reopens a saved action mode and starts the first load only if nothing is
 * held yet. A sort choice writes LibraryPrefs, reloads the playlists and invalidates the menu, so
 * onPrepareOptionsMenu re-checks the items from the same prefs.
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
import app.audio.viewmodel.PlaylistsLoadCoroutine
import app.audio.viewmodel.PlaylistViewModel
import app.dialog.CreatePlaylistDialog
import app.playlist.details.PlaylistsAdapter
import app.settings.LibraryPrefs
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import app.util.Helpers
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R

/**
 * Lists all playlists. Sort field and direction are read from LibraryPrefs under sortKey.
 */
class PlaylistsFragment : BaseFragment() {
    /**
     * Both fields are set in onCreate and read by every later callback. They are lateinit, so
     * nothing may touch them before onCreate.
     */
    lateinit var mAdapter: PlaylistsAdapter
    lateinit var viewModel: PlaylistViewModel

    override fun onSaveInstanceState(outState: Bundle) {
        // Only the action-mode flag is saved, and the key must match the one read back in
        // onViewCreated.
        outState.putBoolean("actnmd", mAdapter.actionMode != null)
    }

    @ExperimentalStdlibApi
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<FastScrollRecyclerView>(R.id.list)
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        // Tied to the view's lifecycle, so the observer goes away with the view. Each posted list
        // replaces the adapter's playlists wholesale.
        viewModel.playlists.observe(
            viewLifecycleOwner,
            Observer { list ->
                // set data here
                mAdapter.playlists = list
                mAdapter.notifyDataSetChanged()
            })
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false))
            // The action mode is reopened after recreation, and the selection stays in the view
            // model's selectedItems.
            mAdapter.actionMode = mAdapter.activity.startSupportActionMode(mAdapter.actionCallback)
        // The application context, so that a load still running does not hold the activity.
        val context = requireContext().applicationContext
        // load the playlists only once, the view model keeps them across view recreation
        if (viewModel.playlists.value == null) {
            // The load runs in viewModelScope, so it keeps going when the view is destroyed and
            // stops only when the view model is cleared.
            viewModel.viewModelScope
                .launch(block = PlaylistsLoadCoroutine(viewModel, context))
        }
    }

    @ExperimentalStdlibApi
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed for onCreateOptionsMenu, onPrepareOptionsMenu and onOptionsItemSelected to be
        // called for this fragment.
        setHasOptionsMenu(true)
        viewModel = ViewModelProviders.of(this).get(PlaylistViewModel::class.java)
        // This key picks which LibraryPrefs entries hold the sort settings, so it has to be set
        // before the menu is prepared.
        sortKey = 103
        // The adapter gets the view model's selectedItems list, the same one that outlives this
        // fragment.
        mAdapter = PlaylistsAdapter(
            activity as AppCompatActivity,
            viewModel.selectedItems
        )
    }

    @ExperimentalStdlibApi
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_playlist, menu)
    }

    @ExperimentalStdlibApi
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.frag_fast_recycler, container, false)
    }

    @ExperimentalStdlibApi
    override fun onDestroyView() {
        super.onDestroyView()
    }

    @ExperimentalStdlibApi
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(message: String?) {
        super.onMessageEvent(message)
        // Both a file deletion and a playlist change reload the whole list on the IO dispatcher.
        // Other messages only go to the base handler.
        when (message) {
            "filedel", "plylstcgd" -> viewModel.loadPlaylists(requireContext())
        }
    }

    override fun hasSelection(): Boolean {
        return mAdapter.actionMode != null
    }

    @ExperimentalStdlibApi
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Debug logging of the call and of the raw item id.
        Helpers.debug(this, "onOptionsItemSelected")
        Helpers.debug(this, item.itemId.toString())
        when (item.itemId) {
            R.id.action_new_playlist -> {
                // Opens the create-playlist dialog with no songs attached. The dialog is added to
                // the activity's fragment manager, so it is not tied to this fragment.
                val dialog = CreatePlaylistDialog()
                val args = Bundle()
                // The dialog gets an empty "songs" list because nothing is chosen from this menu.
                args.putParcelableArrayList("songs", arrayListOf())
                dialog.arguments = args
                dialog.show(
                    requireActivity().supportFragmentManager,
                    "ADD_TO_PLAYLIST"
                )
            }
            R.id.action_asc -> {
                val context = requireContext()
                // LibraryPrefs.instance is created on first use by whichever path reaches it
                // first, so each path checks it before use.
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                // Flips the stored direction for key 103. The reload then queries with
                // getSortClause(103), so the new order shows once the list is posted.
                LibraryPrefs.instance!!.toggleAscending(sortKey)
                viewModel.loadPlaylists(requireContext())
            }
            R.id.action_date, R.id.action_title -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                // The menu item id itself is stored as the sort key, so getSortItemId returns an
                // id that findItem can look up.
                LibraryPrefs.instance!!
                    .saveSortItem(sortKey, item.itemId)
                // Reloaded so that the query runs with the sort clause for the newly stored field.
                viewModel.loadPlaylists(requireContext())
            }
            // action_sort returns true before the menu is invalidated.
            R.id.action_sort -> return true
        }
        // Invalidating runs onPrepareOptionsMenu again, so the check marks follow the prefs that
        // were just changed.
        requireActivity().invalidateOptionsMenu()
        // Handled items still return false, so the selection is not consumed. Only action_sort
        // returns true, and it skips the invalidation.
        return false
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // If a stored sort id has no item in this menu, findItem returns null. The exception is
        // printed and the sort items are left unchecked.
        try {
            // ascItem is checked or cleared from the stored direction for sortKey.
            val ascItem = menu.findItem(R.id.action_asc)
            val context = requireContext()
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(context)
            }
            ascItem.isChecked = LibraryPrefs.instance!!
                .isAscending(sortKey)
            val sortContext = requireContext()
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(sortContext)
            }
            val sortItem = LibraryPrefs.instance!!
                .getSortItemId(sortKey)
            // Example: after the date item is chosen, saveSortItem stored R.id.action_date under
            // 103. getSortItemId then returns that id and the date item is checked.
            val item = menu.findItem(sortItem)
            item.isChecked = true
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
