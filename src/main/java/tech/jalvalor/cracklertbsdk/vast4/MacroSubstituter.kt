/*
 * Fills VAST macros in a URL. buildMacros snapshots an AdContext into macro names and values, with
 * a fresh cache buster and timestamp on each call, and substitute replaces each `[NAME]` with its
 * encoded value.
 */
package tech.jalvalor.cracklertbsdk.vast4

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/** Fills `[MACRO]`s in a VAST URL with URL-encoded values; unknown macros stay as they are. */
object MacroSubstituter {
    /**
     * CACHEBUSTING is eight digits, from 10000000 to 99999999.
     */
    fun buildMacros(context: AdContext): Map<String, String> = mapOf(
        "CACHEBUSTING" to Random.nextInt(10000000, 100000000).toString(),
        "TIMESTAMP" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).format(Date()),
        "ERRORCODE" to context.errorCode.toString(),
        "PODSEQUENCE" to context.podSequence,
        "PLACEMENTTYPE" to context.placementType.toString(),
        "ADPLAYHEAD" to context.adPlayhead,
        "CONTENTPLAYHEAD" to context.contentPlayhead,
        "MEDIAPLAYHEAD" to context.mediaPlayhead,
        "UNIVERSALADID" to context.universalAdId,
        "ASSETURI" to context.assetUri,
        "CLICKURL" to context.companionClickUrl,
        "PLAYERSTATE" to context.playerState,
        "PLAYERSIZE" to context.playerSize,
        "CLICKPOS" to context.clickPosition,
    )

    /**
     * Values are URL-encoded, so "a b" becomes "a+b", and a value holding "[X]" is not expanded
     * again.
     */
    fun substitute(url: String, macros: Map<String, String>): String =
        macros.entries.fold(url) { result, (name, value) -> result.replace("[$name]", URLEncoder.encode(value, "UTF-8")) }
}
