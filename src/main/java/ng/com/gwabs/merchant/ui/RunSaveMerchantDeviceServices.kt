/*
 * Sends the device's enabled-service set on Dispatchers.IO and applies the result to SaleViewModel
 * state, but only while the captured gen still matches walletSessionGeneration.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult

internal suspend fun SaleViewModel.runSaveMerchantDeviceServices(
    gen: Long,
    baseUrl: String,
    token: String,
    deviceKey: String,
    enabledServices: Set<String>,
) {
    // Results that arrive after the wallet session changed are dropped.
    try {
        when (val res = withContext(Dispatchers.IO) {
            updateMerchantDeviceServicesRequest(baseUrl, token, deviceKey, enabledServices)
        }) {
            is CommerceApiResult.Ok -> if (gen == walletSessionGeneration) {
                // The returned snapshot and banner are set before refreshBootstrap runs.
                merchantServicesSnapshot = res.data

                merchantServicesBanner = "Updated device service selection."
                refreshBootstrap()
            }
            is CommerceApiResult.Error -> if (gen == walletSessionGeneration) {

                merchantServicesError = res.message
            }
        }
    } finally {
        if (gen == walletSessionGeneration) {

            // The busy flag is cleared in finally, so a thrown request also ends it. A stale
            // generation leaves the flag to the newer session.
            merchantServicesBusy = false
        }
    }
}
