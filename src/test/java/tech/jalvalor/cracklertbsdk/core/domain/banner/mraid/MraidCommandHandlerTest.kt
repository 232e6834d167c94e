/*
 * Feeds MraidCommandHandler one command at a time, a name with optional URL-style parameters, and
 * checks the exact JavaScript it evaluates in the WebView. Every script is wrapped in try/catch so
 * an error thrown by the page's mraid object is swallowed. The Robolectric shadow keeps only the
 * last evaluated script, so the check runs right after each command.
 */
package tech.jalvalor.cracklertbsdk.core.domain.banner.mraid

import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MraidCommandHandlerTest {
    @Test
    fun eachKnownCommandCallsItsFunctionInThePage() {
        val web = WebView(RuntimeEnvironment.getApplication())
        // Cases traced from the table: numbers become doubles (320 gives 320.0), and a non-numeric
        // width gives onMaxSizeChange(0,0). isVisibleState=yes gives false, and the open URL is
        // percent-decoded, then has its slashes and quotes backslash-escaped inside the JS string.
        val handler = MraidCommandHandler(web)
        listOf(
            "fireMraidReadyEvent" to "mraid.onReady()",
            "fireMraidErrorEvent" to "mraid.onError()",
            "fireMraidSizeChangeEvent?width=320&height=480" to "mraid.onSizeChange(320.0,480.0);",
            "fireMraidMaxSizeChangeEvent?width=abc" to "mraid.onMaxSizeChange(0,0);",
            "fireMraidStateChangeEvent?newAdState=default" to "mraid.onStateChange(\"default\");",
            "fireMraidViewabilityChangeEvent?isVisibleState=yes" to "mraid.onViewableChange(false);",
            "fireMraidPositionChangeEvent?x=1&y=2&width=3&height=4" to "mraid.onPositionChange(1.0,2.0,3.0,4.0);",
            "fireMraidAppOrientationChange?locked=true" to "mraid.onAppOrientationChange({orientation:\"portrait\",locked:true});",
            "fireMraidAudioVolumeChangeEvent?volumePercentage=40" to "mraid.onAudioVolumeChange(40.0);",
            "fireMraidExposureChangeEvent?exposedPercentage=50&x=0&y=0&width=10&height=20" to
                "mraid.onExposureChange(50.0,{x:0.0,y:0.0,width:10.0,height:20.0},null);",
            "setPlacementType" to "mraid.setPlacementType(\"interstitial\");",
            "open?url=https%3A%2F%2Fshop.example%2F%3Fa%3D%22b%22" to "mraid.open(\"https:\\/\\/shop.example\\/?a=\\\"b\\\"\");",
        ).forEach { (command, script) ->
            handler.handleCommand(command)
            // The command is the assertion message, so a failure names its case.
            assertEquals(command, "javascript:try{$script}catch(e){}", shadowOf(web).lastEvaluatedJavascript)
        }
    }
}
