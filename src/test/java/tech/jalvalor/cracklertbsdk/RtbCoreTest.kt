/*
 * Runs the core SDK jobs against an AdServer that is created before each test and closed after it,
 * with SdkConfig.serverUrl pointing at it. Much of the work finishes on background threads, so
 * waitFor polls for up to ten seconds. Some tests then sleep 200 ms more so that an extra request
 * would arrive and fail the count. @After turns logging off and encryption on, because both are
 * process-wide flags that other tests read.
 */
package tech.jalvalor.cracklertbsdk

import android.content.ContextWrapper
import android.content.res.Resources
import android.os.Looper
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.jalvalor.adserver.AdServer
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.App
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.BidRequest
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Device
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Geo
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.Regulation
import tech.jalvalor.cracklertbsdk.core.data.network.model.request.User
import tech.jalvalor.cracklertbsdk.core.data.network.model.response.BidResponse
import tech.jalvalor.cracklertbsdk.core.data.network.service.ApiRequests
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger
import tech.jalvalor.cracklertbsdk.core.domain.manager.RequestDataManager
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils
import tech.jalvalor.cracklertbsdk.core.domain.utils.SaveCounterA0Preference
import tech.jalvalor.cracklertbsdk.core.domain.utils.SaveIntPreference
import tech.jalvalor.cracklertbsdk.vast.AdConstants

/** The core jobs against the ad-server stand-in: initialize, bid, logs, trackers, preferences. */
@RunWith(RobolectricTestRunner::class)
class RtbCoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: AdServer

    @Before
    fun startServer() {
        server = AdServer(ApiRequests.encryptionKey)
        // serverUrl is static and must be set before any request the SDK builds.
        SdkConfig.serverUrl = server.url
    }

    @After
    fun stopServer() {
        server.close()
        AdEventLogger.logEnabled.set(false)
        AdUtils.encryptionEnabled.set(true)
    }

    @Test
    fun initializeBuildsRequestDataFromTheContext() {
        // commit writes synchronously, so the consent strings are present when initialize reads
        // them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "tc-string")
            .putInt("IABTCF_gdprApplies", 1).putString("IABGPP_HDR_GppString", "gpp-string")
            .putString("IABUSPrivacy_String", "1YNN").commit()
        // The two-letter network country "fr" must come out as the three-letter "FRA" in the
        // device geo.
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkCountryIso("fr")
        var done = false
        CrackleRtbSdk.initialize(app, SdkConfig("adf")) { done = true }
        // The completion callback is posted to the main looper, so the poll idles it on each turn.
        waitFor { shadowOf(Looper.getMainLooper()).idle(); done }

        assertTrue(CrackleRtbSdk.isInitialized.get())
        // The App record takes the package name and an empty second field here.
        assertEquals(App(app.packageName, ""), RequestDataManager.app)
        assertEquals("tc-string", RequestDataManager.user.consent)
        val regulation = RequestDataManager.regulation
        // gdprApplies 1 and the GPP and US privacy strings are copied as stored.
        assertEquals(listOf(1, "gpp-string", "1YNN"), listOf(regulation.gdpr, regulation.gpp, regulation.usPrivacy))
        val device = RequestDataManager.device
        assertEquals("FRA", device.geo.country)
        assertEquals(4, device.deviceType)
        // No advertising id here: the id is "", whose hash 0 gives bucket 1 of 1..100.
        assertEquals("", device.ifa)
        assertEquals("1", AdUtils.bucket)
        assertEquals("1", AdUtils.hsValue)
    }

    @Test
    fun deviceFallsBackAndLogsWhenBuildingFails() {
        AdEventLogger.logEnabled.set(true)
        // Any call to getResources on this context throws, which makes device building fail
        // partway.
        val broken = object : ContextWrapper(app) {
            override fun getResources(): Resources = throw IllegalStateException("no resources")
        }
        var afterDeviceInit = false
        // The callback must not run when device building fails.
        RequestDataManager.initialize(broken) { afterDeviceInit = true }

        assertFalse(afterDeviceInit)
        // On failure the device keeps defaults: an empty geo and device type 0.
        assertEquals(Geo("", 0), RequestDataManager.device.geo)
        assertEquals(0, RequestDataManager.device.deviceType)
        waitFor { server.logs.isNotEmpty() }
        // The failure is posted as exactly one log containing the thrown message, because logging
        // was enabled first.
        assertTrue(server.logs.single().contains("no resources"))
    }

    @Test
    fun bidRequestIsAnsweredEncryptedAndPlain() {
        // Bids on unit-1 at 2.0 with extra response fields, so the floors 1.5 and 3.0 below fall
        // on either side of it.
        server.bid("unit-1", 2.0, "<VAST version=\"4.0\"/>", "expiryTime" to 60, "creativeType" to "VAST")
        for (encrypted in listOf(true, false)) {
            AdUtils.encryptionEnabled.set(encrypted)
            // In both modes postBidRequest returns plain JSON text, so the caller never sees the
            // encrypted form.
            val answer = runBlocking { ApiRequests.postBidRequest(SdkConfig("adf"), bidRequest(1.5)) } as String
            val bid = ApiRequests.json.decodeFromString(BidResponse.serializer(), answer)
            assertEquals(BidResponse(price = 2.0, adm = "<VAST version=\"4.0\"/>", expiryTime = 60, creativeType = "VAST"), bid)
            // The server reads the adUnitId from the request in both modes.
            assertTrue(server.bidRequests.last().contains("\"adUnitId\":\"unit-1\""))
        }
        // Below the floor the server has no bid: 204, and no answer.
        assertNull(runBlocking { ApiRequests.postBidRequest(SdkConfig("adf"), bidRequest(3.0)) })
    }

    @Test
    fun errorLogsArePostedOnlyWhileLoggingIsOn() {
        // Logged while logging is off, so it must never reach the server, and single() below fails
        // if it does.
        AdEventLogger.logError(message = "while off", tag = "t", methodName = "m")
        AdEventLogger.logEnabled.set(true)
        AdEventLogger.log("tracker-1", "while on", "partner")
        waitFor { server.logs.isNotEmpty() }
        // The wait lets a late second log arrive before the count is checked.
        Thread.sleep(200)
        val log = server.logs.single()
        assertTrue(log, log.contains("\"tracker\":\"tracker-1\"") && log.contains("while on"))
    }

    @Test
    fun trackerIsRetriedUntilItAnswers() {
        // The first request to /impression fails, so sendTracker has to try again.
        server.fail("/impression", 1)
        AdEventLogger.sendTracker("${server.url}/impression?ad=1")
        // Exactly two identical hits: the failed attempt and one retry, and no more after a
        // success.
        waitFor { server.hits.size == 2 }
        Thread.sleep(200)
        assertEquals(listOf("/impression?ad=1", "/impression?ad=1"), server.hits)
    }

    @Test
    fun preferenceEditsAreSaved() {
        // Initialize without a callback still creates the data store read below.
        CrackleRtbSdk.initialize(app, SdkConfig("adf"))
        AdUtils.counterA0.set(7)
        AdUtils.save(SaveCounterA0Preference())
        AdUtils.save(SaveIntPreference(5))
        val store = AdUtils.dataStore!!
        // Each save runs on its own, in no fixed order.
        waitFor { runBlocking { store.data.first() }.asMap().size == 2 }
        val saved = runBlocking { store.data.first() }
        // The counter is stored as a Long and the int preference as an Int, so the expected types
        // differ.
        assertEquals(7L, saved[AdConstants.counterA0Key])
        assertEquals(5, saved[AdConstants.intKey])
    }

    /**
     * Only the floor varies, which sets whether the 2.0 bid is returned (1.5) or withheld (3.0).
     */
    private fun bidRequest(floor: Double) = BidRequest("unit-1", floor, App("app", "1"),
        Device(Geo("USA", 0), 4, "b", "m", "15", "h", 100, 50, 160, 1f, "en", "", "0-0", 2, "", "", "", null),
        User("u", ""), Regulation(0, 0, "", ""))

    /**
     * Polls every 20 ms and stops after ten seconds without failing, so a timeout shows up as a
     * failed assertion after the call.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    }
}
