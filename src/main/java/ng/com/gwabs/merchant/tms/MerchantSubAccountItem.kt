/*
 * Immutable merchant sub-account snapshot: device identity, Long balance amounts, sweep settings,
 * enabled services and virtual account details.
 */
package ng.com.gwabs.merchant.tms

/**
 * Device fields and internalTid are nullable; omitted sweep, service and PIN fields become MANUAL,
 * zero, empty and false.
 */
data class MerchantSubAccountItem(
    val subAccountId: String,
    val scopeType: String,
    val label: String,
    val deviceFingerprint: String?,
    val deviceSerial: String?,
    val internalTid: String?,
    val availableMinor: Long,
    val pendingMinor: Long,
    val deviceCardVolumeMinor: Long,
    val deviceCardCount: Int,
    val sweepMode: String = "MANUAL",
    val sweepThresholdMinor: Long = 0,
    val totalSweptToMainMinor: Long = 0,
    val enabledServices: Set<String> = emptySet(),
    val devicePinConfigured: Boolean = false,
    val virtualAccountNumber: String,
    val virtualBankName: String,
    val virtualAccountName: String,
)
