package com.solmera.nativeadplugin

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.unity3d.player.UnityPlayer
import org.json.JSONObject

/**
 * Loads AdMob native ads for a Unity game, one per ad type, renders them from the plugin's layouts
 * and shows them over [activity]. All view work runs on the UI thread.
 *
 * Ad types pick the layout: 0 native_ad_layout, 1 layout_fsn, 2 layout_fsn_2; [setLayoutName] picks
 * one by name instead. The display settings take effect on the next load (AdChoices placement, media
 * aspect ratio) or show (image scale type, layout).
 *
 * The GameObject named by [loadNativeAd] gets, through UnitySendMessage, OnNativeAdLoaded,
 * OnNativeAdFailedToLoad, OnNativeAdShown, OnNativeAdClicked and OnNativeAdClosed, each with a JSON
 * message holding "adType" (and "code" and "message" for a failure).
 *
 * Close countdown: the bridge calls it an auto-close countdown, and the layouts put its ring
 * (closeCountdownProgress) and the seconds left (txtCloseCountdown) in the close control. So while
 * it runs the ring and the seconds take the close button's place, and when it ends the ad closes by
 * itself, reported as a close. A delay of 0 runs no countdown: the close button shows at once and
 * the ad stays until the user closes it. Show without a delay counts [DEFAULT_CLOSE_DELAY_SECONDS].
 */
class NativeAdManager(val activity: Activity) {

    private var adUnitId: String? = null
    private var adChoicesPlacement: Int? = null
    private var mediaAspectRatio: Int? = null
    private var imageScaleType: ImageView.ScaleType? = null
    private var layoutName: String? = null

    private val ads = HashMap<Int, NativeAd>()
    private val gameObjects = HashMap<Int, String>()
    private var shownView: View? = null
    private var shownType = 0
    private val handler = Handler(Looper.getMainLooper())
    private var countdown: Runnable? = null

    fun setAdUnitId(adUnitId: String?) {
        this.adUnitId = adUnitId
    }

    fun setAdChoicesPlacement(value: Int) {
        adChoicesPlacement = value
    }

    fun setMediaAspectRatio(value: Int) {
        mediaAspectRatio = value
    }

    /** [value] is an android:scaleType value (0 matrix, 1 fitXY, ... 6 centerCrop, 7 centerInside). */
    fun setImageScaleType(value: Int) {
        imageScaleType = ImageView.ScaleType.values().getOrNull(value)
    }

    fun setLayoutName(value: String?) {
        layoutName = value
    }

    /** A null or empty [adUnitIdFromUnity] loads the ad unit set by [setAdUnitId]. */
    fun loadNativeAd(unityGameObject: String, adUnitIdFromUnity: String?, adType: Int) {
        val unitId = if (adUnitIdFromUnity.isNullOrEmpty()) adUnitId.orEmpty() else adUnitIdFromUnity
        val options = NativeAdOptions.Builder()
        adChoicesPlacement?.let { options.setAdChoicesPlacement(it) }
        mediaAspectRatio?.let { options.setMediaAspectRatio(it) }
        activity.runOnUiThread {
            gameObjects[adType] = unityGameObject
            AdLoader.Builder(activity, unitId)
                .forNativeAd { ad ->
                    ads.remove(adType)?.let { destroyAd(adType, it) }
                    ads[adType] = ad
                    send(adType, "OnNativeAdLoaded")
                }
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(error: LoadAdError) {
                        send(adType, "OnNativeAdFailedToLoad", error)
                    }

                    override fun onAdClicked() {
                        send(adType, "OnNativeAdClicked")
                    }
                })
                .withNativeAdOptions(options.build())
                .build()
                .loadAd(AdRequest.Builder().build())
        }
    }

    fun show(adType: Int, closeDelaySeconds: Int = DEFAULT_CLOSE_DELAY_SECONDS) {
        activity.runOnUiThread {
            val ad = ads[adType]
            if (ad == null) {
                Log.w(TAG, "show: no native ad loaded for type $adType")
                return@runOnUiThread
            }
            removeShownView()
            val adView = render(adType, ad)
            activity.findViewById<ViewGroup>(android.R.id.content).addView(adView)
            shownView = adView
            shownType = adType
            startCloseCountdown(adView, adType, closeDelaySeconds)
            send(adType, "OnNativeAdShown")
        }
    }

    /** Takes the shown ad off the screen; it stays loaded for a later show. */
    fun hide() {
        activity.runOnUiThread { removeShownView() }
    }

    fun destroy() {
        activity.runOnUiThread {
            ads.forEach { (type, ad) -> destroyAd(type, ad) }
            ads.clear()
        }
    }

    fun destroy(adType: Int) {
        activity.runOnUiThread { ads.remove(adType)?.let { destroyAd(adType, it) } }
    }

    private fun destroyAd(adType: Int, ad: NativeAd) {
        if (shownView != null && shownType == adType) {
            removeShownView()
        }
        CrackleNativeAd.destroy(ad)
        ad.destroy()
    }

    private fun render(adType: Int, ad: NativeAd): View {
        val layoutId = layoutFor(adType)
        val crackleView = NativeAdView(activity)
        if (CrackleNativeAd.setNativeAd(crackleView, activity, ad, layoutId)) {
            return crackleView
        }
        val root = LayoutInflater.from(activity).inflate(layoutId, activity.findViewById(android.R.id.content), false)
        val adView = root.findViewById<NativeAdView>(R.id.native_ad_view)
        adView.findViewById<TextView>(R.id.ad_headline)?.let {
            it.text = ad.headline
            adView.setHeadlineView(it)
        }
        adView.findViewById<TextView>(R.id.ad_body)?.let {
            it.text = ad.body
            adView.setBodyView(it)
        }
        adView.findViewById<TextView>(R.id.ad_call_to_action)?.let {
            it.text = ad.callToAction ?: activity.getString(R.string.native_ad_call_to_action)
            adView.setCallToActionView(it)
        }
        adView.findViewById<ImageView>(R.id.ad_app_icon)?.let {
            val icon = ad.icon?.drawable
            it.setImageDrawable(icon)
            it.visibility = if (icon == null) View.GONE else View.VISIBLE
            adView.setIconView(it)
        }
        adView.findViewById<MediaView>(R.id.ad_media)?.let { media ->
            imageScaleType?.let { media.setImageScaleType(it) }
            adView.setMediaView(media)
        }
        adView.setNativeAd(ad)
        return root
    }

    /** The layout named by [setLayoutName] if there is one, else the ad type's. */
    private fun layoutFor(adType: Int): Int {
        layoutName?.takeIf { it.isNotEmpty() }?.let { name ->
            val id = activity.resources.getIdentifier(name, "layout", activity.packageName)
            if (id != 0) return id
            Log.w(TAG, "no layout named $name, using the one for ad type $adType")
        }
        return when (adType) {
            1 -> R.layout.layout_fsn
            2 -> R.layout.layout_fsn_2
            else -> R.layout.native_ad_layout
        }
    }

    private fun startCloseCountdown(adView: View, adType: Int, seconds: Int) {
        val close = adView.findViewById<View>(R.id.btnCloseAd) ?: adView.findViewById(R.id.btnClose)
        val ring = adView.findViewById<ProgressBar>(R.id.closeCountdownProgress)
        val secondsLeft = adView.findViewById<TextView>(R.id.txtCloseCountdown)
        close?.setOnClickListener {
            removeShownView()
            send(adType, "OnNativeAdClosed")
        }
        ring?.max = seconds
        var left = seconds
        val tick = object : Runnable {
            override fun run() {
                if (seconds > 0 && left == 0) {
                    removeShownView()
                    send(adType, "OnNativeAdClosed")
                    return
                }
                val counting = left > 0
                close?.visibility = if (counting) View.INVISIBLE else View.VISIBLE
                ring?.visibility = if (counting) View.VISIBLE else View.GONE
                secondsLeft?.visibility = if (counting) View.VISIBLE else View.GONE
                ring?.progress = left
                secondsLeft?.text = left.toString()
                if (counting) {
                    left--
                    handler.postDelayed(this, 1000)
                }
            }
        }
        countdown = tick
        tick.run()
    }

    private fun removeShownView() {
        countdown?.let { handler.removeCallbacks(it) }
        countdown = null
        (shownView?.parent as? ViewGroup)?.removeView(shownView)
        shownView = null
    }

    private fun send(adType: Int, method: String, error: LoadAdError? = null) {
        val gameObject = gameObjects[adType] ?: return
        val message = JSONObject().put("adType", adType)
        if (error != null) {
            message.put("code", error.code).put("message", error.message)
        }
        UnityPlayer.UnitySendMessage(gameObject, method, message.toString())
    }

    companion object {
        private const val TAG = "NativeAdManager"
        const val DEFAULT_CLOSE_DELAY_SECONDS = 3
    }
}
