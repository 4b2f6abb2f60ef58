/*
 * Builds a small tagged-MP3 library in a temporary folder, points external storage at it and
 * registers MediaStoreProvider under the "media" authority, so the app's view models read it
 * through a content resolver. Each test starts a load, then runs the main looper until the view
 * model posts; await clears the LiveData first so that an old value can't end the wait. Sort order
 * lives in LibraryPrefs and excluded folders in the Room database, and the tests change both
 * between loads and expect the next query to follow them. Playlists and search go through the same
 * provider.
 */
package app.audio.viewmodel

import android.app.Application
import android.content.ContentValues
import android.os.Looper
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import app.data.table.FolderEntry
import app.filebrowser.PlaylistLoader
import app.filebrowser.model.Album
import app.filebrowser.model.Artist
import app.filebrowser.model.Playlist
import app.filebrowser.model.Song
import app.settings.LibraryPrefs
import app.tags.MusicViewModel
import app.tags.SearchMusicTask
import host.media.MediaStoreProvider
import java.io.File
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import vqp.cod.live.R
import vqp.cod.live.db.AppDatabase

/** The music tabs' view models over tagged files that the media provider stand-in indexes. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class MusicLibraryTest {

    @get:Rule
    val storage = TemporaryFolder()
    /**
     * A getter, so every use fetches the current test's application.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The files written below go under this root, the folder the library reads.
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        // Dropping the cached instance means the next instance(context) builds a new prefs object,
        // so sort settings from an earlier test don't carry over.
        LibraryPrefs.instance = null
        // Three files share one artist across albums First (two tracks) and Zed; the fourth has
        // another artist in its own Podcasts folder and no year or track; only b and c carry the
        // genre Jazz.
        mp3("Music/First/b.mp3", FieldKey.TITLE to "Beta", FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "First",
            FieldKey.YEAR to "2001", FieldKey.TRACK to "2", FieldKey.GENRE to "Jazz", FieldKey.COMPOSER to "Cole")
        mp3("Music/First/a.mp3", FieldKey.TITLE to "Alpha", FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "First",
            FieldKey.YEAR to "2001", FieldKey.TRACK to "1", FieldKey.COMPOSER to "Cole")
        mp3("Music/Zed/c.mp3", FieldKey.TITLE to "Gamma", FieldKey.ARTIST to "Ann", FieldKey.ALBUM to "Zed",
            FieldKey.YEAR to "1999", FieldKey.TRACK to "1", FieldKey.GENRE to "Jazz", FieldKey.COMPOSER to "Abe")
        mp3("Podcasts/d.mp3", FieldKey.TITLE to "Delta", FieldKey.ARTIST to "Bob", FieldKey.ALBUM to "Talk")
    }

    /** 100 silent MPEG frames tagged with jaudiotagger. */
    private fun mp3(path: String, vararg tags: Pair<FieldKey, String>) {
        // A 417-byte buffer with its first four bytes set and the rest zero, written 100 times to
        // make the file.
        val frame = ByteArray(417).apply { this[0] = -1; this[1] = -5; this[2] = -112; this[3] = 0x64 }
        val file = File(storage.root, path).apply { parentFile!!.mkdirs() }
        file.outputStream().use { out -> repeat(100) { out.write(frame) } }
        // jaudiotagger reads the file, creates a default tag if there is none, sets each field and
        // commit() writes the tag back into the same file.
        val audio = AudioFileIO.read(file)
        val tag = audio.tagOrCreateAndSetDefault
        for ((key, value) in tags) tag.setField(key, value)
        audio.commit()
    }

    /** Runs the main looper until [done] holds. */
    private fun until(done: () -> Boolean) {
        // 500 rounds of idling plus a 10 ms sleep give background loads about five seconds to post
        // back to the main thread.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("nothing posted")
    }

    /** Clears the value, runs [load] and waits until the view model has posted a new one. */
    private fun <T> await(data: MutableLiveData<T>, load: () -> Unit): T {
        // Setting the value directly works here because the test runs on the main looper's thread;
        // the null makes the wait end only on a newly posted list.
        data.value = null
        load()
        until { data.value != null }
        return data.value!!
    }

    private fun titles(songs: List<Song>) = songs.map { it.title }

    @Test
    fun songsTabAppliesSortOrderAndExcludedFolders() {
        val vm = SongsViewModel()
        // With default prefs the songs come sorted by title, ascending.
        assertEquals(listOf("Alpha", "Beta", "Delta", "Gamma"), titles(await(vm.songs) { vm.loadSongs(context) }))
        // Flips the direction stored under 99, the key the songs tab reads, so the next load gives
        // titles in reverse.
        LibraryPrefs.instance(context).toggleAscending(99)
        assertEquals(listOf("Gamma", "Delta", "Beta", "Alpha"), titles(await(vm.songs) { vm.loadSongs(context) }))
        val dao = AppDatabase.getInstance(context).excludedDirDao()
        // Excluding the Podcasts folder removes only Delta; the finally block deletes the row so
        // the shared database does not keep it for later tests.
        dao.insertAll(FolderEntry(File(storage.root, "Podcasts").path))
        try {
            assertEquals(listOf("Gamma", "Beta", "Alpha"), titles(await(vm.songs) { vm.loadSongs(context) }))
        } finally {
            dao.delete(File(storage.root, "Podcasts").path)
        }
    }

    @Test
    fun albumArtistAndGenreTabsFollowTheStoredSortOrder() {
        val albums = AlbumViewModel()
        val loaded = await(albums.albums) { albums.load(context) }
        assertEquals(listOf("First", "First", "Talk", "Zed"), loaded.map { it.name })
        // Waiting for loading to go false keeps the first load from racing the direct query below.
        until { albums.loading.value == false }
        // Sorting albums by artist puts Talk, the other artist's only album, at the end.
        LibraryPrefs.instance(context).saveSortItem(101, R.id.action_artist)
        assertEquals(listOf("Talk"), albums.queryAlbums(context).map { it.name }.takeLast(1))

        val artists = ArtistViewModel()
        // Ids come from the provider, so they are zeroed before comparing; the counts are 2 and 3
        // for the first artist's albums and tracks, and 1 and 1 for the second artist.
        assertEquals(listOf(Artist(0, "Ann", 2, 3), Artist(0, "Bob", 1, 1)),
            await(artists.artists) { artists.load(context) }.map { it.copy(id = 0) })
        // Reversing the order stored under 100 lists the artists backwards.
        LibraryPrefs.instance(context).toggleAscending(100)
        assertEquals(listOf("Bob", "Ann"), artists.queryArtists(context).map { it.name })

        val genres = GenreViewModel()
        // load is a suspending function, hence runBlocking; only two files carry a genre, both
        // Jazz.
        val loadedGenres = await(genres.genres) { runBlocking { genres.load(context) } }
        assertEquals(listOf("Jazz" to 2), loadedGenres.map { it.name to it.trackCount })
    }

    @Test
    fun playlistsCarryTheirSongsInPlayOrder() {
        // Title order makes all[0] Alpha and all[3] Gamma.
        val all = SongsViewModel().let { await(it.songs) { it.loadSongs(context) } }
        // The new playlist's id is the last path segment of the URI that insert returns.
        fun create(name: String) = context.contentResolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.Audio.Playlists.NAME, name) })!!.lastPathSegment!!.toInt()
        val road = create("Road")
        create("Evening")
        // Adds Gamma and then Alpha to Road, and leaves Evening empty.
        PlaylistLoader.addToPlaylist(context, listOf(all[3], all[0]), road, false)

        val vm = PlaylistViewModel()
        val playlists = await(vm.playlists) { vm.loadPlaylists(context) }
        // Playlists come back by name, each with its member count.
        assertEquals(listOf("Evening" to 0, "Road" to 2), playlists.map { it.name to it.songCount })

        val details = PlaylistDetailsViewModel()
        val songs = await(details.songs) { details.loadSongs(context, playlists[1]) }
        assertEquals(listOf(all[3], all[0]), songs)
        // A null playlist gives an empty list.
        assertEquals(emptyList<Song>(), details.querySongs(context, null))
        // Moves the member at play position 1 to position 0, so Alpha now plays before Gamma.
        MediaStore.Audio.Playlists.Members.moveItem(context.contentResolver, road.toLong(), 1, 0)
        assertEquals(listOf(all[0], all[3]), details.querySongs(context, Playlist(road, "Road")))
    }

    @Test
    fun searchFindsSongsAlbumsAndArtists() {
        val vm = MusicViewModel()
        // Results mix String section headers with model objects; ZE finds only the album Zed, and
        // so only the Album header shows.
        val zed = await(vm.searchResults) { SearchMusicTask(vm, context, "ZE").invoke() }!!
        assertEquals(listOf("Album"), zed.filterIsInstance<String>())
        assertEquals(listOf("Zed"), zed.filterIsInstance<Album>().map { it.name })
        // A lowercase a matches every title, the album Talk and just one artist name, so all three
        // headers appear.
        val a = await(vm.searchResults) { SearchMusicTask(vm, context, "a").invoke() }!!
        assertEquals(listOf("Songs", "Album", "Artist"), a.filterIsInstance<String>())
        assertEquals(listOf("Alpha", "Beta", "Delta", "Gamma"), titles(a.filterIsInstance<Song>()))
        assertEquals(listOf("Ann"), a.filterIsInstance<Artist>().map { it.name })
        // A blank query posts an empty list, not null.
        assertEquals(emptyList<Any>(), await(vm.searchResults) { SearchMusicTask(vm, context, " ").invoke() })
    }
}
