package tech.jalvalor.cracklertbsdk.vast4

/** The `<Tracking event="...">` names that the players report. */
enum class VastEventType {
    LOADED, START, FIRST_QUARTILE, MIDPOINT, THIRD_QUARTILE, COMPLETE, MUTE, UNMUTE, PAUSE, RESUME, SKIP,
    CREATIVE_VIEW, CLOSE_LINEAR, CLOSE, PROGRESS;

    companion object {
        /** "firstQuartile" gives [FIRST_QUARTILE]; a name not listed gives null. */
        fun of(event: String): VastEventType? = entries.firstOrNull { it.name.replace("_", "").equals(event, true) }
    }
}
