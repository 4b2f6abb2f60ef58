/*
 * Replaces the last-played entry (type 4) in the folders list with the one stored in LibraryPrefs.
 * The work runs on the IO dispatcher, and the new list is assigned on the Main dispatcher. Nothing
 * changes if the preference is off, nothing is stored, folders has no value, or the stored file no
 * longer exists.
 */
package app.video.viewmodel

import android.content.Context
import app.filebrowser.PreferenceUtils
import app.settings.LibraryPrefs
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import vqp.cod.live.video.model.Foldertype
import vqp.cod.live.video.model.ObjLastPlayed

suspend fun VideoViewModel.updateLastPlayedCoroutine(context: Context) {
    withContext(Dispatchers.IO) {
        try {
            val prefs = PreferenceUtils.getInstance(context)
            val showRecentVideoPref = prefs.isLastPlayedEnabled
            if (!showRecentVideoPref)  return@withContext
            // LibraryPrefs is created here the first time it is needed.
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(context)
            }
            val featureObject: ObjLastPlayed? =
                LibraryPrefs.instance!!.getLastPlayed()
            if (featureObject != null) {
                val oldData: ArrayList<Foldertype>? =
                    folders.value?.let {
                        // Edits go to a copy, so the current list is never changed in place.
                        ArrayList(
                            it
                        )
                    }
                if (oldData != null) {
                    // type 4 is the last played entry
                    folders.value?.let { folders ->
                        folders
                            .filter { folder -> folder.type == 4 }
                            .forEach { oldData.remove(it) }
                    }
                    // Check for last played video existence before adding
                    val file = File(featureObject.path)
                    // If the file is missing, the copy without its type-4 entries is dropped, so
                    // folders keeps its old entry.
                    if (file.exists()) {
                        oldData.add(Foldertype(4, featureObject))
                        withContext(Dispatchers.Main) {
                            folders.value = oldData
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception is printed and swallowed, so the caller never sees a failure.
            e.printStackTrace()
        }
    }
}
