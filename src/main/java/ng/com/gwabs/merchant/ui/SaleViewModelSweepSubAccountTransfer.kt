/*
 * Sends a sub-account sweep off the calling thread and, back on the caller's context, routes the
 * result either to wallet error handling or to a success banner, a wallet refresh and the
 * callback. Every UI effect is gated on the captured generation.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.SubAccountTransferOutcome
import ng.com.gwabs.merchant.tms.WalletApiResult

/** Moves a sub-account's funds to the Main Business Account, then refreshes the wallet.
 *  Results are ignored once the wallet session generation has changed. */
internal suspend fun SaleViewModel.sweepSubAccountTransfer(
    gen: Long,
    baseUrl: String,
    token: String,
    subAccountId: String,
    amountMinor: Long?,
    transactionPin: String?,
    password: String?,
    onSuccess: ((SubAccountTransferOutcome) -> Unit)?,
) {
    try {
        when (
            val res = withContext(Dispatchers.IO) {
                // The client call runs under Dispatchers.IO, and amountMinor is passed through
                // unchanged, including null.
                MerchantWalletClient.sweepSubAccountToMain(
                    baseUrl,
                    token,
                    subAccountId,
                    amountMinor,
                    transactionPin,
                    password,
                )
            }
        ) {
            is WalletApiResult.Error -> {
                if (gen == walletSessionGeneration) handleWalletError(res)
            }
            is WalletApiResult.Ok -> {
                if (gen != walletSessionGeneration) return
                val o = res.data
                walletBanner =
                    "Moved ${ReceiptFormatter.formatMinorUnits(o.amountMinor, "566")} to Main " +
                    "Business Account (Ref ${o.reference})."
                // Because the refresh comes first, onSuccess runs only after refreshWalletInternal
                // returns, and the refresh gets the same gen.
                refreshWalletInternal(baseUrl, token, gen)
                onSuccess?.invoke(o)
            }
        }
    } finally {
        // The finally block clears the busy flag even when an exception escapes or the Ok branch
        // returns early, but leaves the flag alone once the generation has moved on.
        if (gen == walletSessionGeneration) walletBusy = false
    }
}
