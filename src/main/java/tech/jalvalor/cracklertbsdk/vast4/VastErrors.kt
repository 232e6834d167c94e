package tech.jalvalor.cracklertbsdk.vast4

/** A failed wrapper fetch: where it failed ([stage]) and what the server said. */
class VastException(
    val receivedUrl: String,
    val responseCode: Int?,
    override val cause: Throwable? = null,
    val responseMessage: String? = null,
    val responseBody: String? = null,
    val resolvedIps: String? = null,
    val stage: String? = null,
    val attempt: Int? = null,
) : Exception("VAST fetch failed at ${stage ?: "fetch"}: $receivedUrl ($responseCode)", cause)

// The entries of VastParseResult.log: why an ad or a wrapper gave nothing.

data class EmptyAdError(val source: String)

data class NoAdError(val adId: String?)

data class AdLoadError(val adId: String?, val t: Throwable)

data class GenericAdError(val where: String, val t: Throwable)

data class WrapperDepthError(val maxDepth: Int, val url: String)

data class MissingUrlError(val adId: String?)

data class WrapperFailedError(val url: String, val depth: Int, val t: Throwable?)

data class WrapperLoadError(
    val receivedUrl: String,
    val responseCode: Int?,
    val cause: Throwable?,
    val responseMessage: String?,
    val responseBody: String?,
    val resolvedIps: String?,
    val stage: String?,
    val attempt: Int?,
)

/** A parser note or error, with the document it came from. */
data class VastLogEvent(val source: String, val item: Any?)

object EventFactory {
    fun create(item: Any?, source: String): Any = VastLogEvent(source, item)
}

data class VastParseResult(val ads: List<ResolvedAd>, val log: ArrayList<Any>) {
    val issue get() = log.joinToString("; ")
}
