/*
 * Exposes the artist list as LiveData, filled by a MediaStore artists query that builds an Artist
 * from each row. Each Artist holds the row's ID, name, album count and track count. queryArtists
 * blocks and returns the list, so the load extension and reload both call it on the IO dispatcher.
 * Both of them publish the result with postValue, since they run off the main thread. The sort
 * order comes from the shared LibraryPrefs instance, which is created on first use.
 */
package app.audio.viewmodel

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.model.Artist
import app.settings.LibraryPrefs
import app.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.ArrayList

class ArtistViewModel: ViewModel() {
    val artists: MutableLiveData<List<Artist>> = MutableLiveData()
    val artistIds: ArrayList<Int> = ArrayList<Int>()

    /**
     * Blocks on the content resolver and returns rows in the order of the configured sort clause;
     * it yields an empty list if the cursor is null or empty.
     */
    fun queryArtists(context: Context): List<Artist> {
        Logger.debug(this, "getArtists() called")

        val list: MutableList<Artist> = ArrayList<Artist>()

        // Columns to query
        val projection = arrayOf(
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        )

        // Get content
        val uri: Uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI

        // Creates the shared LibraryPrefs instance on first use, so that the non-null assertion on
        // the next line holds.
        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(context)
        val sortOrder = LibraryPrefs.instance!!.getSortClause(100)

        @Suppress("SameParameterValue")
        var selection = ""
        // Catching both Exception and Throwable turns any query failure into a null cursor, so the
        // result is an empty list.
        val cursor = try {
            context.contentResolver?.query(uri, projection, selection, null, sortOrder)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        cursor?.use {
            if (it.moveToFirst()) {
                val idColumn = it.getColumnIndex(MediaStore.Audio.Artists._ID)
                val artistColumn = it.getColumnIndex(MediaStore.Audio.Artists.ARTIST)
                val numAlbumsColumn = it.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_ALBUMS)
                val numSongsColumn = it.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS)

                do {
                    val artistName = it.getString(artistColumn)
                    // Rows with a null artist name are left out, so the list can be shorter than
                    // the cursor.
                    if (artistName != null) list.add(
                        Artist(it.getLong(idColumn), artistName,
                            it.getInt(numAlbumsColumn), it.getInt(numSongsColumn)))
                } while (it.moveToNext())
            }
        }
        return list
    }

    /**
     * Behaves the same as the load extension.
     */
    fun reload(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { artists.postValue(queryArtists(context)) }
        }
    }
}
