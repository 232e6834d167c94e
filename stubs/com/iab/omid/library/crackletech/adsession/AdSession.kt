// Stand-in for the OM SDK (Open Measurement, a measurement service not served by any registry): ad sessions and what
// they are built from. A session keeps the events it was given, in order, in place of sending them to the service.
package com.iab.omid.library.crackletech.adsession

import android.view.View
import android.webkit.WebView
import java.net.URL

enum class CreativeType { VIDEO, NATIVE_DISPLAY }

enum class ImpressionType { ONE_PIXEL, BEGIN_TO_RENDER }

enum class Owner { NATIVE, NONE }

class Partner private constructor(val name: String, val version: String) {
    companion object {
        /**
         * An empty name or version gives null in this stub, while the OM SDK throws
         * IllegalArgumentException instead.
         */
        fun createPartner(name: String, version: String): Partner? =
            if (name.isEmpty() || version.isEmpty()) null else Partner(name, version)
    }
}

class VerificationScriptResource private constructor(val vendorKey: String?, val url: URL, val parameters: String?) {
    companion object {
        fun createVerificationScriptResourceWithParameters(vendorKey: String?, url: URL, parameters: String?) =
            VerificationScriptResource(vendorKey, url, parameters)

        fun createVerificationScriptResourceWithoutParameters(url: URL) = VerificationScriptResource(null, url, null)
    }
}

class AdSessionConfiguration private constructor(
    val creativeType: CreativeType, val impressionType: ImpressionType,
    val impressionOwner: Owner, val mediaEventsOwner: Owner, val isolateVerificationScripts: Boolean,
) {
    companion object {
        fun createAdSessionConfiguration(
            creativeType: CreativeType, impressionType: ImpressionType,
            impressionOwner: Owner, mediaEventsOwner: Owner, isolateVerificationScripts: Boolean,
        ) = AdSessionConfiguration(creativeType, impressionType, impressionOwner, mediaEventsOwner, isolateVerificationScripts)
    }
}

class AdSessionContext private constructor(
    val partner: Partner?, val omidJs: String?, val webView: WebView?,
    val verificationScriptResources: List<VerificationScriptResource>,
    val contentUrl: String?, val customReferenceData: String?,
) {
    companion object {
        fun createNativeAdSessionContext(
            partner: Partner?, omidJs: String?, resources: List<VerificationScriptResource>?,
            contentUrl: String?, customReferenceData: String?,
        ): AdSessionContext {
            require(partner != null && !omidJs.isNullOrEmpty()) { "partner and OM SDK script are required" }
            return AdSessionContext(partner, omidJs, null, resources.orEmpty(), contentUrl, customReferenceData)
        }

        fun createHtmlAdSessionContext(partner: Partner?, webView: WebView?, contentUrl: String?, customReferenceData: String?): AdSessionContext {
            require(partner != null && webView != null) { "partner and web view are required" }
            return AdSessionContext(partner, null, webView, emptyList(), contentUrl, customReferenceData)
        }
    }
}

class AdSession private constructor(val configuration: AdSessionConfiguration, val context: AdSessionContext) {
    var adView: View? = null
        private set
    var started = false
        private set
    var finished = false
        private set

    /** The events measured so far, oldest first. */
    val events: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    fun registerAdView(view: View?) {
        adView = view
    }

    fun start() {
        if (!finished) started = true
    }

    fun finish() {
        finished = true
    }

    /** Records [event]; events are measured only between [start] and [finish]. */
    fun record(event: String) {
        check(started && !finished) { "ad session is not running" }
        events.add(event)
    }

    companion object {
        /**
         * This stub never checks Omid.isActive(), so a session can be made before activation,
         * while the OM SDK throws IllegalStateException then.
         */
        fun createAdSession(configuration: AdSessionConfiguration?, context: AdSessionContext?): AdSession {
            require(configuration != null && context != null) { "configuration and context are required" }
            return AdSession(configuration, context)
        }
    }
}

class AdEvents private constructor(private val session: AdSession) {
    fun loaded() = session.record("loaded")

    fun loaded(properties: com.iab.omid.library.crackletech.adsession.media.VastProperties) =
        session.record("loaded:${properties.isSkippable}:${properties.skipOffset}")

    fun impressionOccurred() = session.record("impression")

    companion object {
        fun createAdEvents(session: AdSession?) = AdEvents(requireNotNull(session))
    }
}
