package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

/** Fetches up to 300 cloud transactions for the [days] window. */
internal suspend fun fetchCloudTransactionsResult(
    baseUrl: String,
    token: String,
    days: Int?,
): WalletApiResult<List<MerchantCloudTransactionItem>> =
    MerchantWalletClient.fetchCloudTransactions(baseUrl, token, days, 300)
