/*
 * Sends a liveness result on the IO dispatcher, then updates the sale screen only while
 * walletSessionGeneration still equals gen, so a reply from an older session changes nothing.
 */
package ng.com.gwabs.merchant.tms

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.liveness.LivenessResult
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.ui.SaleViewModel

suspend fun SaleViewModel.submitLivenessVerification(
    gen: Long,
    result: LivenessResult,
    baseUrl: String,
    token: String,
) {
    try {
        val res =
            withContext(Dispatchers.IO) {
                livenessCommerceCall(result, baseUrl, token)
            }
        when (res) {
            is CommerceApiResult.Ok ->
                if (gen == walletSessionGeneration) {
                    // toInt truncates, so a score of 0.876 shows as 87%.
                    livenessStatusMessage =
                        "Facial liveness verified (${(result.confidenceScore * 100).toInt()}%) — ${res.data}"
                    refreshBootstrapInternal(baseUrl, token, gen)
                }
            is CommerceApiResult.Error ->
                if (gen == walletSessionGeneration) {
                    livenessStatusMessage = res.message
                }
        }
    } finally {
        // This runs even when the call throws, so the busy flag clears unless the session has
        // moved on.
        if (gen == walletSessionGeneration) livenessBusy = false
    }
}
