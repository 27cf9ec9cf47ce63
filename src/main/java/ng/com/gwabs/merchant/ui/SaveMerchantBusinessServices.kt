/*
 * Saves the business-wide service set and applies the result only if the wallet session generation
 * still equals the gen captured by the caller.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot

/**
 * Saves the business-wide service set off the UI thread; the outcome is applied only while
 * the wallet session generation is unchanged.
 */
internal suspend fun saveMerchantBusinessServices(
    model: SaleViewModel,
    gen: Long,
    baseUrl: String,
    token: String,
    enabledServices: Set<String>,
) {
    try {
        // Only the request runs on the IO dispatcher; the branches below update the model on the
        // caller's context.
        when (val res = withContext(Dispatchers.IO) { updateMerchantBusinessServicesRequest(baseUrl, token, enabledServices) }) {
            is CommerceApiResult.Ok -> {
                // If the session changed mid-request, the snapshot, banner and bootstrap refresh
                // are all skipped.
                if (gen == model.walletSessionGeneration) {
                    model.merchantServicesSnapshot = res.data
                    model.merchantServicesBanner = "Business services updated cleanly."
                    model.refreshBootstrap()
                }
            }
            is CommerceApiResult.Error -> if (gen == model.walletSessionGeneration) model.merchantServicesError = res.message
        }
    } finally {
        // The finally block clears the busy flag even on error or exception, but only for the same
        // session.
        if (gen == model.walletSessionGeneration) model.merchantServicesBusy = false
    }
}
