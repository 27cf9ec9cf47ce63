/*
 * Immutable device record in which every field must be passed and none may be null.
 */
package ng.com.gwabs.merchant.tms

data class MerchantDeviceItem(
    val fingerprint: String,
    val partnerId: String,
    val status: String,
    val requestedByEmail: String,
    val deviceModel: String,
    val deviceSerial: String,
    val updatedAtEpochSeconds: Long,
    val approvedBy: String
)
