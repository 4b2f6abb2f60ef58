/*
 * Builds the filtered, sorted MediaStore audio query and turns cursors into Song lists.
 * makeSongCursor ANDs together the music flag, an optional caller clause, one NOT LIKE per
 * excluded folder and a minimum duration. It keeps the argument list in the same order as the
 * placeholders, and the sort comes from LibraryPrefs key 99. songsFromCursor then reads the rows
 * by column name and closes the cursor, so the two are meant to be called in that order.
 */
package app.audio.loader

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import app.filebrowser.PreferenceUtils
import app.filebrowser.model.Song
import app.settings.LibraryPrefs
import vqp.cod.live.db.AppDatabase

/**
 * Music tracks from MediaStore, and Song lists from any cursor with MediaStore's audio columns
 * (the saved queue tables use the same names).
 */
object SongLoader {

    /**
     * songsFromCursor reads all these columns by name. Any cursor it gets must carry them, or
     * getColumnIndexOrThrow throws.
     */
    private val PROJECTION = arrayOf(
        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TRACK,
        MediaStore.Audio.Media.YEAR, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM,
        MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.COMPOSER
    )

    /**
     * Music tracks matching [selection], less the excluded folders and the tracks shorter than
     * the minimum duration, in the Songs tab's order. Null when the query fails.
     */
    @JvmStatic
    fun makeSongCursor(context: Context, selection: String?, selectionArgs: Array<String>?): Cursor? {
        // Starts from the rows the media store flags as music. Every later filter is appended with
        // AND.
        val where = StringBuilder(MediaStore.Audio.Media.IS_MUSIC + " != 0")
        val args = ArrayList<String>()
        // The caller's clause is wrapped in parentheses so that an OR inside it stays inside the
        // AND. Its arguments go first, matching the order of the placeholders.
        if (selection != null) {
            where.append(" AND (").append(selection).append(")")
            selectionArgs?.let { args.addAll(it) }
        }
        // Example: a stored path /sdcard/Podcasts gives the argument /sdcard/Podcasts/%, which
        // drops the files in that folder and in all its subfolders.
        for (dir in AppDatabase.getInstance(context).excludedDirDao().getAllPaths()) {
            where.append(" AND " + MediaStore.Audio.Media.DATA + " NOT LIKE ?")
            args.add("$dir/%")
        }
        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)
        // Only a positive minimum adds a clause. With 30000 the filter becomes DURATION > 30000,
        // while 0 adds nothing.
        if (minDuration > 0) {
            where.append(" AND " + MediaStore.Audio.Media.DURATION + " > ?")
            args.add(minDuration.toString())
        }
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }
        // Any exception from the query is printed and turned into null, which songsFromCursor
        // reads as an empty list.
        return try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, PROJECTION, where.toString(),
                args.toTypedArray(), LibraryPrefs.instance!!.getSortClause(99)
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Reads every row by column name and closes the cursor; a null cursor gives an empty list.
     * Playlist members carry the song's id in [idColumn] (audio_id).
     */
    @JvmStatic
    @JvmOverloads
    fun songsFromCursor(cursor: Cursor?, idColumn: String = MediaStore.Audio.Media._ID): ArrayList<Song> {
        val songs = ArrayList<Song>()
        // use closes the cursor even when a read throws partway through.
        cursor?.use {
            while (it.moveToNext()) {
                // A null title or path becomes an empty string, while album, artist and composer
                // may stay null.
                songs.add(
                    Song(
                        it.getInt(it.getColumnIndexOrThrow(idColumn)),
                        it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)) ?: "",
                        it.getInt(it.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK)),
                        it.getInt(it.getColumnIndexOrThrow(MediaStore.Audio.Media.YEAR)),
                        it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)),
                        it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)) ?: "",
                        it.getLong(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED)),
                        it.getInt(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)),
                        it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)),
                        it.getInt(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID)),
                        it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)),
                        it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER))
                    )
                )
            }
        }
        return songs
    }
}
