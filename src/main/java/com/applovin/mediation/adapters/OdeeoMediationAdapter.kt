/*
 * Connects the mediation SDK's banner ad-view interface to the Odeeo SDK. initialize applies the
 * do-not-sell flag, then starts the Odeeo SDK once and passes its result to the caller's listener.
 * loadAdViewAd builds a composite placement id for each load, then on a coroutine creates the
 * banner, registers a display listener and requests the ad. Odeeo callbacks are turned into
 * listener calls: a loaded banner is shown at once and reported as loaded only when shown.
 * onDestroy cancels the pending load, tears down the latest ad unit and clears the fields.
 */
package com.applovin.mediation.adapters

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.adapter.MaxAdViewAdapter
import com.applovin.mediation.adapter.MaxAdapter
import com.applovin.mediation.adapter.MaxAdapterError
import com.applovin.mediation.adapter.listeners.MaxAdViewAdapterListener
import com.applovin.mediation.adapter.parameters.MaxAdapterInitializationParameters
import com.applovin.mediation.adapter.parameters.MaxAdapterResponseParameters
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk
import io.odeeo.sdk.OdeeoAdManager
import io.odeeo.sdk.OdeeoSDK
import io.odeeo.sdk.callbackData.AdData
import io.odeeo.sdk.callbackData.ImpressionData
import io.odeeo.sdk.common.SdkInitializationListener
import io.odeeo.sdk.displaybanner.listener.DisplayCloseReason
import io.odeeo.sdk.displaybanner.listener.DisplayListener
import io.odeeo.sdk.displaybanner.listener.LoadFailReason
import io.odeeo.sdk.displaybanner.listener.ShowFailReason
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class OdeeoMediationAdapter(appLovinSdk: AppLovinSdk) :
    MediationAdapterBase(appLovinSdk), MaxAdViewAdapter {

    /**
     * Sequence number of this adapter, taken from the process-wide instanceCounter at
     * construction; the first adapter created gets 0.
     */
    private var instanceNumber: Int = 0
    internal var adView: View? = null

    /**
     * Raw third-party placement id of the latest load; getCompositePlacementId builds on it, so
     * loadAdViewAd sets it before that call.
     */
    private var currentPlacementId: String? = null

    /**
     * Composite id of the most recent load; onDestroy uses it, so a second load on the same
     * adapter changes which ad unit gets torn down.
     */
    private var compositePlacementId: String? = null

    /**
     * Kept so onDestroy can cancel a load coroutine that has not run yet.
     */
    private var adUnitLoadingJob: Job? = null
    /**
     * SupervisorJob keeps a failed load coroutine from cancelling the whole scope, so later loads
     * can still launch.
     */
    private val scope = CoroutineScope(OdeeoMainThreadAdapterDispatcher(true) + SupervisorJob())

    companion object {
        private const val TAG: String = "OdeeoAdapter"

        // Companion counters are shared by every adapter instance in the process, so the numbers
        // keep rising across adapters.
        private var instanceCounter = 0
        private var adUnitCounter = 0
    }

    init {
        instanceNumber = instanceCounter++
    }

    // Each ad unit gets its own id so several banners can share one placement.
    private fun getCompositePlacementId() =
        currentPlacementId.toString() +  "*" + (adUnitCounter++)

    private fun handleConsentInfo(context: Context) {
        try {
            // The no-argument isDoNotSell is tried first, and the Context overload is used when
            // the running SDK lacks that method.
            val doNotSell = try {
                AppLovinPrivacySettings.isDoNotSell()
            } catch (e: NoSuchMethodError) {
                AppLovinPrivacySettings.isDoNotSell(context)
            }
            OdeeoSDK.setDoNotSell(doNotSell)
        } catch (e: Throwable) {
            Log.w(TAG, "DoNotSell Exception", e)
        }
    }

    override fun getAdapterVersion(): String {
        return "3.10.0.0.0"
    }

    override fun getSdkVersion(): String {
        return "v3.10.0+475-f327ea4e-release"
    }

    override fun initialize(
        parameters: MaxAdapterInitializationParameters?,
        activity: Activity, listener: MaxAdapter.OnCompletionListener?
    ) {
        Log.i(TAG, "Initialization Called")
        val appId = parameters?.serverParameters?.getString("app_id")

        // A null or empty app_id fails at once, before any listener is registered or the SDK is
        // touched.
        if (appId.isNullOrEmpty()) {
            Log.e(TAG, "API KEY missing")
            listener?.onCompletion(
                MaxAdapter.InitializationStatus.INITIALIZED_FAILURE,
                "API KEY missing"
            )
            return
        }

        // INITIALIZING is reported right away; the later success or failure arrives through the
        // listener below.
        listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZING, null)

        val sdkInitializationListener = object : SdkInitializationListener {
            override fun onInitializationSucceed() {
                listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_SUCCESS, null)
            }

            override fun onInitializationFailed(errorParam: Int, error: String) {
                listener?.onCompletion(MaxAdapter.InitializationStatus.INITIALIZED_FAILURE, error)
            }
        }
        // The listener is registered before initialize is called, so it is in place for the
        // outcome of that call.
        OdeeoSDK.addOnInitializationListener(sdkInitializationListener)

        // The do-not-sell flag is set before the SDK is started.
        handleConsentInfo(activity)
        if (!OdeeoSDK.isInitialized()) {
            OdeeoSDK.initialize(activity, appId)
        } else {
            Log.i(TAG, "SDK Already Inititalized")
            // When the SDK is already running, success is reported directly instead of starting it
            // again.
            sdkInitializationListener.onInitializationSucceed()
        }
    }

    override fun loadAdViewAd(
        parameters: MaxAdapterResponseParameters?,
        adFormat: MaxAdFormat,
        activity: Activity,
        listener: MaxAdViewAdapterListener?
    ) {
        Log.i(TAG, "LoadAdView Called")

        val placementId = parameters?.thirdPartyAdPlacementId
        // Only null is rejected here; an empty placement id goes on to become a composite id.
        if (placementId == null) {
            Log.e(TAG, "PlacementID missing")
            listener?.onAdViewAdLoadFailed(MaxAdapterError.INVALID_CONFIGURATION)
            return
        }
        currentPlacementId = placementId

        // Held in a local so the coroutine and every callback keep this load's id even if a later
        // load overwrites compositePlacementId.
        val adUnitCompositePlacementId = getCompositePlacementId()
        compositePlacementId = adUnitCompositePlacementId

        adUnitLoadingJob =
            scope.launch {
                adView =
                    OdeeoAdManager.createDisplayBannerAd(
                        context = activity,
                        placementId = adUnitCompositePlacementId
                    )
                OdeeoAdManager.setAdapterInformation(
                    placementId = adUnitCompositePlacementId,
                    adServerName = "AppLovin MAX",
                    adServerVersion = AppLovinSdk.VERSION,
                    adapterVersion = "1.3.0"
                )
                // The listener is set before loadAd is called, so it is registered for this id
                // when load results come back.
                OdeeoAdManager.setDisplayListener(
                    object : DisplayListener {
                        override fun onClick(placementId: String) {
                            Log.i(TAG, "OnClick #$adUnitCompositePlacementId")
                            listener?.onAdViewAdClicked()
                        }

                        override fun onClose(
                            placementId: String,
                            closeReason: DisplayCloseReason
                        ) {
                            Log.i(TAG, "OnClose #$adUnitCompositePlacementId #$closeReason")
                            listener?.onAdViewAdHidden()
                        }

                        override fun onImpression(placementId: String, data: ImpressionData) {
                            Log.i(TAG, "OnImpression #$adUnitCompositePlacementId #$data")
                            listener?.onAdViewAdDisplayed()
                        }

                        override fun onLoad(
                            placementId: String, data: AdData
                        ) {
                            Log.i(TAG, "OnLoad succeeded #$adUnitCompositePlacementId #$data")
                            // A loaded banner is shown at once; the caller learns it loaded only
                            // when onShow fires.
                            OdeeoAdManager.showAd(adUnitCompositePlacementId)
                        }

                        override fun onLoadFailed(
                            placementId: String,
                            failReason: LoadFailReason
                        ) {
                            Log.w(TAG, "OnLoadFailed #$adUnitCompositePlacementId #$failReason")
                            val error = LoadFailReasonToMaxAdapterErrorMapper.map(failReason)
                            listener?.onAdViewAdLoadFailed(error)
                        }

                        override fun onShow(placementId: String) {
                            Log.i(TAG, "OnShow succeeded #$adUnitCompositePlacementId")
                            // Passes the adView field as it stands at callback time; the coroutine
                            // above set it when it created the banner.
                            listener?.onAdViewAdLoaded(adView)
                        }

                        override fun onShowFailed(
                            placementId: String,
                            showFailReason: ShowFailReason
                        ) {
                            Log.w(
                                TAG,
                                "OnShowFailed #$adUnitCompositePlacementId #$showFailReason"
                            )
                            val error = ShowFailReasonToMaxAdapterErrorMapper.map(showFailReason)
                            // Show failures go to the display-failure callback, mapped through
                            // their own mapper.
                            listener?.onAdViewAdDisplayFailed(error)
                        }
                    }
                )
                // Requesting the ad is the last step, after the banner, adapter information and
                // listener exist for this id.
                OdeeoAdManager.loadAd(adUnitCompositePlacementId)
            }
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy() #$compositePlacementId")
        try {
            // Cancelling first keeps a load coroutine that has not started from creating a banner
            // after teardown.
            adUnitLoadingJob?.cancel()
            adUnitLoadingJob = null

            // Only the most recent composite id is removed and destroyed; nothing is done when no
            // load has run.
            compositePlacementId?.let {
                OdeeoAdManager.removeAd(it)
                OdeeoAdManager.destroyAdUnit(it)
            }

            adView = null

            currentPlacementId = null
            compositePlacementId = null
        } catch (e: Exception) {
            // Errors are logged and swallowed, so destroy never throws to its caller.
            Log.e(TAG, "Error during destroy: ${e.message}")
        }
    }
}
