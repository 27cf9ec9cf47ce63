/*
 * Carries one balance enquiry result to the UI; either balance amount may be null.
 */
package ng.com.gwabs.merchant.ui

data class BalanceEnquiryDisplay(
    val approved: Boolean,
    val maskedPan: String,
    val scheme: String,
    val availableMinor: Long?,
    val ledgerMinor: Long?,
    val rrn: String,
    val responseCode: String,
    val message: String
)
