/*
 * Stands in for android.graphics.pdf.PdfDocument's native PDF writer, which Robolectric does not
 * have (there every document reads as closed). Listed in robolectric.properties, so every test and
 * run has it: each started page hands the app a Canvas over a white bitmap of the page's
 * size; a finished page keeps that drawing; writeTo writes a real PDF 1.4 document, one page per
 * finished page, each an RGB image (Flate) filling its MediaBox. The document's own Java code
 * (page order, closed and unfinished-page checks) runs as it is. Each document written is printed
 * and kept in [written].
 */
package stubs.graphics

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.DeflaterOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfDocument::class)
class PdfDocumentShadow {

    companion object {
        /** Every PDF written so far, oldest first. */
        val written = CopyOnWriteArrayList<ByteArray>()
    }

    @RealObject private lateinit var real: PdfDocument
    private var drawing: Bitmap? = null
    private val pages = mutableListOf<Bitmap>()

    /** Any handle but 0 marks the document open. */
    @Implementation
    protected fun nativeCreateDocument(): Long = 1L

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        ReflectionHelpers.callInstanceMethod<Unit>(real, "throwIfClosed")
        ReflectionHelpers.callInstanceMethod<Unit>(real, "throwIfCurrentPageNotFinished")
        val bitmap = Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        drawing = bitmap
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, Canvas(bitmap)), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        ReflectionHelpers.setField(real, "mCurrentPage", page)
        return page
    }

    @Implementation
    protected fun nativeFinishPage(document: Long) {
        drawing?.let { pages += it }
        drawing = null
    }

    @Implementation
    protected fun nativeWriteTo(document: Long, out: OutputStream, chunk: ByteArray) {
        val bytes = pdf(pages)
        out.write(bytes)
        written += bytes
        println("PdfDocument: wrote ${pages.size} page(s), ${bytes.size} bytes")
    }

    @Implementation
    protected fun nativeClose(document: Long) {
        pages.clear()
        drawing = null
    }

    /** PDF 1.4: catalog, page tree, then per page its page object, content stream and image. */
    private fun pdf(bitmaps: List<Bitmap>): ByteArray {
        val out = ByteArrayOutputStream()
        val offsets = mutableListOf<Int>()
        fun obj(head: String, stream: ByteArray? = null) {
            offsets += out.size()
            out.write("${offsets.size} 0 obj\n$head\n".toByteArray(Charsets.US_ASCII))
            if (stream != null) out.write("stream\n".toByteArray() + stream + "\nendstream\n".toByteArray())
            out.write("endobj\n".toByteArray())
        }
        out.write("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".toByteArray(Charsets.ISO_8859_1))
        obj("<< /Type /Catalog /Pages 2 0 R >>")
        obj("<< /Type /Pages /Kids [${bitmaps.indices.joinToString(" ") { "${3 + 3 * it} 0 R" }}] /Count ${bitmaps.size} >>")
        bitmaps.forEachIndexed { i, b ->
            val (w, h) = b.width to b.height
            obj("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $w $h] /Resources << /XObject << /Im0 ${5 + 3 * i} 0 R >> >> /Contents ${4 + 3 * i} 0 R >>")
            val content = "q $w 0 0 $h 0 0 cm /Im0 Do Q".toByteArray()
            obj("<< /Length ${content.size} >>", content)
            val argb = IntArray(w * h).also { b.getPixels(it, 0, w, 0, 0, w, h) }
            val raw = ByteArray(3 * w * h).also { r -> argb.forEachIndexed { j, p -> r[3 * j] = (p shr 16).toByte(); r[3 * j + 1] = (p shr 8).toByte(); r[3 * j + 2] = p.toByte() } }
            val rgb = ByteArrayOutputStream().also { sink -> DeflaterOutputStream(sink).use { it.write(raw) } }.toByteArray()
            obj("<< /Type /XObject /Subtype /Image /Width $w /Height $h /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length ${rgb.size} >>", rgb)
        }
        val xref = out.size()
        val tail = StringBuilder("xref\n0 ${offsets.size + 1}\n0000000000 65535 f \n")
        offsets.forEach { tail.append("%010d 00000 n \n".format(it)) }
        tail.append("trailer\n<< /Size ${offsets.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
        out.write(tail.toString().toByteArray(Charsets.US_ASCII))
        return out.toByteArray()
    }
}
