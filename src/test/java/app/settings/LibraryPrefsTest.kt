/*
 * Resets the LibraryPrefs singleton, then checks the stored sort clause for key 99 before and
 * after choosing duration and toggling direction. It also checks the clause for key 110 after one
 * toggle.
 */
package app.settings

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import vqp.cod.live.R

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LibraryPrefsTest {

    /** The Songs tab's sort menu stores a clause that the song queries read back, with direction. */
    @Test
    fun songSortClauseFollowsSortItemAndDirection() {
        // Clearing the shared instance keeps an object from an earlier test from being reused
        // here.
        LibraryPrefs.instance = null
        val prefs = LibraryPrefs.instance(RuntimeEnvironment.getApplication())
        // The default clause ends in a space, and the comparison is exact.
        assertEquals("title COLLATE NOCASE ", prefs.getSortClause(99))
        prefs.saveSortItem(section = 99, itemId = R.id.action_duration)
        prefs.toggleAscending(key = 99)
        // One toggle after choosing duration gives DESC, so the chosen item starts out ascending.
        assertEquals("duration DESC", prefs.getSortClause(99))
        assertEquals(R.id.action_duration, prefs.getSortItemId(id = 99))
        // years start descending, so one toggle makes them ascending
        prefs.toggleAscending(key = 110)
        assertEquals("year", prefs.getSortClause(110))
    }
}
