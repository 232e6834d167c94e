/*
 * Turns the loaded OMID script and three parallel verification lists into the OMID configuration
 * and context stored on ShowFullScreenVideo. It runs as a callback that takes the script text. A
 * null script only logs and leaves both fields untouched. The lists are matched by index, and
 * scriptUrls sets how many resources are built. Any exception, such as a malformed URL, resets
 * both fields to null.
 */
package tech.jalvalor.cracklertbsdk.vast

import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource
import java.net.URL

/**
 * Builds the OMID ad session configuration and native ad session context for
 * [ShowFullScreenVideo] once the OMID script is available. On a missing script or any
 * failure the OMID setup is skipped and the reason is logged.
 */
internal class VideoOmidSessionSetup(
    private val video: ShowFullScreenVideo,
    private val scriptUrls: ArrayList<String?>,
    private val vendorKeys: ArrayList<String?>,
    private val verificationParams: ArrayList<String?>,
    private val customReferenceData: String?,
) : (String?) -> Unit {

    override fun invoke(omidScript: String?) {
        if (omidScript == null) {
            video.logBuffer += " \n TS = ${System.currentTimeMillis() - video.startTime} OMID script unavailable, skipping viewability setup "
            return
        }
        try {
            val verificationScripts = ArrayList<VerificationScriptResource>()
            // scriptUrls drives the loop, and getOrNull lets the other lists be shorter. For
            // example, 3 URLs with 1 key give the last two entries no key, so those resources are
            // built without parameters. Null URLs are skipped entirely.
            for (i in scriptUrls.indices) {
                val key = vendorKeys.getOrNull(i)
                val url = scriptUrls[i] ?: continue
                val params = verificationParams.getOrNull(i)
                // Vendor key and parameters are both required for a parameterised resource
                val resource = if (!key.isNullOrEmpty() && !params.isNullOrEmpty()) {
                    VerificationScriptResource.createVerificationScriptResourceWithParameters(
                        key, URL(url), params
                    )
                } else {
                    VerificationScriptResource.createVerificationScriptResourceWithoutParameters(
                        URL(url)
                    )
                }
                verificationScripts.add(resource)
            }
            // Video creative with a one-pixel impression, and the native layer owns both event
            // sources.
            video.adSessionConfiguration = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.ONE_PIXEL,
                Owner.NATIVE,
                Owner.NATIVE,
                false,
            )
            // Uses the partner already set on the activity. An empty verificationScripts list is
            // still passed when no URL survived the loop.
            video.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                video.partner,
                omidScript,
                verificationScripts,
                customReferenceData,
                null
            )
        } catch (e: Throwable) {
            video.logBuffer += "\nTS = ${System.currentTimeMillis() - video.startTime} OMID setup failed - ${e.message}\n${e.stackTrace.joinToString("\n")} "
            // Clearing both fields covers a failure that happens after the configuration was
            // assigned but before the context was, so no half-built pair remains.
            video.adSessionConfiguration = null
            video.adSessionContext = null
        }
    }
}
