/*
 * Loads merchant services on the IO dispatcher, then updates the model's snapshot or error and its
 * busy flag, dropping each write if the wallet session moved on during the fetch.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult

/**
 * Fetches merchant-services data off the main thread and writes the
 * result back, but ONLY if [gen] — the wallet-session generation
 * captured by the caller — is still the live one.
 * A [CommerceApiResult.Error] is surfaced via
 * [SaleViewModel.setMerchantServicesError].
 */
internal suspend fun CoroutineScope.refreshMerchantServicesJob(
    gen: Long,
    model: SaleViewModel,
    baseUrl: String,
    token: String,
) {
    // An exception from the fetch skips the result handling but still reaches finally.
    try {
        // Only the network call runs on IO; the setters below run back in the caller's context.
        val res = withContext(Dispatchers.IO) { fetchMerchantServicesCall(baseUrl, token) }
        when (res) {
            is CommerceApiResult.Ok -> if (gen == model.walletSessionGeneration) {
                // Example: gen 3 was captured but the generation is now 4, so this snapshot is
                // discarded.
                model.merchantServicesSnapshot = res.data
            }
            is CommerceApiResult.Error -> if (gen == model.walletSessionGeneration) {
                model.merchantServicesError = res.message
            }
        }
    } finally {
        // Clear busy even on failure, but only while the session
        // generation is unchanged; a newer refresh owns `busy` otherwise.
        if (gen == model.walletSessionGeneration) model.merchantServicesBusy = false
    }
}
