/*
 * Scans the editor's output directory for audio files and returns their absolute paths, newest
 * first, as a new list on each call to loadAudioFiles.
 */
package app.audio.cutter

import java.io.File
import java.util.Locale
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import vqp.cod.live.audio.cutter.AudioEditorActivity

class MusicTrimmedFragViewModel : ViewModel() {

    private var _files: ArrayList<String> = arrayListOf()

    val files = MutableLiveData<ArrayList<String>>()

    /**
     * Returns the paths of readable non-directory files in outputDir whose names end with a
     * listed audio extension, newest modified first.
     */
    fun loadAudioFiles(): ArrayList<String> {
        val audioFiles: ArrayList<String> = ArrayList(27)
        // listFiles gives null when the directory is missing or unreadable; that case counts as
        // empty, so an empty list comes back.
        val dirFiles: Array<File> = AudioEditorActivity.outputDir.listFiles() ?: emptyArray()
        return if (dirFiles.isEmpty()) {
            audioFiles
        } else {
            if (dirFiles.size > 1) {
                // Sorting before filtering keeps the result newest first, because paths are
                // appended in this order.
                dirFiles.sortWith(ModifiedTimeComparator())
            }
            for (file in dirFiles) {
                if (file.canRead() && !file.isDirectory) {
                    val fileName = file.name
                    val extensions = arrayOf(".mp3", ".ogg", ".wav", ".aac", ".amr", ".m4a")
                    var isAudioFile = false
                    try {
                        val locale: Locale = Locale.getDefault()
                        // Lowercasing makes the match ignore case: "Clip.M4A" becomes "clip.m4a",
                        // ends with ".m4a", and so is added.
                        val lowerName = fileName.lowercase(locale)
                        for (extension in extensions) {
                            if (lowerName.endsWith(extension)) {
                                isAudioFile = true
                                break
                            }
                        }
                    } catch (e: Exception) {
                        // A failure here only logs, and the file is left out because isAudioFile
                        // is still false.
                        e.printStackTrace()
                    }
                    if (isAudioFile) {
                        audioFiles.add(file.absolutePath)
                    }
                }
            }
            audioFiles
        }
    }

}
