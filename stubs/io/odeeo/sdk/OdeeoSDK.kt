// Stand-in for the Odeeo SDK (not served by any registry): starts for any app id that is not blank, on the main
// thread, and keeps the do-not-sell flag it started with.
package io.odeeo.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.odeeo.sdk.common.SdkInitializationListener

object OdeeoSDK {
    /** The do-not-sell flag the SDK started with; null until initialize is called. */
    var startedWithDoNotSell: Boolean? = null
        private set
    private var doNotSell = false
    private var initialized = false
    private val listeners = mutableListOf<SdkInitializationListener>()

    fun setDoNotSell(doNotSell: Boolean) {
        this.doNotSell = doNotSell
    }

    fun addOnInitializationListener(listener: SdkInitializationListener) {
        listeners += listener
    }

    fun isInitialized(): Boolean = initialized

    fun initialize(activity: Activity, appId: String) {
        startedWithDoNotSell = doNotSell
        Handler(Looper.getMainLooper()).post {
            if (appId.isNotBlank()) initialized = true
            val waiting = listeners.toList()
            listeners.clear()
            waiting.forEach {
                if (initialized) it.onInitializationSucceed() else it.onInitializationFailed(1, "App id is blank")
            }
        }
    }
}
