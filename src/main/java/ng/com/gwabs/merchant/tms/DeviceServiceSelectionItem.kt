/*
 * Holds one device's identifiers, label, optional internalTid and enabled service names.
 */
package ng.com.gwabs.merchant.tms

data class DeviceServiceSelectionItem(
    val subAccountId: String,
    val deviceFingerprint: String,
    val deviceSerial: String,
    val label: String,
    val internalTid: String?,
    val enabledServices: Set<String>,
)
