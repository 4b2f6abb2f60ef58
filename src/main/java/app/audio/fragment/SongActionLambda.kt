package app.audio.fragment

import app.filebrowser.SongActions
import app.filebrowser.model.Song

class SongActionLambda(
    private val callback: ActionCallbackScope,
    private val songs: ArrayList<Song>
) : Function0<Unit> {
    /**
     * Applies the chosen menu action to the given songs, then finishes the action mode if one
     * is open.
     */
    override fun invoke() {
        SongActions.performAction(callback.fragment.requireContext(), callback.item.itemId, songs)
        callback.actionMode?.finish()
    }
}
