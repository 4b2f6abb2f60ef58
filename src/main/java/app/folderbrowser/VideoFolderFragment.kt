/*
 * Shows video folders in a fast-scroll list, first from a JSON copy cached in LibraryPrefs and
 * then from VideoViewModel's folders LiveData, which replaces the list on each emission.
 * Pull-to-refresh, the sort menu and a "filedel" event all ask the view model to reload. A
 * "last_played" event runs the last-played update in the view model's scope. Sort choices are kept
 * in LibraryPrefs, and the menu checks are refreshed from them on each prepare. An open selection
 * action mode is carried across recreation through a saved-state flag.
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
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.LinearLayoutManager

import app.constants.ViewIds
import app.settings.FoldertypeListTypeToken
import app.settings.LibraryPrefs
import app.video.folders.VideoFolderAdapter
import app.video.viewmodel.VideoViewModel
import app.video.viewmodel.updateLastPlayedCoroutine

import com.google.gson.Gson
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView

import kotlinx.android.synthetic.main.frag_video.*
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import vqp.cod.live.R
import vqp.cod.live.video.model.Foldertype

class VideoFolderFragment : BaseFragment() {

    private lateinit var adapter: VideoFolderAdapter
    private lateinit var viewModel: VideoViewModel

    override fun onSaveInstanceState(outState: Bundle) {
        // Records only whether action mode is open; onViewCreated reopens it from this flag.
        outState.putBoolean("actnmd", adapter.actionMode != null)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // Any exception while checking items is logged and ignored, so preparing the menu never
        // crashes the fragment.
        try {
            val context = requireContext()
            if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
            val libraryPrefs = LibraryPrefs.instance!!
            // Key 4 is the one passed to toggleFolderSortAscending and saveSortMenu below, so the menu shows
            // what those handlers stored.
            menu.findItem(R.id.action_asc).isChecked = libraryPrefs.isFolderSortAscending(4)
            menu.findItem(libraryPrefs.getSortMenuId(4)).isChecked = true
        } catch (e: Exception) { e.printStackTrace() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val layoutManager = LinearLayoutManager(context)

        val prefsContext = requireContext()
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(prefsContext)
        val libraryPrefs = LibraryPrefs.instance!!
        // Reads the cached folder list. A missing string makes Gson return null, and any decode
        // error is logged and also gives null.
        val sharedPrefData: ArrayList<Foldertype>? = try {
            val json = libraryPrefs.prefs.getString(libraryPrefs.videoFolderKey, "")
            val listType = FoldertypeListTypeToken().type
            Gson().fromJson<ArrayList<Foldertype>?>(json, listType)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // The result of updateFolders drives the spinner: false turns it on until the observer
        // below turns it off.
        val showCachedData = adapter.updateFolders(sharedPrefData)
        swiperefresh.setRefreshing(!showCachedData)

        swiperefresh.setOnRefreshListener {
            viewModel.reload(requireContext())
        }

        val recyclerView = view.findViewById<FastScrollRecyclerView>(ViewIds.list)
        recyclerView.setAdapter(adapter)
        recyclerView.setLayoutManager(layoutManager)

        // Tied to the view lifecycle, so the observer is dropped with the view. Each emission
        // hides the spinner, shows the warning for a null or empty list and redraws the adapter.
        viewModel.folders.observe(viewLifecycleOwner, Observer { folders ->
            swiperefresh.setRefreshing(false)
            txt_warning.visibility = if (folders != null && folders.isNotEmpty()) View.GONE else View.VISIBLE
            adapter.updateFolders(folders)
            adapter.notifyDataSetChanged()
        })

        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                // Restarts the adapter's action mode after recreation when the saved flag says one
                // was open.
                adapter.actionMode = adapter.activity.startSupportActionMode(adapter.actionCallback)
            }
        }

        // Loads only when nothing is listed and the view model holds no value, so a cached list or
        // a retained view-model result skips the heavy load.
        if (adapter.itemCount < 1) {
            val context = requireContext()
            if (viewModel.folders.value == null) {
                viewModel.viewModelScope.launch { viewModel.loadHeavy(context) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created here, before onViewCreated runs, because the adapter below needs the view
        // model's excludedIds and onViewCreated uses both.
        viewModel = ViewModelProviders.of(this).get(VideoViewModel::class.java)
        adapter = VideoFolderAdapter(requireActivity() as AppCompatActivity, viewModel.excludedIds)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_video_folder, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_video, container, false)
    }

    /**
     * EventBus delivers these string events on the main thread; unmatched strings only reach the
     * base implementation.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "last_played" -> {
                // The context is taken before launching, while the fragment is still attached.
                val context = requireContext()
                viewModel.viewModelScope.launch { viewModel.updateLastPlayedCoroutine(context) }
            }
            "filedel" -> viewModel.reload(requireContext())
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        return when (itemId) {
            // Each sort action stores its choice and then asks the view model to reload. True
            // marks the item handled; other ids return false.
            R.id.action_asc -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
                LibraryPrefs.instance!!.toggleFolderSortAscending(this.context, 4); viewModel.reload(requireContext()); true
            }
            R.id.action_count -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
                LibraryPrefs.instance!!.saveSortMenu(104, 4, itemId); viewModel.reload(requireContext()); true
            }
            R.id.action_date -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
                LibraryPrefs.instance!!.saveSortMenu(102, 4, itemId); viewModel.reload(requireContext()); true
            }
            R.id.action_title -> {
                val context = requireContext()
                if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
                LibraryPrefs.instance!!.saveSortMenu(100, 4, itemId); viewModel.reload(requireContext()); true
            }
            else -> false
        }
    }

    /**
     * True while the adapter's selection action mode is open.
     */
    override fun isActionModeActive(): Boolean {
        return adapter.actionMode != null
    }
}
