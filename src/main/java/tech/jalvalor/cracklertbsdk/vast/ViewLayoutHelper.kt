package tech.jalvalor.cracklertbsdk.vast

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

/**
 * Layout helpers for positioning views inside a [RelativeLayout].
 */
internal object ViewLayoutHelper {

    /**
     * Parse a color string (e.g. "#FFFFFF") to a [Color] Int, returning
     * [defaultColor] when the string is null, empty, or malformed.
     */
    fun parseColorOrDefault(defaultColor: Int, colorString: String?): Int {
        return try {
            if (colorString.isNullOrEmpty()) defaultColor else Color.parseColor(colorString)
        } catch (_: Throwable) {
            defaultColor
        }
    }

    /**
     * Position [view] inside a [RelativeLayout] at an `xPos`/`yPos` corner with
     * [margin] padding on all sides.
     *
     * @param xPos  Corner horizontal axis — `"right"` aligns to the parent's end,
     *              anything else to its start.
     * @param yPos  Corner vertical axis — `"top"` or bottom (anything else falls
     *              back to bottom).
     * @param width Optional explicit width in px (null = keep current).
     * @param height Optional explicit height in px (null = keep current).
     * @param margin Margin applied to all four sides, in px.
     */
    fun positionView(
        view: View?,
        xPos: String?,
        yPos: String?,
        width: Int?,
        height: Int?,
        margin: Int,
    ) {
        if (view == null) return
        try {
            val params = view.layoutParams as? RelativeLayout.LayoutParams ?: return
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.removeRule(RelativeLayout.ALIGN_PARENT_START)
            params.removeRule(RelativeLayout.ALIGN_PARENT_END)

            params.addRule(if (yPos == "top") RelativeLayout.ALIGN_PARENT_TOP else RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(if (xPos == "right") RelativeLayout.ALIGN_PARENT_END else RelativeLayout.ALIGN_PARENT_START)

            if (width != null) params.width = width
            if (height != null) params.height = height
            params.setMargins(margin, margin, margin, margin)

            view.layoutParams = params
        } catch (_: Throwable) {
        }
    }

    /**
     * Returns the three corners not taken by the icon at
     * [iconXPos]/[iconYPos], each as an (x, y) pair.
     */
    fun getCornerPositions(iconXPos: String, iconYPos: String): Triple<
        Pair<String, String>,
        Pair<String, String>,
        Pair<String, String>,
    > {
        return when {
            iconYPos == "top" && iconXPos == "left" -> Triple(
                "right" to "top",
                "left" to "bottom",
                "right" to "bottom",
            )
            iconYPos == "top" && iconXPos == "right" -> Triple(
                "left" to "top",
                "left" to "bottom",
                "right" to "bottom",
            )
            iconYPos == "bottom" && iconXPos == "left" -> Triple(
                "right" to "top",
                "left" to "top",
                "right" to "bottom",
            )
            else -> Triple(
                "right" to "top",
                "left" to "top",
                "left" to "bottom",
            )
        }
    }

    /**
     * Reposition [view] at an `iconXPos`/`iconYPos` corner with explicit [width]
     * and [height] in px. No-op if [view] is null or its layout params are not a
     * [RelativeLayout.LayoutParams].
     */
    fun positionIcon(view: ImageView?, iconXPos: String, iconYPos: String, width: Int, height: Int) {
        if (view == null) return
        try {
            val params = view.layoutParams as? RelativeLayout.LayoutParams ?: return
            params.removeRule(RelativeLayout.ALIGN_PARENT_TOP)
            params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.removeRule(RelativeLayout.ALIGN_PARENT_START)
            params.removeRule(RelativeLayout.ALIGN_PARENT_END)

            params.addRule(if (iconYPos == "top") RelativeLayout.ALIGN_PARENT_TOP else RelativeLayout.ALIGN_PARENT_BOTTOM)
            params.addRule(if (iconXPos == "right") RelativeLayout.ALIGN_PARENT_END else RelativeLayout.ALIGN_PARENT_START)

            params.width = width
            params.height = height
            view.layoutParams = params
        } catch (_: Throwable) {
        }
    }
}
