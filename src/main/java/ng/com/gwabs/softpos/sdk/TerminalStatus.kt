/*
 * Snapshot of a terminal's setup: whether it is initialized, activated and trusted, its installed
 * parameter and CAPK versions, terminal and merchant IDs, device key and per-AID diagnostics.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Only the first four fields lack defaults and must always be given; the rest fall back to null,
 * false or an empty list.
 */
data class TerminalStatus(
    val initialized: Boolean,
    /** Whether the terminal has been activated. */
    val activated: Boolean,
    val deviceTrusted: Boolean,
    val parametersVersion: String?,
    val terminalId: String? = null,
    val merchantId: String? = null,
    /** Config bit: always request PIN entry. */
    val alwaysPin: Boolean = false,
    /** Short code of the last refused ticket. */
    val lastTicketRefusal: String? = null,
    /** DER-encoded device public key, or null. */
    val devicePublicKeyDer: ByteArray? = null,
    /** Diagnostics per installed AID. */
    val aidProfiles: List<AidDiagnostics> = emptyList(),
    /** CAPK set version installed on this device, or null if none. */
    val capkVersion: String? = null,
    /** Earliest CAPK expiry. */
    val capkEarliestExpiry: String? = null
)
