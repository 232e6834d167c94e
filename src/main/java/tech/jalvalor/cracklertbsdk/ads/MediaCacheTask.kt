package tech.jalvalor.cracklertbsdk.ads

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger

/**
 * Downloads [ad]'s video or icon ([mediaType] "video" or "icon") from [url] to the app's cache
 * folder, and gives the ad the file's URL, which the players then use instead of [url].
 */
internal class MediaCacheTask(private val url: String, private val mediaType: String, private val ad: CrackleRtbInterstitialAd) {
    fun execute() {
        try {
            val folder = File(ad.context!!.cacheDir, "crackle_rtb").apply { mkdirs() }
            val file = File(folder, "${mediaType}_${System.nanoTime()}.${ad.resolveFileExtension(url, mediaType)}")
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode != 200) throw IllegalStateException("HTTP ${connection.responseCode}")
                connection.inputStream.use { input -> file.outputStream().use { input.copyTo(it) } }
            } finally {
                connection.disconnect()
            }
            if (mediaType == "video") {
                ad.localVideoUrl = "file://${file.absolutePath}"
                ad.assetDownloaded.set(true)
            } else {
                ad.localIconUrl = "file://${file.absolutePath}"
            }
        } catch (e: Throwable) {
            AdEventLogger.log(ad.impressionTracker, "Sdk Ver: 2.2.32 Media Cache Error $mediaType $url message is ${e.message}", ad.demandPartner)
        }
    }
}
