/*
 * Loads the Songs tab's list with one filtered MediaStore query on the IO dispatcher, then
 * converts the rows to songs and posts them.
 */
package app.audio.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.loader.SongLoader
import app.filebrowser.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Every music track of the Songs tab, less excluded folders and too short tracks, in the order
 * stored for section 99.
 */
class SongsViewModel : ViewModel() {
    val songs = MutableLiveData<List<Song>>()
    val selectedPositions = ArrayList<Int>()

    fun loadSongs(context: Context) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed query gives a null cursor, so an empty list is posted.
            songs.postValue(SongLoader.songsFromCursor(SongLoader.makeSongCursor(context, null, null)))
        }
    }
}
