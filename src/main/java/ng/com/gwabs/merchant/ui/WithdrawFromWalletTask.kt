/*
 * Sends a wallet withdrawal off the main thread and turns the reply into pending-payout, banner
 * and error state on the SaleViewModel. The gen argument ties the call to one wallet session, and
 * each result is applied only while walletSessionGeneration still equals it. Both outcomes end
 * with a wallet refresh under the same gen.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

internal suspend fun SaleViewModel.withdrawFromWalletTask(
    gen: Long,
    baseUrl: String,
    token: String,
    amountMinor: Long,
    narration: String,
    idempotencyKey: String,
    password: String?,
) {
    try {
        // The blocking client call runs on the IO dispatcher, so the caller's thread is never held
        // by the network request.
        val res = withContext(Dispatchers.IO) {
            MerchantWalletClient.withdraw(
                baseUrl,
                token,
                amountMinor,
                narration,
                idempotencyKey,
                password = password,
            )
        }
        when (res) {
            is WalletApiResult.Ok -> {
                // Results from a superseded wallet session are ignored.
                if (gen != walletSessionGeneration) return
                // The coordinator must see the status before syncPendingWithdrawState copies its
                // state into the view model.
                pendingWithdrawCoordinator.onPayoutResponse(res.data.status)
                syncPendingWithdrawState()
                if (WithdrawalFlowHelper.isFailedPayoutResponse(res.data.status)) {
                    walletBanner = null
                    walletError = "Payout failed (Ref ${res.data.reference})."
                } else if (!WithdrawalFlowHelper.isFinalPayoutStatus(res.data.status)) {
                    walletBanner = "Payout pending (Ref ${res.data.reference}). Checking payout status..."
                } else {
                    walletBanner = "Payout ${res.data.status}: Ref ${res.data.reference}"
                }
                refreshWalletInternal(baseUrl, token, gen)
            }
            is WalletApiResult.Error -> {
                if (gen != walletSessionGeneration) return
                // A timeout leaves the outcome unknown, so the coordinator gets no error and the
                // refresh finds the real state.
                if (res.timedOut) {
                    walletError = null
                    walletBanner = "Withdrawal pending \u2014 waiting on bank confirmation. Checking payout status..."
                    refreshWalletInternal(baseUrl, token, gen)
                } else {
                    pendingWithdrawCoordinator.onPayoutHttpError(res.code, res.timedOut)
                    syncPendingWithdrawState()
                    handleWalletError(res)
                }
            }
        }
    } finally {
        // Runs even on early return or exception; a stale call must not clear a newer session's
        // busy flag.
        if (gen == walletSessionGeneration) {
            walletBusy = false
        }
    }
}
