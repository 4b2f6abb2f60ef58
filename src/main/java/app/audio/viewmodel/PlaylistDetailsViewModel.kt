package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.SongActions
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The songs of one audio playlist of the media store, in play order.
 */
class PlaylistDetailsViewModel : ViewModel() {
    val songs = MutableLiveData<ArrayList<Song>>()
    val selectedItems = ArrayList<Int>()

    /**
     * Blocking query of the playlist's members. The member rows carry the song's id as audio_id,
     * so that column takes the place of _id in the track projection. No playlist gives an empty
     * list.
     */
    fun querySongs(context: Context, playlist: Playlist?): ArrayList<Song> {
        val songs = ArrayList<Song>()
        if (playlist == null) return songs
        val projection = arrayOf(MediaStore.Audio.Playlists.Members.AUDIO_ID) + SongActions.TRACK_PROJECTION.drop(1)
        try {
            context.contentResolver.query(
                MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id.toLong()),
                projection, null, null, MediaStore.Audio.Playlists.Members.DEFAULT_SORT_ORDER
            )?.use {
                while (it.moveToNext()) songs.add(SongActions.cursorToSong(it))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return songs
    }

    fun loadSongs(context: Context, playlist: Playlist?) {
        viewModelScope.launch(Dispatchers.IO) { songs.postValue(querySongs(context, playlist)) }
    }
}
