/*
 * Holds what DeviceSerialResolver.resolve produces for one device identity.
 */
package ng.com.gwabs.softpos.security

data class ResolvedDeviceIdentity(
    val deviceSerial: String,
    val keyFingerprintSha256: String,
    val publicKeySpkiDer: ByteArray,
    val isHardwareBacked: Boolean,
)
