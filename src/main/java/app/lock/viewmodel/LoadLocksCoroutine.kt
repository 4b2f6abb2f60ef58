/*
 * Moves files into or out of a locked state, then reports the outcome on the view model. With lock
 * true, each path in storage is renamed into a subfolder of FileUtils.markerFilePath, using
 * Base64Url-encoded folder and file names plus a ".@__@" suffix. The new-path-to-original mapping
 * goes into the "locks" preferences, and paths outside storage are collected. With lock false,
 * paths under FileUtils.externalDirectory are renamed back to their stored original, or to a
 * decoded name in a restore folder. If any paths were collected, a second pass hands them to
 * Fpu.protect, and that pass can stop early with a false result.
 */
package app.lock.viewmodel

import android.content.Context
import android.os.Environment
import app.filebrowser.FileUtils
import app.files.LockFiles
import app.lock.Fpu
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import java.io.File
import java.util.Random
import kotlin.jvm.internal.Ref

fun loadLocks(viewModel: LockVideoViewModel, lock:Boolean, context: Context,
              paths: ArrayList<String?>?, finished: Ref.BooleanRef) {
    // fpuPaths holds only the paths the rename pass did not handle; null or empty skips the second
    // pass and the result becomes true.
    val fpuPaths = if(lock) {
        if (paths == null || paths.isEmpty())
            null
        else {
            val spEdit = context.getSharedPreferences("locks", Context.MODE_PRIVATE).edit()
            // paths that are not in storage are collected instead of being moved
            val files = ArrayList<String>()
            for (locked in paths) {
                if (locked == null)
                    continue

                if (!FileUtils.isInStorage(locked)) {
                    files.add(locked)
                    continue
                }

                val sourceFile = File(locked)
                val parent = sourceFile.parentFile
                // Only the immediate parent folder's name is kept, so files from folders with the
                // same name share one subfolder.
                val parentName = FileUtils.encodeBase64Url(parent.name)

                val sb = StringBuilder()
                val newParent = File(sb.append(FileUtils.markerFilePath)
                    .append(File.separator)
                    .append(parentName).toString())

                if (!newParent.exists())
                    newParent.mkdirs()

                val newFile = File(newParent, File.separator + FileUtils.encodeBase64Url(sourceFile.name) + ".@__@")
                val clashes = newFile.exists()
                // On a clash, a number from 1000 to 900810 (nextInt(899811) yields 0..899810) is
                // prefixed to the name before encoding; this second name is not checked again.
                val newName = if (clashes)
                    File.separator + FileUtils.encodeBase64Url(
                        (Random().nextInt(899811) + 1000).toString() + sourceFile.name) + ".@__@"
                else
                    newFile.name

                val file = File(newParent, newName)

                sourceFile.renameTo(file)

                // The key is the hidden file's absolute path and the value is the original path;
                // the unlock branch reads it back by that same key.
                spEdit.putString(file.absolutePath, locked).apply()
            }

            // LockFiles receives the whole input list, including nulls and the paths left for the
            // second pass.
            LockFiles.addAll(context, paths)

            files
        }
    }
    else {
        val preferences = context.getSharedPreferences("locks", Context.MODE_PRIVATE)
        ArrayList<String>().apply {
            if (paths != null && paths.size >= 1) {
                val restoreFolder = Environment.getExternalStorageDirectory().toString() + File.separator +
                        "0_" + context.getString(R.string.brand_name)

                for (locked in paths) {
                    if (locked == null)
                        continue

                    // Paths under externalDirectory and in storage are renamed back here; other
                    // in-storage paths are skipped, and paths outside storage go to the second
                    // pass.
                    if(locked.startsWith(FileUtils.externalDirectory)) {
                        if(!FileUtils.isInStorage(locked)) continue

                        val file = File(locked)
                        // the stored value is the original full path
                        val newFile = preferences.getString(locked, null)?.let { File(it) } ?: run {
                            val origName = FileUtils.decodeBase64Url(file.name.replace(".@__@".toRegex(), ""))

                            val newLoc = StringBuilder(restoreFolder)
                                .append(File.separator)
                                .append(origName).toString()

                            File(newLoc).let {
                                // If that name is taken, a number from 0 to 999999 is prefixed
                                // directly, e.g. 42 and "a.mp4" give "42a.mp4".
                                if (it.exists()) File(
                                    StringBuilder(restoreFolder)
                                        .append(File.separator)
                                        .append(Random().nextInt(1000000))
                                        .append(origName).toString()
                                ) else it
                            }
                        }

                        // A failure while creating the parent folders is only printed, and the
                        // rename is still attempted.
                        try {
                            val parent = newFile.parentFile
                            if (!parent.exists())
                                parent.mkdirs()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        file.renameTo(newFile)

                        LockFiles.add(context, newFile)
                    }
                    else if(!FileUtils.isInStorage(locked)) {
                        add(locked)
                    }
                }
            }
        }
    }

    // The second pass walks the full paths list again, skipping nulls and in-storage entries,
    // rather than iterating fpuPaths.
    if (!fpuPaths.isNullOrEmpty()) {
        // The Fpu is created once and kept on the view model, so later calls reuse it.
        if(viewModel.fpu == null)
            viewModel.fpu = Fpu(context)
        val fpu = viewModel.fpu!!

        finished.element = if(lock) {
            var result = true
            // paths is non-null here, because a non-empty fpuPaths in lock mode comes only from a
            // non-empty paths.
            if (paths!!.size >= 1) {
                val spEdit = context.getSharedPreferences("locks", Context.MODE_PRIVATE).edit()
                for (orig in paths) {
                    if (orig == null || FileUtils.isInStorage(orig))
                        continue

                    val file = File(orig)

                    if (file.exists()) {
                        // A missing "permission" preference shows the dialog and ends the whole
                        // loop with false.
                        if(fpu.prefs.getString("permission",null) == null) {
                            FileUtils.showDialogAsync(context)
                            result = false
                            break
                        }

                        val newName = FileUtils.encodeBase64Url(
                            (Random().nextInt(899811) + 1000).toString() + "_" + file.name) + ".@__@"
                        val code = fpu.protect(orig, newName)
                        // Only code 6 stores newName mapped to the original file name; the unlock
                        // pass looks this up by file name.
                        if (6 == code) {
                            spEdit.putString(newName, file.name).apply()
                        }

                        // Every code except 4 moves on to the next path; code 4 shows the dialog
                        // and ends with false.
                        if(4 != code) {
                            continue
                        }

                        FileUtils.showDialogAsync(context)
                        result = false
                        break
                    }
                }
                // paths are only recorded when no file stopped the loop
                if (result)
                    LockFiles.addAll(context, paths)
            }
            result
        }
        else {
            var result = true
            if (paths != null && paths.size >= 1) {
                val preferences = context.getSharedPreferences("locks", Context.MODE_PRIVATE)
                for (protectFile in paths) {
                    if (protectFile == null)
                        continue

                    if(FileUtils.isInStorage(protectFile)) {
                        continue
                    }

                    val file = File(protectFile)
                    if (file.exists()) {
                        if(fpu.prefs.getString("permission",null) == null) {
                            FileUtils.showDialogAsync(context)
                            result = false
                            break
                        }

                        // The stored original name is used if one exists; otherwise the suffix is
                        // stripped and the name decoded.
                        val name = preferences.getString(file.name, null)?:run {
                            FileUtils.decodeBase64Url(file.name
                                .replace(".@__@".toRegex(), ""))
                        }

                        if(4 == fpu.protect(protectFile, name)) {
                            FileUtils.showDialogAsync(context)
                            result = false
                            break
                        }

                        // The restored file is recorded in the same folder as the protected one,
                        // under the restored name.
                        LockFiles.add(context, File(file.parentFile, name))
                    }
                }
                // The "filedel" event is posted only when no path stopped the loop.
                if (result)
                    EventBus.getDefault().post("filedel")
            }
            result
        }
    }
    else
        finished.element = true


    viewModel.loaded = true
    // postValue delivers the result to observers on the main thread, whichever thread runs this
    // function.
    viewModel.resultLiveData.postValue(finished.element)
}
