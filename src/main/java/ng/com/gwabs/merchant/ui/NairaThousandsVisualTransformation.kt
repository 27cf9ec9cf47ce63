/*
 * Renders a raw decimal amount with commas every three digits in the integer part, and builds
 * offset tables so Compose can move the cursor and selection between raw and displayed positions.
 * filter splits the text at the first '.', groups the integer part, and appends the rest
 * unchanged. It then walks the rendered string once to fill both tables.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Live thousands-grouping for the Naira amount fields.
 *
 * INVARIANTS (read before touching):
 *  - The underlying field state stays the RAW decimal string; this is purely a
 *    [VisualTransformation] mapping — it never changes the stored text.
 *  - Grouping applies to the integer part; everything from the first '.' on is
 *    copied through verbatim.
 *  - [OffsetMapping] is built from the actual rendered string so cursor/selection
 *    stays aligned with the inserted commas.
 *  - [TransformedText].text is the formatted string; the raw text never changes.
 */
class NairaThousandsVisualTransformation : VisualTransformation {

    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Empty input returns at once with identity mapping, since there is nothing to group.
        if (raw.isEmpty()) return TransformedText(AnnotatedString(""), OffsetMapping.Identity)

        // Split on the first decimal point.
        val dotIndex = raw.indexOf('.')
        val intPart = if (dotIndex >= 0) raw.substring(0, dotIndex) else raw
        // For "1234567.5", intPart is "1234567" and decPart is ".5"; with no dot, decPart is empty
        // and the whole raw string is grouped.
        val decPart = if (dotIndex >= 0) raw.substring(dotIndex) else ""  // includes '.' if present

        // Group the integer part in threes from the right.
        val grouped = buildString {
            val revInt = intPart.reversed()
            for (i in revInt.indices) {
                // Reversing the digits puts a comma before every fourth, seventh, and so on digit
                // counted from the right, and never at the front: "1000" becomes "000,1", which
                // reverses to "1,000".
                if (i > 0 && i % 3 == 0) append(',')
                append(revInt[i])
            }
        }.reversed()

        val formatted = grouped + decPart

        // Precompute original-offset <-> transformed-offset tables over the rendered string.
        // originalToTransformed[i] = index in `formatted` of raw text's offset i.
        // transformedToOriginal[j] = corresponding raw-text offset for transformed offset j.
        val originalToTransformed = IntArray(raw.length + 1)
        val transformedToOriginal = IntArray(formatted.length + 1)

        var oi = 0 // raw (original) index
        var ti = 0 // formatted (transformed) index
        for (fi in 0..formatted.lastIndex) {
            val fc = formatted[fi]
            // A comma advances only the transformed index and maps back to the raw offset of the
            // following digit. In "1,000", transformed offsets 1 and 2 both map to raw 1, while
            // raw 1 maps to 2, after the comma.
            if (fc == ',') {
                transformedToOriginal[ti] = oi
                ti++
                // comma is not from the original
            } else {
                originalToTransformed[oi] = ti
                transformedToOriginal[ti] = oi
                oi++
                ti++
            }
        }
        // End-of-text offsets are set here because the loop only records positions in front of
        // characters.
        originalToTransformed[raw.length] = formatted.length
        transformedToOriginal[formatted.length] = raw.length

        val offsetMapping = object : OffsetMapping {
            // Offsets are clamped so that any request stays within the table bounds.
            override fun originalToTransformed(offset: Int): Int =
                originalToTransformed[offset.coerceIn(0, raw.length)]

            override fun transformedToOriginal(offset: Int): Int =
                transformedToOriginal[offset.coerceIn(0, formatted.length)]
        }

        return TransformedText(AnnotatedString(formatted), offsetMapping)
    }
}
