/*
 * Backs the video library: it queries MediaStore's external video table for files, folders and
 * details, sorts results by the sort codes LibraryPrefs gives each section, and runs the video
 * menu actions. Menu calls enter through performAction, performActionOnPaths or handleItemAction.
 * Folder actions first gather the folders' videos with collectVideos and extractPaths, then
 * dispatch by menu id to the player, playlist dialog, share chooser, file dialogs, or lock and
 * editor activities. Every MediaStore read goes through cursor(), which returns null on any
 * exception, so queries then yield no rows. Hidden folders are the paths in the database's exclude
 * table.
 */
package app.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.text.format.Formatter
import android.widget.ImageView
import androidx.core.content.FileProvider
import app.constants.FileTypes
import app.db.table.TableFolder
import app.db.table.TablePlaylistDetails
import app.files.FileActions
import app.media.video.ui.dialogs.PlaylistDialogs
import app.settings.LibraryPrefs
import app.thumbs.ThumbnailLoader
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nostra13.universalimageloader.core.ImageLoader
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase
import vqp.cod.live.video.activity.LockActivity
import vqp.cod.live.video.activity.VideoActivity
import vqp.cod.live.video.editor.activity.VideoEditorActivity
import vqp.cod.live.video.model.Folder
import vqp.cod.live.video.model.Foldertype
import vqp.cod.live.video.model.MediaWrapper
import vqp.cod.live.video.model.videodet
import java.io.File

/**
 * The video library's MediaStore queries and the actions of the video menus. Reached as
 * MediaUtils.x(), MediaUtils.instance.x() and MediaUtils.Companion.instance, all one object.
 */
open class MediaUtils {

    companion object : MediaUtils() {
        val instance: MediaUtils
            get() = this

        /**
         * Milliseconds in a day, 86,400,000, so getDaysAgoMillis(3) subtracts 259,200,000.
         */
        private const val DAY = 24L * 60 * 60 * 1000

        /**
         * Callers read these columns by index everywhere: 0 path, 1 size, 2 duration, 3 width, 4
         * height, 5 date added. Reordering them breaks every cursor loop.
         */
        private val PROJECTION = arrayOf(
            MediaStore.Video.Media.DATA, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DATE_ADDED
        )
    }

    /** Starts the player on the list at [startIndex]; [saveList] keeps it as the last playlist. */
    fun playVideos(context: Context, paths: ArrayList<String>?, startIndex: Int, saveList: Boolean) {
        if (paths.isNullOrEmpty()) return
        // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(Intent(context, VideoActivity::class.java)
            .putStringArrayListExtra(VideoActivity.EXTRA_PATHS, paths)
            .putExtra(VideoActivity.EXTRA_POSITION, startIndex)
            .putExtra(VideoActivity.EXTRA_SAVE_LIST, saveList)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Runs a video menu item on the videos at [paths] ([mode] is always 0). */
    fun handleItemAction(context: Context, actionId: Int, mode: Int, paths: ArrayList<String>?) {
        // Null or empty paths end here, so every branch below can read paths[0].
        if (paths.isNullOrEmpty()) return
        when (actionId) {
            R.id.action_play -> playVideos(context, paths, 0, true)
            R.id.action_addtoplaylist -> showAddToPlaylist(context, paths)
            R.id.action_send -> share(context, paths)
            // Rename, details, cut and to-audio act only on the first path, even when several are
            // passed.
            R.id.action_rename -> FileActions.showRenameDialog(context, paths[0])
            R.id.action_delete -> FileActions.showDeleteDialog(context, paths)
            R.id.action_details -> showDetails(context, paths[0])
            // Lock and unlock both open LockActivity, told apart by the "oprtn" extra: 679 for
            // lock and 0 for unlock.
            R.id.action_lock, R.id.action_unlock -> context.startActivity(Intent(context, LockActivity::class.java)
                .putStringArrayListExtra("lckitms", paths)
                .putExtra("oprtn", if (actionId == R.id.action_lock) 679 else 0))
            // The editor gets a one-element list holding the first path, with "oprtn" set to 680
            // for to-audio and 681 for cut.
            R.id.action_cut, R.id.action_to_audio -> context.startActivity(Intent(context, VideoEditorActivity::class.java)
                .putStringArrayListExtra("paths", arrayListOf(paths[0]))
                .putExtra("oprtn", if (actionId == R.id.action_to_audio) 680 else 681))
        }
    }

    /** The file browser's file rows: the same actions as any video. */
    fun performActionOnPaths(context: Context, actionId: Int, mode: Int, paths: ArrayList<String>) =
        handleItemAction(context, actionId, mode, paths)

    /** A folder's menu: hide it, or run the action on the videos it holds ([multi]: subfolders too). */
    fun performAction(context: Context, actionId: Int, mode: Int, folders: Array<String>, multi: Boolean) {
        // Hiding writes each folder path to the exclude table on the calling thread, then posts
        // the "filedel" string on the default EventBus. No videos are queried in this case.
        if (actionId == R.id.action_hide) {
            val dao = AppDatabase.getInstance(context).videoExcludeDao()
            folders.forEach { dao.insert(TableFolder(it)) }
            EventBus.getDefault().post("filedel")
        } else {
            // Other actions first collect the folders' videos in section 4's sort order. For
            // example, Play then starts at the first video in that order.
            handleItemAction(context, actionId, mode, extractPaths(collectVideos(context, folders, 4, multi)))
        }
    }

    /**
     * The videos in [paths], sorted as [section] (4 folders, 5 a folder's videos, 6 the file
     * browser) is set to sort. Each path is a folder, whose own videos are taken, or with [multi]
     * a file or a folder whose subfolders count too.
     */
    fun collectVideos(context: Context?, paths: Array<String>, section: Int, multi: Boolean): ArrayList<MediaWrapper> {
        val videos = ArrayList<MediaWrapper>()
        // A null context gives an empty list rather than throwing.
        if (context == null) return videos
        // Both lookups below pass a selection, so query() skips its hidden-folder check and videos
        // in hidden folders are kept.
        for (path in paths) {
            // With multi, a file path is looked up exactly. If MediaStore has no row for it, a
            // bare MediaWrapper for the path is added anyway.
            if (multi && File(path).isFile) {
                videos.addAll(query(context, MediaStore.Video.Media.DATA + "=?", arrayOf(path), null)
                    .ifEmpty { listOf(MediaWrapper(path)) })
            } else {
                // A folder matches every path under it by prefix. Without multi, the filter keeps
                // only direct children: for /a it keeps /a/b.mp4 but drops /a/c/d.mp4.
                videos.addAll(query(context, MediaStore.Video.Media.DATA + " LIKE ?", arrayOf("$path/%"), null)
                    .filter { multi || File(it.path).parent == path })
            }
        }
        // Sorting runs once after all paths are read, so videos from several folders mix in the
        // chosen order.
        sortVideos(context, videos, section)
        return videos
    }

    /** The video files found in the folders themselves, sorted as [section]; null when none could be read. */
    fun getVideosInFolders(context: Context, folders: Array<String>, section: Int, multi: Boolean): ArrayList<MediaWrapper>? {
        // Records whether at least one folder could be listed, which separates an unreadable set
        // of folders from folders that hold no videos.
        var read = false
        val videos = ArrayList<MediaWrapper>()
        for (folder in folders) {
            // listFiles() returns null for a missing or unreadable folder, which is then skipped.
            val files = File(folder).listFiles() ?: continue
            read = true
            // Only direct files count, matched by a dot plus their lower-case extension against
            // FileTypes.video; for example, "Clip.MP4" is checked as ".mp4".
            files.filter { it.isFile && FileTypes.video.contains("." + it.extension.lowercase()) }
                .mapTo(videos) { MediaWrapper(it.absolutePath) }
        }
        // Null only when no folder could be read; readable folders without videos give an empty
        // list.
        if (!read) return null
        sortVideos(context, videos, section)
        return videos
    }

    /**
     * Keeps the order of videos, and an empty input gives an empty list.
     */
    fun extractPaths(videos: ArrayList<MediaWrapper>): ArrayList<String>? = videos.mapTo(ArrayList()) { it.path }

    /** Duration (ms), width and height of the videos MediaStore knows, by path hash code. */
    fun loadVideoDetails(context: Context?, videos: ArrayList<MediaWrapper>): Map<Int, videodet> {
        val details = HashMap<Int, videodet>()
        if (context == null) return details
        // Paths go in batches of 500 so each IN (...) stays under SQLite's limit on bound
        // arguments. For example, 1,200 videos make three queries of 500, 500 and 200.
        for (chunk in videos.map { it.path }.chunked(500)) {
            val selection = MediaStore.Video.Media.DATA + " IN (" + chunk.joinToString(",") { "?" } + ")"
            cursor(context, selection, chunk.toTypedArray(), null)?.use {
                while (it.moveToNext()) {
                    // Rows whose duration column is null are skipped, so those videos get no
                    // entry.
                    val duration = it.getString(2) ?: continue
                    // Keyed by the path's hashCode(), so callers must look entries up with
                    // path.hashCode().
                    details[it.getString(0).hashCode()] = videodet(duration, it.getString(3), it.getString(4))
                }
            }
        }
        return details
    }

    /** The [count] videos added last, outside hidden folders. */
    fun getRecentVideos(context: Context, count: Int): ArrayList<MediaWrapper> =
        query(context, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC").take(count).toCollection(ArrayList())

    /** Each folder holding videos, as the folder list sorts them; hidden folders only with [includeHidden]. */
    fun getVideoFolders(context: Context, includeHidden: Boolean): Collection<Foldertype> {
        // One Folder per parent path, kept in first-seen order until the sort below.
        val folders = LinkedHashMap<String, Folder>()
        // A folder with any video added after this point is flagged as new.
        val newSince = getDaysAgoMillis(3)
        cursor(context, null, null, null)?.use {
            while (it.moveToNext()) {
                // The folder is the file's parent directory; a path with no parent is skipped.
                val path = File(it.getString(0)).parent ?: continue
                // The hidden check runs for each row against the full exclude table.
                if (!includeHidden && isHidden(context, path)) continue
                // DATE_ADDED is in seconds, so it is multiplied by 1000 to compare with
                // millisecond times; for example, 1,000 s becomes 1,000,000 ms.
                val added = it.getLong(5) * 1000
                val folder = folders.getOrPut(path) { Folder(path, 0, false, 0, 0) }
                folder.incrementCount()
                folder.addSize(it.getLong(1))
                // newVidDate ends up as the newest addition time in the folder.
                if (added > folder.newVidDate) folder.newVidDate = added
                if (added > newSince) folder._new = true
            }
        }
        // Section 4 is the folder list's sort setting.
        val order = LibraryPrefs.instance(context).resolveSortOrder(context, 4)
        // order / 2 * 2 clears the lowest bit, so a code and its odd partner choose the same key.
        // For example, 103 and 102 both sort by newest video date, and the odd 103 is reversed
        // below.
        val comparator: Comparator<Folder> = when (order / 2 * 2) {
            102 -> compareBy { it.newVidDate }
            104 -> compareBy { it.count }
            else -> compareBy { it.getName().lowercase() }
        }
        return folders.values.sortedWith(if (order % 2 == 1) comparator.reversed() else comparator).map { Foldertype(2, it) }
    }

    fun countVideosInBucket(context: Context, bucketId: String?): Int {
        if (bucketId == null) return 0
        // Only the row count is used; a null bucket or a failed query counts as 0.
        return cursor(context, MediaStore.Video.Media.BUCKET_ID + "=?", arrayOf(bucketId), null)?.use { it.count } ?: 0
    }

    /** Whether the bucket holds a video added in the last 3 days. */
    fun hasRecentVideos(context: Context, bucketId: String?): Boolean {
        if (bucketId == null) return false
        // DATE_ADDED holds seconds, so the three-day cut-off is divided by 1000 before it is bound
        // as a string argument.
        return (cursor(context, MediaStore.Video.Media.BUCKET_ID + "=? AND " + MediaStore.Video.Media.DATE_ADDED + " > ?",
            arrayOf(bucketId, (getDaysAgoMillis(3) / 1000).toString()), null)?.use { it.count } ?: 0) > 0
    }

    /** Shows the video's frame, from the image cache or loaded in the background. */
    fun loadThumbnail(context: Context, imageView: ImageView, uri: Uri) {
        // The file path inside the uri is what the thumbnail task loads; a uri without a path
        // shows nothing.
        val path = uri.path ?: return
        val loader = ImageLoader.getInstance()
        // The memory cache is read only once ImageLoader is initialised, and it is keyed by the
        // full uri string.
        val cached = if (loader.isInited) loader.memoryCache.get(uri.toString()) else null
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return
        }
        // An ImageView already showing a ThumbnailDrawable carries a reference to the task that is
        // loading it.
        val running = (imageView.drawable as? ThumbnailLoader.ThumbnailDrawable)?.taskRef?.get()
        // When the same path is already loading, that task is left to finish, so binding the row
        // again does not restart the load.
        if (running != null && running.path == path) return
        // A task loading another path, for example from a recycled row, is cancelled before the
        // new one starts.
        running?.cancel(true)
        val thumbnails = ThumbnailLoader.getInstance()
        val task = thumbnails.ThumbnailTask(imageView, context)
        // The task is registered with the loader and set as the view's placeholder drawable before
        // it is executed, so the view is linked to it before it runs.
        thumbnails.tasks.add(task)
        imageView.setImageDrawable(ThumbnailLoader.ThumbnailDrawable(context.resources, task))
        task.execute(path)
    }

    fun formatDuration(ms: Long): String = app.util.PlayerHelpers.formatDuration(ms)

    /** The time [days] days ago, in ms. */
    fun getDaysAgoMillis(days: Int): Long = System.currentTimeMillis() - days * DAY

    /** The MediaStore id of the video at [path], or -1. */
    fun findVideoId(path: String, resolver: ContentResolver): Long =
        resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media._ID),
            MediaStore.Video.Media.DATA + "=?", arrayOf(path), null)?.use { if (it.moveToFirst()) it.getLong(0) else -1L } ?: -1L

    /** The time (µs) of the frame a thumbnail shows: a third into the video, or its start. */
    fun chooseBitrate(durationMs: String?): Long = (durationMs?.toLongOrNull() ?: 0L) * 1000 / 3

    /**
     * Every query uses the fixed PROJECTION. Exceptions are printed and turned into null, which
     * callers treat as no rows.
     */
    private fun cursor(context: Context, selection: String?, args: Array<String>?, order: String?): Cursor? = try {
        context.contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION, selection, args, order)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    /** Videos as MediaWrappers with MediaStore's size, duration and frame size; hidden folders are left out. */
    private fun query(context: Context, selection: String?, args: Array<String>?, order: String?): List<MediaWrapper> {
        val videos = ArrayList<MediaWrapper>()
        // The hidden-folder check applies only to scans with no selection, such as
        // getRecentVideos; calls with a selection keep videos in hidden folders.
        val unfiltered = selection != null
        cursor(context, selection, args, order)?.use {
            while (it.moveToNext()) {
                val video = MediaWrapper(it.getString(0))
                // A path without a parent is checked against the exclude table as an empty folder
                // name.
                if (!unfiltered && isHidden(context, File(video.path).parent ?: "")) continue
                video.size = it.getLong(1)
                video.duration = it.getLong(2)
                // Width and height are passed on as the raw column strings.
                video.setResolution(it.getString(3), it.getString(4))
                videos.add(video)
            }
        }
        return videos
    }

    /**
     * A folder is hidden if it equals an excluded path or lies below one; the "/" suffix keeps
     * /a/bc from matching an excluded /a/b.
     */
    private fun isHidden(context: Context, folder: String): Boolean =
        AppDatabase.getInstance(context).videoExcludeDao().getAll().any { folder == it.folderpath || folder.startsWith(it.folderpath + "/") }

    /** Sorts as the section's sort menu says: even codes ascending, odd descending. */
    private fun sortVideos(context: Context, videos: ArrayList<MediaWrapper>, section: Int) {
        val order = LibraryPrefs.instance(context).resolveSortOrder(context, section)
        // The low bit is cleared to pick the key, and an odd code reverses it; for example, 1007
        // becomes 1006, which sorts by size, and is then reversed.
        val comparator: Comparator<MediaWrapper> = when (order / 2 * 2) {
            // Both 102 and 108 sort by last-modified time, while 110 and 1006 both sort by size.
            102, 108 -> compareBy { it.lastModified }
            110, 1006 -> compareBy { it.size }
            112 -> compareBy { it.path.lowercase() }
            // A name with no dot gets an empty extension, so it comes first in ascending order.
            1008 -> compareBy { it.path.substringAfterLast('.', "").lowercase() }
            else -> compareBy { it.title.lowercase() }
        }
        // Sorts in place; Java's list sort is stable, so equal keys keep their earlier order.
        videos.sortWith(if (order % 2 == 1) comparator.reversed() else comparator)
    }

    private fun share(context: Context, paths: ArrayList<String>) {
        // Paths whose file no longer exists are dropped before content URIs are built with the
        // app's FileProvider authority.
        val uris = paths.map { File(it) }.filter { it.exists() }
            .mapTo(ArrayList()) { FileProvider.getUriForFile(context, "vqp.cod.live.provider", it) }
        // With nothing left to share, no chooser opens.
        if (uris.isEmpty()) return
        // One file goes out as ACTION_SEND with a single stream, and more as ACTION_SEND_MULTIPLE
        // with a list of streams.
        val share = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        share.type = "video/*"
        // The read grant lets the receiving app open the content URIs.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(share, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Lists the video playlists to add the videos to, the first row making a new one. */
    private fun showAddToPlaylist(context: Context, paths: ArrayList<String>) {
        val dao = AppDatabase.getInstance(context).playlistDao()
        // Playlists are listed by their sortOrder, and the dialog's row index minus one maps back
        // into this list.
        val playlists = dao.getAllPlaylists().sortedBy { it.sortOrder }
        // Row 0 is the create-playlist entry, so names is one longer than playlists.
        val names = arrayOf<CharSequence>(context.getString(R.string.create_playlist)) + playlists.map { it.playlistName }
        MaterialAlertDialogBuilder(context).setItems(names) { _, which ->
            if (which == 0) {
                PlaylistDialogs.showNewPlaylistDialog(context, paths)
            } else {
                val id = playlists[which - 1].id
                // New entries continue after the playlist's highest sortOrder, and an empty
                // playlist starts at 0. For example, a highest value of 4 and three paths give 5,
                // 6 and 7.
                val start = (dao.getPlaylistVideos(id).maxOfOrNull { it.sortOrder } ?: -1) + 1
                dao.insertDetails(paths.mapIndexed { i, path -> TablePlaylistDetails(id, path, start + i) })
                // Posts the "vidplayslschnged" string on the default EventBus after the insert.
                EventBus.getDefault().post("vidplayslschnged")
            }
        }.show()
    }

    /** Name, place, size, duration and frame size of the video. */
    private fun showDetails(context: Context, path: String) {
        val file = File(path)
        // The details map is keyed by the path's hash code, so the same key reads this video's
        // entry.
        val detail = loadVideoDetails(context, arrayListOf(MediaWrapper(path)))[path.hashCode()]
        val message = StringBuilder(file.name)
            .append("\n\n").append(context.getString(R.string.location)).append(": ").append(file.parent)
            .append('\n').append(context.getString(R.string.size)).append(": ").append(Formatter.formatFileSize(context, file.length()))
        // Duration and frame size are added only when MediaStore returned a row with a duration
        // for this path.
        if (detail != null) {
            message.append('\n').append(context.getString(R.string.duration)).append(": ").append(formatDuration(detail.dur.toLong()))
                .append('\n').append(context.getString(R.string.resolu)).append(": ").append(detail.width + detail.height)
        }
        MaterialAlertDialogBuilder(context).setTitle(R.string.media_information).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }
}
