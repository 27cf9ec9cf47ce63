/*
 * Immutable snapshot of a license check, with the features it unlocks and whether an offline lease
 * is active.
 */
package ng.com.gwabs.softpos.sdk

data class LicenseStatus(
    val verified: Boolean,
    val partnerId: String?,
    val licenseModel: String?,
    val enabledFeatures: Set<LicensedFeature>,
    val expiresAtEpochSeconds: Long?,
    val offlineLeaseActive: Boolean,
    val detail: String,
    val allowDemoScreenCapture: Boolean = false,
)
