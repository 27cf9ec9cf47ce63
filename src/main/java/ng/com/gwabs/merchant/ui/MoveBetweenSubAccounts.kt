/*
 * Runs a sub-account transfer on Dispatchers.IO and applies the outcome to SaleViewModel's wallet
 * state. On success it sets a banner, refreshes the wallet under the same gen, then calls
 * onSuccess. On error it hands the result to handleWalletError. The finally block clears the busy
 * flag whether the call succeeds, fails or throws.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.tms.SubAccountTransferOutcome
import ng.com.gwabs.merchant.tms.WalletApiResult

// Results are ignored once the wallet session generation has moved on.
internal suspend fun SaleViewModel.moveBetweenSubAccounts(
        gen: Long,
        baseUrl: String,
        token: String,
        fromAccountId: String,
        toAccountId: String,
        amountMinor: Long,
        narration: String,
        idemp: String,
        transactionPin: String?,
        password: String?,
        onSuccess: ((SubAccountTransferOutcome) -> Unit)?,
    ) {
        try {
            val res =
                withContext(Dispatchers.IO) {
                    moveBetweenAccountsCall(
                        baseUrl,
                        token,
                        fromAccountId,
                        toAccountId,
                        amountMinor,
                        narration,
                        idemp,
                        transactionPin,
                        password,
                    )
                }
            when (res) {
                is WalletApiResult.Ok -> {
                    // The generation is checked only after the IO call returns, because the
                    // session may have changed while the request was running.
                    if (gen != walletSessionGeneration) return
                    walletBanner =
                        "Moved " + ReceiptFormatter.formatMinorUnits(amountMinor, "566") +
                            " cleanly (Ref " + res.data.reference + ")."
                    // Passing gen along lets the refresh drop its own result if the session moves
                    // on.
                    refreshWalletInternal(baseUrl, token, gen)
                    // onSuccess runs only after the banner and refresh call, and is skipped when
                    // null.
                    onSuccess?.invoke(res.data)
                }
                is WalletApiResult.Error -> {
                    if (gen != walletSessionGeneration) return
                    handleWalletError(res)
                }
            }
        } finally {
            // A stale gen leaves the busy flag untouched, so a newer session's busy state is not
            // cleared by an old request.
            if (gen == walletSessionGeneration) walletBusy = false
        }
    }
