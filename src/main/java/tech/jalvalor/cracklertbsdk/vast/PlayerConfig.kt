/*
 * Holds process-wide ad settings in volatile companion fields: the event listener, a config
 * string, end-card JSON, extra config, and the close-button size and alignment. setConfig
 * overwrites the config and button settings together. reset restores every field, listener
 * included, to its default.
 */
package tech.jalvalor.cracklertbsdk.vast

/** The name under which the video and IMA players read the same settings. */
typealias AdEventHolder = PlayerConfig

abstract class PlayerConfig {
    companion object {
        @Volatile
        var listener: AdEventListener? = null

        @Volatile
        var config: String = AdConstants.DEFAULT_CONFIG

        @Volatile
        var endCardsJson: String = ""

        @Volatile
        var extraConfig: String = ""

        @Volatile
        var closeButtonWidth: Int = 15

        @Volatile
        var closeButtonHeight: Int = 15

        @Volatile
        var closeButtonHorizontalAlign: String = "left"

        @Volatile
        var closeButtonVerticalAlign: String = "bottom"

        /**
         * A null size or alignment argument falls back to the default (15, 15, "left", "bottom")
         * rather than keeping the previous value; listener, endCardsJson and extraConfig are left
         * untouched.
         */
        fun setConfig(config: String, width: Int?, height: Int?, xAlign: String?, yAlign: String?) {
            this.config = config
            closeButtonWidth = width ?: 15
            closeButtonHeight = height ?: 15
            closeButtonHorizontalAlign = xAlign ?: "left"
            closeButtonVerticalAlign = yAlign ?: "bottom"
        }

        /**
         * Fields are written one at a time without a lock, so a reader on another thread may see a
         * mix of old and new values while this runs.
         */
        fun reset() {
            try {
                listener = null
                endCardsJson = ""
                extraConfig = ""
                config = AdConstants.DEFAULT_CONFIG
                closeButtonHorizontalAlign = "left"
                closeButtonVerticalAlign = "bottom"
                closeButtonWidth = 15
                closeButtonHeight = 15
            } catch (_: Throwable) {
            }
        }
    }
}
