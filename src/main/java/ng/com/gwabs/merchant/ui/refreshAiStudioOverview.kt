/*
 * Fetches the AI Studio overview on the IO dispatcher and stores either the snapshot or the error
 * message. Both are discarded if the wallet session generation changed meanwhile.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.AiStudioOverviewSnapshot
import ng.com.gwabs.merchant.tms.CommerceApiResult

/**
 * Loads the AI Studio overview for the signed-in merchant.
 */
internal suspend fun SaleViewModel.refreshAiStudioOverview(
    gen: Long,
    baseUrl: String,
    token: String,
) {
    try {
        val r = withContext(Dispatchers.IO) { fetchAiStudioResult(baseUrl, token) }
        when (r) {
            is CommerceApiResult.Ok -> {
                if (gen != walletSessionGeneration) return
                aiStudioOverview = r.data
            }
            is CommerceApiResult.Error -> {
                if (gen != walletSessionGeneration) return
                aiStudioError = r.message
            }
        }
    } finally {
        // Clears busy even after an early return or an exception, but only while the starting
        // session is still current.
        if (gen == walletSessionGeneration) aiStudioBusy = false
    }
}
