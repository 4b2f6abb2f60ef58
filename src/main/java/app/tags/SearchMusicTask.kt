/*
 * Runs three MediaStore LIKE queries with one %text% pattern: song titles, album names and artist
 * names. It flattens the matches into one list, and each non-empty group is preceded by its
 * localized header string. The list goes to MusicViewModel.searchResults through postValue, so
 * observers receive it on the main thread even though the work runs elsewhere.
 */
package app.tags

import android.content.Context
import android.provider.MediaStore
import app.audio.loader.SongLoader
import app.filebrowser.model.Album
import app.filebrowser.model.Artist
import vqp.cod.live.R

/**
 * Searches the music library for [query] (any part of a title, album or artist name, ignoring
 * case) and posts the results. Blocking: run it off the main thread. A blank query posts an empty
 * list.
 */
class SearchMusicTask(private val viewModel: MusicViewModel, private val context: Context, private val query: String?) {

    operator fun invoke() {
        val results = ArrayList<Any>()
        // Trimming makes a query of only spaces count as blank, so it posts an empty list.
        val text = query?.trim()
        if (!text.isNullOrEmpty()) {
            // The % on both sides lets the text match anywhere in the field, e.g. "day" matches
            // "Lovely Day". The text goes in as a bound selection argument, not spliced into the
            // SQL.
            val like = arrayOf("%$text%")
            val songs = SongLoader.songsFromCursor(SongLoader.makeSongCursor(context, MediaStore.Audio.Media.TITLE + " LIKE ?", like))
            val albums = ArrayList<Album>()
            val artists = ArrayList<Artist>()
            // If either the album or the artist query throws, the exception is only logged.
            // Whatever was gathered before it is still posted, and songs are unaffected because
            // they were loaded before the try.
            try {
                context.contentResolver.query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST,
                        MediaStore.Audio.Albums.NUMBER_OF_SONGS),
                    MediaStore.Audio.Albums.ALBUM + " LIKE ?", like, MediaStore.Audio.Albums.ALBUM + " COLLATE NOCASE"
                )?.use {
                    // Columns are read by their index in the projection, 0 to 3. The literal 0 and
                    // false fill Album fields that this projection does not select.
                    while (it.moveToNext()) albums.add(Album(it.getLong(0), it.getString(1), 0, it.getString(2), false, it.getInt(3)))
                }
                context.contentResolver.query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    arrayOf(MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
                        MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS),
                    MediaStore.Audio.Artists.ARTIST + " LIKE ?", like, MediaStore.Audio.Artists.ARTIST + " COLLATE NOCASE"
                )?.use {
                    while (it.moveToNext()) artists.add(Artist(it.getLong(0), it.getString(1), it.getInt(2), it.getInt(3)))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Headers are added only for non-empty groups. For example, two songs, no albums and
            // one artist give [songs header, song, song, artist header, artist].
            if (songs.isNotEmpty()) results.add(context.getString(R.string.songs))
            results.addAll(songs)
            if (albums.isNotEmpty()) results.add(context.getString(R.string.album))
            results.addAll(albums)
            if (artists.isNotEmpty()) results.add(context.getString(R.string.artist))
            results.addAll(artists)
        }
        // Posted even when the list is empty, so a blank query replaces any earlier results.
        viewModel.searchResults.postValue(results)
    }
}
