/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which does not exist
 * under Robolectric. It indexes the audio and video files under external storage for real (tags
 * read with jaudiotagger, sizes and dates from the files) into an in-memory SQLite database and
 * answers the MediaStore URIs the app uses: audio media, albums, artists, genres and their
 * members, playlists and their members (with moveItem), video media and album art. The index is
 * brought up to date with the files before each query, as the platform's scanner would.
 * Register it as the device would: Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media").
 */
package host.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.UriMatcher
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import java.io.File
import java.io.FileNotFoundException

class MediaStoreProvider : ContentProvider() {

    /** Where a URI reads, where it writes, and the columns bound to its numeric path segments. */
    private class Route(val path: String, val read: String, val write: String?, vararg val keys: Pair<String, Int>)

    private val routes = listOf(
        Route("*/audio/media", "audio", "audio"),
        Route("*/audio/media/#", "audio", "audio", "_id" to 3),
        Route("*/audio/albums", "albums", null),
        Route("*/audio/albums/#", "albums", null, "_id" to 3),
        Route("*/audio/artists", "artists", null),
        Route("*/audio/artists/#", "artists", null, "_id" to 3),
        Route("*/audio/genres", "genres", null),
        Route("*/audio/genres/#", "genres", null, "_id" to 3),
        Route("*/audio/genres/#/members", "genre_members", null, "genre_id" to 3),
        Route("*/audio/playlists", "playlists", "playlists"),
        Route("*/audio/playlists/#", "playlists", "playlists", "_id" to 3),
        Route("*/audio/playlists/#/members", "playlist_members", "playlist_map", "playlist_id" to 3),
        Route("*/audio/playlists/#/members/#", "playlist_members", "playlist_map", "playlist_id" to 3, "_id" to 5),
        Route("*/video/media", "video", "video"),
        Route("*/video/media/#", "video", "video", "_id" to 3),
        Route("*/audio/albumart/#", "audio", null, "album_id" to 3)
    )
    private val matcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        routes.forEachIndexed { i, route -> addURI("media", route.path, i) }
    }
    private lateinit var db: SQLiteDatabase
    /** Size and modification time of each indexed file when it was last read. */
    private val indexed = HashMap<String, Pair<Long, Long>>()

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        SCHEMA.forEach(db::execSQL)
        return true
    }

    /**
     * The platform provider answers MIME types such as vnd.android.cursor.dir/audio; this stub
     * gives null for every URI.
     */
    override fun getType(uri: Uri): String? = null

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val route = route(uri)
        // Storage is scanned on every query, so a file written a moment ago shows up at once; on a
        // device the scanner runs on its own and may index it later.
        sync()
        val columns = if (projection.isNullOrEmpty()) "*" else projection.joinToString()
        val where = where(route, selection)?.let { " WHERE $it" } ?: ""
        val order = if (sortOrder.isNullOrEmpty()) "" else " ORDER BY $sortOrder"
        return db.rawQuery("SELECT $columns FROM ${route.read}$where$order", args(uri, route, selectionArgs))
            .apply { setNotificationUri(context!!.contentResolver, uri) }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val route = route(uri)
        val row = ContentValues(values ?: ContentValues())
        for ((column, segment) in route.keys) if (column != "_id") row.put(column, uri.pathSegments[segment])
        if (route.write == "playlists") {
            row.put("date_added", System.currentTimeMillis() / 1000)
            row.put("date_modified", System.currentTimeMillis() / 1000)
        }
        val id = db.insert(writable(uri, route), null, row)
        notify(uri)
        return if (id < 0) null else ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val route = route(uri)
        // MediaStore.Audio.Playlists.Members.moveItem: ".../members/<from>?move=true" with the
        // target position in play_order; both are positions in the playlist's order.
        val count = if (uri.getBooleanQueryParameter("move", false)) {
            move(uri.pathSegments[3], uri.lastPathSegment!!.toInt(), values!!.getAsInteger("play_order"))
        } else {
            db.update(writable(uri, route), values, where(route, selection), args(uri, route, selectionArgs))
        }
        if (count > 0) notify(uri)
        return count
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
        val route = route(uri)
        val table = writable(uri, route)
        val where = where(route, selection)
        val args = args(uri, route, selectionArgs)
        // As on the device, deleting a media row deletes its file.
        if (table == "audio" || table == "video") {
            db.rawQuery("SELECT _data FROM $table" + (where?.let { " WHERE $it" } ?: ""), args).use {
                while (it.moveToNext()) {
                    File(it.getString(0)).delete()
                    synchronized(this) { indexed.remove(it.getString(0)) }
                }
            }
        }
        val count = db.delete(table, where, args)
        prune()
        if (count > 0) notify(uri)
        return count
    }

    /** content://media/external/audio/albumart/<album_id>: the first embedded artwork of the album's tracks. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only album art can be opened here; the platform also opens the file behind an audio or
        // video row, which throws FileNotFoundException in this stub.
        if (matcher.match(uri) != routes.size - 1) throw FileNotFoundException(uri.toString())
        sync()
        db.rawQuery("SELECT _data FROM audio WHERE album_id=?", arrayOf(uri.lastPathSegment)).use {
            while (it.moveToNext()) {
                val art = runCatching { AudioFileIO.read(File(it.getString(0))).tag.firstArtwork.binaryData }.getOrNull()
                    ?: continue
                val file = File(context!!.cacheDir, "albumart_" + uri.lastPathSegment)
                file.writeBytes(art)
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
            }
        }
        throw FileNotFoundException(uri.toString())
    }

    private fun route(uri: Uri): Route = routes.getOrNull(matcher.match(uri))
        ?: throw IllegalArgumentException("Unknown URL $uri")

    private fun writable(uri: Uri, route: Route): String = route.write
        ?: throw UnsupportedOperationException("Read-only URL $uri")

    /** The URI's own constraint, then the caller's selection as SQL text. */
    private fun where(route: Route, selection: String?): String? {
        val own = route.keys.joinToString(" AND ") { it.first + "=?" }
        return when {
            own.isEmpty() -> selection?.takeIf { it.isNotEmpty() }
            selection.isNullOrEmpty() -> own
            else -> "$own AND ($selection)"
        }
    }

    private fun args(uri: Uri, route: Route, selectionArgs: Array<String>?): Array<String> =
        route.keys.map { uri.pathSegments[it.second] }.toTypedArray() + (selectionArgs ?: emptyArray())

    private fun move(playlistId: String, from: Int, to: Int): Int {
        val ids = ArrayList<Long>()
        val orders = ArrayList<Int>()
        db.rawQuery("SELECT _id, play_order FROM playlist_map WHERE playlist_id=? ORDER BY play_order", arrayOf(playlistId)).use {
            while (it.moveToNext()) {
                ids.add(it.getLong(0))
                orders.add(it.getInt(1))
            }
        }
        if (from !in ids.indices || to !in ids.indices) return 0
        ids.add(to, ids.removeAt(from))
        ids.forEachIndexed { i, id -> db.execSQL("UPDATE playlist_map SET play_order=? WHERE _id=?", arrayOf<Any>(orders[i], id)) }
        return 1
    }

    private fun notify(uri: Uri) = context!!.contentResolver.notifyChange(uri, null)

    /** Playlist members of deleted playlists or of files no longer indexed go too. */
    private fun prune() = db.execSQL("DELETE FROM playlist_map WHERE playlist_id NOT IN (SELECT _id FROM playlists) OR audio_id NOT IN (SELECT _id FROM audio)")

    /** Brings the index up to date with the media files under external storage. */
    @Synchronized
    private fun sync() {
        val files = HashMap<String, File>()
        collect(Environment.getExternalStorageDirectory(), files)
        db.beginTransaction()
        try {
            for (path in indexed.keys - files.keys) {
                for (table in listOf("audio", "video")) db.delete(table, "_data=?", arrayOf(path))
                indexed.remove(path)
            }
            for ((path, file) in files) {
                val stamp = file.length() to file.lastModified()
                if (indexed[path] == stamp) continue
                index(file)
                indexed[path] = stamp
            }
            prune()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Media files by path; like the platform's scanner it skips hidden folders and those holding ".nomedia". */
    private fun collect(dir: File, out: MutableMap<String, File>) {
        val list = dir.listFiles() ?: return
        if (list.any { it.name == ".nomedia" }) return
        for (file in list) when {
            file.name.startsWith(".") -> {}
            file.isDirectory -> collect(file, out)
            MIME_TYPES.containsKey(file.extension.lowercase()) -> out[file.absolutePath] = file
        }
    }

    private fun index(file: File) {
        val mime = MIME_TYPES.getValue(file.extension.lowercase())
        val table = mime.substringBefore('/')
        val row = ContentValues().apply {
            put("_data", file.absolutePath)
            put("_display_name", file.name)
            put("title", file.nameWithoutExtension)
            put("_size", file.length())
            put("mime_type", mime)
            put("date_added", file.lastModified() / 1000)
            put("date_modified", file.lastModified() / 1000)
            put("bucket_id", file.parent!!.lowercase().hashCode())
            put("bucket_display_name", file.parentFile!!.name)
        }
        if (table == "audio") audioValues(file, row) else videoValues(file, row)
        if (db.update(table, row, "_data=?", arrayOf(file.absolutePath)) == 0) db.insert(table, null, row)
    }

    /** Tags of an audio file; a file without readable tags keeps its file name as title and "<unknown>" artist and album. */
    private fun audioValues(file: File, row: ContentValues) {
        val audio = runCatching { AudioFileIO.read(file) }.getOrNull()
        fun tag(key: FieldKey) = runCatching { audio?.tag?.getFirst(key)?.trim() }.getOrNull()?.takeIf { it.isNotEmpty() }
        fun number(key: FieldKey) = tag(key)?.substringBefore('/')?.toIntOrNull()
        val title = tag(FieldKey.TITLE) ?: file.nameWithoutExtension
        val artist = tag(FieldKey.ARTIST) ?: UNKNOWN
        val album = tag(FieldKey.ALBUM) ?: UNKNOWN
        val albumArtist = tag(FieldKey.ALBUM_ARTIST)
        val genre = tag(FieldKey.GENRE)
        row.put("title", title)
        row.put("title_key", title.lowercase())
        row.put("artist", artist)
        row.put("artist_key", artist.lowercase())
        row.put("artist_id", nameId("artist", artist))
        row.put("album", album)
        row.put("album_key", album.lowercase())
        // Albums are told apart by album artist, or without one by folder.
        row.put("album_id", nameId("album", album + "\n" + (albumArtist ?: file.parent)))
        row.put("album_artist", albumArtist)
        row.put("composer", tag(FieldKey.COMPOSER))
        row.put("year", tag(FieldKey.YEAR)?.take(4)?.toIntOrNull())
        row.put("track", number(FieldKey.TRACK)?.let { it + 1000 * (number(FieldKey.DISC_NO) ?: 0) })
        row.put("genre", genre)
        row.put("genre_id", genre?.let { nameId("genre", it) })
        row.put("duration", runCatching { (audio!!.audioHeader.preciseTrackLength * 1000).toLong() }.getOrDefault(0L))
    }

    /** Duration and frame size where the platform's retriever can read them; else left unknown (null). */
    private fun videoValues(file: File, row: ContentValues) {
        row.put("datetaken", file.lastModified())
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            val width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull()
            val height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            row.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull())
            row.put("width", width)
            row.put("height", height)
            if (width != null && height != null) row.put("resolution", "${width}x$height")
        } catch (e: Exception) {
        } finally {
            retriever.release()
        }
    }

    private fun nameId(kind: String, name: String): Long {
        db.execSQL("INSERT OR IGNORE INTO names(kind, name) VALUES(?, ?)", arrayOf(kind, name))
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM names WHERE kind=? AND name=?", arrayOf(kind, name))
    }

    companion object {
        const val UNKNOWN = "<unknown>"

        private val MIME_TYPES = mapOf(
            "mp3" to "audio/mpeg", "m4a" to "audio/mp4", "aac" to "audio/aac", "wav" to "audio/x-wav",
            "flac" to "audio/flac", "ogg" to "audio/ogg", "opus" to "audio/ogg", "amr" to "audio/amr",
            "wma" to "audio/x-ms-wma", "mp4" to "video/mp4", "m4v" to "video/mp4", "3gp" to "video/3gpp",
            "mkv" to "video/x-matroska", "webm" to "video/webm", "avi" to "video/avi",
            "mov" to "video/quicktime", "flv" to "video/x-flv", "wmv" to "video/x-ms-wmv",
            "ts" to "video/mp2t", "mpg" to "video/mpeg"
        )

        private const val FILE_COLUMNS = "_data TEXT UNIQUE, _display_name TEXT, title TEXT, _size INTEGER, " +
            "mime_type TEXT, date_added INTEGER, date_modified INTEGER, duration INTEGER, bucket_id INTEGER, " +
            "bucket_display_name TEXT"
        /**
         * The platform's scanner sets the ringtone, notification, alarm and podcast flags, and
         * clears is_music, for files in those standard folders; every audio row here keeps these
         * defaults and counts as music.
         */
        private const val AUDIO_COLUMNS = "title_key TEXT, artist TEXT, artist_key TEXT, artist_id INTEGER, " +
            "album TEXT, album_key TEXT, album_id INTEGER, album_artist TEXT, composer TEXT, year INTEGER, " +
            "track INTEGER, genre TEXT, genre_id INTEGER, is_music INTEGER DEFAULT 1, is_ringtone INTEGER DEFAULT 0, " +
            "is_notification INTEGER DEFAULT 0, is_alarm INTEGER DEFAULT 0, is_podcast INTEGER DEFAULT 0"
        private val AUDIO_NAMES = "$FILE_COLUMNS, $AUDIO_COLUMNS".split(", ").joinToString { "a." + it.substringBefore(' ') }

        private val SCHEMA = listOf(
            "CREATE TABLE audio(_id INTEGER PRIMARY KEY AUTOINCREMENT, $FILE_COLUMNS, $AUDIO_COLUMNS)",
            "CREATE TABLE video(_id INTEGER PRIMARY KEY AUTOINCREMENT, $FILE_COLUMNS, datetaken INTEGER, " +
                "width INTEGER, height INTEGER, resolution TEXT)",
            "CREATE TABLE names(_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE(kind, name))",
            "CREATE TABLE playlists(_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT, " +
                "date_added INTEGER, date_modified INTEGER)",
            "CREATE TABLE playlist_map(_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, " +
                "audio_id INTEGER, play_order INTEGER)",
            "CREATE VIEW albums AS SELECT album_id AS _id, album_id, album, album_key, " +
                "IFNULL(MAX(album_artist), MAX(artist)) AS artist, MAX(artist_id) AS artist_id, " +
                "COUNT(*) AS numsongs, MIN(year) AS minyear, MAX(year) AS maxyear FROM audio WHERE is_music GROUP BY album_id",
            "CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums, " +
                "COUNT(*) AS number_of_tracks FROM audio WHERE is_music GROUP BY artist_id",
            "CREATE VIEW genres AS SELECT genre_id AS _id, genre AS name FROM audio WHERE genre_id IS NOT NULL GROUP BY genre_id",
            "CREATE VIEW genre_members AS SELECT *, _id AS audio_id FROM audio",
            "CREATE VIEW playlist_members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, m.play_order, $AUDIO_NAMES " +
                "FROM playlist_map m JOIN audio a ON a._id = m.audio_id"
        )
    }
}
