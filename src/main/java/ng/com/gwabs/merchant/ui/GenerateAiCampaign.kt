/*
 * Generates an AI Studio campaign on the IO dispatcher, then on success writes a summary banner,
 * reloads the studio overview and refreshes the wallet. Each state write checks gen against
 * walletSessionGeneration, so results that arrive after the session generation has changed are
 * dropped. The finally block clears aiStudioBusy on every exit, including early returns and
 * exceptions, but only for the current generation.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.tms.CommerceApiResult

/** Merchant AI Studio — generate a campaign, then refresh the overview and wallet. */
internal suspend fun SaleViewModel.generateAiCampaign(
    gen: Long,
    baseUrl: String,
    token: String,
    assetType: String,
    topic: String,
    linkCode: String?,
    sourceAccountId: String?,
    targetPlatform: String,
    productId: String?
) {
    try {
        when (
            val res = withContext(Dispatchers.IO) {
                MerchantCommerceClient.generateAiCampaign(
                    baseUrl,
                    token,
                    assetType,
                    topic,
                    linkCode,
                    sourceAccountId,
                    targetPlatform = targetPlatform,
                    productId = productId,
                )
            }
        ) {
            is CommerceApiResult.Ok -> {
                // A stale generation returns here and skips the overview fetch and the wallet
                // refresh.
                if (gen != walletSessionGeneration) return
                val c = res.data
                aiStudioBanner = buildString {
                        append("Generated ")
                        // Underscores become spaces, so a format such as "SHORT_VIDEO" reads
                        // "SHORT VIDEO".
                        append(c.contentFormat.replace('_', ' '))
                        append(" for ")
                        append(c.targetPlatform.replace('_', ' '))
                        append(" (")
                        append(ReceiptFormatter.formatMinorUnits(c.amountChargedMinor, "566"))
                        append(" debited).")
                    }
            }
            is CommerceApiResult.Error -> {
                // A failed generation shows its message and returns without refreshing the
                // overview or the wallet.
                if (gen == walletSessionGeneration) aiStudioError = res.message
                return
            }
        }
        // An overview failure is ignored, and the wallet refresh still runs.
        when (val ov = withContext(Dispatchers.IO) { fetchAiStudioResult(baseUrl, token) }) {
            is CommerceApiResult.Ok -> {
                if (gen == walletSessionGeneration) aiStudioOverview = ov.data
            }
            is CommerceApiResult.Error -> Unit
        }
        refreshWalletInternal(baseUrl, token, gen)
    } finally {
        if (gen == walletSessionGeneration) aiStudioBusy = false
    }
}
