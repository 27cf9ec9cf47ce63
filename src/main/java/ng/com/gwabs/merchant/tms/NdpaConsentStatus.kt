/*
 * Holds the accepted policy version and acceptance time alongside the required version.
 */
package ng.com.gwabs.merchant.tms

data class NdpaConsentStatus(
    val policyVersion: String,
    val requiredPolicyVersion: String,
    val accepted: Boolean,
    val acceptedAtEpochSeconds: Long,
)
