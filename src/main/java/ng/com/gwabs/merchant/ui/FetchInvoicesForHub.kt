/*
 * Fetches invoices by passing the base URL and token unchanged to MerchantCommerceClient.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantCommerceClient

suspend fun fetchInvoicesForHub(baseUrl: String, token: String) = MerchantCommerceClient.fetchInvoices(baseUrl, token)
