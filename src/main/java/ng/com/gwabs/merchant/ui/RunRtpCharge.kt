/*
 * Starts a Request-to-Pay sale by re-verifying the cashier off the main thread and then asking
 * SoftPos to prompt the customer's phone. SDK events are mapped to SaleState, and the result goes
 * to finishPayment. The phone arrives as a CharArray so it can be zeroed: each early exit wipes it
 * here, while on the normal path the array is handed to requestToPay.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.softpos.sdk.RtpTxnEvent
import ng.com.gwabs.softpos.sdk.RtpTxnListener
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult

internal suspend fun SaleViewModel.runRtpCharge(
    phoneCopy: CharArray,
    amount: Long,
    reference: String,
    sessionActor: CashierAccount,
) {
    val verifiedContext = try {
        // A null result means no active, unlocked operator has the session id.
        withContext(Dispatchers.IO) { chargeVerifiedContext(sessionActor) }
    } catch (e: Throwable) {
        // Clear the phone buffer if the operator check fails.
        phoneCopy.fill('\u0000')
        // The exception is rethrown after the wipe so the caller still sees the failure.
        throw e
    }
    if (verifiedContext == null) {
        // Operator is no longer active and unlocked: discard the phone buffer
        // before routing to a safe state.
        phoneCopy.fill('\u0000')
        // The screen returns to amount entry, keeping the amount, and then the session is locked.
        state = SaleState.EnterAmount(amount)
        lockSessionInternal("Operator account is no longer active.", revokeRemote = false, clearVault = false)
        return
    }
    // These verified values, not sessionActor, go into every record for this attempt.
    val (cashierSnapshot, terminalStatus) = verifiedContext

    SoftPos.requestToPay(
        request = TxnRequest(
            amountMinor = amount,
            reference = reference,
        ),
        customerPhone = phoneCopy,
        listener = object : RtpTxnListener {
            override fun onEvent(event: RtpTxnEvent) {
                if (isAppInForeground) touchSession()
                // Events from a superseded attempt update nothing except session activity.
                if (activeAttempt != reference) return
                when (event) {
                    RtpTxnEvent.SendingRequest ->
                        state = SaleState.InProgress(amount, "Sending Request-to-Pay prompt…")
                    is RtpTxnEvent.AwaitingCustomerApproval -> {
                        // Stores the intent id under the RTP_PURCHASE flow kind before the
                        // approval screen shows the masked phone.
                        rememberPendingIntent(
                            reference = reference,
                            intentId = event.intentId,
                            amount = amount,
                            type = "RTP_PURCHASE",
                            cashier = cashierSnapshot,
                            terminal = terminalStatus,
                        )
                        state =
                            SaleState.AwaitingRtpApproval(
                                amount,
                                event.maskedPhone,
                                event.intentId,
                                event.expiresAtEpochSeconds,
                            )
                    }
                }
            }

            // Results are forwarded without the activeAttempt check that onEvent applies.
            override fun onResult(result: TxnResult) {
                finishPayment(
                    reference,
                    amount,
                    "RTP_PURCHASE",
                    cashierSnapshot,
                    terminalStatus,
                    result,
                )
            }
        },
    )
}
