package app.audio.fragment

import app.audio.settings.AppSettings
import app.filebrowser.SongActions
import app.filebrowser.model.ItemPage

class DeleteFileLambda(
    private val callback: DeleteFileScope,
    private val item: ItemPage?
) : Function0<Unit> {
    override fun invoke() {
                        // A position of -1 first scans the folder of the file item; playback then
                        // starts with the same list and position in both cases.
                        if (item!!.position == -1) {
                            SongActions.scanAudioFilesInFolder(
                                callback.fragment.requireContext(),
                                callback.fileItem.file
                            )
                        }
                        AppSettings.play(item.items, item.position,true)
                    }
}
