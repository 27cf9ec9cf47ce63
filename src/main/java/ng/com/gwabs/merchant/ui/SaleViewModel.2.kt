/*
 * Drives wallet and sale actions for the merchant UI by calling the payment SDK and the wallet
 * client, then folding their results back into view state. Blocking work runs on Dispatchers.IO,
 * and state fields are written after returning to the view model's scope. Void results are first
 * persisted, and the screen is then reloaded from the store. Wallet results are dropped when
 * walletSessionGeneration has moved on since the request began.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.SubAccountTransferOutcome
import ng.com.gwabs.merchant.tms.WalletApiResult
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.VoidOutcome

class SaleViewModel : ViewModel() {

    /**
     * Asks the SDK to void [requestId]; the outcome is stored for [reference], the store is reloaded and the
     * result is shown in the status banner.
     */
    private fun submitVoid(requestId: String, reference: String) {
        viewModelScope.launch {
            // The SDK reports through a callback, so a second coroutine in viewModelScope is
            // started to get back onto the view model's dispatcher before any state is touched.
            SoftPos.voidTransaction(requestId) { _, outcome -> viewModelScope.launch {
                val updated = withContext(Dispatchers.IO) {
                    domain().applyVoidOutcome(reference, outcome)
                }
                // The in-progress flag is cleared for every outcome, including failures, so the
                // void action can be tried again.
                voidInProgress = false
                refreshFromStore()
                // The detail view is only replaced if the user still has this same sale selected,
                // because it may have changed while the void was running.
                if (updated != null && selectedTx?.reference == reference) {
                    selectedTx = updated
                    canVoidSelectedTx = false
                }
                // The when covers every VoidOutcome, so a new enum value would fail to compile
                // here until it gets a message.
                statusBanner = when (outcome) {
                    VoidOutcome.REVERSED -> "Sale $reference voided."
                    VoidOutcome.DECLINED -> "Sale $reference was already declined."
                    VoidOutcome.PENDING -> "Void queued on gateway for $reference; awaiting switch confirmation."
                    VoidOutcome.NOT_FOUND -> "Gateway has no record for $reference."
                    VoidOutcome.GATEWAY_REFUSED -> "Gateway or device security policy refused the void."
                    VoidOutcome.UNAVAILABLE -> "Gateway unreachable; retry void when back online."
                }
            } }
        }
    }

    /**
     * Tier-1 wallet KYC verification. Results are only applied while [gen] is still the current wallet session
     * generation.
     */
    private suspend fun submitWalletKycTier1(
        gen: Long,
        baseUrl: String,
        token: String,
        fullName: String,
        bvn: String,
        nin: String,
    ) {
        try {
            when (val res = withContext(Dispatchers.IO) {
                MerchantWalletClient.verifyTier1KycDetailed(baseUrl, token, fullName, bvn, nin)
            }) {
                is WalletApiResult.Ok -> {
                    // A stale generation returns before any write, and the finally block below
                    // still runs.
                    if (gen != walletSessionGeneration) return
                    walletSnapshot = applyTier1Outcome(walletSnapshot, res.data)
                    walletBanner = res.data.banner
                    refreshWalletInternal(baseUrl, token, gen)
                    // Re-apply the KYC outcome so the refreshed snapshot keeps it.
                    if (gen == walletSessionGeneration) {
                        walletSnapshot = applyTier1Outcome(walletSnapshot, res.data)
                    }
                }
                is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
            }
        } finally {
            // Only the current session clears walletBusy, so a late reply cannot reset the busy
            // flag of a newer session.
            if (gen == walletSessionGeneration) {
                walletBusy = false
            }
        }
    }

    private fun sweepSubAccountResult(
        baseUrl: String,
        token: String,
        subAccountId: String,
        amountMinor: Long?,
        transactionPin: String,
        password: String,
    ): WalletApiResult<SubAccountTransferOutcome> {
        // Arguments are passed through unchanged, and a null amountMinor is forwarded as null.
        return MerchantWalletClient.sweepSubAccountToMain(
            baseUrl,
            token,
            subAccountId,
            amountMinor,
            transactionPin,
            password,
        )
    }

}
