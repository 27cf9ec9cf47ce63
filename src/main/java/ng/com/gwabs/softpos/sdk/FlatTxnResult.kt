/*
 * Holds one transaction's outcome as flat fields: status and reference are always set, while every
 * card, scheme and switch detail may be null.
 */
package ng.com.gwabs.softpos.sdk

data class FlatTxnResult(
    val status: String,
    val reference: String,
    val requestId: String?,
    val maskedPan: String?,
    val authCode: String?,
    val rrn: String?,
    val stan: String?,
    val responseCode: String?,
    val errorCode: String?,
    val scheme: String?,
    val aid: String?,
    val cvmUsed: String?,
    val applicationLabel: String?,
    val issuerCountryCode: String?,
    val timestampEpochSeconds: Long?,
    val switchLeg: String?,
)
