/*
 * Reloads up to 300 cloud transactions for a day window. Stored data is replaced only on success
 * and only while the session generation is unchanged.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.WalletApiResult

/** Reloads the cloud transaction list for the given day range. */
internal suspend fun SaleViewModel.refreshCloudHistoryTransactions(
    gen: Long,
    baseUrl: String,
    token: String,
    days: Int?,
) {
    val cRes = withContext(Dispatchers.IO) { fetchCloudTransactionsResult(baseUrl, token, days) }
    // An error keeps the earlier list and reports nothing.
    when (cRes) {
        is WalletApiResult.Ok -> {
            if (gen == walletSessionGeneration) cloudTransactions = cRes.data
        }
        is WalletApiResult.Error -> { /* keep prior list */ }
    }
}
