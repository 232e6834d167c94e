// Stand-in for the Crackle core SDK (tech.jalvalor.core_sdk, not served by any registry): init, the user's
// consent, and loads answered from the ad units published to this stand-in's ad server.
package tech.jalvalor.core_sdk

import android.content.Context
import tech.jalvalor.core_sdk.listener.CrackleInitListener

object CrackleSdk {
    const val ERROR_NOT_INITIALIZED = 1
    const val ERROR_NO_FILL = 3
    /** What a test ad bids. */
    const val TEST_CPM = 0.01

    /** The ad server: each ad unit that holds an ad, with its bid (CPM in dollars). */
    private val server = HashMap<String, Double>()

    @get:Synchronized
    var isInitialized = false
        private set

    fun initialize(context: Context, listener: CrackleInitListener) {
        synchronized(this) { isInitialized = true }
        listener.onInitialized()
    }

    /** Stand-in for the ad server's side: gives the ad unit an ad that bids [cpm]. */
    @Synchronized
    fun publish(adUnitId: String, cpm: Double) {
        server[adUnitId] = cpm
    }

    /** Answers a load: a test ad always fills; a real one needs an ad whose bid reaches the floor. */
    internal fun serve(adUnitId: String, floor: Double, test: Boolean, onLoaded: (Double) -> Unit, onFailed: (AdsError) -> Unit) {
        val cpm = synchronized(this) {
            if (!isInitialized) null else if (test) TEST_CPM else server[adUnitId]
        }
        when {
            !isInitialized -> onFailed(AdsError(ERROR_NOT_INITIALIZED, "SDK not initialized"))
            cpm == null -> onFailed(AdsError(ERROR_NO_FILL, "no ad for ad unit $adUnitId"))
            !test && cpm < floor -> onFailed(AdsError(ERROR_NO_FILL, "no bid above the floor $floor"))
            else -> onLoaded(cpm)
        }
    }
}

/** What each ad sends with its request: the ad unit, the floor price and the test flag. */
abstract class CrackleAdRequest(protected var adUnitId: String) {
    private var floor = 0.0
    private var test = false

    /** Sets the floor price (CPM in dollars). */
    fun sfp(floor: Double) {
        this.floor = floor
    }

    fun enableTestAd() {
        test = true
    }

    protected fun request(onLoaded: (Double) -> Unit, onFailed: (AdsError) -> Unit) =
        CrackleSdk.serve(adUnitId, floor, test, onLoaded, onFailed)
}

/** The user's privacy choices, sent with each ad request by the real SDK. */
object CrackleSettings {
    var gdprConsent: Boolean? = null
}

class AdsError(val code: Int, val message: String)

/** A loaded banner's size in dp. */
class CrackleAd(val width: Int, val height: Int)

class CrackleReward(val type: String, val amount: Int)
