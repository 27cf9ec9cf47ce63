/*
 * Creates a branch sub-account through the wallet client on the IO dispatcher and reports the
 * outcome on the view model. The banner, the refresh, error handling and the clearing of
 * walletBusy all apply only while walletSessionGeneration still equals gen, so a reply arriving
 * after the session changed is dropped.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun SaleViewModel.createBranchSubAccount(
    gen: Long,
    baseUrl: String,
    token: String,
    clean: String,
) {
    try {
        when (val res = withContext(Dispatchers.IO) {
            MerchantWalletClient.createBranchSubAccount(baseUrl, token, clean)
        }) {
            is WalletApiResult.Ok -> {
                if (gen == walletSessionGeneration) {
                    walletBanner = "Sub-account \"${res.data.label}\" created " +
                        "(${res.data.virtualAccountNumber})."
                    // Reloads wallet data so the new sub-account appears, passing the same
                    // generation along.
                    refreshWalletInternal(baseUrl, token, gen)
                }
            }
            is WalletApiResult.Error -> {
                if (gen == walletSessionGeneration) {
                    handleWalletError(res)
                }
            }
        }
    } finally {
        // A stale call leaves walletBusy alone, since the flag may belong to the newer session.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
