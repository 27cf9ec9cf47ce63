/*
 * Turns one storefront product into a payment-link request and sends it through
 * MerchantCommerceClient.createPaymentLink. It returns the client's result unchanged. The prices,
 * amount mode and fulfillment fields are copied straight from the product.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.PaymentLinkItem
import ng.com.gwabs.merchant.tms.StoreProductItem
import ng.com.gwabs.merchant.tms.StorefrontProfileItem

/**
 * Creates a payment link for a single product, falling back to the store's fee bearer or "INHERIT".
 */
internal class CreatePaymentLinkCall(
  private val baseUrl: String,
  private val token: String,
  private val prod: StoreProductItem,
  private val store: StorefrontProfileItem?,
) {
  /**
   * A blank product description is replaced with a fixed default text. The link orders exactly one
   * product, this one. The link is open to many buyers. The fee bearer is "INHERIT" whenever store
   * is null.
   */
  suspend operator fun invoke(): CommerceApiResult<PaymentLinkItem> =
    MerchantCommerceClient.createPaymentLink(
      baseUrl = baseUrl,
      token = token,
      title = prod.title,
      description = prod.description.ifBlank { "Pay directly via Acme SoftPOS" },
      category = prod.category,
      fulfillmentType = prod.fulfillmentType,
      amountMode = prod.amountMode,
      amountMinor = prod.priceMinor,
      minAmountMinor = prod.minAmountMinor,
      multiBuyer = true,
      digitalDeliveryNote = prod.digitalDeliveryNote,
      selectedProductIds = listOf(prod.productId),
      feeBearer = store?.feeBearer ?: "INHERIT",
    )
}
