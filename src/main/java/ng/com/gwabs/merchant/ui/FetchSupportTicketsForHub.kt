/*
 * Fetches support tickets by passing both arguments unchanged to MerchantCommerceClient.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantCommerceClient

suspend fun fetchSupportTicketsForHub(baseUrl: String, token: String) = MerchantCommerceClient.fetchSupportTickets(baseUrl, token)
