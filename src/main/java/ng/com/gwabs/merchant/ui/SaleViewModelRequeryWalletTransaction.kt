/*
 * Re-queries a wallet transaction by reference or RRN on an IO thread. It stores the outcome and
 * sets a status banner, or passes an error to the shared handler. All writes are skipped if
 * walletSessionGeneration changed meanwhile.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun SaleViewModel.requeryWalletTransactionFlow(
    gen: Long,
    baseUrl: String,
    token: String,
    reference: String?,
    rrn: String?,
) {
    try {
        when (val res = withContext(Dispatchers.IO) { MerchantWalletClient.requeryTransaction(baseUrl, token, reference, rrn) }) {
            is WalletApiResult.Ok -> {
                if (gen != walletSessionGeneration) return
                val outcome = res.data
                walletRequery = outcome
                // For example, found with status "SUCCESS" and settledToWallet false gives "Server
                // status: SUCCESS · Settled: No". When not found, status is ignored.
                walletBanner = if (outcome.found) {
                    "Server status: ${outcome.status} · Settled: ${if (outcome.settledToWallet) "Yes" else "No"}"
                } else {
                    "Transaction not found on gateway."
                }
            }
            is WalletApiResult.Error -> {
                if (gen != walletSessionGeneration) return
                handleWalletError(res)
            }
        }
    } finally {
        // Only the current generation clears busy, even when the request throws.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
