package tech.jalvalor.cracklertbsdk.viewability

import android.graphics.Rect
import android.view.View

/**
 * Tells [listener] once, when at least half of [view] has been on screen for [intervalMs] without
 * a break. It checks on the view's thread while the view stays attached.
 */
class ViewabilityTracker(
    private val view: View,
    private val listener: Listener,
    private val intervalMs: Long,
) {
    fun interface Listener {
        fun onViewable()
    }

    private var visibleSince = -1L
    private val check = object : Runnable {
        override fun run() {
            val now = android.os.SystemClock.uptimeMillis()
            if (!isHalfVisible()) visibleSince = -1L
            else if (visibleSince < 0) visibleSince = now
            if (visibleSince >= 0 && now - visibleSince >= intervalMs) listener.onViewable()
            else if (view.isAttachedToWindow) view.postDelayed(this, CHECK_MS)
        }
    }

    fun start() {
        view.removeCallbacks(check)
        visibleSince = -1L
        view.post(check)
    }

    private fun isHalfVisible(): Boolean {
        val rect = Rect()
        if (!view.isShown || !view.getGlobalVisibleRect(rect)) return false
        return rect.width().toLong() * rect.height() * 2 >= view.width.toLong() * view.height && view.width > 0
    }

    private companion object {
        const val CHECK_MS = 250L
    }
}
