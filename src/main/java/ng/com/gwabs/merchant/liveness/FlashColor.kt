/*
 * Maps incoming color names to three colors, each with a translucent ARGB overlay; matching trims
 * and uppercases, and unknown or null names give CYAN.
 */
package ng.com.gwabs.merchant.liveness

import java.util.Locale

/** Three high-visibility flash colors (cyan, magenta, amber). */
enum class FlashColor(val wireName: String, val argbOverlay: Int) {
    CYAN("CYAN", 0x5500E5FF),    // translucent overlay
    MAGENTA("MAGENTA", 0x55FF00AA),
    AMBER("AMBER", 0x55FFB000);

    companion object {
        fun fromWire(raw: String?): FlashColor =
            values().firstOrNull { it.wireName == raw?.trim()?.uppercase(Locale.US) } ?: CYAN
    }
}
