/*
 * Feeds VastLoader a VAST wrapper whose VASTAdTagURI points at an inline document served by the
 * local AdServer. It then prints the single ad that parse yields: its linear creative's duration,
 * skip offset and media URLs, the click-through, the impression URLs and the result's issue.
 * Finally it passes the creative's tracking URLs to ErrorTracker.fire with a context whose
 * clickPosition is set, and prints the server's hits after a one-second pause.
 */
package tech.jalvalor.cracklertbsdk.vast4

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tech.jalvalor.adserver.AdServer

/**
 * What the interstitial does with a VAST bid: a wrapper whose tag the ad-server stand-in serves is
 * resolved to its inline ad, then a tracking URL fires with its macros. Run: mvn -B test -Dtest=VastExample
 */
@RunWith(RobolectricTestRunner::class)
class VastExample {
    @Test
    fun run() {
        AdServer(ByteArray(16)).use { server ->
            val inline = """<VAST version="4.1"><Ad id="inline"><InLine><Impression>${server.url}/imp</Impression><Creatives>
                <Creative><Linear skipoffset="00:00:05"><Duration>00:00:15</Duration>
                <TrackingEvents><Tracking event="start">${server.url}/start?pos=[CLICKPOS]</Tracking></TrackingEvents>
                <VideoClicks><ClickThrough>https://example.com</ClickThrough></VideoClicks>
                <MediaFiles><MediaFile type="video/mp4" bitrate="600">https://example.com/ad.mp4</MediaFile></MediaFiles>
                </Linear></Creative></Creatives></InLine></Ad></VAST>"""
            server.file("/tag.xml", inline.toByteArray(), "application/xml")
            val adm = """<VAST version="4.1"><Ad id="wrapper"><Wrapper><VASTAdTagURI>${server.url}/tag.xml</VASTAdTagURI>
                <Impression>${server.url}/wrapper-imp</Impression></Wrapper></Ad></VAST>"""
            val result = VastLoader().parse(adm)
            // single() throws unless exactly one ad comes back, and the !! below throws if that
            // creative has no linear part.
            val ad = result.ads.single()
            val linear = ad.creatives.single().linear!!
            println("ad ${ad.vastAd.id}: ${linear.duration}, skip ${linear.skipOffset}, media ${linear.mediaFiles!!.files.map { it.url }}")
            println("click-through ${ad.clickThrough()}, impressions ${ad.impressions.map { it.url }}, log ${result.issue}")
            // The only tracking URL holds the [CLICKPOS] macro and the context carries "10,20", so
            // the hits printed below show which URL was actually requested.
            ErrorTracker.fire(linear.trackingEvents.map { it.url }, AdContext().apply { clickPosition = "10,20" })
            // fire gives no completion signal here, so a fixed one-second sleep lets its requests
            // reach the server before the hits are printed.
            Thread.sleep(1000)
            println("server hits: ${server.hits}")
        }
    }
}
