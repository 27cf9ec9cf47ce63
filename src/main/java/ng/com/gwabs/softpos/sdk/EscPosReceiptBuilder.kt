/*
 * Turns receipt data and print settings into a receipt document, raw ESC/POS bytes or preview text
 * for thermal printers, and also builds plain-line printouts and a printer test page.
 * buildReceiptDocument is the core path: it feeds ReceiptDocumentBuilder in a fixed top-to-bottom
 * order (logo, brand, header, status and amount, fields, QR, footers, feed, cut), and the other
 * build and preview methods either wrap it or drive the builder directly. The row helpers first
 * reduce text to printable ASCII, then sort each label into identifier, PAN or other, which
 * decides how PanMasking treats the value. formatKeyValue and wrapLine fit the text into the
 * paper's column count.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Builds generic SoftPOS receipt documents for Bluetooth thermal printers (58mm / 80mm).
 */
object EscPosReceiptBuilder {

    const val MAX_QR_PAYLOAD_BYTES = 1024

    internal val ESC_INIT = byteArrayOf(27, 64)
    internal val ESC_CODEPAGE_PC437 = byteArrayOf(27, 116, 0)
    internal val ALIGN_LEFT = byteArrayOf(27, 97, 0)
    internal val ALIGN_CENTER = byteArrayOf(27, 97, 1)
    internal val ALIGN_RIGHT = byteArrayOf(27, 97, 2)
    internal val BOLD_OFF = byteArrayOf(27, 69, 0)
    internal val BOLD_ON = byteArrayOf(27, 69, 1)
    internal val SIZE_NORMAL = byteArrayOf(29, 33, 0)
    internal val SIZE_DOUBLE_HEIGHT = byteArrayOf(29, 33, 1)
    internal val SIZE_DOUBLE_WIDTH = byteArrayOf(29, 33, 16)
    internal val SIZE_DOUBLE_BOTH = byteArrayOf(29, 33, 17)
    internal val PARTIAL_CUT = byteArrayOf(29, 86, 66, 0)

    /**
     * Labels are uppercased before the split, so any run of characters other than A-Z and 0-9 acts
     * as a word break; "CARD-NO." splits into CARD, NO and an empty trailing word.
     */
    private val LABEL_SEPARATORS = Regex("[^A-Z0-9]+")

    private val IDENTIFIER_LABEL_WORDS = setOf(
        "AID", "MID", "TID", "RRN", "STAN", "REF", "REFERENCE", "AUTH", "MERCHANT", "TERMINAL", "ACCEPTOR",
    )

    private val PAN_LABEL_WORDS = setOf(
        "PAN", "MASKEDPAN", "PANNO", "PANNUMBER", "CARDNO", "CARDNUM", "CARDNUMBER", "CARDPAN",
    )

    private val CARD_DESCRIPTION_WORDS = setOf("ACCEPTOR", "TYPE", "SCHEME", "BRAND", "HOLDER", "NAME")

    /**
     * Matches whole words only, so "MERCHANT ID" counts through MERCHANT, while "MERCHANTNAME"
     * does not.
     */
    internal fun isIdentifierLabel(upperLabel: String): Boolean =
        LABEL_SEPARATORS.split(upperLabel).any { it in IDENTIFIER_LABEL_WORDS }

    /** A label names a PAN if it has a PAN word, or says "CARD" without describing the card. */
    internal fun isPanLabel(upperLabel: String): Boolean {
        // "CARD" and "CARD NO" are PAN labels because neither has a description word, while "CARD
        // TYPE" is not. A joined word such as "CARDNO" matches through PAN_LABEL_WORDS.
        val words = LABEL_SEPARATORS.split(upperLabel)
        return words.any { it in PAN_LABEL_WORDS } ||
            ("CARD" in words && words.none { it in CARD_DESCRIPTION_WORDS })
    }

    /**
     * Sanitizes a label/value row for print and masks PAN digits.
     * Values of identifier rows (TID, MID, RRN, ...) are left unmasked.
     */
    internal fun printableRow(label: String, value: String): Pair<String, String> {
        val safeLabel = sanitizeAscii(label).trim()
        // The value is trimmed before sanitizing, so a trailing non-ASCII character can leave a
        // trailing space; the PAN branch trims once more before masking.
        val safeValue = sanitizeAscii(value.trim())
        val upperLabel = safeLabel.uppercase()
        return when {
            // The identifier check runs first, so a label that matches both sets keeps its value
            // unmasked. "CARD ACCEPTOR ID" hits ACCEPTOR and takes this branch.
            isIdentifierLabel(upperLabel) ->
                PanMasking.maskStandalonePanRuns(safeLabel) to safeValue
            isPanLabel(upperLabel) ->
                PanMasking.maskPanRow(safeLabel, safeValue.trim())
            else ->
                PanMasking.maskStandalonePanRuns(safeLabel) to PanMasking.maskStandalonePanRuns(safeValue)
        }
    }

    @JvmStatic
    fun sanitizeAscii(text: String): String {
        // These swaps run before the character filter so the symbols print as readable ASCII
        // rather than blanks; "₦500" becomes "NGN 500".
        val replaced = text
            .replace("₦", "NGN ")
            .replace("·", " - ")
            .replace("…", "...")
            .replace("–", "-")
            .replace("—", "-")

        // Every remaining character outside 32..126, including tabs and newlines, becomes one
        // space, so this step keeps the length of the replaced text.
        return buildString(replaced.length) {
            replaced.forEach { ch ->
                append(
                    when {
                        ch.code < 32 || ch.code > 126 -> ' '
                        else -> ch
                    },
                )
            }
        }
    }

    @JvmStatic
    fun sanitizeMaskedPan(raw: String): String {
        val clean = sanitizeAscii(raw).trim()
        return PanMasking.maskPanField(clean)
    }

    @JvmStatic
    @JvmOverloads
    fun buildReceiptDocument(
        receipt: ReceiptData,
        config: ReceiptPrintConfig = ReceiptPrintConfig(),
    ): ReceiptDocument {
        val builder = ReceiptDocumentBuilder(config.paperWidth)

        config.logo?.let { builder.logo(it) }
        config.brandName?.trim()?.takeIf { it.isNotEmpty() }?.let { brand ->
            builder.text(brand, ReceiptAlign.CENTER, bold = true)
        }

        // A blank merchant name still yields a header, using the fixed fallback.
        builder.header(receipt.merchantName.ifBlank { "MERCHANT" })

        // Configured header lines replace the merchant address entirely; the address prints only
        // when that list is empty and the address is not blank.
        val headerLines = config.headerLines.ifEmpty {
            listOfNotNull(receipt.merchantAddress?.trim()?.takeIf { it.isNotEmpty() })
        }
        headerLines.forEach { line ->
            builder.text(line, ReceiptAlign.CENTER)
        }

        // The copy banner needs both the config flag and a non-blank copy label.
        if (config.showCopyLabel) {
            receipt.copyLabel.trim().takeIf { it.isNotEmpty() }?.let { copy ->
                builder.text("*** $copy ***", ReceiptAlign.CENTER)
            }
        }

        builder.divider(config.dividerChar)
        builder.title(receipt.statusText.uppercase())
        builder.title(receipt.amountFormatted)
        builder.divider(config.dividerChar)

        // A row is dropped if its field is hidden or its value is null or blank. Labels are fixed
        // here, and the keyValue row may still be masked according to its label.
        fun addField(kind: ReceiptField, label: String, rawValue: String?) {
            if (kind !in config.visibleFields) return
            val value = rawValue?.trim()?.takeIf { it.isNotEmpty() } ?: return
            builder.keyValue(label, value)
        }

        addField(ReceiptField.DATE, "DATE", receipt.timestampText)
        addField(ReceiptField.TID, "TID", receipt.terminalId)
        addField(ReceiptField.MID, "MID", receipt.merchantId)
        addField(ReceiptField.TYPE, "TYPE", receipt.transactionType)
        addField(ReceiptField.SCHEME, "CARD", receipt.cardScheme)
        addField(ReceiptField.MASKED_PAN, "PAN", receipt.maskedPan)
        addField(ReceiptField.AID, "AID", receipt.aid)
        addField(ReceiptField.CVM, "CVM", receipt.cvmLabel)
        addField(ReceiptField.RRN, "RRN", receipt.rrn)
        addField(ReceiptField.STAN, "STAN", receipt.stan)
        addField(ReceiptField.AUTH_CODE, "AUTH", receipt.authCode)
        addField(ReceiptField.RESPONSE_CODE, "RESP", receipt.responseCode)
        addField(ReceiptField.REFERENCE, "REF", receipt.reference)

        if (ReceiptField.EXTRA_LINES in config.visibleFields) {
            // Extra lines skip the blank check that addField applies; every pair goes straight to
            // keyValue.
            receipt.extraLines.forEach { (k, v) -> builder.keyValue(k, v) }
        }

        builder.divider(config.dividerChar)

        config.qrCodePayload?.trim()?.takeIf { it.isNotEmpty() }?.let { payload ->
            builder.qrCode(payload)
        }

        val footers = config.footerLines.ifEmpty {
            listOfNotNull(receipt.footerText.trim().takeIf { it.isNotEmpty() })
        }
        footers.forEach { line -> builder.text(line, ReceiptAlign.CENTER) }

        // Feed comes before the cut so the printed text clears the cutter.
        return builder.feed(config.feedLines).cut(config.cutPaper).build()
    }

    @JvmStatic
    fun buildReceipt(receipt: ReceiptData, config: ReceiptPrintConfig): ByteArray =
        buildReceiptDocument(receipt, config).toEscPosBytes()

    @JvmStatic
    @JvmOverloads
    fun previewReceipt(
        receipt: ReceiptData,
        config: ReceiptPrintConfig = ReceiptPrintConfig(),
    ): String = buildReceiptDocument(receipt, config).previewText

    /**
     * Only width, cut and feed are set; every other print option takes the ReceiptPrintConfig
     * defaults.
     */
    @JvmStatic
    @JvmOverloads
    fun buildReceipt(
        receipt: ReceiptData,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        cutPaper: Boolean = true,
        feedLines: Int = 4,
    ): ByteArray = buildReceiptDocument(
        receipt,
        ReceiptPrintConfig(paperWidth = paperWidth, cutPaper = cutPaper, feedLines = feedLines),
    ).toEscPosBytes()

    /** Builds ESC/POS bytes for plain left-aligned lines. */
    @JvmStatic
    @JvmOverloads
    fun buildPlainLines(
        lines: List<String>,
        paperWidth: PaperWidth = PaperWidth.MM_58,
        cutPaper: Boolean = true,
        feedLines: Int = 4,
    ): ByteArray {
        val builder = ReceiptDocumentBuilder(paperWidth)
        for (rawLine in lines) {
            builder.text(rawLine, ReceiptAlign.LEFT, false, ReceiptTextSize.NORMAL)
        }
        return builder.feed(feedLines).cut(cutPaper).buildEscPosBytes()
    }

    /**
     * Small self-test receipt.
     */
    @JvmStatic
    @JvmOverloads
    fun buildTestPage(
        printerName: String,
        paperWidth: PaperWidth = PaperWidth.MM_58,
    ): ByteArray {
        val cols = paperWidth.columns
        // Digits repeat 1 to 9 then 0, so each 0 marks a multiple of ten. A 12-column width gives
        // "123456789012".
        val ruler = (1..cols).joinToString("") { index ->
            (index % 10).toString()
        }
        return ReceiptDocumentBuilder(paperWidth)
            .title("SOFTPOS PRINTER TEST")
            .divider('=')
            .keyValue("PRINTER", printerName.ifBlank { "Bluetooth Printer" })
            .keyValue(
                "WIDTH",
                when (paperWidth) {
                    // Any width other than MM_80 is labelled 58mm.
                    PaperWidth.MM_80 -> "80mm ($cols cols)"
                    else -> "58mm ($cols cols)"
                },
            )
            .keyValue("STATUS", "OK")
            .divider('-')
            .text(ruler, ReceiptAlign.LEFT)
            .divider('-')
            .footer("Bluetooth Thermal Ready")
            .buildEscPosBytes()
    }

    internal fun formatKeyValue(label: String, value: String, cols: Int): List<String> {
        // The one-line test leaves room for at least one space. With label "TID", value "12345678"
        // and 32 columns, 12 <= 32, so the pad is 21 and the row is exactly 32 characters.
        val singleLine = label.length + 1 + value.length
        if (singleLine <= cols) {
            val pad = cols - label.length - value.length
            return listOf(label + " ".repeat(pad) + value)
        }
        // A row that is too long is joined with ": " and wrapped instead.
        return wrapLine("$label: $value", cols)
    }

    /**
     * maxCols must be positive, because a non-empty text that does not fit divides by it.
     */
    internal fun wrapLine(text: String, maxCols: Int): List<String> {
        if (text.length <= maxCols) return listOf(text)
        val out = ArrayList<String>(text.length / maxCols + 1)
        var remaining = text
        while (remaining.length > maxCols) {
            // The backward search starts at index maxCols, so a space sitting just after a
            // full-width segment still counts as a break.
            var cut = remaining.lastIndexOf(' ', maxCols)
            // When there is no space, or the space falls within the first third, the line is cut
            // hard at maxCols so it does not wrap too short. With 12 columns, "AUTH:
            // ABCDEFGHIJKLMNOP" breaks at its space at 5, giving "AUTH:". The rest has no space,
            // so it is cut into "ABCDEFGHIJKL" and "MNOP".
            if (cut <= maxCols / 3) cut = maxCols
            out.add(remaining.substring(0, cut).trimEnd())
            remaining = remaining.substring(cut).trimStart()
        }
        if (remaining.isNotEmpty()) out.add(remaining)
        return out
    }
}
