/*
 * When invoked, plays the songs of an ItemPage as a no-argument function. The scope supplies the
 * fragment's context and the file whose folder is scanned first. page must not be null when it
 * runs.
 */
package app.audio.fragment

import app.audio.settings.MusicPlayerRemote
import app.filebrowser.SongActions
import app.filebrowser.model.ItemPage

class PlayFileLambda(
    private val scope: PlayFileScope,
    private val page: ItemPage?
) : Function0<Unit> {
    override fun invoke() {
                        // A position of -1 first scans the folder of the file item; playback then
                        // starts with the same list and position in both cases.
                        if (page!!.position == -1) {
                            SongActions.scanAudioFilesInFolder(
                                scope.fragment.requireContext(),
                                scope.fileItem.file
                            )
                        }
                        // The true argument starts playback at once.
                        MusicPlayerRemote.play(page.items, page.position,true)
                    }
}
