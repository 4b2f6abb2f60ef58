package host.media

import android.app.Application
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.provider.MediaStore
import android.provider.MediaStore.Audio.Media
import java.io.File
import java.io.FileNotFoundException
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

// The provider needs no app, so a plain Application hosts it.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class MediaStoreProviderTest {

    @get:Rule
    val storage = TemporaryFolder()
    private lateinit var resolver: ContentResolver
    private val art = byteArrayOf(1, 2, 3, 4)

    /** The projection SongActions reads songs with (TRACK_PROJECTION). */
    private val track = arrayOf(Media._ID, Media.TITLE, Media.TRACK, Media.YEAR, Media.DURATION, Media.DATA,
        Media.DATE_ADDED, Media.ALBUM_ID, Media.ALBUM, Media.ARTIST_ID, Media.ARTIST, Media.COMPOSER)

    @Before
    fun setUp() {
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        resolver = RuntimeEnvironment.getApplication().contentResolver
        mp3("Music/First/a.mp3", FieldKey.TITLE to "Alpha", FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "First",
            FieldKey.YEAR to "2001", FieldKey.TRACK to "1", FieldKey.GENRE to "Jazz", FieldKey.COMPOSER to "Cole", artwork = true)
        mp3("Music/First/b.mp3", FieldKey.TITLE to "Beta", FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "First", FieldKey.TRACK to "2")
        mp3("Music/Second/c.mp3", FieldKey.TITLE to "Gamma", FieldKey.ARTIST to "Bob", FieldKey.ALBUM to "Second",
            FieldKey.YEAR to "1999", FieldKey.GENRE to "Jazz")
        file("Music/broken song.mp3").writeText("not audio")
        file("Movies/clip.mp4").writeText("")
    }

    private fun file(path: String) = File(storage.root, path).apply { parentFile!!.mkdirs() }

    /** A short MPEG-1 Layer III stream (100 silent 128 kbit/s frames, 2.6 s) tagged with jaudiotagger. */
    private fun mp3(path: String, vararg tags: Pair<FieldKey, String>, artwork: Boolean = false): File {
        val frame = ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112; this[3] = 0x64 }
        val f = file(path).apply { outputStream().use { out -> repeat(100) { out.write(frame) } } }
        val audio = AudioFileIO.read(f)
        val tag = audio.tagOrCreateAndSetDefault
        for ((key, value) in tags) tag.setField(key, value)
        if (artwork) tag.setField(ArtworkFactory.getNew().apply { binaryData = art; mimeType = "image/png"; pictureType = 3 })
        audio.commit()
        return f
    }

    private fun rows(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): List<List<String?>> =
        resolver.query(uri, projection, selection, args, sort)!!.use { c ->
            generateSequence { if (c.moveToNext()) List(c.columnCount) { c.getString(it) } else null }.toList()
        }

    /** Songs, albums, artists, genres, album art and videos come back as the app's queries ask for them. */
    @Test
    fun indexesTheLibrary() {
        val songs = rows(Media.EXTERNAL_CONTENT_URI, track,
            "is_music != 0 AND title!='' AND _data NOT LIKE '${storage.root}/Podcasts/%'", null, "title COLLATE NOCASE ")
        assertEquals(listOf("Alpha", "Beta", "broken song", "Gamma"), songs.map { it[1] })
        val alpha = songs[0]
        assertEquals(listOf("1", "2001", "2612", File(storage.root, "Music/First/a.mp3").path), alpha.subList(2, 6))
        assertEquals(listOf("First", "Ann", "Cole"), listOf(alpha[8], alpha[10], alpha[11]))
        // the unreadable file is indexed by its name
        assertEquals(listOf(null, "0", "<unknown>", "<unknown>"), listOf(songs[2][3], songs[2][4], songs[2][8], songs[2][10]))

        // a folder's songs, then an album's songs by id, as SongActions asks
        val inFolder = rows(Media.EXTERNAL_CONTENT_URI, track, "_data LIKE ? ", arrayOf("${storage.root}/Music/First/%"), Media.DATA)
        assertEquals(listOf("Alpha", "Beta"), inFolder.map { it[1] })
        assertEquals(listOf("Beta", "Alpha"), rows(Media.EXTERNAL_CONTENT_URI, track, "album_id IN (?)", arrayOf(alpha[7]!!), "track DESC").map { it[1] })

        val albums = rows(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Audio.Albums.ALBUM, MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS), null, null, "album COLLATE NOCASE ")
        assertEquals(listOf(listOf("<unknown>", "<unknown>", "1"), listOf("First", "Ann", "2"), listOf("Second", "Bob", "1")), albums)
        val artists = rows(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS, MediaStore.Audio.Artists.NUMBER_OF_TRACKS), "", null, "artist COLLATE NOCASE ")
        assertEquals(listOf(listOf("<unknown>", "1", "1"), listOf("Ann", "1", "2"), listOf("Bob", "1", "1")), artists)

        val genres = rows(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID),
            "name != '' ", null, "name COLLATE NOCASE ")
        assertEquals(listOf("Jazz"), genres.map { it[0] })
        val members = rows(MediaStore.Audio.Genres.Members.getContentUri("external", genres[0][1]!!.toLong()), track,
            "is_music != 0 AND title!=''", null, MediaStore.Audio.Genres.Members.DEFAULT_SORT_ORDER)
        assertEquals(listOf("Alpha", "Gamma"), members.map { it[1] })

        val albumArt = Uri.parse("content://media/external/audio/albumart")
        assertArrayEquals(art, resolver.openInputStream(ContentUris.withAppendedId(albumArt, alpha[7]!!.toLong()))!!.use { it.readBytes() })
        val second = rows(Media.EXTERNAL_CONTENT_URI, arrayOf(Media.ALBUM_ID), "title=?", arrayOf("Gamma"), null)[0][0]!!
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(ContentUris.withAppendedId(albumArt, second.toLong())) }

        val buckets = rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA), "1 GROUP BY 1,2", null, "bucket_display_name COLLATE NOCASE ")
        assertEquals(listOf("Movies"), buckets.map { it[1] })
        val clip = File(storage.root, "Movies/clip.mp4").path
        // the platform retriever reads nothing under Robolectric, so the frame size stays unknown
        assertEquals(listOf(listOf(clip, null)), rows(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.WIDTH), "_data IN (?)", arrayOf(clip), null))
    }

    /** Files written, retagged or deleted after the first scan show on the next query; ids of kept files stay. */
    @Test
    fun followsFileChanges() {
        val before = rows(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.TITLE), "_data=?", arrayOf(File(storage.root, "Music/First/b.mp3").path), null)
        mp3("Music/First/b.mp3", FieldKey.TITLE to "Beta 2", FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "First")
            .setLastModified(System.currentTimeMillis() + 2000)
        mp3("Music/New/d.mp3", FieldKey.TITLE to "Delta")
        File(storage.root, "Music/broken song.mp3").delete()
        val titles = rows(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.TITLE), null, null, "title")
        assertEquals(listOf("Alpha", "Beta 2", "Delta", "Gamma"), titles.map { it[1] })
        assertEquals(before[0][0], titles[1][0])
    }

    /** A playlist is created, filled, reordered with moveItem, trimmed, renamed and deleted as the app's playlist code does. */
    @Test
    fun editsPlaylists() {
        val playlists = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI
        val id = ContentUris.parseId(resolver.insert(playlists, ContentValues().apply { put("name", "Mix") })!!)
        assertEquals(1, rows(playlists, arrayOf(), "name=?", arrayOf("Mix"), null).size)
        val songs = rows(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID), "title IN (?,?,?)", arrayOf("Alpha", "Beta", "Gamma"), "title").map { it[0]!! }
        val members = MediaStore.Audio.Playlists.Members.getContentUri("external", id)
        songs.forEachIndexed { i, song -> resolver.insert(members, ContentValues().apply { put("audio_id", song); put("play_order", i) }) }

        assertEquals(true, MediaStore.Audio.Playlists.Members.moveItem(resolver, id, 0, 2))
        fun order() = rows(members, arrayOf("audio_id", "title"), null, null, "play_order").map { it[1] }
        assertEquals(listOf("Beta", "Gamma", "Alpha"), order())
        assertEquals(1, resolver.delete(members, "audio_id =?", arrayOf(songs[1])))
        assertEquals(listOf("Gamma", "Alpha"), order())

        resolver.update(playlists, ContentValues().apply { put("name", "Best") }, "_id=$id", null)
        assertEquals(listOf(listOf("Best")), rows(playlists, arrayOf("name"), "_id=?", arrayOf(id.toString()), null))
        resolver.delete(playlists, "_id IN ($id)", null)
        assertEquals(0, rows(playlists, null, null, null, null).size)
        assertEquals(0, rows(members, null, null, null, null).size)
    }
}
