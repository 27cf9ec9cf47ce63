/*
 * Holds a tenant's SDK settings as an immutable data class whose constructor checks the pilot
 * terminal IDs and merchant category code, throwing IllegalArgumentException on the first rule
 * broken. The overridden toString prints only the tenant, environment and CAPK byte count, leaving
 * keys, pins and URLs out of the text.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Tenant configuration handed to the SDK.
 *
 * @property capkSet The scheme's Certificate Authority Public Keys (CAPK) set for the
 *   engine, passed as opaque bytes. Its size is the only part shown by [toString].
 */
data class SoftPosConfig(

    /** Tenant identifier. */
    val tenantId: String,

    /** Target environment. */
    val environment: Environment,

    /** Base URL of the gateway. */
    val gatewayBaseUrl: String,

    /**
     * Certificate-pinning SPKI pins (Base64 SHA-256) for [gatewayBaseUrl].
     */
    val certificatePins: List<String>,

    /**
     * Google Cloud project number for Play Integrity.
     */
    val playIntegrityProjectNumber: Long,

    /**
     * Optional DER export of the TMS public key.
     */
    val tmsPublicKeyDer: ByteArray? = null,

    /**
     * Optional CAPK set for the EMV engine.
     */
    val capkSet: ByteArray? = null,

    /**
     * Sandbox-only DUKPT initial key.
     */
    val sandboxDukptInitialKey: ByteArray? = null,
    val sandboxDukptInitialKeyId: ByteArray? = null,
    val gatewayResponseTimeoutMs: Long = 40_000,
    val tmsKeyPins: List<String> = emptyList(),
    val expectedApkSignatureSha256Hex: Set<String> = emptySet(),
    val pilotTestTerminalIds: Set<String> = emptySet(),
    /**
     * Merchant category code; must lie in 0..9999 when set.
     */
    val merchantCategoryCode: Int? = null,
    /**
     * Host branding for the SDK's screens. Defaults to [SoftPosTheme]'s own defaults.
     */
    val theme: SoftPosTheme = SoftPosTheme(),
) {
    init {
        // Any non-empty pilot set outside PILOT is rejected; an empty set passes in every
        // environment.
        require(pilotTestTerminalIds.isEmpty() || environment == Environment.PILOT) {
            "Pilot terminal IDs require PILOT"
        }
        // Each ID must be exactly eight ASCII letters or digits, since matches tests the whole
        // string: "AB12CD34" passes, seven characters fail, and an empty set passes.
        require(pilotTestTerminalIds.all { it.matches(Regex("[A-Za-z0-9]{8}")) }) {
            "Invalid pilot terminal ID"
        }
        // Null skips the range test; -1 or 10000 throws.
        require(merchantCategoryCode == null || merchantCategoryCode in 0..9999) {
            "Invalid merchant category code"
        }
    }

    /**
     * A null capkSet prints as 0 bytes, the same as an empty array.
     */
    override fun toString(): String =
        "SoftPosConfig(tenantId=$tenantId, environment=$environment, " +
            "capkSet=${capkSet?.size ?: 0} bytes)"
}
