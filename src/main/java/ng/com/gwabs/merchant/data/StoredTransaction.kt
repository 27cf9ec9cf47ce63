package ng.com.gwabs.merchant.data

/**
 * A transaction record stored on the terminal.
 */
data class StoredTransaction(
    val reference: String,
    val requestId: String,
    val amountMinor: Long,
    val currency: String,
    val txnType: String,
    val status: StoredTxnStatus,
    val maskedPan: String?,
    val authCode: String?,
    val rrn: String?,
    val responseCode: String?,
    val errorCode: String?,
    val cashierId: String,
    val cashierName: String,
    val terminalId: String?,
    val merchantId: String?,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val scheme: String? = null,
    val stan: String? = null,
    val aid: String? = null,
    val cvmUsed: String? = null,
    val applicationLabel: String? = null,
    val issuerCountryCode: String? = null,
    val timestampEpochSeconds: Long? = null,
    val switchLeg: String? = null,
    val intentId: String? = null,
    val expiresAtEpochSeconds: Long? = null,
    val paidAtEpochSeconds: Long? = null,
    val transferReference: String? = null,
    val settledReference: String? = null,
)
