/*
 * Immutable outcome: whether the reference was found, its status, settlement and reversal flags,
 * proof text and verification time.
 */
package ng.com.gwabs.merchant.tms

data class VerifyOrReverseOutcome(
    val found: Boolean,
    val reference: String,
    val rrn: String?,
    val authoritativeStatus: String,
    val responseCode: String?,
    val settledToWallet: Boolean,
    val reversed: Boolean,
    val customerProofText: String,
    val verifiedAtEpochSeconds: Long,
)
