/*
 * Immutable record of a merchant's PIN setup, lock time and length hint.
 */
package ng.com.gwabs.merchant.tms

data class MerchantPinStatusItem(
    val pinConfigured: Boolean,
    val lockedUntilEpochSeconds: Long = 0,
    val pinLengthHint: Int = 4,
)
