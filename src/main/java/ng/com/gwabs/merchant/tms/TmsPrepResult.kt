package ng.com.gwabs.merchant.tms

/**
 * Result of preparing a TMS profile: terminal and merchant identity, the
 * card key details and an operator-facing summary.
 */
data class TmsPrepResult(
    val profileType: TmsProfileType,
    val terminalId: String,
    val merchantId: String,
    val cardKeyId: String,
    val cardKeyScheme: String,
    val pinKeyKcv: String?,
    val sessionToken: String? = null,
    /** Human one-liner for the operator. */
    val summary: String,
)
