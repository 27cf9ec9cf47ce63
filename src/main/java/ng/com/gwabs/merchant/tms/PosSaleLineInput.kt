/*
 * Input for one sale line; productId may be null, but title and category are required.
 */
package ng.com.gwabs.merchant.tms

data class PosSaleLineInput(
    val productId: String?,
    val title: String,
    val category: String,
    val quantity: Int,
    val unitPriceMinor: Long,
)
