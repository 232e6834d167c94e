// Stand-in for the OM SDK (Open Measurement, a measurement service not served by any registry): video events, kept
// in the ad session's event list.
package com.iab.omid.library.crackletech.adsession.media

import com.iab.omid.library.crackletech.adsession.AdSession

enum class InteractionType { CLICK }

enum class Position { STANDALONE }

class VastProperties private constructor(val isSkippable: Boolean, val skipOffset: Float, val isAutoPlay: Boolean, val position: Position) {
    companion object {
        fun createVastPropertiesForSkippableMedia(skipOffset: Float, isAutoPlay: Boolean, position: Position) =
            VastProperties(true, skipOffset, isAutoPlay, position)

        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) =
            VastProperties(false, 0f, isAutoPlay, position)
    }
}

class MediaEvents private constructor(private val session: AdSession) {
    fun start(duration: Float, volume: Float) = session.record("start:$duration:$volume")
    fun firstQuartile() = session.record("firstQuartile")
    fun midpoint() = session.record("midpoint")
    fun thirdQuartile() = session.record("thirdQuartile")
    fun complete() = session.record("complete")
    fun pause() = session.record("pause")
    fun resume() = session.record("resume")
    fun skipped() = session.record("skipped")
    fun volumeChange(volume: Float) = session.record("volumeChange:$volume")
    fun adUserInteraction(type: InteractionType) = session.record("adUserInteraction:$type")

    companion object {
        // Any session is taken here, while the OM SDK throws IllegalStateException when the
        // session's media events owner is not NATIVE.
        fun createMediaEvents(session: AdSession?) = MediaEvents(requireNotNull(session))
    }
}
