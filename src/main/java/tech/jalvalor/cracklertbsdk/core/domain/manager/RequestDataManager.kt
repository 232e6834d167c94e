/*
 * Gathers app, consent, advertising-id and device facts and holds them in shared fields used to
 * build ad requests. initialize reads the package, IAB consent keys from default shared
 * preferences, the advertising id, and telephony and display data. Some results go into AdUtils
 * and the rest into app, user, regulation and device. Each step sits in its own try, so a failing
 * source leaves a default instead of stopping the rest. app and device are lateinit and must not
 * be read before initialize assigns them; afterDeviceInit runs only once a full Device has been
 * built.
 */
package tech.jalvalor.cracklertbsdk.core.domain.manager

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.preference.PreferenceManager
import android.provider.Settings
import android.telephony.TelephonyManager
import android.webkit.WebSettings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlin.math.abs
import tech.jalvalor.cracklertbsdk.CrackleRtbSdk
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.DeviceExtensions
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Geo
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User
import tech.jalvalor.cracklertbsdk.core.domain.extension.AdContextHelper
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

/**
 * Single shared instance whose fields initialize changes in place, so every holder of user or
 * regulation sees the updated consent values.
 */
internal object RequestDataManager {

    /**
     * The id is a fresh random UUID each time this object is first loaded in a process, so it does
     * not persist across restarts.
     */
    val user: User = User(UUID.randomUUID().toString(), "")
    /**
     * coppa is copied once, when the object is first loaded; gdpr, gpp and usPrivacy start empty
     * and are filled in by initialize.
     */
    val regulation: Regulation = Regulation(CrackleRtbSdk.coppa.get(), 0, "", "")

    lateinit var app: App
    lateinit var device: Device
    /**
     * Read only at the moment device is built, so it must be assigned before initialize runs to be
     * included.
     */
    var deviceExtensions: DeviceExtensions? = null

    fun initialize(context: Context, afterDeviceInit: Runnable) {
        var versionName = ""
        try {
            // A failed lookup or a null versionName leaves an empty string, so App is always
            // built.
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: Throwable) {}

        // App Data will never be null
        val pName = context.packageName
        AdUtils.packageName = pName
        app = App(pName, versionName)

        try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)
            // Missing keys give "" and 0; if any read throws, user and regulation keep their
            // earlier values.
            AdUtils.tcString = preferences.getString("IABTCF_TCString", "") ?: ""
            AdUtils.gdprApplies.set(preferences.getInt("IABTCF_gdprApplies", 0))
            AdUtils.gppString = preferences.getString("IABGPP_HDR_GppString", "") ?: ""
            val usPrivacyString = preferences.getString("IABUSPrivacy_String", "") ?: ""

            // User
            user.consent = AdUtils.tcString

            // Regulation
            regulation.gdpr = AdUtils.gdprApplies.get()
            regulation.gpp = AdUtils.gppString
            regulation.usPrivacy = usPrivacyString
        } catch (e: Throwable) {}

        try {
            AdContextHelper.prepare(context)
            AdContextHelper.collect(context)
        } catch (e: Throwable) {}

        var advertisingIdInfo: AdvertisingIdClient.Info?
        try {
            advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        } catch (e: Throwable) {
            advertisingIdInfo = null
        }

        try {
            // AdUtils.advertisingId must be set before Device is built below, which reads it; with no ad
            // id it is "".
            val advertisingId = advertisingIdInfo?.id ?: ""
            AdUtils.advertisingId = advertisingId
            // toLong before abs stops Int.MIN_VALUE from staying negative; the result lies in
            // 1..100, e.g. a hash of -250 gives 250 % 100 + 1 = 51.
            AdUtils.bucket = (abs(advertisingId.hashCode().toLong()) % 100 + 1).toString()
            AdUtils.encryptTtId()
        } catch (e: Throwable) {
            // "0" lies outside the normal 1..100 range, which marks a failed bucketing;
            // advertisingId may already have been set.
            AdUtils.bucket = "0"
        }

        var telephonyManager: TelephonyManager?
        try {
            telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        } catch (e: Throwable) {
            telephonyManager = null
        }

        // The user agent is written to AdUtils.userAgentHeader from this main-thread task and is
        // not part of Device.
        ThreadManager.runOnMainThread { loadUserAgent(context) }

        // Phone data will never be null
        var deviceCountry = ""
        try {
            deviceCountry = telephonyManager?.networkCountryIso ?: ""
            if (deviceCountry.isNotEmpty()) {
                // Converts the two-letter network code to three letters, e.g. "us" to "USA"; if
                // that throws, deviceCountry keeps the two-letter value.
                deviceCountry = Locale("", deviceCountry).isO3Country
            } else {
                deviceCountry = Locale.getDefault().isO3Country
            }
        } catch (e: Throwable) {}

        try {
            val metrics = context.resources.displayMetrics
            var ssaid = ""
            try {
                ssaid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            } catch (e: Throwable) {}
            val calendarInstance = Calendar.getInstance(TimeZone.getDefault())
            val currentTimeMs = calendarInstance.time.time
            // Converts milliseconds to whole minutes east of UTC, e.g. UTC+5:30 gives 19,800,000 /
            // 60000 = 330.
            val offSet = TimeZone.getDefault().getOffset(currentTimeMs) / 60000

            val geo = Geo(deviceCountry, offSet)

            // Determine device type
            val pm = context.packageManager
            val isOnTV = pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
            val tvMode = try {
                val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
            } catch (e: Throwable) {
                false
            }
            val layoutSize = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            val isOnTablet = layoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE
            // 3 = connected TV, 5 = tablet, 4 = phone
            val deviceType = if (tvMode || isOnTV) {
                3
            } else if (isOnTablet) {
                5
            } else {
                4
            }

            val brand = Build.BRAND ?: ""
            val model = Build.MODEL ?: ""
            val version = Build.VERSION.RELEASE ?: ""
            val hardware = Build.HARDWARE ?: ""
            val language = Locale.getDefault().language ?: ""
            val carrier = telephonyManager?.networkOperatorName ?: ""
            // Configuration reports 0 for an unknown code, which gives "0-0".
            val mccMnc: String = "${context.resources.configuration.mcc}-${context.resources.configuration.mnc}"
            val connectionType = AdContextHelper.getConnectionType(context)
            val ssaidHashSHA1 = AdContextHelper.hash(context, ssaid, "SHA-1")
            val ssaidHashMD5 = AdContextHelper.hash(context, ssaid, "MD5")

            device = Device(geo, deviceType, brand, model, version, hardware,
                metrics.heightPixels, metrics.widthPixels, metrics.densityDpi, metrics.density,
                language, carrier, mccMnc, connectionType, AdUtils.advertisingId, ssaidHashSHA1, ssaidHashMD5, deviceExtensions
            )

            // Runs only on success; the fallback path below does not call it.
            afterDeviceInit.run()
        } catch (t: Throwable) {
            // Fallback Device with empty geo, type 0, zero screen sizes, density 2.0f and empty
            // hashes; the error is logged afterwards.
            val geo = Geo("", 0)
            val brand = Build.BRAND ?: ""
            val model = Build.MODEL ?: ""
            val version = Build.VERSION.RELEASE ?: ""
            val hardware = Build.HARDWARE ?: ""
            val connectionType = AdContextHelper.getConnectionType(context)
            device = Device(geo, 0, brand, model, version, hardware, 0, 0, 0, 2.0f, "", "", "",
                connectionType, AdUtils.advertisingId, "", "", deviceExtensions
            )
            AdEventLogger.logEvent("Build Bid Manager Error ",
                "Sdk Ver: 2.2.32 " +
                    "Error while constructing bid manager is ${t.message}  and localized msg is ${t.localizedMessage}", "")
        }
    }

    private fun loadUserAgent(context: Context) {
        var dua = "-2"
        try {
            // An empty result falls back to the http.agent property, and "-2" stays when neither
            // source gives a value.
            dua = WebSettings.getDefaultUserAgent(context)
            if (dua.isEmpty()) {
                dua = System.getProperty("http.agent") ?: "-2"
            }
        } catch (e: Throwable) {
            System.getProperty("http.agent")?.let {
                dua = it
            }
        }
        AdUtils.userAgentHeader = dua
    }
}
