/*
 * Runs the sub-account config update on the IO dispatcher and applies the outcome only if the
 * wallet session generation still equals gen. A success sets a banner and refreshes the wallet,
 * and an error goes to the shared wallet error handler.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun SaleViewModel.runUpdateSubAccountSweepConfig(
    gen: Long,
    baseUrl: String,
    token: String,
    subAccountId: String,
    sweepMode: String?,
    sweepThresholdMinor: Long?,
    enabledServices: Set<String>?,
    deviceTransactionPin: String?,
) {
    // Results are only applied while the wallet session that started the request is still current.
    try {
        when (
            val res =
                withContext(Dispatchers.IO) {
                    // Blocking request, which is why it sits inside the IO context.
                    subAccountConfigRequest(
                        baseUrl,
                        token,
                        subAccountId,
                        sweepMode,
                        sweepThresholdMinor,
                        enabledServices,
                        deviceTransactionPin,
                    )
                }
        ) {
            is WalletApiResult.Ok -> {
                // If the session changed while the request was in flight, the success is dropped
                // silently.
                if (gen == walletSessionGeneration) {
                    val updated = res.data
                    walletBanner = "Updated settings for ${updated.label} (${updated.sweepMode})."
                    // Passes the same gen, so the refresh is also tied to this session.
                    refreshWalletInternal(baseUrl, token, gen)
                }
            }
            is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
        }
    } finally {
        // The busy flag is cleared only for the same generation, so a newer session's flag is left
        // untouched.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
