/*
 * Binds a song list to an action item click so the action can run later, on whatever thread calls
 * it, through SongActions.performAction.
 */
package app.playlist.details

import app.filebrowser.SongActions
import app.filebrowser.model.Song as Track
import java.util.ArrayList

/**
 * As a `() -> Unit` it can be passed wherever a plain callback is expected. Each call runs the
 * holder's item action on the given songs.
 */
class PlaylistSongsAction(val holder: ActionItemClick, val songs: ArrayList<Track>) : () -> Unit {
    override fun invoke() {
        SongActions.performAction(holder.adapter.context, holder.item.itemId, songs)
    }

}
