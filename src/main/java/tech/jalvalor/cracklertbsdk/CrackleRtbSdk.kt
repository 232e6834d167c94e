package tech.jalvalor.cracklertbsdk

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.iab.omid.library.crackletech.Omid
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.manager.ThreadManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/** Entry point of the SDK: the app sets [coppa] and calls [initialize] once before loading ads. */
object CrackleRtbSdk {
    @JvmField
    val isInitialized = AtomicBoolean(false)

    /** 1 when the app is directed at children; read once into the bid request's regulation. */
    @JvmField
    val coppa = AtomicInteger(0)

    @Volatile
    var sdkConfig: SdkConfig? = null
        private set

    /**
     * Activates the OM SDK, builds the app, device, user and regulation data off the main thread,
     * then sets [isInitialized] and calls [onInitialized] on the main thread.
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(context: Context, sdkConfig: SdkConfig, onInitialized: Runnable? = null) {
        this.sdkConfig = sdkConfig
        val appContext = context.applicationContext ?: context
        Omid.activate(appContext)
        if (AdUtils.dataStore == null) {
            AdUtils.dataStore = PreferenceDataStoreFactory.create {
                File(appContext.filesDir, "datastore/crackle_rtb.preferences_pb")
            }
        }
        ThreadManager.runBackgroundTask {
            RequestDataManager.initialize(appContext) {
                isInitialized.set(true)
                onInitialized?.let { ThreadManager.runOnMainThread { it.run() } }
            }
        }
    }
}
