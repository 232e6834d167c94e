/*
 * Turns VAST XML into the Vast model: the private parse builds a DOM, checks the root and maps
 * each <Ad> through content and the smaller element builders. One notes list passes through every
 * builder, gathers what was skipped and becomes the items of the ParseSuccess. Lookups read direct
 * children only, except in extension, which searches all descendants.
 */
package tech.jalvalor.cracklertbsdk.vast4

import java.io.InputStream
import java.io.StringReader
import java.util.concurrent.atomic.AtomicBoolean
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource

/** A parsed document; its items are the parser's notes on what it skipped. */
class ParseSuccess(val vast: Vast, private val notes: List<String>) : VastItemSource() {
    override fun getItems(): List<Any?> = notes
}

/** A document that is not VAST XML: [error] says why. */
class ParseError(val error: Any?, private val notes: List<String>) : VastItemSource() {
    override fun getItems(): List<Any?> = notes
}

/**
 * Reads VAST XML (2.0 to 4.x) into the [Vast] model with the platform's DOM parser. Elements
 * without a URL and tracking events of unknown type are skipped with a note; ads after
 * [cancelled] turns true are not read.
 */
class VastParser {
    /**
     * Trimmed because an XML declaration must come first: a leading newline before <?xml would
     * fail the parse.
     */
    fun parse(adm: String, cancelled: AtomicBoolean?): VastItemSource = parse(InputSource(StringReader(adm.trim())), cancelled)

    fun parse(stream: InputStream, cancelled: AtomicBoolean?): VastItemSource = stream.use { parse(InputSource(it), cancelled) }

    private fun parse(source: InputSource, cancelled: AtomicBoolean?): VastItemSource {
        val notes = ArrayList<String>()
        val root = try {
            DocumentBuilderFactory.newInstance().newDocumentBuilder().apply { setErrorHandler(null) }.parse(source).documentElement
        } catch (e: Exception) {
            // Any parser exception returns a ParseError holding it. Both ParseError returns come
            // before any element is read, so their notes are always empty.
            return ParseError(e, notes)
        }
        // The root tag is matched exactly, so <vast> or a prefixed <v:VAST> is rejected.
        if (root.tagName != "VAST") return ParseError("Not a VAST document: <${root.tagName}>", notes)
        // Cancellation is checked before each <Ad>: ads already read are kept and the rest are
        // dropped. A null flag never stops the loop.
        val ads = root.kids("Ad").takeWhile { cancelled?.get() != true }.map { ad ->
            VastAd(ad.attr("id"), ad.kid("InLine")?.let { content(it, notes) }, ad.kid("Wrapper")?.let { content(it, notes) })
        }
        return ParseSuccess(Vast(ads), notes)
    }

    /**
     * Serves <InLine> and <Wrapper> alike. adVerifications is null without the element but an
     * empty list when it has no <Verification>.
     */
    private fun content(e: Element, notes: MutableList<String>) = AdContent(
        vastAdTagUri = e.kid("VASTAdTagURI")?.text().orEmpty(),
        impressions = e.kids("Impression").mapNotNull { i -> i.url(notes)?.let { Impression(it) } },
        errorUrls = e.urls("Error"),
        creatives = Creatives(e.kid("Creatives")?.kids("Creative").orEmpty().map { creative(it, notes) }),
        extensions = e.kid("Extensions")?.kids("Extension").orEmpty().map { extension(it, notes) },
        adVerifications = e.kid("AdVerifications")?.let { verifications(it, notes) },
        viewableImpression = e.kid("ViewableImpression")?.let { ViewableImpression(it.urls("Viewable")) },
    )

    private fun creative(e: Element, notes: MutableList<String>) = Creative(
        universalAdIds = e.kids("UniversalAdId").map { it.text() },
        linear = e.kid("Linear")?.let { linear(it, notes) },
        nonLinearAds = e.kid("NonLinearAds")?.let { NonLinearAds(events(it, notes)) },
        companionAds = e.kid("CompanionAds")?.let { c ->
            CompanionAds(c.kids("Companion").map {
                Companion(it.attr("id"), resource(it), it.kid("CompanionClickThrough")?.text(), it.urls("CompanionClickTracking"), events(it, notes))
            })
        },
    )

    /**
     * Duration and skipoffset stay raw strings, such as "00:00:05" or "10%".
     */
    private fun linear(e: Element, notes: MutableList<String>) = Linear(
        duration = e.kid("Duration")?.text(),
        skipOffset = e.attr("skipoffset"),
        mediaFiles = e.kid("MediaFiles")?.let { m ->
            MediaFiles(m.kids("MediaFile").mapNotNull { media(it, notes) }, m.kids("InteractiveCreativeFile").mapNotNull { media(it, notes) })
        },
        trackingEvents = events(e, notes),
        videoClicks = e.kid("VideoClicks")?.let { v ->
            VideoClicks(v.kid("ClickThrough")?.let { c -> c.url(notes)?.let { Tracker(c.attr("id"), it) } }, trackers(v, "ClickTracking", notes), trackers(v, "CustomClick", notes))
        },
        icons = e.kid("Icons")?.kids("Icon").orEmpty().map { icon(it) },
        adParameters = e.kid("AdParameters")?.let { AdParameters(it.text()) },
    )

    /**
     * Recursive: each fallback image is read as an icon too, with its own position, resource and
     * clicks.
     */
    private fun icon(e: Element): CompanionAd = CompanionAd(
        e.attr("program"), e.attr("xPosition"), e.attr("yPosition"), resource(e),
        e.kid("IconClicks")?.let { c ->
            IconClicks(c.kid("IconClickThrough")?.text(), c.urls("IconClickTracking"), c.kid("IconClickFallbackImages")?.kids("IconClickFallbackImage").orEmpty().map { icon(it) })
        },
        e.urls("IconViewTracking"),
    )

    /**
     * A non-numeric size such as "300px" gives null.
     */
    private fun resource(e: Element) = CreativeResource(
        e.attr("width")?.toIntOrNull(), e.attr("height")?.toIntOrNull(),
        e.kid("StaticResource")?.let { StaticResource(it.text()) },
        e.kid("IFrameResource")?.text(), e.kid("HTMLResource")?.text(),
    )

    private fun media(e: Element, notes: MutableList<String>) = e.url(notes)?.let {
        // bitrate falls back to minBitrate, so minBitrate="500" with no bitrate gives 500.
        MediaFile(it, e.attr("type"), (e.attr("bitrate") ?: e.attr("minBitrate"))?.toIntOrNull(), e.attr("apiFramework"))
    }

    private fun events(e: Element, notes: MutableList<String>) = e.kid("TrackingEvents")?.kids("Tracking").orEmpty().mapNotNull { t ->
        val type = VastEventType.of(t.attr("event").orEmpty())
        // A missing event attribute shows as null in the note: "Tracking event 'null' skipped".
        if (type == null) notes.add("Tracking event '${t.attr("event")}' skipped")
        // The URL is checked before the type, so an unknown event with empty text adds two notes.
        t.url(notes)?.let { url -> type?.let { TrackingEvent(it, url, t.attr("offset")) } }
    }

    private fun trackers(e: Element, name: String, notes: MutableList<String>) =
        e.kids(name).mapNotNull { t -> t.url(notes)?.let { Tracker(t.attr("id"), it) } }

    /**
     * A missing vendor or <VerificationParameters> gives an empty string.
     */
    private fun verifications(e: Element, notes: MutableList<String>) = e.kids("Verification").map { v ->
        Verification(v.attr("vendor").orEmpty(), v.kids("JavaScriptResource").mapNotNull { media(it, notes) }, v.kid("VerificationParameters")?.text().orEmpty())
    }

    /** Tracking URLs nested anywhere in the extension, by event name. */
    private fun extension(e: Element, notes: MutableList<String>): VastCustomExtension {
        val tracking = e.getElementsByTagName("Tracking").let { list -> (0 until list.length).map { list.item(it) as Element } }
        // The first match wins. An empty <Tracking> gives "" rather than null and adds no note.
        fun url(event: String) = tracking.firstOrNull { it.attr("event") == event }?.text()
        // Reads a nested <AdVerifications> if there is one, else the <Verification>s directly
        // under the extension.
        val verifications = if (e.attr("type") == "AdVerifications") verifications(e.kid("AdVerifications") ?: e, notes) else emptyList()
        return VastCustomExtension(e.attr("type"), url("viewable"), url("start"), verifications)
    }

    private fun Element.kids(name: String) =
        (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>().filter { it.tagName == name }

    private fun Element.kid(name: String) = kids(name).firstOrNull()

    /**
     * getAttribute gives "" for an absent attribute, so absent and empty both become null.
     */
    private fun Element.attr(name: String) = getAttribute(name).ifEmpty { null }

    /**
     * textContent joins all descendant text, CDATA included, and trimming drops the whitespace
     * around a URL.
     */
    private fun Element.text() = textContent.trim()

    /**
     * The note names the tag, for example "<Impression> without URL skipped".
     */
    private fun Element.url(notes: MutableList<String>) = text().ifEmpty { null }.also { if (it == null) notes.add("<$tagName> without URL skipped") }

    private fun Element.urls(name: String) = kids(name).map { it.text() }.filter { it.isNotEmpty() }
}
