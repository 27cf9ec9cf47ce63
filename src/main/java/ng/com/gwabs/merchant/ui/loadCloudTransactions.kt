/*
 * Fetches cloud transactions through MerchantWalletClient, always fixing the limit at 300 for
 * every caller.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun loadCloudTransactions(baseUrl: String, token: String) =
    MerchantWalletClient.fetchCloudTransactions(baseUrl, token, limit = 300)
