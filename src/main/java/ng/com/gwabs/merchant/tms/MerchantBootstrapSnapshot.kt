/*
 * Bundles one merchant account's identity, business details, document and liveness checks,
 * services, fees, PIN flag and setup progress into a single read-only value.
 */
package ng.com.gwabs.merchant.tms

/**
 * As a data class, snapshots compare field by field, and copy() makes an updated snapshot while
 * leaving this one unchanged.
 */
data class MerchantBootstrapSnapshot(
    val accountId: String,
    val partnerId: String,
    val email: String,
    val fullName: String,
    val businessName: String,
    val role: String,
    val accountStatus: String,
    val entityClass: String,
    val accountModeRole: String,
    val businessCategory: String,
    val businessAddress: String,
    val cacNumber: String,
    val requiredDocuments: List<String>,
    val uploadedDocuments: List<String>,
    val livenessPassed: Boolean,
    val livenessConfidence: Double,
    val enabledServices: List<String>,
    val effectiveFees: EffectiveFeeScheduleItem,
    val pinConfigured: Boolean,
    val setupProgress: SetupProgressSnapshot,
)
