/*
 * Checks PlayerHelpers under Robolectric in three ways: saving the two playing-queue tables,
 * shuffling around the current song, and adding a song to and removing it from the favorites
 * playlist. The queue test reads the saved rows back through the app database's DAOs and
 * SongLoader.songsFromCursor. The shuffle test works on a plain list. The favorites test first
 * points external storage at a temporary folder and registers MediaStoreProvider under the "media"
 * authority, so that a real file can be queried as a Song.
 */
package app.util

import android.app.Application
import android.provider.MediaStore
import app.audio.loader.SongLoader
import app.filebrowser.model.Song
import host.media.MediaStoreProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import vqp.cod.live.db.AppDatabase

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayerHelpersTest {

    /**
     * A fresh temporary folder for each test, used as external storage by the favorites test.
     */
    @get:Rule
    val storage = TemporaryFolder()

    /**
     * Songs built here differ only in id, title and path, so list equality in the assertions
     * depends on those fields and on order.
     */
    private fun song(id: Int, title: String) =
        Song(id, title, 1, 2001, 180000, "/m/$title.mp3", 5, 3, "Al", 4, "Ar", null)

    /** The queue PlaybackService saves (SAVE_QUEUES) is what restoreQueue reads back, in order. */
    @Test
    fun savedQueueIsReadBackInOrderAndReplacedWhole() {
        val context = RuntimeEnvironment.getApplication()
        val db = AppDatabase.getInstance(context)
        // Three saves in a row: each later save must replace the whole earlier content of its
        // table, not append to it.
        PlayerHelpers.saveQueue(context, listOf(song(1, "a"), song(2, "b"), song(3, "c")), false)
        PlayerHelpers.saveQueue(context, listOf(song(3, "c"), song(1, "a")), false)
        // The last argument picks the table: the two false saves go to the playing queue and the
        // true save to the original queue, as the two assertions below read them.
        PlayerHelpers.saveQueue(context, listOf(song(1, "a"), song(3, "c")), true)
        // The playing queue holds only the second false save, [3, 1]; song 2 from the first save
        // is gone.
        assertEquals(listOf(song(3, "c"), song(1, "a")), SongLoader.songsFromCursor(db.playingQueueDao().getQueueCursor()))
        assertEquals(listOf(song(1, "a"), song(3, "c")), SongLoader.songsFromCursor(db.playingQueueOrgDao().getQueueCursor()))
    }

    /** Shuffle on: the current song leads and the rest is kept. */
    @Test
    fun shuffleKeepsTheCurrentSongFirst() {
        // Ids 1 to 20, so index 7 holds id 8.
        val queue = (1..20).map { song(it, "t$it") }.toMutableList()
        // 7 is the index of the current song, which must lead after the shuffle.
        PlayerHelpers.shuffleQueue(queue, 7)
        assertEquals(8, queue[0].id)
        // Comparing sets checks that no song was lost or added, while leaving the order of the
        // rest free.
        assertEquals((1..20).toSet(), queue.map { it.id }.toSet())
    }

    /** The player's heart button: add the song to favorites, then take it out again. */
    @Test
    fun favoriteIsAddedAndRemoved() {
        // External storage is set before the provider is registered, so the later query finds the
        // file written below.
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val context = RuntimeEnvironment.getApplication()
        File(storage.root, "Music/x.mp3").apply { parentFile!!.mkdirs(); writeText("x") }
        // single() fails unless exactly one file is indexed.
        val song = SongLoader.songsFromCursor(context.contentResolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)).single()
        assertFalse(PlayerHelpers.isFavorite(context, song))
        val favorites = PlayerHelpers.favoritesPlaylist(context)
        // Adds the song by playlist id; isFavorite must then report it.
        PlayerHelpers.addToPlaylist(context, arrayListOf(song), favorites.id, false)
        assertTrue(PlayerHelpers.isFavorite(context, song))
        // A second lookup must return the same playlist, not a new one.
        assertEquals(favorites.id, PlayerHelpers.favoritesPlaylist(context).id)
        // Reading the favorites playlist back gives exactly the one added song.
        assertEquals(listOf(song), PlayerHelpers.songsOfPlaylists(context, arrayListOf(favorites)))
        // Removing by the same playlist id makes isFavorite false again.
        PlayerHelpers.removeFromPlaylist(context, arrayListOf(song), favorites.id)
        assertFalse(PlayerHelpers.isFavorite(context, song))
    }
}
