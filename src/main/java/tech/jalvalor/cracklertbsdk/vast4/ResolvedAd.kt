package tech.jalvalor.cracklertbsdk.vast4

/**
 * An inline ad with what its wrappers add, outermost wrapper first. The getters below give the
 * same lists under the names that the ad classes read.
 */
class ResolvedAd(
    val vastAd: VastAd,
    val inline: AdContent,
    val collectedImpressions: List<Impression>,
    val collectedErrorUrls: List<String>,
    val collectedVerifications: List<Verification>,
    val adVerifications: List<Verification>?,
    val clickThrough: Tracker?,
    val wrapperLinearTrackingEvents: List<TrackingEvent>,
    val wrapperNonLinearTrackingEvents: List<TrackingEvent>,
    val wrapperCompanionTrackingEvents: Map<String?, List<TrackingEvent>>,
    val collectedExtensions: List<VastCustomExtension>,
    val wrapperVideoClicks: List<VideoClicks>,
    val companionsWithResource: List<Creative>,
    val companionsWithoutResource: List<Creative>,
    val iconsWithResource: List<Creative>,
    val iconsWithoutResource: List<Creative>,
) {
    val adContent get() = inline
    val creatives get() = inline.creatives
    val viewableImpression get() = inline.viewableImpression
    val creativesWithIcons get() = iconsWithResource
    val trackingEvents get() = wrapperLinearTrackingEvents
    val impressions get() = collectedImpressions
    val errorUrls get() = collectedErrorUrls
    val verifications get() = collectedVerifications
    val videoClicksList get() = wrapperVideoClicks
    val extensions get() = collectedExtensions

    /** The inline linear creative's click-through URL, else the innermost wrapper's. */
    fun clickThrough(): String? =
        (inline.creatives.firstNotNullOfOrNull { it.linear?.videoClicks?.clickThrough } ?: clickThrough)?.url
}
