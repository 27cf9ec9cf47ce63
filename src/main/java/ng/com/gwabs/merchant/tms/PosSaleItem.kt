/*
 * Immutable sale summary where customerName may be null and creation time is in epoch seconds.
 */
package ng.com.gwabs.merchant.tms

data class PosSaleItem(
    val saleId: String,
    val reference: String,
    val cashierName: String,
    val paymentMethod: String,
    val customerName: String?,
    val totalMinor: Long,
    val createdAtEpochSeconds: Long,
)
