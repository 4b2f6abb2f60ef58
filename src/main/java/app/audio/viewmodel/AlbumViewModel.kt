/*
 * Holds the album list and loading flag as LiveData, filled by a MediaStore audio query that turns
 * each row into an Album. queryAlbums blocks and only returns a list, so callers run it on the IO
 * dispatcher. The load extension sets loading to false after posting the albums, and reload posts
 * the albums only. As a side effect, the query also records whether any album was added in the
 * last 28 days.
 */
package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.model.Album
import app.filebrowser.PreferenceUtils
import app.settings.LibraryPrefs
import app.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList

class AlbumViewModel : ViewModel() {
    val albums: MutableLiveData<List<Album>> = MutableLiveData()
    /**
     * Set to true in init and cleared only by the load extension, so it reads true until the first
     * load finishes.
     */
    val loading: MutableLiveData<Boolean> = MutableLiveData()
    var albumIds: ArrayList<Int> = ArrayList<Int>()
    /**
     * Set to true when any queried row is recent and never set back to false here, so it stays
     * true across reloads.
     */
    var hasRecentAlbums: Boolean = false

    init {
        loading.value = true
    }

    /**
     * Blocks on the content resolver, so call it off the main thread; it returns an empty list
     * when the query fails or finds no rows.
     */
    fun queryAlbums(context: Context): List<Album> {
        Logger.debug(this, "getAlbums() called")
        val list: MutableList<Album> = ArrayList<Album>()

        // Columns to query
        val projection = arrayOf(
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ALBUM_ID,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Media.DATE_ADDED
        )

        // Get content
        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        // Creates the shared LibraryPrefs instance the first time it is needed, so that the
        // non-null assertion on the next line holds.
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
        val sortOrder = LibraryPrefs.instance!!.getSortClause(101)

        @Suppress("SameParameterValue")
        val selection = ""
        // Any exception or error from the query leaves the cursor null, so the method then returns
        // an empty list instead of throwing.
        val cursor = try {
            context.contentResolver?.query(uri, projection, selection, null, sortOrder)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        PreferenceUtils.getInstance(context)
        // Timestamp in seconds 28 days ago; albums added after it count as recent
        val recentSince = System.currentTimeMillis() / 1000 - 2419200

        cursor?.use {
            if (it.moveToFirst()) {
                val idColumn = it.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ID)
                val albumColumn = it.getColumnIndex(MediaStore.Audio.Albums.ALBUM)
                val dateAddedColumn = it.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED)
                val artistColumn = it.getColumnIndex(MediaStore.Audio.Albums.ARTIST)

                do {
                    val dateAdded = it.getLong(dateAddedColumn)
                    // For example, with the current time at 3,000,000 s, recentSince is 580,800,
                    // so a row added at 600,000 counts as recent.
                    val recentlyAdded = dateAdded > recentSince
                    if (!hasRecentAlbums && recentlyAdded) hasRecentAlbums = true
                    val albumName = it.getString(albumColumn)

                    // Rows with a null album name are skipped, but they can still set
                    // hasRecentAlbums above.
                    if (albumName != null) list.add(Album(
                        it.getLong(idColumn),
                        albumName, dateAdded,
                        it.getString(artistColumn),
                        recentlyAdded,
                        -1))
                } while (it.moveToNext())
            }
        }
        return list
    }

    /**
     * Unlike load, this leaves the loading flag unchanged.
     */
    fun reload(context: Context) {
        Logger.debug(this, "album reload called")
        viewModelScope.launch {
            withContext(Dispatchers.IO) { albums.postValue(queryAlbums(context)) }
        }
    }
}
