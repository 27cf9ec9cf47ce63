/*
 * Holds the outcome of one card authorisation as immutable values, so that callers can read the
 * result from one object: approval, response details, identifiers, amounts and optional balance
 * and location data.
 */
package ng.com.gwabs.merchant.tms

/**
 * approved and outcomeUnknown are separate flags, and transactionType defaults to PURCHASE while
 * balances and geo fields default to null.
 */
data class ManagedCardAuthResult(
    val approved: Boolean,
    val outcomeUnknown: Boolean,
    val responseCode: String,
    val responseMessage: String,
    val authCode: String?,
    val rrn: String,
    val stan: String,
    val reference: String,
    val internalTid: String,
    val logicalSerial: String,
    val connectorId: String,
    val processorTid: String?,
    val maskedPan: String?,
    val netCreditedMinor: Long,
    val partnerFeeMinor: Long,
    val transactionType: String = "PURCHASE",
    val cardAvailableBalanceMinor: Long? = null,
    val cardLedgerBalanceMinor: Long? = null,
    val geoStatus: String? = null,
    val geoDistanceMeters: Double? = null,
    val geofenceRadiusMeters: Int? = null,
)
