/*
 * Loads one playlist's member songs. querySongs runs the blocking query, and loadSongs runs it on
 * the IO dispatcher and posts the result to songs.
 */
package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.audio.loader.SongLoader
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The songs of one audio playlist of the media store, in play order.
 */
class PlaylistDetailsViewModel : ViewModel() {
    val songs = MutableLiveData<ArrayList<Song>>()
    /**
     * The selection is kept in the view model, so it outlasts the screen's views.
     */
    val selectedItems = ArrayList<Int>()

    /**
     * Blocking query of the playlist's members. The member rows carry the song's id as audio_id.
     * No playlist, or a failed query, gives an empty list.
     */
    fun querySongs(context: Context, playlist: Playlist?): ArrayList<Song> {
        if (playlist == null) return ArrayList()
        val cursor = try {
            // The null projection returns every column, which covers the ones songsFromCursor
            // reads by name.
            context.contentResolver.query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id.toLong()),
                null, null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return SongLoader.songsFromCursor(cursor, MediaStore.Audio.Playlists.Members.AUDIO_ID)
    }

    fun loadSongs(context: Context, playlist: Playlist?) {
        // Runs on the IO dispatcher and posts, so observers get the list on the main thread.
        viewModelScope.launch(Dispatchers.IO) { songs.postValue(querySongs(context, playlist)) }
    }
}
