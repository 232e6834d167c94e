/*
 * Tests VAST parsing and wrapper resolution against a local ad server that serves XML files and
 * records every request path. Inline documents are parsed straight from a string, while wrapper
 * chains make the loader fetch each VASTAdTagURI and merge trackers from every level into the
 * inline ad. A failure ends with no ads, an entry in the result's log, and error URLs fired with
 * the matching code, which the tests observe as server hits. Further tests cover macro filling,
 * partitioning of creatives and extensions, time parsing, and cancellation.
 */
package tech.jalvalor.cracklertbsdk.vast4

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.adserver.AdServer
import tech.jalvalor.cracklertbsdk.core.domain.utils.AdUtils

@RunWith(RobolectricTestRunner::class)
class VastLoaderTest {
    /**
     * The server is closed after each test; its hits hold the request paths, query included.
     */
    private val server = AdServer(ByteArray(16))
    private val url = server.url

    @After
    fun stop() = server.close()

    /**
     * Wraps any number of Ad elements in one VAST 4.1 document; with none, it is an empty
     * response.
     */
    private fun vast(vararg ads: String) = """<?xml version="1.0"?><VAST version="4.1">${ads.joinToString("")}</VAST>"""

    /**
     * Every URL is prefixed with the wrapper's name, so the merge test can tell which level each
     * tracker came from.
     */
    private fun wrapper(name: String, tagUri: String) = """<Ad id="$name"><Wrapper>
        <VASTAdTagURI><![CDATA[$tagUri]]></VASTAdTagURI>
        <Impression>$url/$name/imp</Impression><Error>$url/$name/err?code=[ERRORCODE]</Error>
        <AdVerifications><Verification vendor="$name"/></AdVerifications>
        <Creatives><Creative><Linear>
          <TrackingEvents><Tracking event="start">$url/$name/start</Tracking></TrackingEvents>
          <VideoClicks><ClickTracking>$url/$name/click</ClickTracking></VideoClicks>
        </Linear></Creative></Creatives></Wrapper></Ad>"""

    /**
     * One inline ad that touches most of the parser: two media files plus a SIMID interactive
     * file, a percentage skip offset, a progress event with an offset, an unknown event type, an
     * icon, a companion, and two extensions, one of which holds further verifications.
     */
    private val inline = """<Ad id="a1"><InLine>
        <Impression id="i1"><![CDATA[$url/imp]]></Impression>
        <Error>$url/err?code=[ERRORCODE]</Error>
        <AdVerifications><Verification vendor="v1"><JavaScriptResource apiFramework="omid">https://v/omid.js</JavaScriptResource>
          <VerificationParameters>p=1</VerificationParameters></Verification></AdVerifications>
        <Creatives>
          <Creative id="c1"><UniversalAdId idRegistry="ad-id.org">U1</UniversalAdId><Linear skipoffset="25%">
            <Duration>00:00:30.000</Duration>
            <TrackingEvents><Tracking event="start">$url/start</Tracking><Tracking event="firstQuartile">$url/q1</Tracking>
              <Tracking event="progress" offset="00:00:05">$url/p5</Tracking><Tracking event="bogus">$url/b</Tracking></TrackingEvents>
            <VideoClicks><ClickThrough>https://landing</ClickThrough><ClickTracking>$url/click</ClickTracking></VideoClicks>
            <MediaFiles><MediaFile type="video/mp4" bitrate="800" delivery="progressive">https://m/800.mp4</MediaFile>
              <MediaFile type="application/javascript" apiFramework="VPAID">https://m/vpaid.js</MediaFile>
              <InteractiveCreativeFile apiFramework="SIMID" type="text/html">https://m/simid.html</InteractiveCreativeFile></MediaFiles>
            <Icons><Icon program="AdChoices" width="20" height="20" xPosition="right" yPosition="top">
              <StaticResource creativeType="image/png">https://m/icon.png</StaticResource>
              <IconClicks><IconClickThrough>https://choices</IconClickThrough><IconClickTracking>$url/iconclick</IconClickTracking></IconClicks>
              <IconViewTracking>$url/iconview</IconViewTracking></Icon></Icons>
          </Linear></Creative>
          <Creative><CompanionAds><Companion id="cp1" width="300" height="250">
            <StaticResource creativeType="image/png">https://m/c.png</StaticResource>
            <TrackingEvents><Tracking event="creativeView">$url/cview</Tracking></TrackingEvents>
            <CompanionClickThrough>https://c-landing</CompanionClickThrough><CompanionClickTracking>$url/cclick</CompanionClickTracking>
          </Companion></CompanionAds></Creative>
        </Creatives>
        <Extensions><Extension type="tracking"><Tracking event="viewable">$url/viewable</Tracking><Tracking event="start">$url/xstart</Tracking></Extension>
          <Extension type="AdVerifications"><AdVerifications><Verification vendor="v2"><JavaScriptResource>https://v/two.js</JavaScriptResource></Verification></AdVerifications></Extension></Extensions>
      </InLine></Ad>"""

    /**
     * Serves the string's bytes at the given path with an XML content type.
     */
    private fun serve(path: String, xml: String) = server.file(path, xml.toByteArray(), "application/xml")

    /**
     * Trackers are fired in the background, so this polls every 20 ms for up to 10 s until all
     * paths are hit and more holds; the final assertion checks only the paths and prints the hits
     * on failure.
     */
    private fun waitForHits(vararg paths: String, more: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 10_000
        while (!(paths.all { it in server.hits } && more()) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue("${paths.toList()} in ${server.hits}", paths.all { it in server.hits })
    }

    @Test
    fun inlineAdComesOutResolved() {
        // Leading whitespace before the XML declaration is accepted.
        val result = VastLoader().resolveAdm("\n  " + vast(inline))
        val ad = result.ads.single()
        val linear = ad.creatives.first { it.linear != null }.linear!!
        val files = linear.mediaFiles!!.files
        assertEquals(listOf("video/mp4", "application/javascript"), files.map { it.type })
        // The VPAID file has no bitrate attribute, so its bitrate comes out null.
        assertEquals(listOf(800, null), files.map { it.bitrate })
        assertEquals("VPAID", files[1].apiFramework)
        assertEquals("https://m/simid.html", linear.mediaFiles!!.interactiveFiles.single { it.apiFramework == "SIMID" }.url)
        assertEquals("00:00:30.000", linear.duration)
        assertEquals("25%", linear.skipOffset)
        // The bogus event is dropped from the list and named in the result's issue text.
        assertEquals(listOf(VastEventType.START, VastEventType.FIRST_QUARTILE, VastEventType.PROGRESS), linear.trackingEvents.map { it.type })
        assertEquals("00:00:05", linear.trackingEvents.last().offset)
        assertTrue(result.issue, result.issue.contains("'bogus'"))
        assertEquals("https://landing", ad.clickThrough())
        assertEquals(listOf("$url/click"), linear.videoClicks!!.clickTrackings.map { it.url })
        assertEquals(listOf("$url/imp"), ad.impressions.map { it.url })
        assertEquals(listOf("$url/err?code=[ERRORCODE]"), ad.errorUrls)
        assertEquals(listOf("U1"), ad.creatives[0].universalAdIds)
        val icon = ad.creativesWithIcons.single().linear!!.icons.single()
        assertEquals(listOf("AdChoices", 20, "right", "top"), listOf(icon.program, icon.width, icon.xPosition, icon.yPosition))
        assertEquals("https://m/icon.png", icon.staticResource!!.url)
        assertEquals("https://choices", icon.clicks!!.clickThrough)
        assertEquals(listOf("$url/iconclick"), icon.clicks!!.clickTrackings)
        assertEquals(listOf("$url/iconview"), icon.viewTrackings)
        val companion = ad.companionsWithResource.single().companionAds!!.companions.single()
        assertEquals(listOf(300, 250), listOf(companion.width, companion.height))
        assertEquals("https://c-landing", companion.clickThrough!!.url)
        assertEquals(listOf("$url/cclick"), companion.clickTrackings)
        assertEquals(listOf("$url/cview"), companion.trackingEvents.map { it.url })
        // v2 comes from the AdVerifications extension and follows v1 from the main element.
        assertEquals(listOf("v1", "v2"), ad.verifications.map { it.vendor })
        assertEquals(listOf("https://v/omid.js"), ad.verifications[0].javaScriptResources.map { it.url })
        assertEquals("p=1", ad.verifications[0].parameters)
        val extension = ad.extensions.filterIsInstance<VastCustomExtension>().single()
        assertEquals(listOf("$url/viewable", "$url/xstart"), listOf(extension.viewableUrl, extension.startUrl))
    }

    @Test
    fun wrapperChainMergesIntoTheInlineAd() {
        serve("/w2.xml", vast(wrapper("w2", "$url/inline.xml")))
        serve("/inline.xml", vast(inline))
        val result = VastLoader().resolveAdm(vast(wrapper("w1", "$url/w2.xml")))
        val ad = result.ads.single()
        // Impressions and error URLs keep the order outer wrapper, inner wrapper, then inline.
        assertEquals(listOf("$url/w1/imp", "$url/w2/imp", "$url/imp"), ad.impressions.map { it.url })
        assertEquals(listOf("$url/w1/err?code=[ERRORCODE]", "$url/w2/err?code=[ERRORCODE]", "$url/err?code=[ERRORCODE]"), ad.errorUrls)
        // Here the ad-level tracking and click lists hold only the wrappers' entries, while the
        // inline ad's own entries stay on its linear creative.
        assertEquals(listOf("$url/w1/start", "$url/w2/start"), ad.trackingEvents.map { it.url })
        assertEquals(listOf("$url/w1/click", "$url/w2/click"), ad.videoClicksList.flatMap { it.clickTrackings }.map { it.url })
        // The wrappers' verifications come first, then the inline ad's own.
        assertEquals(listOf("w1", "w2", "v1", "v2"), ad.verifications.map { it.vendor })
        assertEquals("https://landing", ad.clickThrough())
        assertTrue(server.hits.containsAll(listOf("/w2.xml", "/inline.xml")))
    }

    @Test
    fun failedWrappersFireTheirErrorUrlsWithTheCode() {
        // Too deep: w2 is one wrapper past the limit of 1, so its error URL gets 302.
        serve("/w2.xml", vast(wrapper("w2", "$url/never.xml")))
        val deep = VastLoader(maxWrapperDepth = 1).resolveAdm(vast(wrapper("w1", "$url/w2.xml")))
        // An answer without ads: 303.
        serve("/empty.xml", vast())
        val empty = VastLoader().resolveAdm(vast(wrapper("e1", "$url/empty.xml")))
        // Three 503 answers, one each try: 301, and the HTTP failure in the log.
        server.fail("/down.xml", 3)
        val down = VastLoader().resolveAdm(vast(wrapper("d1", "$url/down.xml")))
        // [ERRORCODE] is filled with each failure's code: 302 for too deep, 303 for no ads, 301
        // for the failed load.
        waitForHits("/w2/err?code=302", "/e1/err?code=303", "/d1/err?code=301")
        assertTrue(listOf(deep, empty, down).all { it.ads.isEmpty() })
        // The depth error names the limit and the URL that was not fetched.
        assertTrue(deep.log.contains(WrapperDepthError(1, "$url/never.xml")))
        assertTrue(empty.log.contains(EmptyAdError("$url/empty.xml")))
        val failure = down.log.filterIsInstance<WrapperLoadError>().single()
        // The load failed on the HTTP status at the third attempt.
        assertEquals(listOf(503, "http_status", 3), listOf(failure.responseCode, failure.stage, failure.attempt))
        // One request is made per attempt, three in all.
        assertEquals(3, server.hits.count { it == "/down.xml" })
        // Going past the depth limit stops before any fetch.
        assertTrue("/never.xml" !in server.hits)
    }

    @Test
    fun badInputGivesNoAdsAndAReason() {
        val loader = VastLoader()
        val notXml = loader.resolveAdm("no xml here")
        val notVast = loader.resolveAdm("<html><body/></html>")
        val noAds = loader.resolveAdm(vast())
        val neither = loader.resolveAdm(vast("""<Ad id="x"/>"""))
        assertTrue(listOf(notXml, notVast, noAds, neither).all { it.ads.isEmpty() })
        // Text that is not XML leaves one log event whose item is the exception.
        assertTrue(notXml.log.single().let { it is VastLogEvent && it.item is Exception })
        assertTrue(notVast.issue, notVast.issue.contains("Not a VAST document: <html>"))
        // A VAST document with no Ad elements logs an empty-ad error that names the source as adm.
        assertEquals(listOf<Any>(EmptyAdError("adm")), noAds.log)
        // An Ad with neither InLine nor Wrapper logs a no-ad error with its id.
        assertEquals(listOf<Any>(NoAdError("x")), neither.log)
    }

    @Test
    fun urlsAreFiredWithTheMacrosFilled() {
        val context = AdContext().apply {
            clickPosition = "10,20"
            playerState = "muted,fullscreen"
            adPlayhead = "00:00:05.000"
            errorCode = 405
        }
        // Macro values are URL-encoded: the comma in 10,20 becomes %2C and the colons in the
        // playhead become %3A.
        ErrorTracker.fire(listOf("$url/t?pos=[CLICKPOS]&state=[PLAYERSTATE]&head=[ADPLAYHEAD]&e=[ERRORCODE]"), context)
        // track fills [ERRORCODE] with its code argument, 301, not with the context's 405.
        ErrorTracker().track(listOf("$url/e?e=[ERRORCODE]&cb=[CACHEBUSTING]"), 301, context)
        waitForHits("/t?pos=10%2C20&state=muted%2Cfullscreen&head=00%3A00%3A05.000&e=405") { server.hits.any { it.startsWith("/e?") } }
        val error = server.hits.first { it.startsWith("/e?") }
        // The cache-busting value is eight digits.
        assertTrue(error, Regex("/e\\?e=301&cb=\\d{8}").matches(error))
    }

    @Test
    fun partitionersSplitByKindAndResource() {
        val doc = vast("""<Ad><InLine><Creatives>
            <Creative><Linear><Icons><Icon><HTMLResource>x</HTMLResource></Icon></Icons></Linear></Creative>
            <Creative><Linear><Icons><Icon program="none"/></Icons></Linear></Creative>
            <Creative><CompanionAds><Companion/><Companion><IFrameResource>https://f</IFrameResource></Companion></CompanionAds></Creative>
            <Creative><CompanionAds><Companion/></CompanionAds></Creative></Creatives>
            <Extensions><Extension type="a"/><Extension type="AdVerifications"><Verification vendor="v"/></Extension></Extensions>
            </InLine></Ad>""")
        // Parsing with a null cancellation flag runs normally.
        val content = (VastParser().parse(doc, null) as ParseSuccess).vast.ads.single().inLine!!
        // Only the first creative has an icon with a resource (HTML); the creative whose icon has
        // none counts among those without icons, 3 in all.
        val (icons, noIcons) = CreativePartitioner.partitionIcons(content.creatives)
        assertEquals(listOf(content.creatives[0]), icons)
        assertEquals(3, noIcons.size)
        // Of the two companion creatives, only the one with an IFrame resource counts as having a
        // resource.
        val (companions, noCompanions) = CreativePartitioner.partitionCompanions(content.creatives.filter { it.companionAds != null })
        assertEquals(listOf(content.creatives[2]), companions)
        assertEquals(listOf(content.creatives[3]), noCompanions)
        // Extensions split into ordinary ones, tagged with the given depth of 2, and the
        // verifications taken from the AdVerifications extension.
        val (tracking, verifications) = ListPartitioner.partition(2, content.extensions)
        assertEquals(listOf("a" to 2), tracking.map { it.type to it.depth })
        assertEquals(listOf("v"), verifications.map { it.vendor })
    }

    @Test
    fun durationAndSkipOffsetParsing() {
        // The fraction is dropped, so 1 min 2.4 s gives 62.
        assertEquals(62, AdUtils.parseDuration("00:01:02.400"))
        assertEquals(3600, AdUtils.parseDuration(" 01:00:00 "))
        // A value without three parts, or one that is not a number, gives 0.
        assertEquals(listOf(0, 0), listOf(AdUtils.parseDuration("1:00"), AdUtils.parseDuration("abc")))
        // 25% of the 30 s duration is 7.5, which comes out as 8.
        assertEquals(8, AdUtils.resolveSkipOffset(30, 5, "25%"))
        assertEquals(6, AdUtils.resolveSkipOffset(30, 5, "00:00:06.000"))
        // No offset, or one that does not parse, falls back to the given 5.
        assertEquals(listOf(5, 5), listOf(AdUtils.resolveSkipOffset(30, 5, null), AdUtils.resolveSkipOffset(30, 5, "soon")))
    }

    @Test
    fun cancellationStopsTheLoad() {
        val loader = VastLoader()
        // The flag is already set, so each call sees cancellation from its start.
        val cancelled = AtomicBoolean(true)
        val wrapped = VastParser().parse(vast(wrapper("w1", "$url/inline.xml")), null)
        // Resolving stops before the wrapper's target is fetched.
        assertEquals(emptyList<ResolvedAd>(), loader.resolveAds(wrapped, AdContext(), ArrayList(), cancelled))
        // Parsing with the flag set still succeeds but keeps no ads.
        assertTrue((VastParser().parse(vast(inline), cancelled) as ParseSuccess).vast.ads.isEmpty())
        // The future never completes: with the flag set, the wait ends with stage cancelled;
        // without it, the wait times out at the 300 limit.
        val stages = listOf(cancelled, AtomicBoolean(false)).map { flag ->
            try {
                loader.awaitStream(CompletableFuture(), "$url/x", 300, flag)
                null
            } catch (e: VastException) {
                e.stage
            }
        }
        assertEquals(listOf("cancelled", "timeout"), stages)
        assertTrue("/inline.xml" !in server.hits)
    }
}
