/*
 * Holds one transaction record as an immutable data class. Only txId, reference and amountMinor
 * must be passed; every other field has a default.
 */
package ng.com.gwabs.merchant.tms

/**
 * A field left out is either null or an empty string, except that currency defaults to "566" and
 * timestampEpochSeconds defaults to 0.
 */
data class MerchantCloudTransactionItem(
    val txId: String,
    val reference: String,
    val rrn: String? = null,
    val stan: String? = null,
    val deviceSerial: String = "",
    val terminalId: String? = null,
    val merchantId: String? = null,
    val merchantName: String? = null,
    val operatorName: String = "",
    val amountMinor: Long,
    val currency: String = "566",
    val cardScheme: String = "",
    val accountType: String = "",
    val maskedPan: String? = null,
    val status: String = "",
    val responseCode: String? = null,
    val responseMessage: String? = null,
    val timestampEpochSeconds: Long = 0
)
