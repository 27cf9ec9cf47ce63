/*
 * Fetches the storefront by passing both arguments unchanged to MerchantCommerceClient.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantCommerceClient

suspend fun fetchStorefrontForHub(baseUrl: String, token: String) = MerchantCommerceClient.fetchStorefront(baseUrl, token)
