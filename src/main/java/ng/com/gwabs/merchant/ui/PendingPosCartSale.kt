/*
 * Holds a cart sale's cashier, payment method, line items, optional customer and sub-account, and
 * minor-unit amounts.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.PosSaleLineInput

data class PendingPosCartSale(
    val cashierName: String, val paymentMethod: String, val customerName: String?,
    val items: List<PosSaleLineInput>, val discountMinor: Long, val subAccountId: String?, val totalMinor: Long,
)
