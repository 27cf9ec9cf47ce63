/*
 * Renders a ReceiptVisualSpec into a shareable file. The receipt is drawn onto a white bitmap with
 * android.graphics, saved as PNG or wrapped in a one-page PDF in the cache's shared_receipts
 * folder, and offered through a chooser using the app's receipt FileProvider. Blocking: call it off
 * the main thread.
 */
package ng.com.gwabs.merchant.output

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.core.content.FileProvider
import java.io.File

object ReceiptDocument {
    private const val WIDTH_PX = 576
    private const val MARGIN_PX = 32f

    private class Line(val text: String, val size: Float, val bold: Boolean, val centered: Boolean, val color: Int)

    /** Writes the receipt as [format] and returns a chooser intent that shares it. */
    fun shareReceiptIntent(context: Context, title: String, spec: ReceiptVisualSpec, format: ShareFormat): Intent {
        val bitmap = render(spec)
        val sharedDir = File(context.cacheDir, "shared_receipts").apply { mkdirs() }
        val file = File(sharedDir, "receipt-${System.currentTimeMillis()}.${format.extension}")
        try {
            file.outputStream().use { out ->
                when (format) {
                    ShareFormat.PNG -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                    ShareFormat.PDF -> {
                        val pdf = PdfDocument()
                        try {
                            val page = pdf.startPage(PdfDocument.PageInfo.Builder(bitmap.width, bitmap.height, 1).create())
                            page.canvas.drawBitmap(bitmap, 0f, 0f, null)
                            pdf.finishPage(page)
                            pdf.writeTo(out)
                        } finally {
                            pdf.close()
                        }
                    }
                }
            }
        } finally {
            bitmap.recycle()
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.receipts", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = format.mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            clipData = ClipData.newUri(context.contentResolver, file.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        return Intent.createChooser(intent, title).apply {
            // NEW_TASK lets the chooser start from a context that is not an activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }

    /** Draws the receipt top to bottom: accent strip, header, amount and status, rows, footer. */
    private fun render(spec: ReceiptVisualSpec): Bitmap {
        val statusColor = when {
            spec.isApproved -> Color.rgb(5, 150, 105)
            spec.isPending -> Color.rgb(217, 119, 6)
            else -> Color.rgb(220, 38, 38)
        }
        val ink = Color.rgb(17, 24, 39)
        val muted = Color.rgb(107, 114, 128)
        val lines = buildList {
            add(Line(spec.brandName, 30f, true, true, spec.accentColor))
            add(Line(spec.merchantName, 24f, true, true, ink))
            spec.merchantAddress?.let { add(Line(it, 18f, false, true, muted)) }
            add(Line(spec.copyLabel, 18f, true, true, muted))
            add(Line(spec.amountFormatted, 40f, true, true, ink))
            add(Line(spec.statusText, 22f, true, true, statusColor))
            add(Line("${spec.txnType} · ${spec.timestampText}", 18f, false, true, muted))
            add(Line("", 12f, false, false, ink))
            spec.rows.forEach { (label, value) -> add(Line("$label: $value", 20f, false, false, ink)) }
            add(Line("", 12f, false, false, ink))
            add(Line(spec.footerText, 18f, false, true, muted))
            add(Line(spec.qrPayload, 14f, false, true, muted))
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val maxWidth = WIDTH_PX - 2 * MARGIN_PX
        // Each logical line is wrapped to the drawable width before the bitmap height is known.
        val wrapped = lines.flatMap { line ->
            paint.textSize = line.size
            paint.typeface = if (line.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            wrap(line.text, paint, maxWidth).map { Line(it, line.size, line.bold, line.centered, line.color) }
        }
        val stripPx = 12f
        val height = (stripPx + 2 * MARGIN_PX + wrapped.sumOf { (it.size * 1.4f).toDouble() }).toInt()
        val bitmap = Bitmap.createBitmap(WIDTH_PX, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        paint.color = spec.accentColor
        canvas.drawRect(0f, 0f, WIDTH_PX.toFloat(), stripPx, paint)
        var y = stripPx + MARGIN_PX
        wrapped.forEach { line ->
            paint.textSize = line.size
            paint.typeface = if (line.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
            paint.color = line.color
            y += line.size * 1.4f
            val x = if (line.centered) (WIDTH_PX - paint.measureText(line.text)) / 2f else MARGIN_PX
            canvas.drawText(line.text, x, y - line.size * 0.4f, paint)
        }
        return bitmap
    }

    /** Splits [text] at spaces (or mid-word when a word alone is too wide) to fit [maxWidth]. */
    private fun wrap(text: String, paint: Paint, maxWidth: Float): List<String> {
        if (text.isEmpty()) return listOf("")
        val out = mutableListOf<String>()
        var current = ""
        for (word in text.split(' ')) {
            val candidate = if (current.isEmpty()) word else "$current $word"
            if (paint.measureText(candidate) <= maxWidth) {
                current = candidate
                continue
            }
            if (current.isNotEmpty()) out += current
            var rest = word
            while (paint.measureText(rest) > maxWidth && rest.length > 1) {
                val fit = paint.breakText(rest, true, maxWidth, null).coerceAtLeast(1)
                out += rest.substring(0, fit)
                rest = rest.substring(fit)
            }
            current = rest
        }
        if (current.isNotEmpty()) out += current
        return out
    }
}
