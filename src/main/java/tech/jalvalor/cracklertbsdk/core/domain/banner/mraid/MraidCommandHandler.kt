/*
 * Turns MRAID command strings of the form action?key=value&... into calls on the page's mraid
 * JavaScript object inside a WebView. handleCommand splits off the action and decodes the query
 * with parseQueryParams. It formats numbers with jsNumber and strings with JSONObject.quote, then
 * passes the script to evaluateScript, which wraps it in a JavaScript try/catch. Kotlin-side
 * exceptions are logged through AdEventLogger instead of thrown, and an action with no matching
 * branch does nothing.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.mraid

import android.net.Uri
import android.webkit.WebView
import org.json.JSONObject
import tech.jalvalor.cracklertbsdk.core.domain.manager.AdEventLogger

internal class MraidCommandHandler(val webView: WebView) {

    /**
     * Parses an MRAID command string into a key-value map and dispatches the appropriate JavaScript callback.
     *
     * @param command The MRAID command string, including query parameters.
     */
    fun handleCommand(command: String) {
        runCatching {
            // Splits on the first "?" only: "fireMraidSizeChangeEvent?width=320&height=50" gives
            // that action and "width=320&height=50"; with no "?" the second part is null and
            // params stay empty.
            val (action, paramsPart) = command.split("?", limit = 2)
                .let { it.getOrElse(0) { "" } to it.getOrNull(1) }

            val params = paramsPart?.let { parseQueryParams(it) } ?: emptyMap()

            when (action) {
                "fireMraidReadyEvent" -> evaluateScript("mraid.onReady()")
                "fireMraidErrorEvent" -> evaluateScript("mraid.onError()")
                "fireMraidSizeChangeEvent" -> {
                    // Missing or non-numeric values become 0, so "320" is emitted as 320.0 and an
                    // absent height as 0.
                    val width = jsNumber(params["width"])
                    val height = jsNumber(params["height"])
                    evaluateScript("mraid.onSizeChange($width,$height);")
                }

                "fireMraidMaxSizeChangeEvent" -> {
                    val width = jsNumber(params["width"])
                    val height = jsNumber(params["height"])
                    evaluateScript(
                        "mraid.onMaxSizeChange($width,$height);"
                    )
                }

                "fireMraidStateChangeEvent" -> {
                    params["newAdState"]?.let {
                        // Quoting turns the value into a JSON string literal, so quotes or
                        // backslashes in it cannot end the string early; with no newAdState
                        // parameter nothing is sent.
                        evaluateScript("mraid.onStateChange(${JSONObject.quote(it)});")
                    }
                }

                "fireMraidViewabilityChangeEvent" -> {
                    params["isVisibleState"]?.let {
                        // Only the exact text "true" or "false" is accepted; "TRUE" or "1" falls
                        // back to false.
                        val isVisible = it.toBooleanStrictOrNull() ?: false
                        evaluateScript("mraid.onViewableChange($isVisible);")
                    }
                }

                "fireMraidPositionChangeEvent" -> {
                    val x = jsNumber(params["x"])
                    val y = jsNumber(params["y"])
                    val width = jsNumber(params["width"])
                    val height = jsNumber(params["height"])
                    evaluateScript(
                        "mraid.onPositionChange($x,$y,$width,$height);"
                    )
                }

                "fireMraidAppOrientationChange" -> {
                    // Absent parameters default to portrait and unlocked.
                    val orientation = JSONObject.quote(params["orientation"] ?: "portrait")
                    val locked = params["locked"]?.toBooleanStrictOrNull() ?: false
                    evaluateScript(
                        "mraid.onAppOrientationChange({orientation:$orientation,locked:$locked});"
                    )
                }

                "fireMraidAudioVolumeChangeEvent" -> {
                    val volume = jsNumber(params["volumePercentage"])
                    evaluateScript(
                        "mraid.onAudioVolumeChange($volume);"
                    )
                }

                "fireMraidExposureChangeEvent" -> {
                    val exposedPercentage = jsNumber(params["exposedPercentage"])
                    val x = jsNumber(params["x"])
                    val y = jsNumber(params["y"])
                    val width = jsNumber(params["width"])
                    val height = jsNumber(params["height"])
                    evaluateScript(
                        "mraid.onExposureChange($exposedPercentage,{x:$x,y:$y,width:$width,height:$height},null);"
                    )
                }

                "setPlacementType" -> {
                    // Without a type parameter the placement defaults to interstitial.
                    val placementType =
                        JSONObject.quote(params["type"] ?: "interstitial")
                    evaluateScript(
                        "mraid.setPlacementType($placementType);"
                    )
                }

                "open" -> params["url"]?.let {
                    evaluateScript(
                        "mraid.open(${JSONObject.quote(it)});"
                    )
                }
            }
        }.onFailure { exception ->
            AdEventLogger.logError(
                data = command,
                message = exception.toString(),
                source = "HANDLE_MRAID_EXCEPTION"
            )
        }
    }

    /**
     * Parses to Double and prints it back, giving a plain JavaScript number literal; null or
     * unparsable text yields "0".
     */
    private fun jsNumber(value: String?): String =
        value?.toDoubleOrNull()?.toString() ?: "0"

    /**
     * Evaluates JavaScript in the WebView, wrapped in a try/catch block.
     *
     * @param script The JavaScript code to be evaluated in the WebView.
     */
    fun evaluateScript(script: String) {
        runCatching {
            // The page-side try/catch discards JavaScript errors, such as mraid being undefined;
            // only exceptions thrown by the call itself reach onFailure.
            webView.evaluateJavascript(
                "javascript:try{$script}catch(e){}",
                null
            )
        }.onFailure { exception ->
            AdEventLogger.logError(
                data = script,
                message = exception.toString(),
                source = "INJECT_JS_EXCEPTION"
            )
        }
    }

    companion object {
        /**
         * Parses a query string into a key-value map.
         *
         * @param query The query string to parse (e.g., "key1=value1&key2=value2").
         * @return A map containing the parsed key-value pairs, or an empty map on failure.
         */
        fun parseQueryParams(query: String): Map<String, String> {
            return runCatching {
                // Pairs are split on the first "=", so "a=1=2" maps a to "1=2", while a pair with
                // no "=" such as "b" is dropped; keys and values are percent-decoded, and a
                // repeated key keeps its last value.
                query.split("&").mapNotNull { pair ->
                    val (key, value) = pair.split("=", limit = 2)
                        .let { it.getOrNull(0) to it.getOrNull(1) }

                    if (key != null && value != null) {
                        Uri.decode(key) to Uri.decode(value)
                    } else {
                        null
                    }
                }.toMap()
            }.getOrElse { e ->
                AdEventLogger.logError(
                    data = query,
                    message = e.toString(),
                    source = "PARSE_QUERY_PARAMS_EXCEPTION"
                )
                emptyMap()
            }
        }
    }
}
