/*
 * File jobs that also keep the audio and video MediaStore tables in step. Deletion and renaming
 * each update both tables, and any resolver error is printed and swallowed, so run's result
 * reflects only what happened on disk.
 */
package app.files.operations

import android.content.ContentValues
import android.content.Context
import android.provider.MediaStore
import java.io.File

/**
 * A file job that FileCommandRunner runs off the main thread; run() is true when it fully
 * succeeded. MediaStore rows of the files it touches are kept in step (the context may be null,
 * then only the files change).
 */
abstract class FileOperation {
    abstract fun run(context: Context?): Boolean

    protected val mediaUris = listOf(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
}

/** Deletes [files] (folders with their contents); [first] is the one the dialog names. */
class DeleteOperation(val first: File, val files: List<File>) : FileOperation() {
    override fun run(context: Context?): Boolean {
        var ok = true
        for (file in files) {
            // The delete is evaluated first, so every file is attempted; with ok first, one
            // failure would skip the rest.
            ok = file.deleteRecursively() && ok
            for (uri in mediaUris) {
                try {
                    // Matches the path itself and, for a folder, every row under it: "/m/a" hits
                    // "/m/a" and "/m/a/x.mp3" but not "/m/ab".
                    context?.contentResolver?.delete(uri, MediaStore.MediaColumns.DATA + "=? OR " +
                            MediaStore.MediaColumns.DATA + " LIKE ?", arrayOf(file.absolutePath, file.absolutePath + "/%"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        return ok
    }
}

/** Renames [file] to [newName] in the same folder. */
class RenameOperation(val file: File, val newName: String) : FileOperation() {
    override fun run(context: Context?): Boolean {
        val target = File(file.parentFile, newName)
        // On failure, nothing in the store is touched.
        if (!file.renameTo(target)) return false
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DATA, target.absolutePath)
            put(MediaStore.MediaColumns.DISPLAY_NAME, newName)
            // "song.mp3" gives the title "song".
            put(MediaStore.MediaColumns.TITLE, target.nameWithoutExtension)
        }
        for (uri in mediaUris) {
            try {
                context?.contentResolver?.update(uri, values, MediaStore.MediaColumns.DATA + "=?", arrayOf(file.absolutePath))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return true
    }
}
