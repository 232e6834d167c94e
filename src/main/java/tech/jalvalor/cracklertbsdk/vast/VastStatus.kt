package tech.jalvalor.cracklertbsdk.vast

/** Names for the status codes that the ads keep as numbers, as they appear in the logs. */
object VastParsingStatus {
    fun nameOf(code: Int): String = when (code) {
        1 -> "NOT_PARSED"
        4 -> "PARSE_FAILED"
        5 -> "PARSED"
        else -> "UNKNOWN_$code"
    }
}

object RenderingMethod {
    fun nameOf(code: Int): String = when (code) {
        1 -> "VAST"
        2 -> "IMA"
        else -> "UNKNOWN_$code"
    }
}

object VastCreativeType {
    fun nameOf(code: Int): String = when (code) {
        1 -> "NONE"
        2 -> "STATIC"
        3 -> "VIDEO"
        4 -> "VPAID"
        5 -> "SIMID"
        else -> "UNKNOWN_$code"
    }
}

/** The players' shared state, released when an ad's display ends. */
object VastPlayerHolder {
    fun release() = PlayerConfig.reset()
}
