/*
 * Assembles an ESC/POS byte stream and a matching plain-text preview, one chainable call per
 * receipt element. Each element method writes format commands, content and newlines into the
 * shared buffer and adds corresponding lines to previewLines, then restores plain formatting so
 * styles do not leak into the next element. Text is reduced to ASCII, PAN runs are masked, and
 * lines are wrapped to the paper's column count using EscPosReceiptBuilder helpers. Feed and cut
 * settings are held until build, which copies the buffer and appends them, so build can run
 * repeatedly and content can still be added afterwards.
 */
package ng.com.gwabs.softpos.sdk

import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.ALIGN_CENTER
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.ALIGN_LEFT
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.ALIGN_RIGHT
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.BOLD_OFF
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.BOLD_ON
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.ESC_CODEPAGE_PC437
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.ESC_INIT
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.PARTIAL_CUT
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.SIZE_DOUBLE_BOTH
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.SIZE_DOUBLE_HEIGHT
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.SIZE_DOUBLE_WIDTH
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.SIZE_NORMAL
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets

/**
 * Build receipts from app-provided content.
 *
 * ```
 * val doc = ReceiptDocumentBuilder(PaperWidth.MM_80)
 *     .header("MERCHANT NAME")
 *     .keyValue("Terminal", terminalId)
 *     .divider()
 *     .qrCode("https://pay.example/123")
 *     .cut(true)
 *     .build()
 * ```
 */
class ReceiptDocumentBuilder(
    paperWidth: PaperWidth = PaperWidth.MM_58,
) {
    private val paperWidth: PaperWidth = paperWidth

    /**
     * Must stay declared above the init block, because initializers and init blocks run in source
     * order and init writes to this stream.
     */
    private val out = ByteArrayOutputStream(1024)
    /**
     * Text gets one preview line per wrapped printed line, while logos and QR codes each get a
     * single placeholder line.
     */
    private val previewLines = mutableListOf<String>()
    /**
     * Feed and cut are never written into out; build appends them, so the last feed or cut call
     * before build wins.
     */
    private var feedLinesCount = 4
    private var cutEnabled = true

    /**
     * Every document starts with printer init and code-page selection, ahead of any content bytes.
     */
    init {
        out.write(ESC_INIT)
        out.write(ESC_CODEPAGE_PC437)
    }

    fun logo(logo: ReceiptLogo): ReceiptDocumentBuilder {
        out.write(ALIGN_CENTER)
        out.write(byteArrayOf(0x1D, 0x76, 0x30, 0x00))
        // Dimensions go out as two-byte little-endian values, low byte first; for example,
        // heightDots 300 is written as 0x2C then 0x01.
        out.write(logo.widthBytes and 0xFF)
        out.write((logo.widthBytes ushr 8) and 0xFF)
        out.write(logo.heightDots and 0xFF)
        out.write((logo.heightDots ushr 8) and 0xFF)
        out.write(logo.rasterData)
        out.write('\n'.code)
        previewLines.add(centerPreview("[LOGO ${logo.widthBytes * 8}${logo.heightDots}]"))
        return this
    }

    fun header(text: String): ReceiptDocumentBuilder =
        text(text, ReceiptAlign.CENTER, bold = true, size = ReceiptTextSize.DOUBLE_BOTH)

    fun title(text: String): ReceiptDocumentBuilder =
        text(text, ReceiptAlign.CENTER, bold = true, size = ReceiptTextSize.DOUBLE_HEIGHT)

    @JvmOverloads
    fun text(
        text: String,
        align: ReceiptAlign = ReceiptAlign.LEFT,
        bold: Boolean = false,
        size: ReceiptTextSize = ReceiptTextSize.NORMAL,
    ): ReceiptDocumentBuilder {
        // Sanitizing, trimming and PAN masking happen before wrapping, so the wrap widths apply to
        // the masked text.
        val clean = PanMasking.maskStandalonePanRuns(
            EscPosReceiptBuilder.sanitizeAscii(text).trim()
        )
        // Text that becomes empty after cleaning still takes up one blank line rather than
        // vanishing.
        if (clean.isEmpty()) return blankLine(1)
        // Double-width sizes fit half as many characters per line, with a floor of 8; for example,
        // 32 columns gives 16, and 10 columns gives 5, which is raised to 8. DOUBLE_HEIGHT keeps
        // the full width.
        val cols =
            when (size) {
                ReceiptTextSize.DOUBLE_WIDTH,
                ReceiptTextSize.DOUBLE_BOTH,
                -> (paperWidth.columns / 2).coerceAtLeast(8)
                else -> paperWidth.columns
            }
        applyFormat(align, bold, size)
        for (line in EscPosReceiptBuilder.wrapLine(clean, cols)) {
            out.write(line.toByteArray(StandardCharsets.US_ASCII))
            out.write('\n'.code)
            previewLines.add(formatPreviewLine(line, align))
        }
        // Restores plain left-aligned formatting, so later elements that do not set their own
        // format print unstyled.
        resetFormat()
        return this
    }

    @JvmOverloads
    fun keyValue(label: String, value: String, bold: Boolean = false): ReceiptDocumentBuilder {
        // The label is checked after sanitizing but the value is checked raw, and the whole row is
        // silently skipped if either is blank.
        if (EscPosReceiptBuilder.sanitizeAscii(label).isBlank() || value.isBlank()) return this
        val (safeLabel, safeValue) = EscPosReceiptBuilder.printableRow(label, value)
        applyFormat(ReceiptAlign.LEFT, bold = bold, size = ReceiptTextSize.NORMAL)
        for (row in EscPosReceiptBuilder.formatKeyValue(safeLabel, safeValue, paperWidth.columns)) {
            out.write(row.toByteArray(StandardCharsets.US_ASCII))
            out.write('\n'.code)
            previewLines.add(row)
        }
        resetFormat()
        return this
    }

    @JvmOverloads
    fun divider(char: Char = '-'): ReceiptDocumentBuilder {
        // Characters outside printable ASCII fall back to '-', so the line stays exactly one
        // column wide per character.
        val safeChar = if (char.code in 0x20..0x7E) char else '-'
        val line = safeChar.toString().repeat(paperWidth.columns)
        // The format applied here is already the plain state, so no resetFormat is needed
        // afterwards.
        applyFormat(ReceiptAlign.LEFT, bold = false, size = ReceiptTextSize.NORMAL)
        out.write(line.toByteArray(StandardCharsets.US_ASCII))
        out.write('\n'.code)
        previewLines.add(line)
        return this
    }

    @JvmOverloads
    fun blankLine(count: Int = 1): ReceiptDocumentBuilder {
        // Zero or negative counts still print one line, and the count is capped at 10.
        val n = count.coerceIn(1, 10)
        repeat(n) {
            out.write('\n'.code)
            previewLines.add("")
        }
        return this
    }

    /** Prints a QR code (GS ( k). Data is sanitized to ASCII; payloads over 1024 bytes are skipped. */
    @JvmOverloads
    fun qrCode(data: String, moduleSize: Int = 5): ReceiptDocumentBuilder {
        val clean = EscPosReceiptBuilder.sanitizeAscii(data).trim()
        if (clean.isEmpty()) return this
        val payload = clean.toByteArray(StandardCharsets.US_ASCII)
        // Payloads over 1024 bytes are dropped without any output or preview line.
        if (payload.size > 1024) return this

        // The module size is clamped to the range 3..8, so a request of 1 prints at 3 and 20
        // prints at 8.
        val size = moduleSize.coerceIn(3, 8).toByte()
        // The length covers the payload plus the three bytes that follow pL and pH. A 300-byte
        // payload gives 303, so pL is 47 and pH is 1.
        val dataLen = payload.size + 3
        val pL = (dataLen and 0xFF).toByte()
        val pH = ((dataLen ushr 8) and 0xFF).toByte()

        out.write(ALIGN_CENTER)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, 0x31))
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30))
        out.write(payload)
        out.write(byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30))
        out.write('\n'.code)
        // Undoes the ALIGN_CENTER written above.
        resetFormat()

        // Long data is shortened in the preview only; for example, with 32 columns, 40 characters
        // exceeds 26, so the preview shows 23 characters plus "...".
        val label = if (clean.length > paperWidth.columns - 6) {
            clean.take(paperWidth.columns - 9) + "..."
        } else {
            clean
        }
        previewLines.add(centerPreview("$label]"))
        return this
    }

    fun footer(vararg lines: String): ReceiptDocumentBuilder {
        // Each line goes through text, so an empty string produces a blank line.
        lines.forEach { line ->
            text(line, ReceiptAlign.CENTER, bold = false, ReceiptTextSize.NORMAL)
        }
        return this
    }

    fun feed(lines: Int): ReceiptDocumentBuilder {
        // Only stores the value; it is clamped to 1..10.
        feedLinesCount = lines.coerceIn(1, 10)
        return this
    }

    fun cut(enabled: Boolean): ReceiptDocumentBuilder {
        cutEnabled = enabled
        return this
    }

    fun build(): ReceiptDocument {
        // Copies the buffer instead of writing into it, so the feed and cut are appended fresh on
        // every call and never pile up in out.
        val finalOut = ByteArrayOutputStream(out.size() + 16)
        finalOut.write(out.toByteArray())
        repeat(feedLinesCount) { finalOut.write('\n'.code) }
        if (cutEnabled) finalOut.write(PARTIAL_CUT)
        return ReceiptDocument(
            escPosBytes = finalOut.toByteArray(),
            previewText = previewLines.joinToString("\n"),
            paperWidth = paperWidth,
        )
    }

    /**
     * Each of these helpers runs a full build, and toEscPosBytes copies the bytes once more.
     */
    fun buildEscPosBytes(): ByteArray = build().toEscPosBytes()

    fun previewText(): String = build().previewText

    private fun applyFormat(
        align: ReceiptAlign,
        bold: Boolean,
        size: ReceiptTextSize,
    ) {
        out.write(
            when (align) {
                ReceiptAlign.LEFT -> ALIGN_LEFT
                ReceiptAlign.CENTER -> ALIGN_CENTER
                ReceiptAlign.RIGHT -> ALIGN_RIGHT
            },
        )
        out.write(if (bold) BOLD_ON else BOLD_OFF)
        out.write(
            when (size) {
                ReceiptTextSize.DOUBLE_HEIGHT -> SIZE_DOUBLE_HEIGHT
                ReceiptTextSize.DOUBLE_WIDTH -> SIZE_DOUBLE_WIDTH
                ReceiptTextSize.DOUBLE_BOTH -> SIZE_DOUBLE_BOTH
                ReceiptTextSize.NORMAL -> SIZE_NORMAL
            },
        )
    }

    private fun resetFormat() {
        out.write(SIZE_NORMAL)
        out.write(BOLD_OFF)
        out.write(ALIGN_LEFT)
    }

    private fun centerPreview(text: String): String {
        // Integer division rounds the padding down; for example, 32 columns and 10 characters
        // gives 11 spaces. Text longer than the paper gets no padding.
        val pad = ((paperWidth.columns - text.length) / 2).coerceAtLeast(0)
        return " ".repeat(pad) + text
    }

    private fun formatPreviewLine(text: String, align: ReceiptAlign): String =
        when (align) {
            ReceiptAlign.LEFT -> text
            ReceiptAlign.CENTER -> centerPreview(text)
            // Right alignment pads by the full remaining width; for example, 32 columns and 10
            // characters gives 22 spaces.
            ReceiptAlign.RIGHT ->
                " ".repeat((paperWidth.columns - text.length).coerceAtLeast(0)) + text
        }
}
