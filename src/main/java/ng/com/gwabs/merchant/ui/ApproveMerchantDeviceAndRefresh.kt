/*
 * Asks the wallet server on an IO thread to approve this phone, then on success reloads the
 * merchant's device list and the wallet. Each state write runs only if walletSessionGeneration
 * still equals the generation captured at launch. A run whose session has been replaced changes
 * nothing.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

//Calls approve API; on success refreshes devices and wallet.
//Results are applied only while [walletSessionGeneration] still matches; walletBusy is cleared on exit.
internal suspend fun SaleViewModel.approveMerchantDeviceAndRefresh(
    myWalletGenAtLaunch: Long,
    startBaseUrl: String,
    startToken: String,
    fpOverride: String,
) {
    try {
        val r = withContext(Dispatchers.IO) {
            MerchantWalletClient.approveDevice(
                baseUrl = startBaseUrl,
                sessionToken = startToken,
                fingerprint = fpOverride
            )
        }
        when (r) {
            is WalletApiResult.Ok -> {
                // If the session changed during the approve call, this return skips the banner and
                // both refreshes, and the finally block still runs.
                if (myWalletGenAtLaunch != walletSessionGeneration) return
                walletBanner = "Phone approved for this business."
                val dev = withContext(Dispatchers.IO) {
                    MerchantWalletClient.fetchDevices(startBaseUrl, startToken)
                }
                when (dev) {
                    is WalletApiResult.Ok -> {
                        if (myWalletGenAtLaunch == walletSessionGeneration) {
                            merchantDevicesLoaded = true
                            merchantDevices = dev.data
                        }
                    }

                    is WalletApiResult.Error -> {
                        if (myWalletGenAtLaunch == walletSessionGeneration) handleWalletError(dev)
                    }
                }
                // The wallet refresh runs whether the device fetch succeeded or failed, and it
                // gets the same launch generation.
                refreshWalletInternal(startBaseUrl, startToken, myWalletGenAtLaunch)
            }

            is WalletApiResult.Error -> {
                if (myWalletGenAtLaunch == walletSessionGeneration) handleWalletError(r)
            }
        }
    } finally {
        // Only the session that started this run clears the busy flag, so a stale run cannot clear
        // a newer session's flag.
        if (myWalletGenAtLaunch == walletSessionGeneration) walletBusy = false
    }
}
