package tech.jalvalor.cracklertbsdk.vast4

/**
 * The VAST document model that [VastParser] builds: one class per element that the SDK reads. The
 * getters without a field give a member under the other name that the ad classes read it by.
 */
class Vast(val ads: List<VastAd>)

/** An `<Ad>`: its `<InLine>` or its `<Wrapper>`. */
class VastAd(val id: String?, val inLine: AdContent?, val wrapper: WrapperAd?)

/** The children that `<InLine>` and `<Wrapper>` share; only a wrapper has a [vastAdTagUri]. */
class AdContent(
    val vastAdTagUri: String,
    val impressions: List<Impression>,
    val errorUrls: List<String>,
    val creatives: Creatives,
    val extensions: List<VastCustomExtension>,
    val adVerifications: List<Verification>?,
    val viewableImpression: ViewableImpression?,
) {
    val verifications get() = adVerifications.orEmpty()
}

typealias WrapperAd = AdContent

class Creatives(val items: List<Creative>) : List<Creative> by items

class Impression(val url: String)

class Creative(
    val universalAdIds: List<String>,
    val linear: Linear?,
    val nonLinearAds: NonLinearAds?,
    val companionAds: CompanionAds?,
)

class Linear(
    val duration: String?,
    val skipOffset: String?,
    val mediaFiles: MediaFiles?,
    val trackingEvents: List<TrackingEvent>,
    val videoClicks: VideoClicks?,
    val icons: List<CompanionAd>,
    val adParameters: AdParameters?,
)

class AdParameters(val value: String)

/** `<MediaFiles>`: the `<MediaFile>`s and the `<InteractiveCreativeFile>`s. */
class MediaFiles(val files: List<MediaFile>, val interactiveFiles: List<MediaFile>)

/** A media file, an interactive file or a verification's JavaScript resource. */
class MediaFile(val url: String, val type: String?, val bitrate: Int?, val apiFramework: String?)

/** A `<Tracking>` URL; [offset] is set on progress events. */
class TrackingEvent(val type: VastEventType, val url: String, val offset: String?) {
    val event get() = type
}

class VideoClicks(val clickThrough: Tracker?, val clickTrackings: List<Tracker>, val customClicks: List<Tracker>)

data class Tracker(val id: String?, val url: String)

class NonLinearAds(val trackingEvents: List<TrackingEvent>)

class CompanionAds(val companions: List<Companion>) {
    val items get() = companions
}

/** What a companion and an icon show: a static image, an iframe URL or HTML. */
open class CreativeResource(
    val width: Int?,
    val height: Int?,
    val staticResource: StaticResource?,
    val iFrameResource: String?,
    val htmlResource: String?,
) {
    val hasResource get() = staticResource != null || iFrameResource != null || htmlResource != null
}

class StaticResource(val url: String)

class Companion(
    val id: String?,
    resource: CreativeResource,
    val companionClickThrough: String?,
    val clickTrackings: List<String>,
    val trackingEvents: List<TrackingEvent>,
) : CreativeResource(resource.width, resource.height, resource.staticResource, resource.iFrameResource, resource.htmlResource) {
    val clickThrough get() = companionClickThrough?.let { Tracker(id, it) }
}

/** A linear creative's `<Icon>` (also an icon's fallback image). */
class CompanionAd(
    val program: String?,
    val xPosition: String?,
    val yPosition: String?,
    resource: CreativeResource,
    val clicks: IconClicks?,
    val viewTrackings: List<String>,
) : CreativeResource(resource.width, resource.height, resource.staticResource, resource.iFrameResource, resource.htmlResource)

class IconClicks(val clickThrough: String?, val clickTrackings: List<String>, val fallbackImages: List<CompanionAd>)

class Verification(val vendor: String, val javaScriptResources: List<MediaFile>, val parameters: String)

class ViewableImpression(val viewableUrls: List<String>)

/**
 * An `<Extension>`: its `viewable` and `start` tracking URLs, or the verifications of an
 * `AdVerifications` extension. [depth] is the wrapper level it came from, 0 for the inline ad.
 */
data class VastCustomExtension(
    val type: String?,
    val viewableUrl: String?,
    val startUrl: String?,
    val verifications: List<Verification>,
    val depth: Int = 0,
)
