package ng.com.gwabs.softpos.sdk

/**
 * Configuration for printing a receipt: paper width, header, footer and print options
 * grouped in one place.
 */
data class ReceiptPrintConfig @JvmOverloads constructor(
    /** Physical paper roll width. Defaults to [PaperWidth.MM_58]. */
    val paperWidth: PaperWidth = PaperWidth.MM_58,
    /** Optional top-of-receipt brand line. Null omits the line. */
    val brandName: String? = null,
    /** Extra lines printed in the header. */
    val headerLines: List<String> = emptyList(),
    /** Extra lines printed in the footer. */
    val footerLines: List<String> = emptyList(),
    /** Optional 1-bit raster logo. Null = skip. */
    val logo: ReceiptLogo? = null,
    /** Optional text to print as a QR code. Leave null to omit. */
    val qrCodePayload: String? = null,
    /** Divider character used between sections. */
    val dividerChar: Char = '-',
    /** Whether to print the copy label. Defaults to true. */
    val showCopyLabel: Boolean = true,
    /** Fields included on the receipt (see [ReceiptField]). Defaults to all fields. */
    val visibleFields: Set<ReceiptField> = ReceiptField.entries.toSet(),
    /** Whether to cut the paper at the end of the ticket. Defaults to true. */
    val cutPaper: Boolean = true,
    /** Number of blank lines fed after the last content line. Defaults to 4. */
    val feedLines: Int = 4,
    /** Print timeout in milliseconds. Defaults to 15s. */
    val timeoutMs: Long = 15_000L,
)
