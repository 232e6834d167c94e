/*
 * Receives the OMID service script as a callback and, when it is present, builds the viewability
 * session configuration and native session context on the VPAID player before asking it to start
 * its WebView. Verification resources are built index by index from three parallel lists. The URL
 * list sets the length, and the vendor and parameter lists may be shorter. A setup failure is
 * logged with its stack trace and clears both session fields. Every path ends in initWebView.
 */
package tech.jalvalor.cracklertbsdk.vast

import com.iab.omid.library.crackletech.adsession.AdSessionConfiguration
import com.iab.omid.library.crackletech.adsession.AdSessionContext
import com.iab.omid.library.crackletech.adsession.CreativeType
import com.iab.omid.library.crackletech.adsession.ImpressionType
import com.iab.omid.library.crackletech.adsession.Owner
import com.iab.omid.library.crackletech.adsession.VerificationScriptResource

class OmidSessionSetup(
    private val vpaid: ShowFullScreenVideoVPAID,
    private val resourceUrls: ArrayList<String?>,
    private val vendorKeys: ArrayList<String?>,
    private val verificationParams: ArrayList<String?>
) : (String?) -> Unit {

    override fun invoke(script: String?) {
        // With no script, the gap is logged with the milliseconds elapsed since startTime, and the
        // WebView starts without the session fields being touched here.
        if (script == null) {
            vpaid.infoLogs = vpaid.infoLogs +
                "\nTS = ${System.currentTimeMillis() - vpaid.startTime} OMID script unavailable, skipping viewability setup "
            vpaid.initWebView()
            return
        }
        try {
            val verifications = ArrayList<VerificationScriptResource>()
            for (i in resourceUrls.indices) {
                val vendor = vendorKeys.getOrNull(i)
                // A null URL skips that index entirely, so the vendor and parameters at the same
                // index are dropped too.
                val url = resourceUrls[i] ?: continue
                val params = verificationParams.getOrNull(i)
                verifications.add(
                    when {
                        // Both vendor and parameters must be non-empty for the parameterised form;
                        // for example, vendor "v" with null parameters yields a resource built
                        // from the URL alone.
                        vendor.isNullOrEmpty() || params.isNullOrEmpty() ->
                            VerificationScriptResource.createVerificationScriptResourceWithoutParameters(java.net.URL(url))
                        else ->
                            VerificationScriptResource.createVerificationScriptResourceWithParameters(vendor, java.net.URL(url), params)
                    }
                )
            }
            vpaid.adSessionConfig = AdSessionConfiguration.createAdSessionConfiguration(
                CreativeType.VIDEO,
                ImpressionType.ONE_PIXEL,
                Owner.NATIVE,
                Owner.NATIVE,
                false
            )
            // The context is built after the configuration, so if it throws, the configuration is
            // already set and is then cleared by the catch.
            vpaid.adSessionContext = AdSessionContext.createNativeAdSessionContext(
                vpaid.omidPartner,
                script,
                verifications,
                when {
                    // The SIMID creative URL is passed only when SIMID is on and that URL is
                    // non-empty; otherwise the video URL is used.
                    vpaid.isSimid && vpaid.simidCreativeUrl.isNotEmpty() -> vpaid.simidCreativeUrl
                    else -> vpaid.videoUrl
                },
                null
            )
        } catch (th: Throwable) {
            val sw = th.stackTrace.joinToString("\n")
            vpaid.infoLogs = vpaid.infoLogs +
                "\nTS = ${System.currentTimeMillis() - vpaid.startTime} OMID setup failed - ${th.message}\n$sw "
            // Clearing both fields keeps a half-built session from being used, for example after
            // java.net.URL throws on a malformed address.
            vpaid.adSessionConfig = null
            vpaid.adSessionContext = null
        }
        // Reached after both success and failure, so the WebView starts either way.
        vpaid.initWebView()
    }
}
