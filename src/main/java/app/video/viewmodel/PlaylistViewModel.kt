/*
 * Loads every playlist on the IO dispatcher, fills in each playlist's video count from its video
 * rows, sorts the list by sortOrder and posts it to the playlists LiveData.
 */
package app.video.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.db.table.TablePlaylist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vqp.cod.live.db.AppDatabase
import java.util.Collections

class PlaylistViewModel: ViewModel() {
    val playlists: MutableLiveData<List<TablePlaylist>> = MutableLiveData()
     var ids = ArrayList<Int>()
    /**
     * Sorts the DAO list in place by sortOrder ascending, each playlist with its video count.
     */
    fun loadPlaylists(context: Context): List<TablePlaylist> {
        val list=AppDatabase.getInstance(context).playlistDao().getAllPlaylists()
        // Each count costs one more DAO query, so ten playlists take eleven queries; rows for
        // missing files are counted here, because nothing prunes them in this path.
        for (playlist in list) playlist.videoCount = AppDatabase.getInstance(context).playlistDao().getPlaylistVideos(playlist.id).size
        Collections.sort(list, PlaylistIdComparator)
        return list
    }
    fun load(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                val list = loadPlaylists(context)
                playlists.postValue(list)
            }
        }
    }
    object PlaylistIdComparator : Comparator<TablePlaylist?> {
        override fun compare(o1: TablePlaylist?, o2: TablePlaylist?): Int {
            // Both arguments go through !!, so a null element in the list throws
            // NullPointerException while sorting.
            return o1!!.sortOrder - o2!!.sortOrder
        }
    }
}
