package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.tms.CommerceApiResult

/** Merchant AI Studio — generate a campaign, then refresh the overview and wallet. */
suspend fun SaleViewModel.generateAiCampaign(
    gen: Long,
    baseUrl: String,
    token: String,
    assetType: String,
    topic: String,
    linkCode: String,
    sourceAccountId: String,
    targetPlatform: String,
    productId: String
) {
    try {
        when (
            val res = withContext(Dispatchers.IO) {
                fetchAiCampaign(
                    baseUrl,
                    token,
                    assetType,
                    topic,
                    linkCode,
                    sourceAccountId,
                    targetPlatform,
                    productId
                )
            }
        ) {
            is CommerceApiResult.Ok -> {
                if (gen != walletSessionGeneration) return
                val c = res.data
                aiStudioBanner = buildString {
                        append("Generated ")
                        append(c.contentFormat.replace('_', ' '))
                        append(" for ")
                        append(c.targetPlatform.replace('_', ' '))
                        append(" (")
                        append(ReceiptFormatter.formatMinorUnits(c.amountChargedMinor, "566"))
                        append(" debited).")
                    }
            }
            is CommerceApiResult.Error -> {
                if (gen == walletSessionGeneration) aiStudioError = res.message
                return
            }
        }
        when (val ov = withContext(Dispatchers.IO) { fetchAiOverview(baseUrl, token) }) {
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
