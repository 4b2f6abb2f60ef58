/*
 * Checks AppDatabase's DAOs on a fresh in-memory database, one test each for play counts, video
 * records, playlist entries and excluded folders. Each test writes through a DAO and reads back
 * through the same DAO to pin down replace rules, ordering and deletion. Where the DAO gives no
 * ids, it reads them with a raw query. JUnit builds a new instance for each test, so each test
 * gets its own database, closed afterwards.
 */
package vqp.cod.live.db

import android.app.Application
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import app.data.table.FolderEntry
import app.data.table.TableMusicCount
import app.db.table.TablePlaylistDetails
import app.db.table.TableVideoDb
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppDatabaseTest {

    /**
     * Main-thread queries are allowed because every DAO call runs on the test thread, and Room
     * would throw on them otherwise.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()

    @After
    fun close() = db.close()

    /** PlaybackService keeps one count row per song (REPLACE) and trims by time_play. */
    @Test
    fun playCountIsReplacedPerSongAndTrimmedByTime() {
        val dao = db.musicCountDao()
        dao.insert(TableMusicCount(7, 1, 100))
        dao.insert(TableMusicCount(7, 2, 300))
        dao.insert(TableMusicCount(8, 1, 200))
        // Song 7 was inserted twice, yet its cursor holds one row with play_count 2, so the second
        // insert replaced the first.
        dao.getCount(7).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals(2, it.getInt(it.getColumnIndex("play_count")))
        }
        // The final assertion expects the times in ascending order: song 8 at 200 and song 7 at
        // 300. Position 1 holds 300, so deleting before it drops only the 200 row.
        dao.getPlayTimes().use { it.moveToPosition(1); dao.deleteBefore(it.getLong(0)) }
        dao.getPlayTimes().use { assertEquals(1, it.count); it.moveToFirst(); assertEquals(300L, it.getLong(0)) }
    }

    /** The video player resumes from lastPos; a video without a record resumes from 0. */
    @Test
    fun videoRecordKeepsItsPositionWhenInsertedAgain() {
        val dao = db.videoDao()
        assertEquals(0L, dao.getLastPos("/v.mp4"))
        // The decoder and both aspect ratios are set to 1, 2 and 3 here, while the second insert
        // passes zeros for them.
        dao.insert(TableVideoDb("/v.mp4", 1, 0, 0, 0, 1, 2, 3, "", 0, 0, 0))
        dao.updateProgress("/v.mp4", 42000, 90000)
        dao.insert(TableVideoDb("/v.mp4", 1, 0, 0, 0, 0, 0, 0, "", 0, 0, 0))
        // The position and settings from before survive the second insert, so inserting an
        // existing path leaves its record as it was.
        assertEquals(42000L, dao.getLastPos("/v.mp4"))
        assertEquals(1, dao.getDecoder("/v.mp4"))
        assertEquals(2, dao.getAspectRatioP("/v.mp4"))
        assertEquals(3, dao.getAspectRatioL("/v.mp4"))
    }

    /** Dragging a playlist row swaps two sortOrders; removing a row deletes only that entry. */
    @Test
    fun playlistEntriesFollowSortOrder() {
        val dao = db.playlistDao()
        dao.insertDetails(listOf(TablePlaylistDetails(5, "/a", 0), TablePlaylistDetails(5, "/b", 1),
            TablePlaylistDetails(6, "/c", 0)))
        val entries = dao.getPlaylistVideos(5)
        // Entries come back ordered by sortOrder, /a then /b, and swapping their orders by id
        // reverses them.
        dao.updateSortOrder(entries[0].id, 1)
        dao.updateSortOrder(entries[1].id, 0)
        assertEquals(listOf("/b", "/a"), dao.getPlaylistVideos(5).map { it.videoPath })
        // After the swap the first entry is /b, and deleting that entity leaves only /a.
        dao.delete(listOf(dao.getPlaylistVideos(5)[0]))
        assertEquals(listOf("/a"), dao.getPlaylistVideos(5).map { it.videoPath })
    }

    /** Excluded music folders are removed by path (include action) or by id (delete button). */
    @Test
    fun excludedFoldersAreRemovedByPathOrId() {
        val dao = db.excludedDirDao()
        dao.insertAll(FolderEntry("/m/a"), FolderEntry("/m/b"), FolderEntry("/m/c"))
        dao.delete("/m/a")
        assertEquals(listOf("/m/b", "/m/c"), dao.getAllPaths())
        // The DAO returns only paths, so the id of /m/b is read with a raw query on FolderEntry.
        val id = db.query("SELECT id FROM FolderEntry WHERE folderPath = ?", arrayOf("/m/b")).use { it.moveToFirst(); it.getLong(0) }
        dao.delete(id)
        assertEquals(listOf("/m/c"), dao.getAllPaths())
    }
}
