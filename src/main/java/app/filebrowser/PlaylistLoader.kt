package app.filebrowser

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.Parcelable
import android.provider.MediaStore
import android.widget.Toast
import app.filebrowser.model.Song
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R

/**
 * MediaStore audio playlists: listing, creating, adding songs. Changes are announced with the
 * EventBus message "plylstcgd", on which the playlist screens reload.
 */
object PlaylistLoader {

    /** Playlists matching [selection]: column 0 the id, column 1 the name, by name. */
    @JvmStatic
    fun queryPlaylists(context: Context, selection: String?, args: Array<String>?): Cursor? = try {
        context.contentResolver.query(
            MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME),
            selection, args, MediaStore.Audio.Playlists.NAME
        )
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Creates a playlist; its id, or -1 when it could not be made. */
    @JvmStatic
    fun createPlaylist(context: Context, name: String): Int {
        val values = ContentValues()
        values.put(MediaStore.Audio.Playlists.NAME, name)
        val uri = try {
            context.contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        EventBus.getDefault().post("plylstcgd")
        return uri?.lastPathSegment?.toIntOrNull() ?: -1
    }

    /** Appends the songs among [songs] to the end of the playlist. */
    @JvmStatic
    fun addToPlaylist(context: Context, songs: List<Parcelable>, playlistId: Int, showToast: Boolean) {
        if (playlistId < 0) return
        val uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId.toLong())
        val resolver = context.contentResolver
        var order = resolver.query(uri, arrayOf(MediaStore.Audio.Playlists.Members.PLAY_ORDER), null, null, null)
            ?.use { it.count } ?: 0
        var added = 0
        for (song in songs.filterIsInstance<Song>()) {
            val values = ContentValues()
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, song.id)
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++)
            if (resolver.insert(uri, values) != null) added++
        }
        if (showToast) {
            Toast.makeText(context, context.resources.getString(R.string.songs_added_to_playlist, added), Toast.LENGTH_SHORT).show()
        }
        EventBus.getDefault().post("plylstcgd")
    }
}
