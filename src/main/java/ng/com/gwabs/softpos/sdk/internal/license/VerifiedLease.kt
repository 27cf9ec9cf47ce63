package ng.com.gwabs.softpos.sdk.internal.license

import ng.com.gwabs.softpos.sdk.LicensedFeature

/**
 * Result of a successfully-validated license lease.
 *
 * [rawLease] holds the original lease string; the remaining fields are
 * the lease's payload.
 */
data class VerifiedLease(
    val rawLease: String,
    val partnerId: String,
    val deviceSerial: String,
    val packageName: String,
    val signerSha256: String,
    val environment: String,
    val licenseModel: String,
    val features: Set<LicensedFeature>,
    val issuedAt: Long,
    val expiresAt: Long,
    /** Whether the lease allows screen capture for demo use. */
    val allowDemoScreenCapture: Boolean = false,
)
