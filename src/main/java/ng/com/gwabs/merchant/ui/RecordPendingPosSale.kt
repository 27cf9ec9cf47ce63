/*
 * Records a pending cart sale with the remote commerce service once a payment reference is
 * available.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.PosSaleItem

/**
 * Every sale field comes from pending, and only paymentReference is supplied separately.
 * paymentReference is sent as the reference argument, and the client's result is returned with
 * no retry.
 */
suspend fun recordPendingPosSale(
    baseUrl: String,
    token: String,
    pending: PendingPosCartSale,
    paymentReference: String,
): CommerceApiResult<PosSaleItem> =
    MerchantCommerceClient.recordPosSale(
        baseUrl = baseUrl,
        token = token,
        cashierName = pending.cashierName,
        paymentMethod = pending.paymentMethod,
        customerName = pending.customerName,
        items = pending.items,
        discountMinor = pending.discountMinor,
        reference = paymentReference,
        subAccountId = pending.subAccountId,
    )
