package ng.com.gwabs.merchant.ui

import ng.com.gwabs.softpos.sdk.AidDiagnostics

/** Terminal readiness snapshot: terminal identity plus reader parameter and CA key versions. */
data class TerminalReadiness(
    val initialized: Boolean,
    val trusted: Boolean,
    val terminalId: String?,
    /** Last recorded refusal reason, if any. */
    val lastRefusal: String?,
    val parametersVersion: String?,
    val capkVersion: String?,
    /** CA public key expiry. */
    val capkExpiry: String?,
    val aids: List<AidDiagnostics>,
)
