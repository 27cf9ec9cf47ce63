/*
 * Immutable holder describing the device and its key, where every field must be passed and none
 * may be null.
 */
package ng.com.gwabs.softpos.sdk

data class DeviceIdentityInfo(
    val deviceSerial: String,
    val keyFingerprintSha256: String,
    val publicKeySpkiBase64: String,
    val model: String,
    val manufacturer: String,
    val osVersion: String,
    val isHardwareBacked: Boolean,
    val nfcAvailable: Boolean,
    val nfcEnabled: Boolean,
)
