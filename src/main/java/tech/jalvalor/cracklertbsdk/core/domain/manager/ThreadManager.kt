package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's threads: a coroutine scope for I/O, a background executor and the main thread. */
internal object ThreadManager {
    val sdkIOScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    private val background = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "crackle-rtb-background").apply { isDaemon = true }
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
}
