/*
 * Shows albums in a grid whose column count depends on orientation and device size, fed by an
 * AlbumViewModel created in onCreate and loaded once in onViewCreated. Two LiveData observers tied
 * to the view lifecycle push the album list into the adapter and warning text, and the loading
 * flag into the progress bar. Sort order and sort field are kept in LibraryPrefs under sortKey.
 * Each menu change reloads the view model and invalidates the menu so onPrepareOptionsMenu marks
 * the new choice.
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
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import app.audio.settings.MusicPlayerRemote
import app.audio.viewmodel.load
import app.audio.viewmodel.AlbumViewModel
import app.constants.ViewIds
import app.filebrowser.FileUtils
import app.filebrowser.model.Album
import app.settings.LibraryPrefs
import app.ui.album.AlbumAdapter
import app.ui.album.AlbumComparator
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.logDebug
import vqp.cod.live.R

/**
 * Album grid. Sort choices are stored in LibraryPrefs under sortKey 101.
 */
class AlbumFragment : BaseFragment() {

    /**
     * Scoped to this fragment, so its albums, loading flag and albumIds outlive a configuration
     * change while the fragment is recreated.
     */
    lateinit var albumViewModel: AlbumViewModel
    lateinit var adapter: AlbumAdapter

    // Supplies the column count for the span size lookup.
    interface SpanConfig {
        val spanCount: Int
    }

    /**
     * Records only whether an action mode is open. The selection itself stays in the view model,
     * and onViewCreated reopens the action mode when this flag is true.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        savedInstanceState.apply {
            putBoolean("actnmd", adapter.actionMode != null)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val ctx = requireContext()

        // Landscape tablet gives 6 columns, landscape phone 4, portrait tablet 3 and portrait
        // phone 2. The same value is the full-row width of the first item.
        val columnCount  =   if(FileUtils.isLandscape(ctx)){
            if(FileUtils.isTablet(ctx)){
                6
            }else{
                4
            }
        }else{
            if(FileUtils.isTablet(ctx)){
                3
            }else{
                2
            }
        }

        val gridLayoutManager = GridLayoutManager(context, columnCount)

        val recyclerView = requireView().findViewById<FastScrollRecyclerView>(ViewIds.list)
        recyclerView.adapter = adapter

        recyclerView.layoutManager = gridLayoutManager

        // The observer also serves as the SpanConfig, so the span lookup reads this fragment's
        // column count. Observing with viewLifecycleOwner stops updates once the view is
        // destroyed.
        albumViewModel.albums.observe(viewLifecycleOwner,
            object : Observer<List<Album>>, SpanConfig {
                override val spanCount: Int = columnCount

                override fun onChanged(albums: List<Album>) {
                    this@AlbumFragment.logDebug("album received")
                    val warningText = this@AlbumFragment.requireView()
                        .findViewById<TextView>(ViewIds.txt_warning)
                    warningText.visibility = if (albums.isNotEmpty()) View.GONE else View.VISIBLE

                    // Position 0 spans every column and the rest one each. With 4 columns, item 0
                    // fills the first row and items 1 to 4 share the second.
                    gridLayoutManager.setSpanSizeLookup(AlbumSpanSizeLookup(config = this))
                    // distinctBy keeps the first album of each id, and the result is copied into a
                    // new ArrayList.
                    adapter.albums = ArrayList(albums.distinctBy { it.id })
                    // New albums are deduplicated by id, ordered by AlbumComparator and cut to
                    // ten. For example, 13 new albums with two repeated ids give 11, of which the
                    // first 10 are kept.
                    adapter.newAlbums = albums.filter { it.isNew!! }.distinctBy { it.id }.sortedWith(
                        AlbumComparator()).take(10)
                    adapter.hasNewAlbums = !adapter.newAlbums.isEmpty()
                    adapter.notifyDataSetChanged()
                }
            })

        albumViewModel.loading.observe(viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(loading: Boolean) {
                    val progressBarVisibility = if (loading) View.VISIBLE else View.INVISIBLE
                    val v = this@AlbumFragment.requireView()
                    v.findViewById<ProgressBar>(ViewIds.progress_loading)
                        .visibility = progressBarVisibility
                }
            })

        // A true flag means an action mode was open before recreation, so it is started again with
        // the adapter's callback over the selection kept in albumIds.
        savedInstanceState?.let {
            if (it.getBoolean("actnmd", false)) {
                adapter.actionMode = adapter.activity.startSupportActionMode(adapter.callback)
            }
        }

        // Taken before launching so the coroutine does not call requireContext after the fragment
        // may have detached.
        val loadContext = requireContext()
        // Loads only when the view model has no albums yet, so a recreated view reuses the
        // retained list.
        if (albumViewModel.albums.value == null) {
            albumViewModel.viewModelScope.launch {
                albumViewModel.load(loadContext)
            }
        }
    }

    /**
     * Points newAlbumId at the album of the song now playing and redraws every item. onRefresh
     * does the same.
     */
    override fun onQueryChanged() {
        adapter.newAlbumId = MusicPlayerRemote.nowPlaying
            .currentAlbumId

        adapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        albumViewModel = ViewModelProviders.of(this)
            .get(AlbumViewModel::class.java)
        adapter = AlbumAdapter(
            activity = (activity as AppCompatActivity),
            selectedPositions = albumViewModel.albumIds,
            newAlbumId = MusicPlayerRemote.nowPlaying
                .currentAlbumId
        )
        sortKey = 101
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_album, menu)
    }

    override fun onRefresh() {
        adapter.newAlbumId = MusicPlayerRemote.nowPlaying
            .currentAlbumId

        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_album, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun hasSelection(): Boolean {
        return adapter.actionMode != null
    }

    /**
     * Checks the ascending item from the stored order and checks the stored sort item. If that id
     * is not in this menu, findItem yields null and the resulting exception is caught and printed.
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
     * Returns true only for action_sort; every other item returns false, so it is not reported as
     * consumed.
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
                albumViewModel.reload(requireContext())
                requireActivity().invalidateOptionsMenu()
            }
            R.id.action_artist -> {
                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)
                libraryPrefs.saveSortItem(
                    section = sortKey,
                    itemId = item.itemId
                )
                albumViewModel.reload(requireContext())
                requireActivity().invalidateOptionsMenu()
            }
            R.id.action_album -> {
                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)
                libraryPrefs.saveSortItem(
                    section = sortKey,
                    itemId = item.itemId
                )
                albumViewModel.reload(requireContext())
                requireActivity().invalidateOptionsMenu()
            }
            R.id.action_date -> {
                val ctx = requireContext()
                val libraryPrefs = LibraryPrefs.instance(ctx)
                libraryPrefs.saveSortItem(
                    section = sortKey,
                    itemId = item.itemId
                )
                albumViewModel.reload(requireContext())
                requireActivity().invalidateOptionsMenu()
            }
            else -> {
                requireActivity().invalidateOptionsMenu()
            }
        }

        return false
    }

    /**
     * EventBus calls this on the main thread. Only a filedel event reloads the albums; other
     * events go to the base class alone.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "filedel" -> {
                val ctx: Context = this@AlbumFragment.requireContext()
                albumViewModel.reload(ctx)
            }
        }
    }
}
