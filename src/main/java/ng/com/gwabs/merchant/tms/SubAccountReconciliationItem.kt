package ng.com.gwabs.merchant.tms

/** One row of the main-vs-sub account consolidation (minor units). */
data class SubAccountReconciliationItem(
    val partnerId: String,
    val mainAvailableMinor: Long,
    val subAccountsTotalMinor: Long,
    val consolidatedAvailableMinor: Long,
    val totalCardCreditsMinor: Long,
    val totalSweptToMainMinor: Long,
    val totalTransferOutMinor: Long,
    val discrepancyMinor: Long,
    val reconciledAtEpochSeconds: Long,
)
