/*
 * Holds licensing settings and validates them at construction, so an invalid config is never
 * created; each failed require throws IllegalArgumentException.
 */
package ng.com.gwabs.softpos.sdk

class LicenseConfig @JvmOverloads constructor(
    val licenseKey: String,
    val licensingBaseUrl: String,
    leasePublicKeySpkiDer: ByteArray? = null,
    val offlineGraceSeconds: Long = 172800L,
    val enforceBeforeTap: Boolean = true,
    leaseMlDsa65PublicKeyBytes: ByteArray? = null,
) {
    /**
     * Defensive copies, so later edits to the caller's arrays do not change this config.
     */
    val leasePublicKeySpkiDer: ByteArray? = leasePublicKeySpkiDer?.copyOf()
    val leaseMlDsa65PublicKeyBytes: ByteArray? = leaseMlDsa65PublicKeyBytes?.copyOf()

    init {
        require(LICENSE_KEY_FORMAT.matches(licenseKey.trim())) {
            "Invalid licenseKey: expected 16 to 128 characters from A-Z, a-z, 0-9, '.', '_' and '-'"
        }
        require(licensingBaseUrl.trim().isNotBlank()) { "licensingBaseUrl is required" }
        // The allowed range is 3600..2592000 seconds, and the default of 172800 is two days.
        require(offlineGraceSeconds in 60 * 60..30 * 24 * 60 * 60) { "offlineGraceSeconds must be 1h..30d" }
    }
}
