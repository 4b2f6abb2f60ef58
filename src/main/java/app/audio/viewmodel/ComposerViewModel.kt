/*
 * Builds a list of composers with their song counts from the MediaStore audio table. loadComposers
 * limits rows to music, optionally above a minimum duration and outside excluded folders. It
 * queries only the composer column, sorted by composer, and then collapses runs of equal names
 * into counts. The list is returned rather than stored, and the reload extension posts it to
 * composers. A failed query yields an empty list.
 */
package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.filebrowser.PreferenceUtils
import app.filebrowser.SongActions
import app.filebrowser.model.NamedCount

class ComposerViewModel : ViewModel() {
    val composers = MutableLiveData<ArrayList<NamedCount>>()
    var selectedIds = ArrayList<Int>()

    fun loadComposers(context: Context): ArrayList<NamedCount> {
        val projection = arrayOf(MediaStore.Audio.Media.COMPOSER)
        val selection = StringBuilder()
        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)
        // With a minimum of 30000 the clause becomes is_music != 0 AND duration > 30000; a minimum
        // of zero or less skips the duration test.
        selection.append(MediaStore.Audio.Media.IS_MUSIC + " != 0")
        if (minDuration > 0) {
            selection.append(" AND " + MediaStore.Audio.Media.DURATION + " > " + minDuration)
        }
        SongActions.appendExcludedFolders(context, selection)

        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val list = ArrayList<NamedCount>()
        val c = try {
            context.contentResolver?.query(
                uri, projection,
                selection.toString(), null,
                MediaStore.Audio.Media.COMPOSER
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        c?.use {
            var last: String? = null
            // true while the current group has not been added to the list yet
            var exists = false
            var count = 0
            val composerColumn = c.getColumnIndexOrThrow(MediaStore.Audio.Media.COMPOSER)
            if (c.moveToFirst()) {
                last = c.getString(composerColumn)
                do {
                    val current = c.getString(composerColumn)

                    // Rows with a null composer are skipped. For A, A, B the loop adds (A, 2) on
                    // reaching B, then adds (B, 1) after the loop.
                    if (current != null) {
                        if (last == null)
                            last = current

                        if (last == current) {
                            exists = true
                            count++
                        } else {
                            list.add(NamedCount(last, count))
                            exists = true
                            count = 1
                            last = current
                        }
                    }
                } while (c.moveToNext())

                // exists stays false only when every row's composer was null.
                if (exists) {
                    list.add(NamedCount(last, count))
                }
            }
        }
        return list
    }
}
