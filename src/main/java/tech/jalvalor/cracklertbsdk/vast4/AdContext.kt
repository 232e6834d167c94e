package tech.jalvalor.cracklertbsdk.vast4

/** The values of the VAST macros in tracking and error URLs, kept up to date by the ad. */
class AdContext {
    var podSequence = ""
    var placementType = 0
    var adPlayhead = ""
    var contentPlayhead = ""
    var mediaPlayhead = ""
    var universalAdId = ""
    var assetUri = ""
    var companionClickUrl = ""
    var playerState = ""
    var playerSize = ""
    var clickPosition = ""
    var errorCode = 0
}
