/*
 * Loads a playlist's video entries from the database on the IO dispatcher, deletes rows whose
 * video file no longer exists on disk, sorts the rest by sortOrder and posts them to the entries
 * LiveData. load and reload follow the same path through loadEntries.
 */
package app.video.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.db.table.TablePlaylistDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.model.videodet
import java.io.File
import java.util.Collections

class PlaylistDetailsViewModel: ViewModel() {
    val entries: MutableLiveData<ArrayList<TablePlaylistDetails>> = MutableLiveData()
    var ids = ArrayList<Int>()
    val details: HashMap<Int, videodet> = HashMap()
    /**
     * Runs blocking database queries and file checks, so load and reload call it inside the IO
     * context rather than on the main thread.
     */
    fun loadEntries(context: Context, playlistId: Long): ArrayList<TablePlaylistDetails> {
        val dao = AppDatabase.getInstance(context).playlistDao()
        // The cast to ArrayList gives a mutable list, so the loop below can remove pruned entries
        // from the list that is returned.
        val entriesList = dao.getPlaylistVideos(playlistId) as ArrayList<TablePlaylistDetails>

        // Prune missing files
        val it = entriesList.iterator()
        while (it.hasNext()) {
            val entry = it.next()
            val exists = File(entry.videoPath).exists()
            if (!exists) {
                AppDatabase.getInstance(context).playlistDao().delete(listOf(entry))
                // Removing through the iterator keeps the loop valid; removing from entriesList
                // directly inside the loop would throw ConcurrentModificationException.
                it.remove()
            }
        }

        Collections.sort(entriesList, PlaylistOrderComparator)
        return entriesList
    }

    fun load(context: Context, playlistId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val entriesList = loadEntries(context, playlistId)
                // postValue is needed because this runs off the main thread; observers receive the
                // list later on the main thread.
                entries.postValue(entriesList)
            }
        }
    }
    fun reload(context: Context, playlistId: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val entriesList = loadEntries(context, playlistId)
                entries.postValue(entriesList)
            }
        }
    }
    object PlaylistOrderComparator : Comparator<TablePlaylistDetails> {
        override fun compare(first: TablePlaylistDetails, second: TablePlaylistDetails): Int {
            // A negative result puts first earlier: sortOrder 2 against 5 gives -3, so entries
            // come out in ascending sortOrder.
            return (first.sortOrder - second.sortOrder)
        }
    }
}
