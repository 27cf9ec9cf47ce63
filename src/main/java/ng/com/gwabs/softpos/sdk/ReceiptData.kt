package ng.com.gwabs.softpos.sdk

import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder.printableRow
import ng.com.gwabs.softpos.sdk.PanMasking.maskPanField

/**
 * Normalized receipt payload that SDK and builder classes map into.
 */
data class ReceiptData @JvmOverloads constructor(
    val merchantName: String,
    val terminalId: String,
    val amountFormatted: String,
    val statusText: String,
    val timestampText: String,
    val merchantAddress: String? = null,
    val merchantId: String? = null,
    val transactionType: String = "PURCHASE",
    val responseCode: String? = null,
    val authCode: String? = null,
    val rrn: String? = null,
    val stan: String? = null,
    val maskedPan: String? = null,
    val cardScheme: String? = null,
    val aid: String? = null,
    val cvmLabel: String? = null,
    val reference: String? = null,
    val copyLabel: String = "CUSTOMER COPY",
    val footerText: String = "Thank you",
    val extraLines: List<Pair<String, String>> = emptyList()
) {
    // The PAN is masked again and extra lines are rendered as printable rows.
    override fun toString(): String =
        "ReceiptData(merchantName=$merchantName, terminalId=$terminalId, amountFormatted=$amountFormatted, statusText=$statusText, " +
            "timestampText=$timestampText, merchantAddress=$merchantAddress, merchantId=$merchantId, transactionType=$transactionType, " +
            "responseCode=$responseCode, authCode=$authCode, rrn=$rrn, stan=$stan, " +
            "maskedPan=${maskedPan?.let(PanMasking::maskPanField)}, cardScheme=$cardScheme, aid=$aid, cvmLabel=$cvmLabel, " +
            "reference=$reference, copyLabel=$copyLabel, footerText=$footerText, " +
            "extraLines=${extraLines.map { (label, value) -> printableRow(label, value) }})"
}
