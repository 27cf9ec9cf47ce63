/*
 * Deletes one product by its productId via MerchantCommerceClient.deleteProduct and returns that
 * call's result unchanged.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.StoreProductItem

/**
 * Invokes [MerchantCommerceClient.deleteProduct].
 */
internal class DeleteProductCall(
  private val baseUrl: String,
  private val token: String,
  private val prod: StoreProductItem,
) {
  suspend operator fun invoke(): CommerceApiResult<Boolean> =
    MerchantCommerceClient.deleteProduct(baseUrl, token, prod.productId)
}
