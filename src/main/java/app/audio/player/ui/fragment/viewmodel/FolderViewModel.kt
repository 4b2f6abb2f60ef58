/*
 * A caller sets scanner, then loadFolders scans on the IO dispatcher and posts the merged entries
 * to folders for observers.
 */
package app.audio.player.ui.fragment.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.FileScanner
import app.filebrowser.model.FileItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The entries of the music folder browser's current directory. The scanner is kept here, so it
 * outlives the fragment's view.
 */
class FolderViewModel : ViewModel() {
    val folders = MutableLiveData<ArrayList<FileItem>>()
    /**
     * Selected positions live here as well, so they outlast the view.
     */
    val selectedPositions = ArrayList<Int>()
    var scanner: FileScanner? = null

    /**
     * Lists the scanner's directory off the main thread: the storage root, then folders, then
     * audio files, each in the stored folder sort order. Without a scanner nothing happens.
     */
    fun loadFolders(context: Context) {
        // Copied to a local first, so replacing the scanner field later does not change the scan
        // already running.
        val scanner = scanner ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val listing = scanner.scanDirectory()
            val items = ArrayList<FileItem>(listing.rootFolders)
            items.addAll(listing.folders)
            items.addAll(listing.mediaFiles)
            // postValue is used because this runs off the main thread.
            folders.postValue(items)
        }
    }
}
