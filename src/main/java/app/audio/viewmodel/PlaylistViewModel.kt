/*
 * Loads the playlists with their song counts. queryPlaylists reads them in the stored order, and
 * loadPlaylists runs it on the IO dispatcher and posts the list.
 */
package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.model.Playlist
import app.settings.LibraryPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The media store's audio playlists, each with its number of songs.
 */
class PlaylistViewModel : ViewModel() {
    val playlists = MutableLiveData<ArrayList<Playlist>>()
    val selectedItems = ArrayList<Int>()

    /**
     * Blocking query, in the order stored for section 103 (name or date added). A failed query
     * gives an empty list.
     */
    fun queryPlaylists(context: Context): ArrayList<Playlist> {
        val list = ArrayList<Playlist>()
        val resolver = context.contentResolver
        try {
            // Only id and name are projected, so they are read by index 0 and 1.
            resolver.query(
                MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME),
                null, null, LibraryPrefs.instance(context).getSortClause(103)
            )?.use {
                while (it.moveToNext()) {
                    val playlist = Playlist(it.getInt(0), it.getString(1) ?: "")
                    val members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.id.toLong())
                    // One extra query per playlist counts its member rows, and a null cursor
                    // counts as 0. Three playlists cost four queries in all.
                    playlist.songCount = resolver.query(members, arrayOf(MediaStore.Audio.Playlists.Members.AUDIO_ID),
                        null, null, null)?.use { c -> c.count } ?: 0
                    list.add(playlist)
                }
            }
        } catch (e: Exception) {
            // An exception partway through still returns the playlists added before it.
            e.printStackTrace()
        }
        return list
    }

    fun loadPlaylists(context: Context) {
        // Each call posts a fresh list, so the fragment can call it again after any change.
        viewModelScope.launch(Dispatchers.IO) { playlists.postValue(queryPlaylists(context)) }
    }
}
