/*
 * Runs a balance enquiry after a card tap. It captures an optional GPS fix, authorizes the
 * payload, then resets the sale screen and publishes a display built from either the response or
 * the failure. The fix is taken before authorizing so it can travel with the request; a null fix
 * is still passed through.
 */
package ng.com.gwabs.merchant.ui

import kotlin.Pair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.TerminalStatus

internal suspend fun runBalanceEnquiry(
    model: SaleViewModel,
    baseUrlAtTap: String,
    sessionTokenAtTap: String,
    payload: EncryptedTransactionPayload,
    accountAtTap: AccountType,
    verifiedContext: Pair<CashierAccount, TerminalStatus>,
) {
    val geoFix =
        withContext(Dispatchers.IO) {
            captureBalanceGeoFix(model)
        }
    val result =
        withContext(Dispatchers.IO) {
            authorizeBalance(
                model,
                baseUrlAtTap,
                sessionTokenAtTap,
                payload,
                accountAtTap,
                verifiedContext,
                geoFix,
            )
        }
    // The screen returns to amount entry with zero before the result is stored, whether the
    // enquiry succeeded or failed.
    model.state = SaleState.EnterAmount(amountMinor = 0L)
    // Missing response fields fall back to the tap payload: a null maskedPan or a blank rrn uses
    // the payload's value. A blank message becomes approved or declined text, so a decline with
    // code 05 reads "Balance enquiry declined (05)".
    result.onSuccess { auth ->
        model.lastBalanceEnquiryResult =
            BalanceEnquiryDisplay(
                approved = auth.approved,
                maskedPan = auth.maskedPan ?: payload.maskedPan,
                scheme = payload.cardScheme,
                availableMinor = auth.cardAvailableBalanceMinor,
                ledgerMinor = auth.cardLedgerBalanceMinor,
                rrn = auth.rrn.ifBlank { payload.rrn },
                responseCode = auth.responseCode,
                message =
                    auth.responseMessage.ifBlank {
                        if (auth.approved) {
                            "Balance enquiry approved"
                        } else {
                            "Balance enquiry declined (${auth.responseCode})"
                        }
                    },
            )
    }
    // On an exception, both balances are null and the code is "ERR". The message prefers
    // ManagedSwitchApiException.userMessage, then the exception's own message, then a fixed
    // fallback.
    result.onFailure { err ->
        model.lastBalanceEnquiryResult =
            BalanceEnquiryDisplay(
                approved = false,
                maskedPan = payload.maskedPan,
                scheme = payload.cardScheme,
                availableMinor = null,
                ledgerMinor = null,
                rrn = payload.rrn,
                responseCode = "ERR",
                message =
                    (err as? ManagedSwitchApiException)?.userMessage
                        ?: err.message
                        ?: "Balance check failed",
            )
    }
}
