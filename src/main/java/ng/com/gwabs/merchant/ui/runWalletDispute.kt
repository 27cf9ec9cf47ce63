/*
 * Sends a dispute request for a transaction on the IO dispatcher, then applies the result only if
 * the wallet session generation still equals the captured gen. On success it updates both banners
 * and refreshes the wallet with the same gen; on failure it passes the error to the shared wallet
 * error handler.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.MerchantDisputeItem
import ng.com.gwabs.merchant.tms.WalletApiResult

/**
 * Opens a wallet dispute and, while the wallet session is still current, reports it and refreshes the wallet.
 */
internal suspend fun SaleViewModel.runWalletDispute(
    gen: Long,
    reference: String,
    baseUrl: String,
    token: String,
    rrn: String?,
    amountMinor: Long,
    rail: String,
    reasonCode: String,
    description: String,
) {
    try {
        val res = withContext(Dispatchers.IO) {
            openWalletDisputeCall(baseUrl, token, reference, rrn, amountMinor, rail, reasonCode, description)
        }
        when (res) {
            is WalletApiResult.Ok -> {
                // A newer session may have started during the request, and its state must not be
                // overwritten by this result.
                if (gen != walletSessionGeneration) return
                val d: MerchantDisputeItem = res.data
                walletBanner = "Dispute ${d.disputeId} opened (${d.status})."
                statusBanner = "Dispute ${d.disputeId} submitted for $reference."
                refreshWalletInternal(baseUrl, token, gen)
            }
            is WalletApiResult.Error -> {
                if (gen != walletSessionGeneration) return
                handleWalletError(res)
            }
        }
    } finally {
        // This runs even after an early return or an exception, but clears busy only for the
        // session that started the dispute.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
