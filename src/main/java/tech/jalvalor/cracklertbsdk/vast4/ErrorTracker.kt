package tech.jalvalor.cracklertbsdk.vast4

import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger

/** Fires VAST error and tracking URLs, macros filled, through the SDK's tracker path. */
class ErrorTracker {
    /** Fires a wrapper's error URLs with the VAST [errorCode] (301 fetch failed, 302 too deep, 303 no ad). */
    fun track(urls: List<String>, errorCode: Int, context: AdContext) {
        val macros = MacroSubstituter.buildMacros(context) + ("ERRORCODE" to errorCode.toString())
        urls.forEach { AdEventLogger.sendTracker(MacroSubstituter.substitute(it, macros)) }
    }

    companion object {
        fun fireUrls(urls: List<String>?, context: AdContext?) {
            val macros = context?.let { MacroSubstituter.buildMacros(it) }.orEmpty()
            urls?.forEach { AdEventLogger.sendTracker(MacroSubstituter.substitute(it, macros)) }
        }

        fun fire(urls: List<String>?, context: AdContext?) = fireUrls(urls, context)
    }
}
