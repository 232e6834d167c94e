/*
 * Checks under Robolectric that a tracked view on screen is reported exactly once, after its 1000
 * ms interval has passed, and that an INVISIBLE sibling is never reported. It does this by moving
 * the main looper's clock forward in fixed steps.
 */
package tech.jalvalor.cracklertbsdk.viewability

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ViewabilityTrackerTest {
    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due in that time, so
     * each step of the test sees a known elapsed time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun aViewIsReportedOnceAfterItHasBeenOnScreenForTheInterval() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val shown = View(activity)
        val hidden = View(activity).apply { visibility = View.INVISIBLE }
        activity.setContentView(FrameLayout(activity).apply { addView(shown); addView(hidden) })
        // Runs the main-looper work that setContentView has already queued, before either tracker
        // starts.
        idleFor(0)
        var reports = 0
        var hiddenReports = 0
        ViewabilityTracker(shown, { reports++ }, 1000L).start()
        ViewabilityTracker(hidden, { hiddenReports++ }, 1000L).start()
        // At 750 ms the shown view has been on screen for less than its 1000 ms interval, so no
        // report is expected yet.
        idleFor(750)
        assertEquals(0, reports)
        // Another 500 ms brings the total to 1250 ms, past the interval, so exactly one report is
        // expected.
        idleFor(500)
        assertEquals(1, reports)
        // At 4250 ms in total there is still one report, so it is not repeated, and the INVISIBLE
        // view has none.
        idleFor(3000)
        assertEquals(listOf(1, 0), listOf(reports, hiddenReports))
    }
}
