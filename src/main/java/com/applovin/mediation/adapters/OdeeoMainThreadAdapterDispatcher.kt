package com.applovin.mediation.adapters

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Runs the adapter's launched work on the main thread. Each block is posted to the main looper, so
 * it waits there until the thread is free and a cancel before then stops it. With [async] the
 * messages are asynchronous and are not held back by the looper's sync barriers.
 */
class OdeeoMainThreadAdapterDispatcher(async: Boolean) : CoroutineDispatcher() {
    private val handler =
        if (async) Handler.createAsync(Looper.getMainLooper()) else Handler(Looper.getMainLooper())

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }
}
