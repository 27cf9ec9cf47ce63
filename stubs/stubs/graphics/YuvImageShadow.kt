/*
 * Stands in for android.graphics.YuvImage's native JPEG encoder, which Robolectric does not have
 * (there compressToJpeg writes nothing and answers false). Listed in robolectric.properties, so
 * every test and run has it: the rectangle compressToJpeg asks for (NV21 or YUY2, at the offsets
 * and strides YuvImage's own Java code works out) is turned into RGB pixels (BT.601) and written
 * by Bitmap's JPEG encoder at the quality asked for.
 */
package stubs.graphics

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.YuvImage
import java.io.OutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(YuvImage::class)
class YuvImageShadow {

    companion object {
        @JvmStatic
        @Implementation
        fun nativeCompressToJpeg(
            yuv: ByteArray, format: Int, width: Int, height: Int, offsets: IntArray, strides: IntArray,
            quality: Int, stream: OutputStream, tempStorage: ByteArray,
        ): Boolean {
            val pixels = IntArray(width * height)
            for (row in 0 until height) for (col in 0 until width) {
                val (y, u, v) = if (format == ImageFormat.NV21) {
                    val vu = offsets[1] + (row / 2) * strides[1] + (col / 2) * 2
                    Triple(yuv[offsets[0] + row * strides[0] + col], yuv[vu + 1], yuv[vu])
                } else {
                    // YUY2: Y0 U Y1 V for each two pixels.
                    val at = offsets[0] + row * strides[0] + (col / 2) * 4
                    Triple(yuv[at + (col % 2) * 2], yuv[at + 1], yuv[at + 3])
                }
                val l = 1.164 * ((y.toInt() and 0xFF) - 16)
                val cb = (u.toInt() and 0xFF) - 128
                val cr = (v.toInt() and 0xFF) - 128
                fun clamp(x: Double) = x.toInt().coerceIn(0, 255)
                pixels[row * width + col] = (0xFF shl 24) or (clamp(l + 1.596 * cr) shl 16) or
                    (clamp(l - 0.392 * cb - 0.813 * cr) shl 8) or clamp(l + 2.017 * cb)
            }
            val bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream).also { bitmap.recycle() }
        }
    }
}
