/*
 * Scans a directory through the FileScanner provider into one flat list of root folders, folders
 * and media files. It then looks up duration, width and height for the non-folder entries in the
 * MediaStore video table. reload runs both steps on the IO dispatcher and posts the list to videos
 * only after the details map is filled, so observers can read detailsByPath for the posted items.
 */
package app.video.viewmodel

import android.content.Context
import android.provider.MediaStore
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.FileScanner
import app.filebrowser.model.FileItem
import app.filebrowser.model.FileListing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vqp.cod.live.video.model.videodet

class VideoFolderViewModel : ViewModel() {

    val videos = MutableLiveData<ArrayList<FileItem>>()
    /**
     * Must be set before reload; while it is null, collectItems returns an empty list.
     */
    var provider: FileScanner? = null
    /**
     * Keyed by String.hashCode of the MediaStore DATA path, so a lookup must hash the item's path
     * the same way; entries build up across reloads, since nothing in this class clears the map.
     */
    val detailsByPath= HashMap<Int, videodet>()

    var pendingIds: ArrayList<Int> = ArrayList()
    fun collectItems(context: Context): ArrayList<FileItem> {
        val folder: FileListing? = provider?.scanDirectory()
        val out: ArrayList<FileItem> = ArrayList()
        folder?.let {
            // The result order is root folders first, then folders, then media files.
            out.addAll(it.rootFolders)
            out.addAll(it.folders)
            out.addAll(it.mediaFiles)
        }
        return out
    }
    fun reload(context: Context, forceRefresh: Boolean) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    val items: ArrayList<FileItem> = collectItems(context)
                    loadDetails(context, items)
                    videos.postValue(items)
                } catch (e: Exception) {
                    // A failed reload leaves the current list unchanged
                }
            }
        }
    }
    internal fun loadDetails(context: Context, items: ArrayList<FileItem>) {
        try {
            // Collect file paths from all items, skipping folders
            val rawPaths = ArrayList<String>()
            for (item in items) {
                if (!item.isFolder) rawPaths.add(item.path())
            }

            // A list holding only folders has nothing to query.
            if (rawPaths.size < 1) return

            // Build WHERE IN (...) queries to fetch only needed rows, 500 paths a query to stay
            // under SQLite's bound-argument limit
            for (chunk in rawPaths.chunked(500)) {
                val count = chunk.size
                val args = chunk.toTypedArray()

                val placeholders = ArrayList<String>()
                // One ? per path keeps the placeholders and args the same length; 1200 paths split
                // into chunks of 500, 500 and 200, which gives three queries.
                for (j in 0 until count) placeholders.add("?")

                val selection = MediaStore.Video.Media.DATA + " IN (" + TextUtils.join(",", placeholders) + ")"
                val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                val proj = arrayOf(MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DURATION,
                    MediaStore.Video.Media.WIDTH,
                    MediaStore.Video.Media.HEIGHT
                )

                val cursor = context.contentResolver.query(uri, proj, selection, args, null)
                // A null cursor returns from the whole method, so any later chunks are not
                // queried.
                if (cursor == null) return
                if (cursor.moveToFirst()) {
                    val total = cursor.getCount()
                    val colPath = cursor.getColumnIndex(MediaStore.Video.Media.DATA)
                    val colDur = cursor.getColumnIndex(MediaStore.Video.Media.DURATION)
                    val colH = cursor.getColumnIndex(MediaStore.Video.Media.HEIGHT)
                    val colW = cursor.getColumnIndex(MediaStore.Video.Media.WIDTH)

                    var i = 0
                    while (i < total) {
                        // DATA is read with !!, so a row with a null path throws, and the outer
                        // catch ends the load with only the details stored so far.
                        val key = cursor.getString(colPath)!!.hashCode()
                        val duration = cursor.getString(colDur)
                        val height = cursor.getString(colH)
                        val width = cursor.getString(colW)

                        // Store only if all relevant fields exist
                        if (duration != null && height != null && width != null) {
                            detailsByPath[key] = videodet(duration, width, height)

                        }
                        // The loop advances by hand and is bounded by the row count read at the
                        // start, not by the result of moveToNext.
                        cursor.moveToNext()
                        i++
                    }
                }
                cursor.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


}
