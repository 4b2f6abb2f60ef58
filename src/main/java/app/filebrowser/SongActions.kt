/*
 * Turns a menu action id and a list of songs into the matching dialog, activity, queue change or
 * share intent, and reads audio rows from the platform media store into Song objects. Every row
 * reader queries with TRACK_PROJECTION and reads columns 0 to 11 by position, so that array's
 * order binds all of them, cursorToSong included. Most readers narrow their selection through
 * appendExcludedFolders, which only appends " AND ..." clauses and so needs a condition already in
 * the selection. formatDuration writes through one builder, formatter and argument array held by
 * this object. Query failures are mostly printed and turned into an empty or partial result rather
 * than thrown.
 */
package app.filebrowser

import android.content.Context
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.DatabaseUtils
import android.media.MediaScannerConnection
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.nostra13.universalimageloader.core.ImageLoader
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware

import app.audio.fragment.PreviewPlayerFragment
import app.dialog.AddToPlaylistDialog
import app.dialog.FileDeleteDialog
import app.dialog.SleepTimerDialog
import app.filebrowser.model.ItemPage
import app.filebrowser.model.Song
import app.files.FileActions
import app.audio.settings.MusicPlayerRemote
import app.settings.LibraryPrefs
import app.util.MediaUtils

import java.io.File
import java.util.Collections
import java.util.Formatter
import java.util.Locale

import vqp.cod.live.R
import vqp.cod.live.activity.BaseActivity
import vqp.cod.live.audio.activity.TagEditActivity
import vqp.cod.live.audio.cutter.AudioEditorActivity
import vqp.cod.live.db.AppDatabase

object SongActions {

     /**
      * Dispatches on the action id. Branches that act on one song (details, preview, ringtone,
      * editor, tags, rename) take songs[0] and ignore the rest. Several branches cast context to
      * AppCompatActivity to reach its fragment manager, so callers must pass an activity for those
      * ids; the delete, sleep and playlist branches have no catch around that cast. An id matching
      * no branch does nothing.
      */
     fun performAction(context: Context, action: Int, songs: ArrayList<Song>) {

        // An empty list shows a warning toast and returns before any action, even for the sleep
        // timer and clear-queue actions, which never read the songs. Any failure while building
        // the toast is swallowed.
        if(songs.isEmpty()) {
            try {
                es.dmoral.toasty.Toasty.warning(
                    context,
                    context.getString(R.string.playlist_empty),
                    Toast.LENGTH_SHORT,
                    true
                ).show()
            } catch (e: Exception) { }
            return
        }


        when (action) {
            R.id.action_details -> {

                val song = songs[0] // Show details for first song only

                var cursor: Cursor? = null
                try {

                    val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    // Columns and headers must stay in the same order: the loop below uses the
                    // cursor column index i to pick headers[i], and column 0 (TITLE) also becomes
                    // the dialog title.
                    val columns = arrayOf(
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.COMPOSER,
                        MediaStore.Audio.Media.YEAR,
                        MediaStore.Audio.Media.TRACK,
                        MediaStore.Audio.Media.DATA
                    )

                    val headers = arrayOf<String>(
                        context.getString(R.string.title),
                        context.getString(R.string.artist),
                        context.getString(R.string.album),
                        context.getString(R.string.composer),
                        context.getString(R.string.year),
                        context.getString(R.string.tracks),
                        context.getString(R.string.path)
                    )

                    // The numeric id is concatenated into the selection with no bound arguments,
                    // so the query matches only the row with that _ID.
                    val where = MediaStore.Audio.Media._ID + "=" + song.id
                    val resolver = context.contentResolver

                     // A query failure is printed and leaves cursor null, so the block below is
                     // skipped and no dialog appears.
                     try {
                        resolver?.let {
                            cursor = it.query(
                                uri,
                                columns,
                                where, null, null
                            )
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } catch (ex: Throwable) {
                        ex.printStackTrace()
                    }

                     cursor?.let {

                        // When the id has no row, moveToFirst is false and nothing is shown, but
                        // the cursor is still closed below.
                        if (it.moveToFirst()) {

                            val buf = StringBuilder()
                            val cols = it.columnNames.size
                            for (i in 0 until cols) {
                                val entry = it.getString(i)
                                // Null values and values holding the literal text "null" are left
                                // out, so a song with no composer has no composer header at all;
                                // each shown field is a header line, the value and a blank line.
                                if (entry != null && entry != "null") {
                                    buf.append(headers[i])
                                    buf.append(System.getProperty("line.separator"))
                                    buf.append(entry)
                                    buf.append(System.getProperty("line.separator"))
                                    buf.append(System.getProperty("line.separator"))
                                }
                            }

                            val dialog =
                                MaterialAlertDialogBuilder(context).apply {
                                    setTitle(it.getString(0))
                                    setMessage(buf)
                                    setNegativeButton(android.R.string.ok, DismissListener)
                                }.create()

                            dialog.show()
                        }
                        it.close()
                    }
                } catch (e: Exception) { e.printStackTrace() }

            }
            R.id.action_delete -> {

                // The whole selection goes to FileDeleteDialog under the "songs" key; this branch
                // only packs the list and shows the dialog with the DELETE_SONGS tag.
                val dialog = FileDeleteDialog()
                val args = Bundle()
                args.putParcelableArrayList("songs", songs)
                dialog.arguments = args

                dialog.show((context as AppCompatActivity).supportFragmentManager, "DELETE_SONGS")

            }
            R.id.action_preview -> {

                val song = songs[0] // Will preview only first song even if multiple selected
                try {
                    val selectedPath = song.data
                    val file = File(selectedPath)
                    // A path missing on disk gives a file-not-found toast instead of the preview;
                    // the preview fragment receives only the path string under "path".
                    if (!file.exists()) {
                        Toast.makeText(
                            context,
                            context.resources.getString(R.string.filenotfound),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {

                        val fragment = PreviewPlayerFragment()
                        val args = Bundle()
                        args.putString("path", selectedPath)
                        fragment.arguments = args

                        fragment.show((context as AppCompatActivity).supportFragmentManager, "")
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
            R.id.action_set_ringtone -> {

                val song = songs[0] // Only set the ringtone using first song in list

                // When isMarshmallowOrLater is true the confirm dialog is shown first, and if
                // Settings.System.canWrite is false a second, non-cancelable dialog is created
                // afterwards and appears over it, its OK button going to WriteSettingsListener.
                // RingtoneListener checks the permission again when the user confirms.
                if (app.util.PlayerHelpers.isMarshmallowOrLater()) {
                    showSetRingtoneDialog(context, song)
                    if (!Settings.System.canWrite(context)) {

                        val builder = MaterialAlertDialogBuilder(context)
                        builder.setCancelable(false)
                        builder.setTitle(context.getString(R.string.permission_required))
                        builder.setMessage(context.getString(R.string.grant_per_ring))
                        builder.setPositiveButton(android.R.string.ok, WriteSettingsListener(context))

                        builder.create().show()
                    }

                } else {
                    showSetRingtoneDialog(context, song)
                }
            }
            R.id.action_make_ringtone -> {

                // Only the first song is used. A null or missing path gives file-not-found, and a
                // path failing isSupportedAudio gives not-supported; only after both checks is
                // playback stopped and the editor started with "path" and "title".
                val path = songs[0].data
                val title = songs[0].title

                try {
                    // Check if file path is accessible
                    if (path == null || !File(path).exists()) {
                        Toast.makeText(
                            context, context.resources.getString(R.string.filenotfound),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        if (!isSupportedAudio(path)) {
                            Toast.makeText(
                                context, context.resources.getString(R.string.filenotsupport),
                                Toast.LENGTH_LONG
                            ).show()
                        } else {
                            // Send path to AudioEdit activity
                            val bundle = Bundle()
                            bundle.putString("path", path)
                            bundle.putString("title", title)

                            // Playback is stopped before the editor opens, and only when something
                            // is playing.
                            if (MusicPlayerRemote.isPlaying()) {
                                MusicPlayerRemote.stopPlayback()
                            }

                            context.startActivity(
                                Intent(context, AudioEditorActivity::class.java)
                                    .putExtras(bundle)
                            )
                        }
                    }
                } catch (e: Exception) { e.printStackTrace() }
            }
            R.id.action_sleep -> {

                val dialog = SleepTimerDialog()
                dialog.show((context as AppCompatActivity).supportFragmentManager, "SLEEPTIME")

            }

            R.id.action_send -> {

                try {

                    // Only songs whose file still exists are shared, each as a FileProvider
                    // content URI; getUriForFile throws for files outside the provider's
                    // configured roots, which lands in the catch below with a failed toast.
                    val paths = ArrayList<Uri>()

                    for(song in songs) {
                        val file = java.io.File(song.data)
                        if(file.exists()) {
                            paths.add(FileProvider.getUriForFile(context, "vqp.cod.live.provider", file))
                        }
                    }

                    //create intent
                    val share = Intent()

                    // The share text and package name come from the "intent_t" and "intent_pkg"
                    // preferences, defaulting to the share_app string and this app's own package
                    // name.
                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(context)
                    }
                    val textPrefs = LibraryPrefs.instance!!
                    val intentText = textPrefs.prefs.getString("intent_t", textPrefs.context.getString(R.string.share_app))

                    if (LibraryPrefs.instance == null) {
                        LibraryPrefs.instance = LibraryPrefs(context)
                    }
                    val packagePrefs = LibraryPrefs.instance!!
                    val packageName = packagePrefs.prefs.getString("intent_pkg", packagePrefs.context.packageName)

                    share.putExtra(
                        Intent.EXTRA_SUBJECT,
                        intentText+" https://play.google.com/store/apps/details?id="+packageName
                    )

                    share.putExtra(
                        Intent.EXTRA_TEXT, intentText+" https://play.google.com/store/apps/details?id="+packageName
                    )

                    share.putExtra(Intent.EXTRA_SUBJECT, "")
                    // Exactly one URI uses ACTION_SEND with a single EXTRA_STREAM; zero or several
                    // use ACTION_SEND_MULTIPLE with the whole list, so a selection whose files are
                    // all missing still opens the chooser with an empty stream list.
                    if (paths.size == 1) {
                        share.setAction(Intent.ACTION_SEND)
                        share.setType("*/*")
                        share.putExtra(Intent.EXTRA_STREAM, paths[0])
                    } else {
                        share.setType("*/*")
                        share.setAction(Intent.ACTION_SEND_MULTIPLE)
                        share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, paths)
                    }
                    // This flag lets the receiving app read the content URIs built above without
                    // storage access of its own.
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Starting chooser intent
                    context.startActivity(
                        Intent.createChooser(
                            share,
                            context.getString(R.string.send)
                        )
                    )


                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        context,
                        context.getString(R.string.failed),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }
            }
            R.id.action_addtoqueue -> {

                // Nothing happens, not even a toast, when playbackService is null. With a
                // non-empty queue the songs are appended to the end of both the playing and the
                // original queue, then the change goes out through dispatchChange, broadcastChange
                // and broadcastMusicChange; with an empty queue openQueue starts a new queue at
                // index 0 instead.
                val service = MusicPlayerRemote.playbackService
                if (service != null) {
                    if (MusicPlayerRemote.getPlayingQueue().size > 0) {
                        service.playingQueue.addAll(songs)
                        service.originalQueue.addAll(songs)
                        service.dispatchChange(BaseActivity.QUEUE_CHANGED)
                        service.broadcastChange(BaseActivity.QUEUE_CHANGED)
                        service.broadcastMusicChange(BaseActivity.QUEUE_CHANGED)
                    } else {
                        MusicPlayerRemote.openQueue(songs, 0, false)
                    }

                    // The toast count is songs.size, the number requested, also when openQueue
                    // replaced an empty queue.
                    val msg: String =
                        service.resources.getString(R.string.files_add_queue, songs.size)

                    Toast.makeText(
                        service,
                        msg,
                        Toast.LENGTH_SHORT
                    ).show()
                }

            }
            R.id.action_addtoplaylist -> {

                val dialog = AddToPlaylistDialog()
                val args = Bundle()
                args.putParcelableArrayList("songs", songs)
                dialog.arguments = args

                dialog.show((context as AppCompatActivity).supportFragmentManager, "ADD_PLAYLIST")

            }
            R.id.action_edit_tag -> {

                val intent = Intent(context, TagEditActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable("song_key", songs[0]) // Pass only first song
                intent.putExtras(bundle)

                context.startActivity(intent)

            }
            R.id.action_play -> {

                // Replaces the queue with the whole selection starting at index 0; unlike the
                // queue-adding branches this passes true as the last argument.
                MusicPlayerRemote.openQueue(songs, 0, true)

            }
            R.id.action_playnext -> {

                // Returns quietly when playbackService is null. The insertion index is
                // getPosition() plus one, so with position 2 the songs land at indices 3, 4 and
                // onward in both queues.
                val service = MusicPlayerRemote.playbackService ?: return

                try {
                    if (MusicPlayerRemote.getPlayingQueue().size > 0) {

                        val position = MusicPlayerRemote.getPosition()
                        // The same index is used for originalQueue; if it is larger than that
                        // queue's size, addAll throws IndexOutOfBoundsException, the catch prints
                        // it and no toast is shown.
                        service.playingQueue.addAll(position + 1, songs)
                        service.originalQueue.addAll(position + 1, songs)

                        service.dispatchChange(BaseActivity.QUEUE_CHANGED)
                        service.broadcastChange(BaseActivity.QUEUE_CHANGED)
                        service.broadcastMusicChange(BaseActivity.QUEUE_CHANGED)
                    } else {
                        MusicPlayerRemote.openQueue(songs, 0, false)
                    }

                    val msg: String =
                        service.resources.getString(R.string.files_add_queue, songs.size)

                    Toast.makeText(
                        service,
                        msg,
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: Exception) { e.printStackTrace() }
            }

            R.id.action_play_as_vid -> {

                // Each song's data path is passed in selection order, and playback starts at index
                // 0 of that list.
                val paths = ArrayList<String>()

                for(song in songs) {
                    paths.add(song.data)
                }

                MediaUtils.instance.playVideos(context, paths, 0, false)

            }

            R.id.action_clear_queue -> {

                val service = MusicPlayerRemote.playbackService ?: return

                // Both queues are emptied and scheduleSeek(-1) is called before the three change
                // notifications, so listeners see the empty queue when notified.
                service.playingQueue.clear()
                service.originalQueue.clear()
                service.scheduleSeek(-1)

                service.dispatchChange(BaseActivity.QUEUE_CHANGED)
                service.broadcastChange(BaseActivity.QUEUE_CHANGED)
                service.broadcastMusicChange(BaseActivity.QUEUE_CHANGED)

            }
            R.id.action_remove_from_queue -> {

                // Removal is handed to MusicPlayerRemote with the whole selection.
                MusicPlayerRemote.removeFromQueue(songs)

            }
            R.id.action_rename -> {

                // Renaming acts on the first song's file path only.
                FileActions.showRenameDialog(context, songs[0].data)

            }

        }

    }

    /**
     * Returns every media-store audio row whose path lies under any of the given folders at any
     * depth, since % also matches slashes. Excluded folders and the minimum-duration preference
     * narrow the result, and rows come back sorted by path. An empty folder array or a failed
     * query gives an empty list.
     */
    @JvmStatic
    fun getSongsInFolders(context: Context, folders: Array<String>) : ArrayList<Song> {

        val songs = ArrayList<Song>()

        if(folders.isEmpty()) return songs

        // The folder clauses are bracketed, so the AND clauses below apply to every folder.
        val where = StringBuilder("(")


        // appendEscapedSQLString wraps the folder in quotes and doubles any apostrophe; the
        // closing quote is then cut and "/%'" appended. For "/music" the clause becomes _data LIKE
        // '/music/%', which matches "/music/live/a.mp3" but not "/music2/a.mp3".
        for (i in folders.indices) {
            where.append(MediaStore.Audio.Media.DATA + " LIKE ")
            DatabaseUtils.appendEscapedSQLString(where, folders[i])
            where.deleteCharAt(where.length - 1)
            where.append("/%'")
            // OR goes only between clauses, never after the last one.
            if (folders.size > 1 && i < folders.size - 1) {
                where.append(" OR ")
            }
        }
        where.append(")")

        appendExcludedFolders(context, where)

        // minDuration is compared directly with the DURATION column; zero or less adds no filter.
        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)

        if (minDuration > 0) {
            where.append(" AND " + MediaStore.Audio.Media.DURATION + " > " + minDuration)
        }

        var cursor: Cursor? = null
        try {
            val resolver = context.contentResolver

            // Sorting by DATA keeps files of one folder next to each other, since their paths
            // share a prefix.
            cursor = resolver?.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                TRACK_PROJECTION, where.toString(), null,
                MediaStore.Audio.Media.DATA
            )

        } catch (e: Exception) {
            e.printStackTrace()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // use closes the cursor even if a row read throws; every column is read by its
        // TRACK_PROJECTION position.
        cursor?.use {

            it.apply {

                if (moveToFirst()) {

                    do {
                        // Copy the song Id
                        val id = getInt(0)

                        // Copy the song Name
                        val songName = getString(1)

                        // Copy the track index
                        val track: Int = getInt(2)

                        // Copy the song year
                        val songYear = getInt(3)

                        // Copy the song duration
                        val duration = getLong(4)

                        // Copy the song path
                        val filePath = getString(5)

                        // Copy the date added
                        val dateAdded = getLong(6)

                        // Copy the song Album Id
                        val albumId = getInt(7)

                        // Copy the album name
                        val albumName = getString(8)

                        // Copy the artist Id
                        val artistId = getInt(9)

                        // Copy the artist name
                        val artistName = getString(10)

                        val composerName = getString(11)

                        songs.add(
                            Song(
                                id, songName, track, songYear,
                                duration, filePath, dateAdded, albumId, albumName,
                                artistId, artistName, composerName
                            )
                        )

                    } while (moveToNext())
                }
            }
        }

        return songs
    }


    /**
     * Lists the audio rows under the given file's parent folder, sorted by path, and reports where
     * the file itself sits in that list. A missing file gives ItemPage(null, 0) and a null cursor
     * gives ItemPage(null, -1); otherwise the index stays -1 when the media store has no row for
     * the file, for example when it lies in an excluded folder. The query is not inside a try, so
     * a provider exception reaches the caller.
     */
    @JvmStatic
    fun findSongsInFolder(context: Context, file: File): ItemPage {

        if(!file.exists()) return ItemPage(null, 0)

        val songs = ArrayList<Song>()
        val folder = file.parent
        val targetPath = file.absolutePath

        // The folder is bound as an argument rather than spliced in, so quotes in it need no
        // escaping; with parent "/music" the argument is "/music/%", which also matches
        // subfolders.
        val where = "${MediaStore.Audio.Media.DATA} LIKE ? "
        val selArgs = "$folder/%"
        val selection =
            StringBuilder(where)

        // Excluded-folder clauses carry escaped literals and no placeholders, so the single
        // argument still matches the only ? in the selection.
        appendExcludedFolders(context, selection)

        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        val resolver = context.contentResolver

        val cursor = resolver.query(
            uri, TRACK_PROJECTION, selection.toString(), arrayOf(selArgs),
            MediaStore.Audio.Media.DATA
        )
        // Index of the given file in the list, -1 if it is not found
        var fileIndex = -1

        if (cursor != null) {
            try {
                val dataColumn = cursor.getColumnIndex(MediaStore.Audio.Media.DATA)

                if (cursor.moveToFirst()) {

                    do {

                        val currentPath: String = File(cursor.getString(dataColumn)).absolutePath

                        // This is recorded before the add, so fileIndex is the index this file will
                        // have in songs. Both paths go through absolutePath so they are compared
                        // in the same form.
                        if (targetPath == currentPath) fileIndex = songs.size

                        // Copy the song Id
                        val id = cursor.getInt(0)

                        // Copy the song Name
                        val songName = cursor.getString(1)

                        // Copy the track index
                        val track: Int = cursor.getInt(2)

                        // Copy the song year
                        val songYear = cursor.getInt(3)

                        // Copy the song duration
                        val duration = cursor.getLong(4)

                        // Copy the song path
                        val filePath = cursor.getString(5)

                        // Copy the date added
                        val dateAdded = cursor.getLong(6)

                        // Copy the song Album Id
                        val albumId = cursor.getInt(7)

                        // Copy the album name
                        val albumName = cursor.getString(8)

                        // Copy the artist Id
                        val artistId = cursor.getInt(9)

                        // Copy the artist name
                        val artistName = cursor.getString(10)

                        val composerName = cursor.getString(11)

                        songs.add(
                            Song(
                                id, songName, track, songYear,
                                duration, filePath, dateAdded, albumId, albumName,
                                artistId, artistName, composerName
                            )
                        )

                    } while (cursor.moveToNext())
                }

                // Returning inside try still runs the finally, so the cursor is closed on both the
                // normal and the throwing path.
                return ItemPage(songs, fileIndex)
            } finally {
                cursor.close()
            }
        }

        return ItemPage(null, -1)
    }


    /**
     * Column order here is the contract for every positional read in this object: 0 _ID, 1 TITLE,
     * 2 TRACK, 3 YEAR, 4 DURATION, 5 DATA, 6 DATE_ADDED, 7 ALBUM_ID, 8 ALBUM, 9 ARTIST_ID, 10
     * ARTIST, 11 COMPOSER. Inserting or reordering a column shifts all of those reads,
     * cursorToSong included, and the Song constructor arguments built from them.
     */
    @JvmField
    val TRACK_PROJECTION = arrayOf(

        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
        MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.YEAR,
        MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATA,
        MediaStore.Audio.Media.DATE_ADDED, MediaStore.Audio.Media.ALBUM_ID,
        MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
        MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.COMPOSER

    )

    /**
     * Argument slots for formatDuration, refilled in a fixed order on each call; this one array is
     * shared by every call.
     */
    @JvmField
    val timeArgs = arrayOfNulls<Long>(5)

    /**
     * Backing buffer for sFormatter; formatDuration clears it with setLength(0) before each
     * format, otherwise results would pile up.
     */
    @JvmField
    val sBuilder = StringBuilder()

    /**
     * Uses the default locale read when this object is first initialized, so a later change of the
     * default locale does not reach it.
     */
    @JvmField
    val sFormatter = Formatter(sBuilder, Locale.getDefault())

    init {
        Uri.parse("content://media/external/audio/albumart")
    }

    /**
     * Accepts either a media content URI or a file path. A string with the media content prefix is
     * queried as it is; any other path is looked up through getContentUriForPath with _data=?
     * bound to the path. A null path, no matching row or any exception inside the try gives an
     * empty string.
     */
    @JvmStatic
    fun getSongTitleByPath(context: Context, itemPath: String?): String {

        if(itemPath == null) return ""

        var name = ""

        val columns = arrayOf(
            MediaStore.Audio.Media._ID + " AS _id",
            MediaStore.Audio.Media.TITLE
        )
        val resolver = context.contentResolver
        val uri: Uri
        val selection: String?
        val selectionValues: Array<String>?
        if (itemPath.startsWith("content://media/")) {
            uri = Uri.parse(itemPath)
            selection = null
            selectionValues = null
        } else {
            // getContentUriForPath picks the audio table for the path; a null result makes the !!
            // throw NullPointerException, outside the try below.
            uri = MediaStore.Audio.Media.getContentUriForPath(itemPath)!!
            selection =  "_data=?"
            selectionValues = arrayOf(itemPath)
        }

        try {
            resolver.query(uri, columns, selection, selectionValues, null)?.use {

                // Returning from inside use still closes the cursor; only the first row is read.
                if (it.count == 0) return ""

                it.moveToNext()

                // Column 1 is TITLE, the song's title.
                name = it.getString(1)
            }
        } catch (ignored: Exception) {
        }

        return name
    }

    /**
     * Adds one NOT LIKE clause per stored excluded directory, all joined by AND, so a row survives
     * only if it lies under none of them. The output always begins with " AND ", so callers must
     * already have a condition in selection; with no DAO or no stored paths nothing is appended.
     * For "/x" the clause is _data NOT LIKE '/x/%', which removes nested files too but keeps a
     * sibling "/xy".
     */
    @JvmStatic
    fun appendExcludedFolders(context: Context, selection: StringBuilder) {

        var excludeDirs: Array<String>? = null
        val dao = AppDatabase.getInstance(context).excludedDirDao()
        if (dao != null) {
            excludeDirs = dao.getAllPaths().toTypedArray()
        }

        val pathsToExclude = excludeDirs

        val ignoredFolderCount = pathsToExclude?.size ?: 0

        if (pathsToExclude != null) {
            if (ignoredFolderCount > 0) {

                selection.append(" AND ")

                for (i in 0 until ignoredFolderCount) {
                    selection.append(MediaStore.Audio.Media.DATA + " NOT LIKE ")
                    DatabaseUtils.appendEscapedSQLString(
                        selection,
                        pathsToExclude[i]
                    )
                    selection.deleteCharAt(selection.length - 1)
                    selection.append("/%'")
                    if (ignoredFolderCount > 1 && i < ignoredFolderCount - 1) {
                        selection.append(" AND ")
                    }
                }
            }
        }

    }

 /**
  * Picks the short resource format below 3600 seconds and the long one from 3600 on, then formats
  * five arguments: whole hours, total minutes, minutes within the hour, total seconds and seconds
  * within the minute. For 3725 seconds these are 1, 62, 2, 3725 and 5 with the long format; which
  * of them appear is decided by the resource strings.
  */
 @JvmStatic
    fun formatDuration(context: Context, seconds: Long) : String {

        val hrs  = seconds / 3600
        val min  = seconds / 60

        val durationContent = if(seconds < 3600) {
            context.getString(R.string.durationformatshort)
        } else {
            context.getString(R.string.durationformatlong)
        }

        // Clearing comes first because sFormatter appends to sBuilder; toString takes a copy
        // before the next call clears it again.
        sBuilder.setLength(0)

        timeArgs[0] = hrs
        timeArgs[1] = min
        timeArgs[2] = min % 60
        timeArgs[3] = seconds
        timeArgs[4] = seconds % 60


        return sFormatter.format(durationContent, *timeArgs).toString()
    }

    /**
     * Integer division truncates, so 1999 ms formats as 1 second; any exception from formatting is
     * printed and gives an empty string.
     */
    @JvmStatic
    fun formatDurationMillis(context: Context, milliSeconds: Long) : String {

        try {

            return formatDuration(context, milliSeconds / 1000)

        } catch (e: Exception) { e.printStackTrace() }

        return ""
    }

    /**
     * Reads the row the cursor currently points at; the caller must have moved it to a valid row
     * of a TRACK_PROJECTION query, since every column is read by position. The cursor is neither
     * moved nor closed here.
     */
    @JvmStatic
    fun cursorToSong(cursor: Cursor) : Song {

        cursor.apply {
            // Copy the song Id
            val id = getInt(0)

            // Copy the song Name
            val songName = getString(1)

            // Copy the track index
            val track: Int = getInt(2)

            // Copy the song year
            val songYear = getInt(3)

            // Copy the song duration
            val duration = getLong(4)

            // Copy the song path
            val filePath = getString(5)

            // Copy the date added
            val dateAdded = getLong(6)

            // Copy the song Album Id
            val albumId = getInt(7)

            // Copy the album name
            val albumName = getString(8)

            // Copy the artist Id
            val artistId = getInt(9)

            // Copy the artist name
            val artistName = getString(10)

            val composerName = getString(11)

            return Song(
                id, songName, track, songYear,
                duration, filePath, dateAdded, albumId,
                albumName, artistId, artistName, composerName
            )
        }

    }

    /**
     * Joins artist and album as "artist | album" when both are non-empty, otherwise returns the
     * one that is. With an empty artist the album is returned as it is, so the result is null or
     * empty when both are missing.
     */
    @JvmStatic
      fun getSongSubtitle(song: Song): String? {

        val artistName = song.artist
        val albumName = song.album

        val artistAlbum: String? = if (artistName.isNullOrEmpty()) {
            albumName
        } else {

            if(albumName.isNullOrEmpty()) {
                artistName

            } else {

                "$artistName | $albumName"
            }
        }

        return artistAlbum
    }

    /**
     * Matches rows whose DATA equals one of the paths exactly. Paths with no row or under an
     * excluded folder are simply absent, duplicate paths do not duplicate songs, and the order is
     * whatever the provider returns rather than the order of paths. A failure while reading
     * returns the songs read so far.
     */
    @JvmStatic
    fun getSongsByPaths(context: Context, paths: Array<String>) : ArrayList<Song> {

        val songs = ArrayList<Song>()

        if(paths.isEmpty()) return songs

        try {

            val selection = StringBuilder()

            // One ? per path, so three paths build _data IN (?,?,?) and every path is bound as an
            // argument.
            selection.append(MediaStore.Audio.Media.DATA + " IN ("
                    + TextUtils.join(",", Collections.nCopies(paths.size, "?")) + ")")


            appendExcludedFolders(context, selection)

            val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            val sortOrder: String? = null

            val cursor: Cursor? = try {
                context.contentResolver?.query(
                    uri, TRACK_PROJECTION, selection.toString(),
                    paths, sortOrder
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }

            // A null cursor, from a failed query or a null resolver, returns the empty list.
            if (cursor == null) return songs

            try {
                 cursor.use { c ->

                     c.apply {

                        if (moveToFirst()) {

                            do {
                                // Copy the song Id
                                val id = getInt(0)

                                // Copy the song Name
                                val songName = getString(1)

                                // Copy the track index
                                val track: Int = getInt(2)

                                // Copy the song year
                                val songYear = getInt(3)

                                // Copy the song duration
                                val duration = getLong(4)

                                // Copy the song path
                                val filePath = getString(5)

                                // Copy the date added
                                val dateAdded = getLong(6)

                                // Copy the song Album Id
                                val albumId = getInt(7)

                                // Copy the album name
                                val albumName = getString(8)

                                // Copy the artist Id
                                val artistId = getInt(9)

                                // Copy the artist name
                                val artistName = getString(10)

                                val composerName = getString(11)

                                songs.add(
                                    Song(
                                        id, songName, track, songYear,
                                        duration, filePath, dateAdded, albumId,
                                        albumName, artistId, artistName, composerName
                                    )
                                )

                            } while (moveToNext())
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return songs

    }


    /**
     * A null values array gives an empty list. An empty array builds an IN () with no placeholders.
     */
    @JvmStatic
    fun getSongsByCategory(context: Context, values: Array<String>?, category: Int) : ArrayList<Song> {

        // The category code picks both the filtered column and the preference holding the sort
        // order; codes other than 100, 101, 110 and 96 get no sort order and no category
        // condition.
        val songs = ArrayList<Song>()

        if(values == null) return songs


        val selection = StringBuilder()
        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)

        if (LibraryPrefs.instance == null) {
            LibraryPrefs.instance = LibraryPrefs(context)
        }
        val prefs = LibraryPrefs.instance!!

        // The preference value is used as raw SQL and " DESC" is appended to its end, so it
        // reverses only the last ordering term: with the artist default the order becomes ALBUM
        // COLLATE NOCASE , TRACK DESC, keeping albums ascending. A failure while reading
        // preferences falls back to the provider's order.
        var sortOrder: String? = try {

            val order = if(prefs.isDetailAscending(category)) "" else " DESC"

            when (category) {
                100 -> { // artist
                    prefs.prefs.getString("key_artistsort_det", MediaStore.Audio.Media.ALBUM+ " COLLATE NOCASE , "+ MediaStore.Audio.Media.TRACK)!!+order
                }
                101 -> { // album
                    prefs.prefs.getString("key_albumsort_det", MediaStore.Audio.Media.TRACK)!!+order
                }
                110 -> { // year
                    prefs.prefs.getString("key_yearsort_det", MediaStore.Audio.Media.ALBUM+" COLLATE NOCASE ")!!+order
                }
                96 -> { // composer
                    prefs.prefs.getString("key_compsort_det", MediaStore.Audio.Media.ALBUM+" COLLATE NOCASE ")!!+order
                }
                else -> {
                    null
                }
            }

        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        // Each branch filters a different column by the given values: 101 uses album id, 100
        // artist id, 110 year and 96 composer. The given values are bound as arguments, so
        // their count matches the placeholders built here.
        when (category) {
            101 -> {

                selection.append(
                    MediaStore.Audio.Media.ALBUM_ID + " IN ("
                            + TextUtils.join(
                        ",",
                        Collections.nCopies(values.size, "?")
                    ) + ")"
                )

                if (minDuration > 0) selection.append(" AND " + MediaStore.Audio.Media.DURATION + " > $minDuration")
            }
            100 -> {

                selection.append(
                    MediaStore.Audio.Media.ARTIST_ID + " IN ("
                            + TextUtils.join(
                        ",",
                        Collections.nCopies(values.size, "?")
                    ) + ")"
                )

                if (minDuration > 0) selection.append(" AND " + MediaStore.Audio.Media.DURATION + " > $minDuration")
            }
            110 -> {

                selection.append(
                    MediaStore.Audio.Media.YEAR + " IN ("
                            + TextUtils.join(
                        ",",
                        Collections.nCopies(values.size, "?")
                    ) + ")"
                )

                if (minDuration > 0) selection.append(" AND " + MediaStore.Audio.Media.DURATION + " > $minDuration")
            }
            96 -> {

                selection.append(
                    MediaStore.Audio.Media.COMPOSER + " IN ("
                            + TextUtils.join(
                        ",",
                        Collections.nCopies(values.size, "?")
                    ) + ")"
                )

                if (minDuration > 0) selection.append(" AND " + MediaStore.Audio.Media.DURATION + " > $minDuration")
            }
        }

        // Excluded-folder clauses go after the IN condition and hold no placeholders, so the bound
        // values still line up one to one with the ? marks.
        appendExcludedFolders(context, selection)

        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        val cursor: Cursor? = try {
            context.contentResolver?.query(

                uri, TRACK_PROJECTION, selection.toString(),
                values, sortOrder
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        // A failed query or a null cursor leaves the list empty.
        cursor?.use { c ->

            c.apply {

                if (moveToFirst()) {

                    do {
                        // Copy the song Id
                        val id = getInt(0)

                        // Copy the song Name
                        val songName = getString(1)

                        // Copy the track index
                        val track: Int = getInt(2)

                        // Copy the song year
                        val songYear = getInt(3)

                        // Copy the song duration
                        val duration = getLong(4)

                        // Copy the song path
                        val filePath = getString(5)

                        // Copy the date added
                        val dateAdded = getLong(6)

                        // Copy the song Album Id
                        val albumId = getInt(7)

                        // Copy the album name
                        val albumName = getString(8)

                        // Copy the artist Id
                        val artistId = getInt(9)

                        // Copy the artist name
                        val artistName = getString(10)

                        val composerName = getString(11)

                        songs.add(
                            Song(
                                id, songName, track, songYear,
                                duration, filePath, dateAdded, albumId,
                                albumName, artistId, artistName, composerName
                            )
                        )

                    } while (moveToNext())
                }
            }
        }

        return songs

    }

    /**
     * Queries the member table of each genre in turn and concatenates the results in genreIds
     * order, so a song in two of the given genres appears twice. Rows must be music, have a
     * non-empty title and exceed the minimum duration; excluded folders are not applied here. A
     * failed query for one genre is printed and skipped while the others still run.
     */
    @JvmStatic
    fun getSongsByGenres(context: Context, genreIds: ArrayList<Long>) : ArrayList<Song> {

        val songs = ArrayList<Song>()

        if(genreIds.isEmpty()) return songs

        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)

        val selection = StringBuilder()

        // The same selection string is reused for every genre; only the URI changes inside the
        // loop.
        selection.append(MediaStore.Audio.Media.IS_MUSIC + " != 0")

        if(minDuration > 0) {
            selection.append(" AND "+ MediaStore.Audio.Media.DURATION + " > $minDuration")
        }

        selection.append(" AND " + MediaStore.Audio.Media.TITLE + "!=''")

        for (i in genreIds.indices) {

            val songGenreId = genreIds[i]

            // The genre id is carried in the URI path on the external volume, so the genre filter
            // is not part of the selection.
            val uri = MediaStore.Audio.Genres.Members.getContentUri("external", songGenreId)

            val cursor: Cursor? = try {
                // Within one genre, rows follow the member table's default sort order.
                context.contentResolver?.query(
                    uri, TRACK_PROJECTION, selection.toString(),
                    null, MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER
                )
            } catch (e: Exception) {
                e.printStackTrace()
                null
            } catch (e: Throwable) {
                e.printStackTrace()
                null
            }

            cursor?.use { c ->

                c.apply {

                    if (moveToFirst()) {

                        do {
                            // Copy the song Id
                            val id = getInt(0)

                            // Copy the song Name
                            val songName = getString(1)

                            // Copy the track index
                            val track: Int = getInt(2)

                            // Copy the song year
                            val songYear = getInt(3)

                            // Copy the song duration
                            val duration = getLong(4)

                            // Copy the song path
                            val filePath = getString(5)

                            // Copy the date added
                            val dateAdded = getLong(6)

                            // Copy the song Album Id
                            val albumId = getInt(7)

                            // Copy the album name
                            val albumName = getString(8)

                            // Copy the artist Id
                            val artistId = getInt(9)

                            // Copy the artist name
                            val artistName = getString(10)

                            val composerName = getString(11)

                            songs.add(
                                Song(
                                    id, songName, track, songYear,
                                    duration, filePath, dateAdded, albumId,
                                    albumName, artistId, artistName, composerName
                                )
                            )

                        } while (moveToNext())
                    }
                }
            }

        }

        return songs

    }

    /**
     * An empty values array gives an empty list. The values are bound to the IN placeholders, and
     * the result order is left to the provider.
     */
    @JvmStatic
    fun getSongsByYearOrComposer(context: Context, values: Array<String>, category: Int) : ArrayList<Song> {

        // Category 96 filters COMPOSER and 110 filters YEAR; unlike getSongsByCategory, this
        // method also requires IS_MUSIC and applies no sort order.
        val songs = ArrayList<Song>()

        if(values.isEmpty()) return songs

        val selection = StringBuilder()

        when (category) {
            96 -> { // composer
                selection.append(
                    MediaStore.Audio.Media.COMPOSER + " IN ("
                            + TextUtils.join(",", Collections.nCopies(values.size, "?"))
                            + ") "
                )
            }
            110 -> { // year
                selection.append(
                    MediaStore.Audio.Media.YEAR + " IN ("
                            + TextUtils.join(",", Collections.nCopies(values.size, "?"))
                            + ") "
                )
            }
        }

        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)

        // This clause follows the IN clause directly, so the category must be 96 or 110 for the
        // selection to begin with a condition.
        selection.append(" AND " + MediaStore.Audio.Media.IS_MUSIC + " != 0")

        if(minDuration > 0) {
            selection.append(" AND "+ MediaStore.Audio.Media.DURATION + " > $minDuration")
        }

        appendExcludedFolders(context, selection)

        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val sortOrder: String? = null

        val cursor: Cursor? = try {
            context.contentResolver?.query(

                uri, TRACK_PROJECTION, selection.toString(),
                values, sortOrder
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

        cursor?.use { c ->

            c.apply {

                if (moveToFirst()) {

                    do {
                        // Copy the song Id
                        val id = getInt(0)

                        // Copy the song Name
                        val songName = getString(1)

                        // Copy the track index
                        val track: Int = getInt(2)

                        // Copy the song year
                        val songYear = getInt(3)

                        // Copy the song duration
                        val duration = getLong(4)

                        // Copy the song path
                        val filePath = getString(5)

                        // Copy the date added
                        val dateAdded = getLong(6)

                        // Copy the song Album Id
                        val albumId = getInt(7)

                        // Copy the album name
                        val albumName = getString(8)

                        // Copy the artist Id
                        val artistId = getInt(9)

                        // Copy the artist name
                        val artistName = getString(10)

                        val composerName = getString(11)

                        songs.add(
                            Song(
                                id, songName, track, songYear,
                                duration, filePath, dateAdded, albumId,
                                albumName, artistId, artistName, composerName
                            )
                        )

                    } while (moveToNext())
                }
            }
        }

        return songs

    }

    /**
     * Builds a confirm dialog naming the song; OK hands the song to a RingtoneListener, which does
     * the actual write, and Cancel uses DismissListener. Nothing changes until the user confirms.
     */
    @JvmStatic
    fun showSetRingtoneDialog(context: Context, song: Song) {

        app.util.Helpers.debug(this, "setRingtone")

        val builder = MaterialAlertDialogBuilder(context)

        val title = context.resources.getString(R.string.ringtone)

        builder.setTitle(title)
        // set_as_ringtone is formatted with the song title as its only argument.
        builder.setMessage(String.format(context.resources.getString(R.string.set_as_ringtone), song.title))
        builder.setNegativeButton(android.R.string.cancel, DismissListener)

        builder.setPositiveButton(
            context.resources.getString(android.R.string.ok),
            RingtoneListener(context, song)
        )


        val dialog = builder.create()

        dialog.show()

    }

    /**
     * Holds the context and song from the dialog; it is registered only as the positive button, so
     * onClick runs only on confirm.
     */
    class RingtoneListener(val context: Context, val song: Song) :
        DialogInterface.OnClickListener {

        override fun onClick(dialog: DialogInterface, which: Int) {

            try {
                // Checked at click time, since the grant can change between showing the dialog and
                // confirming; without it a toast explains and nothing is written.
                if (app.util.PlayerHelpers.isMarshmallowOrLater() && !Settings.System.canWrite(
                        context
                )
                ) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.write_settings_not),
                        Toast.LENGTH_LONG
                    ).show()
                    return
                }

                // get path and title of the file
                val path = song.data

                val title = song.title

                val resolver = context.contentResolver
                // The URI is the song's own media-store row, built from its id, and the same URI
                // becomes the default ringtone, so the updated row and the setting name one entry.
                val uri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    song.id.toLong()
                )
                // set content value
                val values = ContentValues()
                values.put(MediaStore.MediaColumns.DATA, path)
                values.put(MediaStore.MediaColumns.TITLE, title)
                // These flags mark the row as a ringtone only, clearing the notification and alarm
                // flags on it.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true)
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false)
                values.put(MediaStore.Audio.Media.IS_ALARM, false)

                // Update the media entry
                resolver.update(uri, values, null, null)
                // set audio file as ringtone
                RingtoneManager.setActualDefaultRingtoneUri(
                    context,
                    RingtoneManager.TYPE_RINGTONE,
                    uri
                )
                Toast.makeText(
                    context,
                    java.lang.String.format(
                        Locale.getDefault(),
                        context.getString(R.string.ringtone_set),
                        song.title
                    ),
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                // A failure in the update or in setting the default is only printed, so the user
                // sees no message.
                e.printStackTrace()
            }
        }

    }


    // Check if audio file is supported to be converted to a ringtone
    @JvmStatic
    fun isSupportedAudio(path:String) : Boolean {
        // The test is a substring match on the lowercased path, so an extension anywhere counts:
        // "song.m4a.bak" returns true. Any exception gives false.
        val extensionFileTypes = arrayOf(
            ".mp3", ".ogg", ".wav", ".aac", ".amr",
            ".m4a"
        )
        try {
            val lowerCasePath = path.lowercase(Locale.getDefault())
            for (i in extensionFileTypes.indices) {
                if (lowerCasePath.contains(extensionFileTypes[i])) {
                    return true
                }
            }
        } catch (e: Exception) { e.printStackTrace() }

        return false
    }

    /**
     * Forwards the URI to displayImage, which loads it through the image loader singleton.
     */
    @JvmStatic
    fun loadAlbumArt(context: Context, albumArtUri: Uri, imgThumb: ImageView) {
        // displayImage method loads the corresponding album art
        displayImage(albumArtUri, imgThumb)
    }

    /**
     * The art URI comes from the album id alone through PlayerHelpers.albumArtUri, so songs of one
     * album get the same URI.
     */
    @JvmStatic
    fun loadSongAlbumArt(context: Context, song: Song, imgThumb: ImageView) {
        val albumArtUri = app.util.PlayerHelpers.albumArtUri(song.albumId.toLong())
        loadAlbumArt(context, albumArtUri, imgThumb)
    }

    /**
     * Passes the URI as a string and wraps the view in ImageViewAware; the null options and
     * listeners leave the loader's default display options in effect.
     */
    @JvmStatic
      fun displayImage(imageUri: Uri, imgThumb: ImageView) {
        // displayImage method loads album art
        ImageLoader.getInstance().displayImage(imageUri.toString(), ImageViewAware(imgThumb), null, null, null)
    }


    /*
        Scan the file's folder for mp3 and wav files
    */
    @JvmStatic
     fun scanAudioFilesInFolder(context:Context, path:File) {
        // Lists only the direct children of the given file's parent folder, not subfolders. A file
        // counts when its lowercased absolute path contains "mp3" or "wav" anywhere, so a file in
        // a folder named "mp3s" matches whatever its type. Matched paths are scanned in one call
        // with MediaScanListener, and none means no scan. If the path has no parent, the exception
        // is caught and nothing happens.
        try {
            val list = mutableListOf<String>()
            var i = 0
            // listFiles returns null when the parent cannot be read or is not a directory; that
            // case goes straight to the count check.
            val files = path.parentFile.listFiles()
            if(files != null) {
                for (file in files) {
                    if (file != null && file.isFile) {
                        var lowerPath = file.absolutePath
                        lowerPath = lowerPath.lowercase()
                        if (lowerPath.contains("mp3") || lowerPath.contains("wav")) {
                            list.add(file.absolutePath)
                            i++
                        }
                    }
                }
            }

            // i always equals list.size, so scanning starts only when at least one file matched.
            if(i > 0) {
                MediaScannerConnection.scanFile(context, list.toTypedArray(), null, MediaScanListener)
            }

        } catch (ex: Exception) { ex.printStackTrace() } catch (ex: Throwable) { ex.printStackTrace() }
    }

}
