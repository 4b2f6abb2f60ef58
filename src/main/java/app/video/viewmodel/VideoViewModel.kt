/*
 * Builds the list of video-folder entries the UI shows and publishes it through LiveData, doing
 * all preference, MediaStore and file work on the IO dispatcher inside viewModelScope. reload
 * assembles an optional recent-videos entry, an optional last-played entry and the folders from
 * MediaUtils.getVideoFolders, caches that list with LibraryPrefs.saveFolderList, then posts it.
 * loadHeavy builds the same list, but while the load_vid_mediastore flag is true it first scans
 * MediaStore itself, publishes that interim list, clears the flag and waits a second.
 * LibraryPrefs.instance is a shared, lazily created object that is null-checked before each use.
 */
package app.video.viewmodel

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.PreferenceUtils
import app.settings.LibraryPrefs
import app.util.MediaUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import vqp.cod.live.video.model.Folder
import vqp.cod.live.video.model.Foldertype

class VideoViewModel : ViewModel() {

    /**
     * Holds the latest published list, whose first entries can be the recent-videos and
     * last-played items. It is set with postValue from IO and with value only after switching to
     * Main.
     */
    val folders = MutableLiveData<ArrayList<Foldertype>>()

    /**
     * Starts as true so observers see a loading state before any list arrives. Either method sets
     * it to false only after posting its final list.
     */
    var isLoading = MutableLiveData<Boolean>().apply { value = true }

    var excludedIds = arrayListOf<Int>()

    /** Tải lại danh sách thư mục video */
    fun reload(context: Context) {
        // The coroutine is cancelled with the ViewModel, and withContext(IO) keeps the blocking
        // preference, MediaStore and File calls off the main thread.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // The key_shownewvid flag defaults to false. So without a stored value no
                // recent-videos entry is built, and 10 is the count passed to getRecentVideos.
                val newestVideo = if (PreferenceUtils.getInstance(context).prefs.getBoolean("key_shownewvid", false)) {
                    MediaUtils.getRecentVideos(context, 10)
                } else null

                val folders = arrayListOf<Foldertype>()
                if (newestVideo != null) folders.add(Foldertype(5, newestVideo))

                if (PreferenceUtils.getInstance(context).isLastPlayedEnabled()) {
                    // LibraryPrefs.instance is created here with the given context only if no
                    // instance exists yet. Otherwise the existing one is reused.
                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(context)
                    }
                    val lastPlayed = LibraryPrefs.instance!!.getLastPlayed()
                    // A last-played entry whose file has been deleted is dropped rather than
                    // listed.
                    if (lastPlayed != null && File(lastPlayed.path).exists()) {
                        folders.add(Foldertype(4, lastPlayed))
                    }
                }

                // Build danh sách thư mục và cache lại
                val fastFolders = MediaUtils.getVideoFolders(context, false)
                // Resulting order: recent-videos entry, then last-played entry, then the folders
                // in the order getVideoFolders returns them.
                folders.addAll(fastFolders)
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                // The cached copy includes the leading recent and last-played entries, not just
                // the folders.
                LibraryPrefs.instance!!.saveFolderList(folders, false)

                // Cập nhật LiveData trên Main thread
                this@VideoViewModel.folders.postValue(folders)
                // Posted after folders, so by the time loading reads false a list has been posted.
                isLoading.postValue(false)
            }
        }
    }

    /** Quét MediaStore một lần (theo cờ load_vid_mediastore), sau đó tải danh sách thư mục */
    fun loadHeavy(context: Context) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                // 1. Danh sách nhanh trước
                val newestVideo = if (PreferenceUtils.getInstance(context).prefs.getBoolean("key_shownewvid", false)) {
                    MediaUtils.getRecentVideos(context, 10)
                } else null

                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                val scanKey = "load_vid_mediastore"
                // Defaults to true, so the first call ever runs the scan. It is written back as
                // false below, so later calls skip this block while the stored value stays false.
                val shouldHeavyScan = LibraryPrefs.instance!!.prefs.getBoolean(scanKey, true)
                if (shouldHeavyScan) {
                    // This interim list never contains a last-played entry. Only the second pass
                    // adds one.
                    val fastFolders = arrayListOf<Foldertype>()
                    if (newestVideo != null) fastFolders.add(Foldertype(5, newestVideo))
                    val items = arrayListOf<Foldertype>()

                    var cursor: Cursor? = null
                    try {
                        val projection = arrayOf(
                            MediaStore.Video.Media.BUCKET_ID,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                            MediaStore.Video.Media.DATE_TAKEN,
                            MediaStore.Video.Media.DATA
                        )
                        // Every video row; the loop below keeps the first row of each bucket
                        // (MediaStore refuses a GROUP BY in the selection).
                        cursor = context.contentResolver?.query(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            projection,
                            null,
                            null,
                            MediaStore.Video.Media.BUCKET_DISPLAY_NAME + " COLLATE NOCASE "
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        cursor = null
                    } catch (e: Throwable) {
                        e.printStackTrace()
                        cursor = null
                    }

                    try {
                        // use closes the cursor even if the loop throws.
                        cursor?.use {
                            if (it.moveToFirst()) {
                                val columnIndex = it.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)
                                val dateIndex = it.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN)
                                val dataIndex = it.getColumnIndex(MediaStore.Video.Media.DATA)
                                val bucketIdIndex = it.getColumnIndex(MediaStore.Video.Media.BUCKET_ID)
                                // Bucket ids already turned into items. Rows arrive sorted by
                                // name, and add returns false for a repeat, so only the first
                                // qualifying row per bucket counts. For example, rows A(bucket 1),
                                // B(bucket 1), C(bucket 2) give two items, from A and C. A row
                                // with an empty name does not mark its bucket.
                                val buckets = HashSet<String?>()

                                do {
                                    val name = it.getString(columnIndex)
                                    val dateTaken = it.getLong(dateIndex)
                                    val data = it.getString(dataIndex)
                                    val bucketId = it.getString(bucketIdIndex)

                                    if (!name.isNullOrEmpty() && buckets.add(bucketId)) {
                                        var parentPath: String? = null
                                        var folderSize = 0L
                                        try {
                                            val file = File(data)
                                            // folderSize is the length of that single video file,
                                            // not of the whole folder. It stays 0 if the file is
                                            // missing.
                                            if (file.exists()) folderSize = file.length()
                                            parentPath = file.parent
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }

                                        // Each kept bucket costs two more MediaUtils lookups, so
                                        // scan time grows with the number of buckets.
                                        val videoCount = MediaUtils.countVideosInBucket(context, bucketId)
                                        val hasNew = MediaUtils.hasRecentVideos(context, bucketId)

                                        items.add(
                                            Foldertype(
                                                2,
                                                Folder(parentPath!!, videoCount, hasNew, dateTaken, folderSize)
                                            )
                                        )
                                    }
                                } while (it.moveToNext())
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    fastFolders.addAll(items)

                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(context)
                    }
                    // commit writes synchronously, so the flag is false before the interim list is
                    // published.
                    LibraryPrefs.instance!!.prefs.edit().putBoolean(scanKey, false).commit()
                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(context)
                    }
                    LibraryPrefs.instance!!.saveFolderList(fastFolders, false)
                    // Switches to Main so value can be set directly and the interim list shows at
                    // once.
                    withContext(Dispatchers.Main) {
                        folders.value = fastFolders // update nhanh lần 1
                    }
                    // Keeps the interim list on screen for one second before the full list below
                    // replaces it.
                    delay(1_000)
                }

                // 2. Sau đó build danh sách đầy đủ rồi update lần 2
                val heavyFolders = arrayListOf<Foldertype>()
                // From here the method builds the same list as reload, and runs whether or not the
                // scan happened.
                if (newestVideo != null) heavyFolders.add(Foldertype(5, newestVideo))

                if (PreferenceUtils.getInstance(context).isLastPlayedEnabled()) {
                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(context)
                    }
                    val lastPlayed = LibraryPrefs.instance!!.getLastPlayed()
                    if (lastPlayed != null && File(lastPlayed.path).exists()) {
                        heavyFolders.add(Foldertype(4, lastPlayed))
                    }
                }

                val fullList = MediaUtils.getVideoFolders(context, false)
                heavyFolders.addAll(fullList)
                if (LibraryPrefs.instance == null) {
                    LibraryPrefs.instance = LibraryPrefs(context)
                }
                LibraryPrefs.instance!!.saveFolderList(heavyFolders, false)
                // Overwrites the interim list, if one was set, with the full list.
                folders.postValue(heavyFolders)
                isLoading.postValue(false)
            }
        }
    }
}
