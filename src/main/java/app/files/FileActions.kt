/*
 * File helpers: confirmation dialogs that delete or rename files through the command runner from
 * PlayerHelpers.fileCommandRunner, plus path and external-storage utilities. Both dialogs finish
 * by posting the "filedel" string on the default EventBus after a short delay, as a signal to
 * listeners. The delete dialog runs its command inside an AsyncTask, while the rename dialog
 * submits its operation directly from the button handler. buildDeleteMessage, getNameFromPath and
 * getFileExtension supply the dialogs' text, and findStorageRoot builds on
 * getExternalStorageRoots.
 */
package app.files

import android.app.Activity
import android.content.Context
import android.os.AsyncTask
import android.widget.EditText
import android.widget.Toast
import app.filebrowser.FileUtils
import app.files.operations.DeleteOperation
import app.files.operations.RenameOperation
import app.files.runner.FileTask
import app.files.runner.RenameCallback
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections

object FileActions {

    fun showDeleteDialog(context: Context, paths: ArrayList<String>?) {
        // Null or empty lists return before any dialog is built, which also guarantees that
        // fileList[0] exists further down.
        if (paths == null || paths.isEmpty()) return
        val builder = MaterialAlertDialogBuilder(context)
        builder.setTitle(context.getString(R.string.delete))
        builder.setMessage(String.format(context.getString(R.string.delete_desc), buildDeleteMessage(context, paths)))
        builder.setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
            val fileList = paths.map { File(it) }

            object : AsyncTask<Any?, Any?, Any?>() {
                override fun doInBackground(vararg objects: Any?): Any? {
                    val commandRunner = app.util.PlayerHelpers.fileCommandRunner(context)
                    // DeleteOperation receives the first file plus the whole list, and the call
                    // runs on the AsyncTask's worker thread.
                    commandRunner.execute(FileTask(context), DeleteOperation(fileList[0], fileList))
                    return null
                }

                override fun onPostExecute(result: Any?) {
                    super.onPostExecute(result)
                    // onPostExecute runs on the main thread, and "filedel" is posted 600 ms later.
                    app.util.Helpers.delayed(600) { EventBus.getDefault().post("filedel") }
                }
            }.execute()
        }
        builder.setNegativeButton(context.getString(android.R.string.cancel)) { _, _ -> }
        builder.show()
    }

    fun showRenameDialog(context: Context, path: String?) {
        val builder = MaterialAlertDialogBuilder(context)
        val filename = getNameFromPath(path)
        builder.setTitle(context.getString(R.string.rename))
        val layoutInflater = (context as Activity).layoutInflater
        val inputEditView = layoutInflater.inflate(R.layout.lay_edittext, null)
        val nameInput = inputEditView.findViewById<EditText>(R.id.playlist_name)
        val ext = getFileExtension(filename)
        // The field shows the name without its extension, e.g. "Clip.MKV" is shown as "Clip"; the
        // extension is re-appended when OK is pressed.
        nameInput.setText(if (ext != null) filename.substring(0, filename.lastIndexOf(".")) else filename)
        builder.setView(inputEditView)
        builder.setPositiveButton(context.getString(android.R.string.ok)) { _, _ ->
            var name = nameInput.text.toString()
            val file = File(path)
            // ext was lowercased by getFileExtension, so "Clip" edited to "Scene" is saved as
            // "Scene.mkv".
            if (ext != null) name += ".$ext"
            // A sibling in the parent directory with the same final name aborts with a toast
            // instead of renaming.
            if (File(file.parent, name).exists()) {
                Toast.makeText(context, R.string.already_avail, Toast.LENGTH_SHORT).show()
            } else {
                // With empty input nothing is run and the dialog simply closes.
                if (nameInput.text.isNotEmpty()) {
                    app.util.PlayerHelpers.fileCommandRunner(context).execute(RenameCallback(context),
                            RenameOperation(file, name))
                    // The toast and the "filedel" event are posted 500 ms after submission,
                    // without waiting on the operation's result.
                    app.util.Helpers.delayed(500) {
                        Toast.makeText(context, R.string.file_renamed, Toast.LENGTH_SHORT).show();EventBus.getDefault().post("filedel")
                    }
                }
            }
        }
        builder.setNegativeButton(context.getString(android.R.string.cancel)) { _, _ -> }
        builder.show()
    }

    /**
     * Deletes children depth-first before the entry itself and reports whether every delete
     * succeeded.
     */
    fun deleteRecursively(fileOrDirectory: File): Boolean {
        var res = true
        // listFiles gives null when the entry is not a directory or cannot be listed, so such an
        // entry goes straight to its own delete.
        val fileArray: Array<File>? = fileOrDirectory.listFiles()

        fileArray?.let {
            if (it.isNotEmpty()) {
                for (child in it) {
                    // The non-short-circuit and keeps deleting the remaining children after a
                    // failure, and a child that no longer exists counts as deleted.
                    res = res and if (child.isDirectory) deleteRecursively(child) else !child.exists() || child.delete()
                }
            }
        }

        return (res) and (!fileOrDirectory.exists() || fileOrDirectory.delete())
    }

    /**
     * Returns the roots of secondary external volumes, derived from each app-specific files
     * directory.
     */
    fun getExternalStorageRoots(context: Context): List<String> {
        val files = context.getExternalFilesDirs(null)
        val primaryExternalStorage = context.getExternalFilesDir(null)
        val result = mutableListOf<String>()
        for (file in files) {
            // Null entries, which stand for unavailable volumes, and the primary directory are
            // skipped, so the primary volume is never returned.
            if (file == null || file == primaryExternalStorage) continue
            val path = file.absolutePath
            val androidDataIndex = path.lastIndexOf("/Android/data")
            if (androidDataIndex >= 0) {
                // Example: /storage/ABCD-1234/Android/data/pkg/files yields /storage/ABCD-1234;
                // paths without /Android/data are dropped.
                var root = file.absolutePath.substring(0, androidDataIndex)
                try {
                    // If canonicalization fails, the raw prefix is kept.
                    root = File(root).canonicalPath
                } catch (e: IOException) {
                    // ignore
                }
                result.add(root)
            }
        }
        return Collections.unmodifiableList(result)
    }

    fun getFileExtension(filePath: String?): String? {
        if (filePath == null) return null
        var ext: String? = null
        val i = filePath.lastIndexOf('.')
        // i > 0 excludes names that start with a dot: ".nomedia" gives null, "a.MP4" gives "mp4",
        // and a trailing dot gives "".
        if (i > 0) ext = filePath.substring(i + 1).lowercase()
        return ext
    }

    fun findStorageRoot(file: File, context: Context): String? {
        val path = try {
            file.canonicalPath
        } catch (e: IOException) {
            return null
        } catch (e: SecurityException) {
            return null
        }
        // The match is a plain string prefix against canonical roots, so files on primary storage
        // return null because that root is excluded.
        for (storageRoot in getExternalStorageRoots(context)) {
            if (path.startsWith(storageRoot)) return storageRoot
        }
        return null
    }

    fun getNameFromPath(path: String?): String {
        if (path == null) return ""
        // With no slash, lastIndexOf returns -1 and the whole string is returned; "/a/b.txt" gives
        // "b.txt".
        return path.substring(path.lastIndexOf('/') + 1)
    }

    /**
     * Creates a list of all included files, if the given `file`
     * denotes a folder.
     *
     * @param file name of folder or file
     * @return list of all included file paths
     */
    fun listFilePaths(file: File): List<String> {
        val filePaths = mutableListOf<String>()
        // Directories are expanded by FileTree.collectFilePaths into this same list, and a plain
        // file contributes only its absolute path.
        if (file.isDirectory) FileTree.collectFilePaths(filePaths, file)
        else filePaths.add(file.absolutePath)
        return filePaths
    }

    fun buildDeleteMessage(context: Context, paths: ArrayList<String>?): String? {
        if (paths == null) return null
        val count = paths.size
        if (count < 1) return null

        val message = StringBuilder()
        if (count > 1) {
            // The count header appears only when there is more than one path.
            message.append("(").append(count).append(" ").append(context.getString(R.string.files)).append(")")
        }

        for (i in 0 until count) {
            val src = File(paths[i])
            if (src.exists()) {
                message.append(System.getProperty("line.separator"))
                var name = src.name
                // Names containing the "@__@" marker are passed through FileUtils.decodeBase64Url
                // before display.
                if (name.contains("@__@")) {
                    name = FileUtils.decodeBase64Url(name)
                }
                // Numbering uses the original index, so with three paths and the second one
                // missing, the lines read 1 and 3 under a header of 3.
                message.append(i + 1).append(". ").append(name)
            }
        }
        return message.toString()
    }
}
