package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's threads: a coroutine scope for I/O, a background executor and the main thread. */
internal object ThreadManager {
    val sdkIOScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val background = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "crackle-rtb-background").apply { isDaemon = true }
    }

    /** Repeated tasks get their own threads, so a background task may wait for one. */
    private val scheduler = Executors.newScheduledThreadPool(2) { runnable ->
        Thread(runnable, "crackle-rtb-scheduler").apply { isDaemon = true }
    }

    fun runOnMainThread(block: () -> Unit) {
        mainHandler.post(block)
    }

    fun runOnMainThreadWithDelayed(task: Runnable, delayMs: Long) {
        mainHandler.postDelayed(task, delayMs)
    }

    fun runBackgroundTask(block: () -> Unit) {
        background.execute(block)
    }

    /**
     * Runs [task] with attempt 1, 2, ... every [period] until [stopWhen] is true or [maxRuns] runs
     * have started. The run that finds it done throws, which ends the schedule.
     */
    fun runRepeatingTaskUntil(
        initialDelay: Long,
        period: Long,
        unit: TimeUnit,
        maxRuns: Int,
        stopWhen: () -> Boolean,
        task: (attempt: Int) -> Unit,
    ): ScheduledFuture<*>? {
        val runs = AtomicInteger()
        return scheduler.scheduleAtFixedRate({
            if (stopWhen() || runs.get() >= maxRuns) throw CancellationException("done")
            task(runs.incrementAndGet())
        }, initialDelay, period, unit)
    }

    /** Runs [task] once after [delay], on the scheduler's threads. */
    fun runScheduledTask(task: () -> Unit, delay: Long, unit: TimeUnit): ScheduledFuture<*>? = scheduler.schedule(Runnable { task() }, delay, unit)
}
