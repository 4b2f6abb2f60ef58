/*
 * Lays out a horizontal RecyclerView of five full-size pages in a window 720 px wide. It attaches
 * ListenableSnapHelper and PageScrollListener with a listener that records only selected pages. It
 * then replays a slow finger drag and checks which pages are reported once the scroll settles.
 */
package app.music.core.util.snap

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.app.Application
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ListenableSnapHelperTest {

    /**
     * Each item matches its parent, so one page is exactly the list's 720 px width.
     */
    class Pages : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT) }) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) { (holder.itemView as TextView).text = "$position" }
        override fun getItemCount() = 5
    }

    /** A slow drag past half a page settles on the next page, and that page is reported. */
    @Test
    fun theSettledPageIsReportedAfterADrag() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pager = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
            adapter = Pages()
        }
        activity.setContentView(pager, ViewGroup.LayoutParams(720, 400))
        val selected = ArrayList<Int>()
        val listener = object : PagerSnapListener {
            override fun onPageStateChanged(pageState: PageChangeState) {}
            override fun onPagesStateChanged(pagesState: List<PageState>) {}
            override fun onPageSelected(index: Int) { selected.add(index) }
        }
        ListenableSnapHelper(pager, listener).attachToRecyclerView(pager)
        PageScrollListener(pager, listener, 3)
        shadowOf(Looper.getMainLooper()).idle()

        val start = SystemClock.uptimeMillis()
        // All events share one down time, and t offsets each event time in milliseconds, so the
        // drag's speed is fixed exactly.
        fun touch(action: Int, x: Float, t: Long) = pager.dispatchTouchEvent(MotionEvent.obtain(start, start + t, action, x, 200f, 0))
        touch(MotionEvent.ACTION_DOWN, 600f, 0)
        // Ten moves of 45 px every 200 ms take the finger from 600 to 150, a 450 px drag, which is
        // past half of the 720 px page (360 px).
        for (i in 1..10) touch(MotionEvent.ACTION_MOVE, 600f - 45 * i, 200L * i)
        touch(MotionEvent.ACTION_UP, 150f, 2200)
        // Two seconds of looper time let the snap scroll finish and report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        // Exactly one report, for page 1: no repeat and no report for page 0.
        assertEquals(listOf(1), selected)
    }
}
