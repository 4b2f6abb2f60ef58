/*
 * On click, restores the last playlist saved as JSON under "lastplylst" and plays its paths,
 * passing the last-played position and false to MediaUtils.playVideos.
 */
package app.video.folders

import android.view.View
import app.settings.LastPlaylistTypeToken
import app.settings.LibraryPrefs
import app.util.MediaUtils
import com.google.gson.Gson
import vqp.cod.live.video.model.ObjLastPlayed
import vqp.cod.live.video.model.ObjLastPlaylist

class LastPlaylistClickListener(val view: View, val holder: VideoFolderAdapter.LastPlayedViewHolder, val lastPlayed: ObjLastPlayed) : View.OnClickListener {
    override fun onClick(v: View) {
        val ctx = view.context
        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(ctx)
        }
        val libraryPrefs = LibraryPrefs.instance!!
        var lastPlaylist: ObjLastPlaylist? = null
        try {
            val gson = Gson()
            val string = libraryPrefs.prefs.getString("lastplylst", "")
            // An empty stored value means no playlist was saved, so parsing is skipped and nothing
            // plays.
            if (string != "") {
                lastPlaylist = gson.fromJson<ObjLastPlaylist>(string, LastPlaylistTypeToken().type)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (lastPlaylist != null) {
            MediaUtils.playVideos(view.context, lastPlaylist.paths, lastPlayed.position, false)
        }
    }
}
