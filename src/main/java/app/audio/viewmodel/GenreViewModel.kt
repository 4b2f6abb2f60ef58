/*
 * Lists MediaStore genres with each genre's track count. loadGenres queries genre names and ids,
 * skipping empty names and sorting case-insensitively. It then runs one member query per genre to
 * count that genre's tracks. The list is returned to the caller, and the load extension posts it
 * to genres. A failed genre query gives an empty list.
 */
package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.filebrowser.model.NamedItem
import app.util.logDebug as logD

/**
 * Each genre carries its track count.
 */
class GenreViewModel : ViewModel() {
    val genres = MutableLiveData<ArrayList<NamedItem>>()
    var genreIds = ArrayList<Int>()

    fun loadGenres(context: Context) : ArrayList<NamedItem> {
        logD("getGenres() called")

        val genres = ArrayList<NamedItem>()

        val projection = arrayOf(MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID)
        val uri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI
        val c = try {
            context.contentResolver?.query(
                uri, projection,
                MediaStore.Audio.Genres.NAME + " != '' ",
                null,
                MediaStore.Audio.Genres.NAME + " COLLATE NOCASE "
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        c?.use {
            if (it.moveToFirst()) {
                // getColumnIndex returns -1 for a column missing from the result, so both indexes
                // are looked up once, before the loop.
                val idColumn = it.getColumnIndex(MediaStore.Audio.Genres._ID)
                val nameColumn = it.getColumnIndex(MediaStore.Audio.Genres.NAME)
                do {
                    // The genre id selects the members URI below, so ten genres cost eleven
                    // queries in all.
                    val id = it.getLong(idColumn)
                    val item = NamedItem(id, it.getString(nameColumn))
                    // Each genre needs a second query for its members. If that query returns null,
                    // trackCount keeps its default value.
                    val cursor = context.contentResolver.query(
                        MediaStore.Audio.Genres.Members.getContentUri("external", id),
		                arrayOf(MediaStore.Audio.Media.DISPLAY_NAME),
		                null, null, null
                    )
                    // number of tracks in this genre
                    cursor?.use {
                        item.trackCount = it.count
                    }
                    genres.add(item)
                } while (it.moveToNext())
            }

        }
        return genres
    }
}
