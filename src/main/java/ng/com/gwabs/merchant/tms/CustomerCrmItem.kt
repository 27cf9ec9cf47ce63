/*
 * Immutable per-customer summary with contact details, order count and total spent.
 */
package ng.com.gwabs.merchant.tms

data class CustomerCrmItem(
    val customerKey: String,
    val customerName: String,
    val customerEmail: String,
    val customerPhone: String,
    val ordersCount: Int,
    val totalSpentMinor: Long,
)
