/*
 * Checks three rules of the layout helper: which corners the skip, mute and call-to-action
 * controls take for each corner of the privacy icon, how colour strings fall back to a default,
 * and how positioning rewrites a view's RelativeLayout rules.
 */
package tech.jalvalor.cracklertbsdk.vast

import android.graphics.Color
import android.widget.RelativeLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewLayoutHelperTest {
    @Test
    fun theControlsTakeTheThreeCornersThePrivacyIconLeaves() {
        // Each row maps the icon's horizontal and vertical position to the skip, mute and CTA
        // corners, in that order; the icon's own corner never appears among them.
        for ((icon, corners) in listOf(
            ("left" to "top") to "right-top left-bottom right-bottom",
            ("right" to "top") to "left-top left-bottom right-bottom",
            ("left" to "bottom") to "right-top left-top right-bottom",
            ("right" to "bottom") to "right-top left-top left-bottom",
        )) {
            val (skip, mute, cta) = ViewLayoutHelper.getCornerPositions(icon.first, icon.second)
            assertEquals("$icon", corners, listOf(skip, mute, cta).joinToString(" ") { "${it.first}-${it.second}" })
        }
    }

    @Test
    fun aColourThatDoesNotParseKeepsTheDefaultAndAViewMovesToItsCorner() {
        assertEquals(Color.RED, ViewLayoutHelper.parseColorOrDefault(Color.BLACK, "#FF0000"))
        // A colour name that does not parse, or an empty string, keeps the default.
        assertEquals(Color.BLACK, ViewLayoutHelper.parseColorOrDefault(Color.BLACK, "orangeish"))
        assertEquals(Color.BLACK, ViewLayoutHelper.parseColorOrDefault(Color.BLACK, ""))

        val view = TextView(RuntimeEnvironment.getApplication())
        view.layoutParams = RelativeLayout.LayoutParams(10, 10).apply { addRule(RelativeLayout.ALIGN_PARENT_TOP) }
        // Moves the view to right-bottom with a width of 30 and a margin of 4.
        ViewLayoutHelper.positionView(view, "right", "bottom", 30, null, 4)
        val params = view.layoutParams as RelativeLayout.LayoutParams
        // Resolving for left-to-right fills the left/right rule slots from any start/end rules
        // before they are read.
        params.resolveLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR)
        val rules = params.rules
        // The old top rule is cleared and bottom and right are set; the width becomes 30, the
        // height stays 10 and the left margin is 4.
        assertEquals(listOf(0, RelativeLayout.TRUE, RelativeLayout.TRUE, 30, 10, 4),
            listOf(rules[RelativeLayout.ALIGN_PARENT_TOP], rules[RelativeLayout.ALIGN_PARENT_BOTTOM],
                rules[RelativeLayout.ALIGN_PARENT_RIGHT], params.width, params.height, params.leftMargin))
    }
}
