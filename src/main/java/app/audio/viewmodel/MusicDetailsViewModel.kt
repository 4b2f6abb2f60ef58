/*
 * Holds one details list and its selection. fetchDetails is the blocking query: a genre id "12"
 * becomes 12, while null or non-numeric text becomes -1, and the other types pass mediaId as a
 * one-element array or null. loadSongs launches load in viewModelScope.
 */
package app.audio.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.SongActions
import app.filebrowser.model.Song
import kotlinx.coroutines.launch

/**
 * The songs of one composer, artist, album, genre or year (media types 96, 100, 101, 102, 110),
 * in the order the details screen stored for that type.
 */
class MusicDetailsViewModel : ViewModel() {
    val songs = MutableLiveData<ArrayList<Song>>()
    /**
     * Kept in the view model, so the selection outlasts the screen's views.
     */
    val selectedPositions = ArrayList<Int>()

    /**
     * Blocking MediaStore query. A genre's songs are its members; the other types filter the
     * songs by the column of their type.
     */
    fun fetchDetails(context: Context, mediaId: String?, mediaType: Int): ArrayList<Song> =
        if (mediaType == 102) SongActions.getSongsByGenres(context, arrayListOf(mediaId?.toLongOrNull() ?: -1L))
        else SongActions.getSongsByCategory(context, mediaId?.let { arrayOf(it) }, mediaType)

    /**
     * Loads again off the main thread, e.g. after the sort order or the files changed.
     */
    fun loadSongs(context: Context, mediaId: String?, mediaType: Int) {
        // viewModelScope runs on the main dispatcher, and load is a suspend function from this
        // package.
        viewModelScope.launch { load(context, mediaId, mediaType) }
    }
}
