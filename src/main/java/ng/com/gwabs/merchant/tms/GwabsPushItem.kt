/*
 * Immutable notification; read time, amount, scheme and sender default to null, so only id,
 * category, title, body and creation time are required.
 */
package ng.com.gwabs.merchant.tms

data class GwabsPushItem(
    val id: String,
    val category: String,
    val title: String,
    val body: String,
    val createdAtEpochSeconds: Long,
    val readAtEpochSeconds: Long? = null,
    val amountMinor: Long? = null,
    /** Payment scheme of this inflow, if known. */
    val scheme: String? = null,
    /** Payer name, if known. */
    val senderName: String? = null,
)
