/*
 * Shows a grid of the folders and videos under one directory and lets the user move between
 * directories, sort the list, select several folders and play videos. The path bar reports each
 * directory change; the fragment then stores the new path under "vidpathdir", points the view
 * model's FileScanner at it and reloads. Every emission of the view model's videos LiveData goes
 * into the adapter and restores the scroll position kept for that directory. Selection state is
 * spread over adapter.selectedPositions, allSelected and actionMode, and the contextual action
 * mode reads and resets all three. onCreate must run before onViewCreated, because it creates
 * viewModel and adapter.
 */
package app.folderbrowser

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.filebrowser.FileScanner
import app.filebrowser.FileUtils
import app.filebrowser.model.FileItem
import app.filebrowser.model.ScrollPosition
import app.settings.LibraryPrefs
import app.util.MediaUtils
import app.util.Util
import app.util.runInBackground
import app.util.runOnMainThread
import app.video.folders.FolderBrowserAdapter
import app.video.viewmodel.VideoFolderViewModel
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import vqp.cod.live.R
import vqp.cod.live.widgets.folderPath
import java.io.File

class FolderBrowserFragment : BaseFragment(), FolderBrowserAdapter.SelectionListener {
    /**
     * Created in onCreate with no folders; its folder list is filled only when the LiveData first
     * emits.
     */
    private var adapter: FolderBrowserAdapter? = null
    private lateinit var viewModel: VideoFolderViewModel

    /**
     * Absolute path of the directory on screen. It starts as the saved "vidpathdir" or the storage
     * root, and onDirectoryChanged compares against it so it can skip reopening the same
     * directory.
     */
    private var currentPath: String? = null
    private var rootPath: String? = null
    /**
     * Set by the path bar on every directory change, possibly to null, and never cleared, so it is
     * applied again on each later list update until the next change.
     */
    private var scrollPosition: ScrollPosition? = null
    private var currentFile: File? = null

    /**
     * Non-null only while the contextual mode is shown. It decides whether a tap selects or opens,
     * whether a long press starts a mode, and how back is handled.
     */
    private var actionMode: ActionMode? = null
    /**
     * Mirrors the select-all checkbox. It is cleared when a single item is deselected or when the
     * mode ends.
     */
    private var allSelected: Boolean = false

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            try {
                val selectAllItem = menu.findItem(R.id.action_selectall)
                val selectAllCheckBox = (selectAllItem.actionView as CheckBox)
                // The listener is removed before isChecked is set, so the programmatic change does
                // not fire it. Without this, the uncheck that follows a single deselection in
                // onItemClick would clear every selected position.
                selectAllCheckBox.setOnCheckedChangeListener(null)
                selectAllCheckBox.isChecked = allSelected
                selectAllCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
                        allSelected = isChecked
                        adapter?.let { adapter ->
                            adapter.selectedPositions.clear()
                            // Selects every adapter position, so with 3 items selectedPositions
                            // becomes {0, 1, 2}.
                            if (allSelected) {
                                for (i in 0 until adapter.itemCount) {
                                    adapter.selectedPositions.add(i)
                                }
                            }
                            adapter.notifyDataSetChanged()
                        }
                    }
                })
            } catch (e: Exception) {
                // A missing select-all item, or an action view that is not a CheckBox, ends up
                // here, and the mode stays shown without the checkbox wiring.
                e.printStackTrace()
            }

            // Reports that the menu itself was not changed; only the checkbox state was touched.
            return false
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.frg_action_mod_v_folder, menu)
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            // The clicked item's id is not checked, so any action item plays the videos of all
            // selected folders. The path order follows the iteration order of selectedPositions.
            val adapter = adapter!!
            val paths = Array(adapter.selectedPositions.size) { "" }
            var i = 0
            for (selectedPosition in adapter.selectedPositions) {
                paths[i++] = adapter.folders!![selectedPosition].path
            }
            runInBackground {
                // Runs off the main thread with the context read at this moment.
                val videos = MediaUtils.instance.collectVideos(context, paths, 6, true)
                val path = MediaUtils.extractPaths(videos)
                // If no paths were extracted, or the screen was left meanwhile, nothing is played.
                runOnMainThread { path?.let { context?.let { ctx -> MediaUtils.instance.playVideos(ctx, it, 0, true) } } }
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Resets all selection state so that the next mode starts empty.
            actionMode = null
            adapter?.let { adapter ->
                adapter.selectedPositions.clear()
                adapter.notifyDataSetChanged()
            }
            allSelected = false
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Only whether a mode was active is stored. The selected positions are not written to the
        // bundle.
        outState.putBoolean("actnmd", actionMode != null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val recyclerView = requireView().findViewById<FastScrollRecyclerView>(R.id.list)
        // GridLayoutManager extends LinearLayoutManager, which is what makes the cast in the
        // observer below valid.
        recyclerView.layoutManager = GridLayoutManager(recyclerView.context
                , FileUtils.getGridColumnCount(recyclerView.context))
        recyclerView.adapter = adapter
        adapter?.let {
            it.listener = this
        }

        // Bound to the view lifecycle, so updates stop when the view is destroyed even if the
        // fragment lives on.
        viewModel.videos.observe(viewLifecycleOwner,
                object : Observer<ArrayList<FileItem>> {
                    override fun onChanged(folders: ArrayList<FileItem>?) {
                        adapter?.let { adapter ->
                            adapter.folders = folders
                            adapter.notifyDataSetChanged()
                            if (scrollPosition != null) {
                                requireView().findViewById<FastScrollRecyclerView>(R.id.list)
                                        .let { rv ->
                                            (rv.layoutManager as LinearLayoutManager)
                                                    .scrollToPositionWithOffset(scrollPosition!!.position,
                                                            scrollPosition!!.offset)
                                        }
                            }
                        }
                    }
                })

        // Creates the shared LibraryPrefs on first use; every later access in this class repeats
        // this guard.
        LibraryPrefs.instance = LibraryPrefs.instance ?: LibraryPrefs(requireContext())
        val vidPath = LibraryPrefs.instance!!.prefs.
        getString("vidpathdir", null)
        // A saved directory is used only if it still exists; otherwise the external storage root
        // is shown.
        if (vidPath != null && File(vidPath).exists()) {
            currentPath = vidPath
        }
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        rootPath = externalStorageDirectory.absolutePath
        if (currentPath == null) currentPath = rootPath

        requireView().findViewById<folderPath>(R.id.pathbar)?.setInitialDirectory(rootPath)
        requireView().findViewById<folderPath>(R.id.pathbar)?.setCurrentDirectory(currentPath)
        requireView().findViewById<folderPath>(R.id.pathbar)
                ?.setOnDirectoryChangedListener(
                        object :
                                folderPath.OnDirectoryChangedListener {
                            override fun onDirectoryChanged(dir: File, pos: ScrollPosition?) {
                                scrollPosition = pos
                                // scrollPosition has already been replaced at this point, even
                                // when the directory is missing and nothing reloads.
                                if (!dir.exists()) return
                                if (dir.isDirectory()) {
                                    // Reopening the current directory neither saves the path nor
                                    // reloads.
                                    if (dir.getAbsolutePath() != currentPath) {
                                        if (dir.exists() && dir.isDirectory()) {
                                            currentFile = dir
                                            currentPath = dir.getAbsolutePath()
                                            // The scanner must be pointed at the new directory
                                            // before reload, or the reload would scan the old one.
                                            viewModel.provider?.currentDirectory = dir

                                        }
                                        LibraryPrefs.instance = LibraryPrefs.instance
                                                ?: LibraryPrefs(requireContext())
                                        LibraryPrefs.instance!!.prefs
                                                .edit().putString("vidpathdir", dir.getAbsolutePath()).apply()

                                        viewModel
                                                .reload(requireContext(), false)
                                    }
                                }

                            }
                        }
                )
        // Restores a mode that was open when the state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("actnmd", false)) {
            actionMode = (activity as AppCompatActivity?)!!.startSupportActionMode(actionModeCallback)
        }

        // Set up the directory scanner once and load the folder list if nothing is loaded yet.
        val scanContext = requireContext()
        val path = currentPath!!
        // The provider lives in the view model, so after a configuration change it is kept and not
        // rebuilt from currentPath.
        if (viewModel.provider == null) {
            viewModel.provider = FileScanner(File(path), scanContext, 111)
        }
        val loadContext = requireContext()
        // Loads only when no list exists yet, so a recreated view reuses the list already loaded.
        if (viewModel.videos.value == null) {
            viewModel.viewModelScope.launch { viewModel.reload(loadContext, false) }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the view model and its loaded list survive view recreation.
        viewModel = ViewModelProviders.of(this).get(VideoFolderViewModel::class.java)
        // The adapter shares the view model's pendingIds and detailsByPath rather than holding
        // copies of its own.
        adapter = FolderBrowserAdapter(requireContext(), null, viewModel.pendingIds, viewModel.detailsByPath)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.folder_browser, menu)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.frag_folder, container, false)
    }

    override fun onItemClick(position: Int) {
        if (actionMode != null) {
            // When a deselection breaks select-all, invalidate triggers onPrepareActionMode, which
            // unchecks the box without clearing the other selections.
            if (!adapter!!.toggleSelection(position)) { // checking if older selection was removed
                if (allSelected) {
                    allSelected = false
                    actionMode?.invalidate()
                }
            }
        } else {
            val folderItem = adapter!!.folders!![position]
            if (folderItem.file!!.isDirectory) {
                // The current list's scroll state is handed to the path bar, which can pass it
                // back through onDirectoryChanged when this directory is shown again.
                val scrollPos = Util.getRecycleScrollPos(requireView().findViewById<FastScrollRecyclerView>(R.id.list))

                // Set current file for new dir, scroll pos of previous and all.
                requireView().findViewById<folderPath>(R.id.pathbar)
                        ?.openDirectory(folderItem.file, scrollPos, true)
            } else {
                runInBackground {
                    // Gathers the videos of the clicked file's parent folder so playback can
                    // continue through its siblings.
                    val videos = MediaUtils.instance.collectVideos(context, arrayOf(folderItem.file!!.parentFile!!.absolutePath)
                            , 6, false)
                    val paths = MediaUtils.extractPaths(videos)
                    // The list starts at the clicked file: for paths [a, b, c] and a click on b
                    // the start index is 1, and a file not found in the list starts at 0.
                    var position: Int = paths!!.indexOf(folderItem.file!!.absolutePath)
                    if (position < 0){
                        position = 0
                    }
                    runOnMainThread {context?.let { MediaUtils.instance.playVideos(it, paths, position, true) }}
                }
            }
        }
    }

    override fun onItemLongClick(position: Int) {
        if (actionMode != null) {
            return
        }
        // A long press starts a mode only when none is open, and it selects the pressed item.
        actionMode = (activity as AppCompatActivity).startSupportActionMode(actionModeCallback)
        adapter?.toggleSelection(position)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Each menu item maps to a sort code. The menu id is stored with it so
            // onPrepareOptionsMenu can check that item again later.
            R.id.action_date, R.id.action_size, R.id.action_title, R.id.action_extention -> {
                val sortType = when (item.itemId) {
                    R.id.action_date -> 102
                    R.id.action_size -> 1006
                    R.id.action_title -> 100
                    else -> 1008
                }
                LibraryPrefs.instance = LibraryPrefs.instance ?: LibraryPrefs(requireContext())
                LibraryPrefs.instance!!.saveSortMenu(sortType, 6, item.itemId)
                viewModel.reload(requireContext(), false)
                return true
            }
            R.id.action_asc -> {
                LibraryPrefs.instance = LibraryPrefs.instance ?: LibraryPrefs(requireContext())
                // Flips the stored ascending flag, then reloads so the list shows the new order.
                LibraryPrefs.instance!!.toggleFolderSortAscending(activity, 6)
                viewModel.reload(requireContext(), false)
                return true
            }
        }
        return false
    }

    /**
     * Delivered by EventBus on the main thread; only "filedel" is handled, reloading with true.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        if (event != null)
            when (event) {
                "filedel" -> viewModel.reload(requireContext(), true)

            }
    }

    override fun isActionModeActive(): Boolean {
        // Because of short-circuiting, goBack runs only when no mode is open. The path bar then
        // moves up a level as a side effect, and the result reports whether back was consumed.
        return actionMode != null ||
                requireView().findViewById<folderPath>(R.id.pathbar).goBack()

    }

    override fun onPrepareOptionsMenu(menu: Menu) {

        // If the stored sort id matches no item in this menu, findItem yields null and the
        // exception is caught here, leaving the sort items unchecked.
        try {

            LibraryPrefs.instance = LibraryPrefs.instance ?: LibraryPrefs(requireContext())
            menu.findItem(R.id.action_asc).isChecked = LibraryPrefs.instance!!.isFolderSortAscending(6)
            menu.findItem(LibraryPrefs.instance!!.getSortMenuId(6)).isChecked = true
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
