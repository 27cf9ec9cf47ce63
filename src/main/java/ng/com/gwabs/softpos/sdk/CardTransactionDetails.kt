/*
 * Immutable holder for details of one card transaction, where every field is nullable and defaults
 * to null when unknown.
 */
package ng.com.gwabs.softpos.sdk

data class CardTransactionDetails(
    val scheme: String? = null,
    val aid: String? = null,
    val cvmUsed: String? = null,
    val applicationLabel: String? = null,
    val issuerCountryCode: String? = null,
    val timestampEpochSeconds: Long? = null,
    val switchLeg: String? = null,
)
