/*
 * Holds an immutable reversal outcome, in which reference, rrn and connectorId may be null.
 */
package ng.com.gwabs.merchant.tms

data class ManagedCardReverseResult(
    val reversed: Boolean,
    val responseCode: String,
    val message: String,
    val reference: String?,
    val rrn: String?,
    val connectorId: String?,
)
