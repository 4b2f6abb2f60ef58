/*
 * Shows the folders and files of external storage in a grid, lets the user move between
 * directories through a path bar, and plays songs from a tapped file or from a multi-selection.
 * When the path bar reports a new directory, the listener stores it in preferences, points the
 * view model's scanner at it and calls loadFolders. The folders LiveData then refills the adapter
 * and restores the saved scroll position. A long press starts a contextual action mode. Its
 * callback handles select-all and plays the selected entries, using the selectedPositions set that
 * the adapter shares with the view model. onCreate must build the view model and adapter before
 * onViewCreated binds them to the list.
 */
package app.audio.fragment

import android.content.Context
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import app.settings.LibraryPrefs
import app.ui.album.MusicFolderBrowserAdapter as FolderAdapter
import app.audio.player.ui.fragment.viewmodel.FolderViewModel
import app.filebrowser.model.ScrollPosition as ScrollState
import app.filebrowser.model.Song
import app.audio.settings.MusicPlayerRemote
import app.filebrowser.FileScanner
import app.filebrowser.FileUtils
import app.filebrowser.SongActions
import app.util.Util
import kotlinx.android.synthetic.main.frag_folder.*
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import app.util.runInBackground
import app.util.runOnMainThread
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.widgets.folderPath
import java.io.File

/**
 * Acts as the adapter's click listener, so taps and long presses on grid items come back to
 * onFolderClick and onFolderLongClick.
 */
class FolderBrowserFragment : BaseFragment(), FolderAdapter.OnFolderActionListener {
    private var adapter: FolderAdapter? = null
    /**
     * Set by the path bar listener and applied each time the folders LiveData emits. Nothing shown
     * here resets it, so later emissions scroll back to the same position.
     */
    private var scrollState: ScrollState? = null
    private var rootPath: String? = null
    private lateinit var viewModel: FolderViewModel
    private var actionMode: ActionMode? = null
    /**
     * Mirrors the select-all checkbox. onPrepareActionMode reads it to set the box, and
     * onFolderClick clears it when an item is deselected.
     */
    private var allSelected: Boolean = false
    private var currentDir: File? = null
    private var currentPath:String? = null

    /**
     * Saves only whether action mode was open. The selected positions live in the view model,
     * which survives recreation, so only the mode itself must be restarted in onViewCreated.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("actnmd", actionMode != null)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val rv = list

        rv.apply {
            // The span count comes from FileUtils.getGridColumnCount, so the grid can show one or more
            // columns depending on that setting.
            layoutManager = GridLayoutManager(rv.context, FileUtils.getGridColumnCount(rv.context))
            // The qualified reference is needed: inside apply, a bare adapter would resolve to the
            // RecyclerView's own adapter property.
            adapter = this@FolderBrowserFragment.adapter
        }
        adapter?.apply {
            listener = this@FolderBrowserFragment
        }
        viewModel.folders.observe(viewLifecycleOwner, Observer { folders ->
            adapter?.apply {
                this.folders = folders
                notifyDataSetChanged()
                // The cast holds because GridLayoutManager extends LinearLayoutManager. The saved
                // position and offset are applied only after the new list has been set.
                if(scrollState != null){
                    (list.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(scrollState!!.position, scrollState!!.offset)

                }
            }

        })

        val context: Context = requireContext()
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }
        // Reads the same key that the directory listener writes. A stored path is used only if it
        // still exists; otherwise the browser starts at the storage root.
        val savedPath = LibraryPrefs.instance!!.preferences.getString("auddpathdir", null)
        if (savedPath != null) {
            val file = File(savedPath)
            if (file.exists()) {
                currentPath=savedPath
            }
        }
        rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        if (currentPath == null) {
            currentPath = rootPath
        }

        pathbar?.setInitialDirectory(rootPath)
        pathbar?.setCurrentDirectory(currentPath)
        pathbar?.setOnDirectoryChangedListener(object :
            folderPath.OnDirectoryChangedListener {
            // Acts only when the new directory exists, is a directory and differs from
            // currentPath. Reopening the current directory therefore stores the scroll state but
            // triggers no save or reload.
            override fun onDirectoryChanged(newdir: File, scrollState: ScrollState) {
                    this@FolderBrowserFragment.scrollState = scrollState
                    if (newdir.exists()) {
                        if (newdir.isDirectory) {
                            val newPath: String = newdir.getAbsolutePath()
                            if (newPath != currentPath) {
                                if (newdir.exists()) {
                                    if (newdir.isDirectory) {
                                        currentDir = newdir
                                        currentPath = newdir.getAbsolutePath()
                                        // The scanner is repointed before loadFolders runs, so the
                                        // view model holds the new directory when the reload
                                        // starts.
                                        viewModel.scanner?.currentDirectory = newdir
                                    }
                                }
                                val prefsContext: Context = requireContext()
                                if (LibraryPrefs.instance == null) {
                                    LibraryPrefs.instance = LibraryPrefs(prefsContext)
                                }
                                val prefs = LibraryPrefs.instance!!
                                val abspath = newdir.getAbsolutePath()
                                // Persisting here lets the next onViewCreated reopen this
                                // directory.
                                prefs.preferences.edit().putString("auddpathdir", abspath).apply()


                                viewModel.loadFolders(requireContext())
                            }
                        }
                    }
            }
        })
        // Restore the selection mode that was active before recreation
        if(savedInstanceState != null){
            if(savedInstanceState.getBoolean("actnmd",false)){
                // Restarts the mode with the shared callback. Because allSelected is a plain
                // field, the select-all box comes back unchecked even if the selection was
                // complete.
                actionMode = (activity as AppCompatActivity?)!!.startSupportActionMode(actionModeCallback)
            }
        }

        val scannerContext: Context = requireContext()
        // Never null at this point, because the code above falls back to rootPath.
        val scanPath = currentPath!!
        if (viewModel.scanner == null) {
            // Created only when the view model has no scanner yet. On recreation the existing
            // scanner, with whatever directory it last had, is kept.
            viewModel.scanner = FileScanner(File(scanPath), scannerContext, 110)
        }
        val loadContext: Context = requireContext()
        // Load only when nothing has been loaded yet
        if (viewModel.folders.value == null) {
            // Skipping this when folders already has a value avoids rescanning after a
            // configuration change.
            viewModel.viewModelScope.launch {
                viewModel.loadFolders(loadContext)
            }
        }
        // Each emission replaces the adapter's excluded-folder list and redraws every item.
        AppDatabase.getInstance(requireContext()).excludedDirDao()?.getAll()?.observe(
            viewLifecycleOwner,
            Observer { dirs ->
                adapter?.apply {
                    excludedFolders = dirs
                    notifyDataSetChanged()
                }
            }
        )
    }

    override fun onFolderClick(position: Int) {
        if (actionMode != null) {
            // In action mode a tap toggles the selection instead of opening. If toggleSelection
            // returns false while all items were marked selected, allSelected is cleared, and
            // invalidate reruns onPrepareActionMode so the checkbox unchecks.
            if (!adapter!!.toggleSelection(position) && allSelected) {
                allSelected = false
                actionMode?.invalidate()
            }
        } else {
            val folder = adapter!!.folders!![position]
            val file = folder.file

            if (file.isDirectory) {
                // The current scroll position is handed to the path bar with the directory it
                // opens.
                val scrollPosition = Util.getRecycleScrollPos(list)
                pathbar?.openDirectory(folder.file, scrollPosition, true)
            } else {


                // The song lookup runs off the main thread. Playback of the file's folder, from
                // the file on, is started back on the main thread.
                runInBackground {
                    try {
                        val context: Context = requireContext()
                        val song = SongActions.findSongsInFolder(context, file)
                        // The folder and the song found for the file are passed to PlayFileLambda,
                        // which runs on the main thread. Any exception from the lookup is only
                        // printed.
                        runOnMainThread(PlayFileLambda(PlayFileScope(this, folder), song))

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                }


            }
        }
    }

    /**
     * Ignored while a mode is already open, so a long press cannot start a second mode. Otherwise
     * it opens the mode and selects the pressed item.
     */
    override fun onFolderLongClick(position: Int) {

        if (actionMode != null) {
            return
        }

        val activity: AppCompatActivity = getActivity() as AppCompatActivity
        this.actionMode = activity.startSupportActionMode(actionModeCallback)
        adapter?.toggleSelection(position)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so selectedPositions and the loaded folders outlive view
        // recreation. The adapter gets that same selection set.
        viewModel = ViewModelProviders.of(this).get(FolderViewModel::class.java)
        val context: Context = requireContext()
        val selectedPositions = viewModel.selectedPositions
        val currentSongPath = MusicPlayerRemote.getCurrentSong().data
        // Folders start as null and arrive from the LiveData observer. The current song's path is
        // passed in and refreshed later by onRefresh.
        adapter = FolderAdapter(context, null, selectedPositions, currentSongPath)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.folder_browser, menu)
    }
    override fun onRefresh() {
        // Updates the adapter's current-song path and redraws every item.
        adapter?.currentPath = MusicPlayerRemote.getCurrentSong().data
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.frag_folder, container, false)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    override fun onMessageEvent(event: String?) {
        super.onMessageEvent(event)
        when (event) {
            "filedel" -> viewModel.loadFolders(requireContext())

        }
    }
    override fun hasSelection(): Boolean {
        // Returns true while action mode is open. Otherwise it asks the path bar to go up a level
        // and returns that result, so the path bar changes as a side effect.
        return if (actionMode != null) true else pathbar.navigateUp()
    }

    private inner class ActionModeCallback : ActionMode.Callback {
        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            try {
                val item = menu.findItem(R.id.action_selectall)
                val checkBox = item.actionView as CheckBox
                // The listener is removed before isChecked is set. Otherwise this programmatic
                // update would fire it and clear or fill the whole selection.
                checkBox.setOnCheckedChangeListener(null)
                checkBox.isChecked = allSelected
                checkBox.setOnCheckedChangeListener { _, b ->
                    allSelected = b
                    adapter?.apply {
                        selectedPositions.clear()
                        if (b) {
                            // Select-all marks every position from 0 to itemCount - 1. Unchecking
                            // leaves the set empty.
                            for (i in 0 until itemCount) {
                                selectedPositions.add(i)
                            }
                        }
                        notifyDataSetChanged()
                    }
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Returning false tells the framework that the menu was not changed by this call.
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clearing the field lets the next long press open a new mode. The shared selection
            // and the select-all flag are reset with it.
            actionMode = null
            adapter?.apply {
                selectedPositions.clear()
                notifyDataSetChanged()
            }
            allSelected = false
        }

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem
        ): Boolean {
            // Paths are collected on the calling thread from the selected indices. For example,
            // positions {0, 2} give the paths of folders[0] and folders[2].
            val paths= if (adapter != null){
                val items: MutableList<String> = ArrayList()
                for (position in adapter!!.selectedPositions) {
                    items.add(adapter!!.folders!![position].path())
                }
               items.toTypedArray()
            } else null
            runInBackground {
                val context: Context = requireContext()
                val selectedDirs = paths


            val songs = ArrayList<Song>()


            selectedDirs?.let {
                if (it.isNotEmpty()) {
                    // Each path is classified by checking the file system. Directories are
                    // expanded through getSongsInFolders, and everything else is looked up through
                    // getSongsByPaths.
                    val folderPaths = it.filter { path -> File(path).isDirectory }.toTypedArray()
                    val filePaths = it.filter { path -> !File(path).isDirectory }.toTypedArray()
                    songs.addAll(SongActions.getSongsInFolders(context, folderPaths))
                    songs.addAll(SongActions.getSongsByPaths(context, filePaths))

                }
            }

                runOnMainThread {
                    // Runs even when nothing was selected, in which case songs is an empty list.
                    // The action mode stays open after playback starts.
                    MusicPlayerRemote.playSongs(songs)
                }
            }
            return true
        }

        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu
        ): Boolean {
            mode.menuInflater.inflate(R.menu.frag_action_mod_album, menu)
            return true
        }
    }

    /**
     * One callback instance is shared by every startSupportActionMode call.
     */
    private val actionModeCallback: ActionModeCallback = ActionModeCallback()

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val itemId = item.itemId
        when (itemId) {
            // Every sort option updates LibraryPrefs under group 6 and then reloads the folders.
            // Any item not listed returns false so other handlers can take it.
            R.id.action_asc -> {
                val context: Context = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                // action_asc is a toggle stored under group 6. onPrepareOptionsMenu reads the same
                // flag back with isFolderSortAscending(6).
                LibraryPrefs.instance!!.toggleFolderSortAscending(activity, 6)
                viewModel.loadFolders(requireContext())
            }
            R.id.action_date -> {
                val context: Context = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                // The first argument differs per option, and the clicked item id is stored with
                // it. onPrepareOptionsMenu uses getSortMenuId(6) to find that item again.
                LibraryPrefs.instance!!.saveSortMenu(102, 6, itemId)
                viewModel.loadFolders(requireContext())
            }
            R.id.action_extention -> {
                val context: Context = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                LibraryPrefs.instance!!.saveSortMenu(1008, 6, itemId)
                viewModel.loadFolders(requireContext())
            }
            R.id.action_size -> {
                val context: Context = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                LibraryPrefs.instance!!.saveSortMenu(1006, 6, itemId)
                viewModel.loadFolders(requireContext())
            }
            R.id.action_title -> {
                val context: Context = requireContext()
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                LibraryPrefs.instance!!.saveSortMenu(100, 6, itemId)
                viewModel.loadFolders(requireContext())
            }
            else -> return false
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        try {
            val findItem = menu.findItem(R.id.action_asc)
            val context: Context = requireContext()
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(context)
            }
            // Reads the ascending flag for group 6, the same group that action_asc toggles.
            findItem.isChecked = LibraryPrefs.instance!!.isFolderSortAscending(6)

            val sortContext: Context = requireContext()
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(sortContext)
            }
            // If no item with the stored id is in this menu, the lookup yields null and setting
            // isChecked throws. The catch below then only prints the exception.
            val sortItem = menu.findItem(LibraryPrefs.instance!!.getSortMenuId(6))
            sortItem.isChecked =
                true
        } catch (exc: Exception) {
            exc.printStackTrace()
        }
    }


}
