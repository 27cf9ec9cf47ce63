/*
 * Bundles a receipt's preformatted text, status flags, label-value rows and accent colour into one
 * immutable value.
 */
package ng.com.gwabs.merchant.output

/**
 * Nothing here prevents isApproved and isPending from both being true.
 */
data class ReceiptVisualSpec(
    val brandName: String,
    val merchantName: String,
    val merchantAddress: String?,
    val copyLabel: String,
    val statusText: String,
    val isApproved: Boolean,
    val isPending: Boolean,
    val amountFormatted: String,
    val txnType: String,
    val timestampText: String,
    val rows: List<Pair<String, String>>,  // (label, value)
    val footerText: String,
    val qrPayload: String,
    val accentColor: Int
)
