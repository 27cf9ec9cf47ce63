/*
 * Applies merchant services on the IO dispatcher, then stores the snapshot, banner or error and
 * refreshes bootstrap, but only while gen still equals walletSessionGeneration, so a stale
 * session's result is dropped.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult

internal suspend fun SaleViewModel.applyMerchantServicesToAllDevicesBlock(
    gen: Long,
    baseUrl: String,
    token: String,
) {
    try {
        when (val res = withContext(Dispatchers.IO) {
            applyMerchantServicesToDevices(baseUrl, token)
        }) {
            is CommerceApiResult.Ok -> if (gen == walletSessionGeneration) {
                merchantServicesSnapshot = res.data
                merchantServicesBanner = "Applied business services across all bound terminals."
                refreshBootstrap()
            }
            is CommerceApiResult.Error -> if (gen == walletSessionGeneration) {
                merchantServicesError = res.message
            }
        }
    } finally {
        // A newer session owns the busy flag, so only the matching generation clears it.
        if (gen == walletSessionGeneration) merchantServicesBusy = false
    }
}
