/*
 * Fetches the POS summary by passing both arguments unchanged to MerchantCommerceClient.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantCommerceClient

suspend fun fetchPosSummaryForHub(baseUrl: String, token: String) = MerchantCommerceClient.fetchPosSummary(baseUrl, token)
