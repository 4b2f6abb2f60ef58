/*
 * Reads and writes MediaStore audio playlists through the content resolver. queryPlaylists hands
 * back a cursor that the caller must close, and the id createPlaylist returns is the kind
 * addToPlaylist takes. Changes are announced on the default EventBus with a plain string event,
 * and permission errors are caught, so a denied store yields null, -1 or no change instead of a
 * crash.
 */
package app.filebrowser

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Parcelable
import android.provider.BaseColumns
import android.provider.MediaStore
import android.widget.Toast
import app.filebrowser.model.Song
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R

/**
 * The media store's audio playlists: query, create, add songs. Every change posts "plylstcgd", on
 * which the playlist screens reload.
 */
object PlaylistLoader {

    /** Playlists sorted by name; column 0 is the id, column 1 the name. */
    @JvmStatic
    fun queryPlaylists(context: Context, selection: String?, selectionArgs: Array<String>?): Cursor? = try {
        context.contentResolver.query(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            arrayOf(BaseColumns._ID, MediaStore.Audio.Playlists.NAME), selection, selectionArgs,
            MediaStore.Audio.Playlists.NAME
        )
    } catch (e: SecurityException) {
        // Only a SecurityException is turned into null; the query can also return null by itself.
        null
    }

    /** Creates a playlist named name and returns its id, or -1 when the store refused it. */
    @JvmStatic
    fun createPlaylist(context: Context, name: String): Int {
        val values = ContentValues(1)
        values.put(MediaStore.Audio.Playlists.NAME, name)
        val uri = try {
            context.contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            null
        } ?: return -1
        EventBus.getDefault().post("plylstcgd")
        // The id is the uri's last path segment, narrowed from Long to Int.
        return ContentUris.parseId(uri).toInt()
    }

    /** Appends the songs to the end of the playlist, leaving out those already in it. */
    @JvmStatic
    fun addToPlaylist(context: Context, songs: List<Parcelable>, playlistId: Int, showToast: Boolean) {
        // A negative id, such as the -1 from a failed create, does nothing.
        if (playlistId < 0) return
        val uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId.toLong())
        val present = HashSet<Long>()
        var order = 0
        try {
            context.contentResolver.query(uri, arrayOf(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER), null, null, null)?.use {
                while (it.moveToNext()) {
                    present.add(it.getLong(0))
                    // The next order is one past the highest present: orders 0, 1 and 4 make the
                    // new songs 5, 6 and so on, and an empty playlist starts at 0.
                    order = maxOf(order, it.getInt(1) + 1)
                }
            }
            // Every element must be a Song, or the cast throws, and only a SecurityException is
            // caught here. A song listed twice in the input is added once.
            val rows = songs.map { (it as Song).id.toLong() }.distinct().filter { it !in present }.map { id ->
                ContentValues(2).apply {
                    put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id)
                    put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++)
                }
            }
            val added = context.contentResolver.bulkInsert(uri, rows.toTypedArray())
            if (showToast) {
                // added is the count bulkInsert reports; when all songs were already present it is
                // 0, and the toast and the event still follow.
                Toast.makeText(context, context.getString(R.string.added_to_playlist, added), Toast.LENGTH_SHORT).show()
            }
            EventBus.getDefault().post("plylstcgd")
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
}
