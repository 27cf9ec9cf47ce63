/*
 * Holds a checked monochrome raster logo and builds one from an Android Bitmap. fromBitmap scales
 * the image to a whole-byte width within the dot cap, turns each pixel into black or white by
 * alpha and luminance, and packs black pixels MSB-first; the constructor then checks the final
 * dimensions and buffer length. Equality and hashing use the copied raster contents.
 */
package ng.com.gwabs.softpos.sdk

import android.graphics.Bitmap
import android.graphics.Color

/**
 * 1-bit raster logo (monochrome; dark pixels print as black).
 *
 * Store logo images under assets or res and load with `BitmapFactory` before [fromBitmap].
 *
 * @property widthBytes Bitmap width in bytes (pixels = `widthBytes * 8`), 1..72.
 * @property heightDots Bitmap height in dot rows, 1..512.
 * @property rasterData MSB-first bits, row-major, `widthBytes * heightDots` bytes. Set bit = black.
 */
class ReceiptLogo(
    val widthBytes: Int,
    val heightDots: Int,
    rasterData: ByteArray,
) {
    /** Raw pixel data; the constructor argument is copied so later changes to it have no effect. */
    val rasterData: ByteArray = rasterData.copyOf()

    init {
        require(widthBytes in 1..72) { "widthBytes must be 1..72" }
        require(heightDots in 1..512) { "heightDots must be 1..512" }
        // Checks the defensive copy, so the stored buffer always matches the dimensions.
        require(this.rasterData.size == widthBytes * heightDots) {
            "rasterData size (${this.rasterData.size}) must equal widthBytes * heightDots (${widthBytes * heightDots})"
        }
    }

    // Use content equality/hashing so the class is a correct value type.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ReceiptLogo) return false
        return widthBytes == other.widthBytes &&
            heightDots == other.heightDots &&
            rasterData.contentEquals(other.rasterData)
    }

    override fun hashCode(): Int {
        // Combines the same three values that equals compares, with content hashing for the array.
        var result = widthBytes
        result = 31 * result + heightDots
        result = 31 * result + rasterData.contentHashCode()
        return result
    }

    companion object {
        /**
         * Converts an ARGB [Bitmap] to 1-bit MSB-first raster.
         *
         * @param maxWidthDots Maximum width in dots (8 dots per byte), clamped to 8..576; default 384.
         * @param threshold Opaque pixels whose 0–255 luminance is below this are treated as black.
         */
        @JvmStatic
        @JvmOverloads
        fun fromBitmap(
            bitmap: Bitmap,
            maxWidthDots: Int = 384,
            threshold: Int = 128,
        ): ReceiptLogo {
            val cappedMaxDots = maxWidthDots.coerceIn(8, 576)
            // Floor of 1 keeps the division in the height calculation from hitting zero.
            val srcW = bitmap.width.coerceAtLeast(1)
            val srcH = bitmap.height.coerceAtLeast(1)

            // Rounds up to a multiple of 8 so rows fill whole bytes, e.g. a 100-pixel source gives
            // (100+7)/8*8 = 104, and a 500-pixel source with cap 384 gives 384.
            val targetW = (minOf(srcW, cappedMaxDots) + 7) / 8 * 8
            // Keeps the aspect ratio, e.g. 500x250 scaled to width 384 gives height 192; taller
            // results are clamped to 512.
            val targetH = (srcH.toFloat() * targetW / srcW).toInt().coerceIn(1, 512)

            val scaled = if (srcW != targetW || srcH != targetH) {
                Bitmap.createScaledBitmap(bitmap, targetW, targetH, true)
            } else {
                bitmap
            }

            val widthBytes = targetW / 8
            val raster = ByteArray(widthBytes * targetH)
            try {
                val pixels = IntArray(targetW * targetH)
                scaled.getPixels(pixels, 0, targetW, 0, 0, targetW, targetH)
                for (y in 0 until targetH) {
                    val rowOffset = y * targetW
                    val byteRowOffset = y * widthBytes
                    for (x in 0 until targetW) {
                        val px = pixels[rowOffset + x]
                        val a = Color.alpha(px)
                        // Bits start at zero, so skipping leaves the dot white.
                        if (a < 128) continue // transparent -> white
                        // Integer weights sum to 1000, keeping lum in 0..255.
                        val lum = (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000
                        if (lum < threshold) {
                            val byteIdx = byteRowOffset + (x ushr 3)
                            // For x = 10 this sets byte 1 of the row with mask 0x80 ushr 2 = 0x20.
                            raster[byteIdx] = (raster[byteIdx].toInt() or (0x80 ushr (x and 7))).toByte()
                        }
                    }
                }
            } finally {
                // Recycles only the scaled copy, never the caller's bitmap.
                if (scaled !== bitmap) scaled.recycle()
            }
            return ReceiptLogo(widthBytes, targetH, raster)
        }
    }
}
