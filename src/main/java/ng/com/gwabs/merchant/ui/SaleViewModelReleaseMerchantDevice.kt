/*
 * Releases this phone from the merchant's devices on an IO thread, then reloads the device list
 * and refreshes the wallet on success. Every UI-state write is guarded by walletSessionGeneration,
 * so a flow left over from an older session drops its results instead of overwriting newer ones.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun SaleViewModel.releaseMerchantDeviceFlow(
    gen: Long,
    baseUrl: String,
    token: String,
    fingerprint: String,
) {
    try {
        when (val res = withContext(Dispatchers.IO) { releaseDeviceResult(baseUrl, token, fingerprint) }) {
            is WalletApiResult.Ok -> {
                // A changed generation means this result is stale, so the banner and device reload
                // are skipped. The finally block still runs.
                if (gen != walletSessionGeneration) return
                walletBanner = "Phone released."
                when (val devRes = withContext(Dispatchers.IO) { loadDevicesForRelease(baseUrl, token) }) {
                    is WalletApiResult.Ok -> {
                        if (gen == walletSessionGeneration) {
                            merchantDevicesLoaded = true
                            merchantDevices = devRes.data
                        }
                    }
                    is WalletApiResult.Error -> {
                        if (gen == walletSessionGeneration) handleWalletError(devRes)
                    }
                }
                // Runs even when the session generation changed while the device list was loading.
                refreshWalletInternal(baseUrl, token, gen)
            }
            is WalletApiResult.Error -> {
                if (gen != walletSessionGeneration) return
                handleWalletError(res)
            }
        }
    } finally {
        // Busy is cleared only by the generation that still owns it, so a stale flow cannot reset
        // a newer flow's flag. This also runs when a call throws.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
