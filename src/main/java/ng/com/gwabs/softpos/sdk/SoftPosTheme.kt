/*
 * Holds the colours, optional logo and prompt text used by the payment screens, all validated when
 * the object is built. Both public constructors delegate to the private primary one, so every
 * instance passes the same checks. Prompts are cleaned by prompt, and onPrimary and onAccent are
 * set to black or white by contrast. The init block rejects translucent colours, text pairs under
 * 4.5:1 contrast and logo values that do not look like resource IDs.
 */
package ng.com.gwabs.softpos.sdk

import androidx.annotation.DrawableRes
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

class SoftPosTheme private constructor(
    val primaryColor: Int,
    val accentColor: Int,
    val backgroundColor: Int,
    val surfaceColor: Int,
    val textColor: Int,
    val keyForeground: Int,
    @DrawableRes val partnerLogo: Int,
    cardPromptCopy: String,
    pinTitleCopy: String,
) {
    val cardPromptCopy: String = prompt(cardPromptCopy, DEFAULT_CARD_PROMPT)
    val pinTitleCopy: String = prompt(pinTitleCopy, DEFAULT_PIN_TITLE)

    /**
     * White wins ties, so it is used whenever it contrasts at least as well as black.
     */
    internal val onPrimary: Int = contrastingText(primaryColor)

    internal val onAccent: Int = contrastingText(accentColor)

    /**
     * These getters alias the stored colours under the parameter names of the simple constructor.
     */
    val background: Int
        get() = backgroundColor

    val foreground: Int
        get() = textColor

    val keyBackground: Int
        get() = surfaceColor

    init {
        // Zero means no logo; otherwise the package byte and type byte of the ID must be non-zero,
        // so 0x7F080001 passes and 0x00080001 fails.
        require(partnerLogo == 0 || (partnerLogo ushr 24) != 0 && ((partnerLogo ushr 16) and 0xFF) != 0) {
            "Invalid Android logo resource ID"
        }

        // Alpha is the top byte, so 0x80FFFFFF is rejected and only fully opaque colours are
        // accepted.
        require(listOf(
            primaryColor,
            accentColor,
            backgroundColor,
            surfaceColor,
            textColor,
            keyForeground,
        ).all { it ushr 24 == 0xFF }) { "Theme colors must be opaque" }

        // Primary and accent colours are not checked here; only the two text-on-background pairs
        // are.
        require(
            contrast(backgroundColor, textColor) >= 4.5 &&
                contrast(surfaceColor, keyForeground) >= 4.5,
        ) { "Theme text must have at least 4.5:1 contrast" }
    }

    /**
     * keyBackground doubles as primaryColor and surfaceColor, and foreground as accentColor and
     * textColor. There is no logo, and the default copy is used.
     */
    @JvmOverloads
    constructor(
        background: Int = 0xFF121418.toInt(),
        foreground: Int = 0xFFFFFFFF.toInt(),
        keyBackground: Int = 0xFF282C34.toInt(),
        keyForeground: Int = 0xFFFFFFFF.toInt(),
    ) : this(
        primaryColor = keyBackground,
        accentColor = foreground,
        backgroundColor = background,
        surfaceColor = keyBackground,
        textColor = foreground,
        keyForeground = keyForeground,
        partnerLogo = 0,
        DEFAULT_CARD_PROMPT,
        DEFAULT_PIN_TITLE,
    )

    /**
     * keyForeground is set to textColor, so textColor must reach 4.5:1 against both
     * backgroundColor and surfaceColor.
     */
    @JvmOverloads
    constructor(
        primaryColor: Int,
        accentColor: Int,
        backgroundColor: Int,
        surfaceColor: Int,
        textColor: Int,
        @DrawableRes partnerLogo: Int = 0,
        cardPromptCopy: String = DEFAULT_CARD_PROMPT,
        pinTitleCopy: String = DEFAULT_PIN_TITLE,
    ) : this(
        primaryColor,
        accentColor,
        backgroundColor,
        surfaceColor,
        textColor,
        textColor,
        partnerLogo,
        cardPromptCopy,
        pinTitleCopy,
    )

    companion object {
        const val DEFAULT_CARD_PROMPT = "Present your card"
        const val DEFAULT_PIN_TITLE = "Enter your card PIN"

        // Matches runs of anything other than letters, combining marks, space and the listed
        // punctuation, so digits and symbols are removed.
        private val UNSPOKEN = Regex("[^\\p{L}\\p{M} .,'’!?-]+")
        private val WHITESPACE = Regex("\\s+")

        // Only the first 240 characters are processed, and the result is capped at 80. For
        // example, "  Tap   card #1!! " becomes "Tap card !!". Text with no letter left, including
        // empty input, falls back.
        private fun prompt(raw: String, fallback: String): String = raw
            .take(240)
            .replace(UNSPOKEN, " ")
            .replace(WHITESPACE, " ")
            .trim()
            .take(80)
            .trimEnd()
            .takeIf { value -> value.any(Char::isLetter) }
            ?: fallback

        private fun contrastingText(background: Int): Int {
            val light = 0xFFFFFFFF.toInt()
            val dark = 0xFF000000.toInt()
            return if (contrast(background, light) >= contrast(background, dark)) {
                light
            } else {
                dark
            }
        }

        // Computes sRGB relative luminance by linearising each channel and weighting it, which
        // gives 0.0 for black and 1.0 for white.
        private fun luminance(color: Int): Double {
            fun linear(shift: Int): Double {
                val channel = ((color ushr shift) and 0xFF).toDouble() / 255.0
                return if (channel <= 0.04045) {
                    channel / 12.92
                } else {
                    ((channel + 0.055) / 1.055).pow(2.4)
                }
            }
            return 0.2126 * linear(16) + 0.7152 * linear(8) + 0.0722 * linear(0)
        }

        // The result is independent of argument order and ranges from 1.0 for equal colours to
        // 21.0 for black against white, that is 1.05 / 0.05.
        internal fun contrast(first: Int, second: Int): Double {
            val one = luminance(first)
            val two = luminance(second)
            val lighter = max(one, two)
            val darker = min(one, two)
            return (lighter + 0.05) / (darker + 0.05)
        }
    }
}
