/*
 * Takes the result of a transfer status check for a stored transaction and saves it off the main
 * thread. If the same cashier is still signed in, it reloads the store. It then maps the saved
 * record onto the sale screen, but only if the check is still current. An approval becomes a
 * success screen, and only the first time it is seen does it give payment feedback and commit the
 * pending sale. A failure becomes a recoverable screen. Anything else keeps the collection screen
 * open with a message.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.output.MerchantFeedback
import ng.com.gwabs.softpos.sdk.TransferErrorCode

// Stores a transfer status check, refreshes the store and shows the outcome on the sale screen.
internal suspend fun SaleViewModel.settleSyncTransfer(
    result: ng.com.gwabs.softpos.sdk.TransferIntentResult,
    actor: CashierAccount,
    generation: Long,
    tx: StoredTransaction,
) {
    // Only one of these can be non-null. A result of any other kind leaves both null.
    val intent = (result as? ng.com.gwabs.softpos.sdk.TransferIntentResult.Success)?.intent
    val error = (result as? ng.com.gwabs.softpos.sdk.TransferIntentResult.Error)?.code
    // The saved record may be null. Every branch below handles null by falling through to the
    // collection screen.
    val saved = withContext(Dispatchers.IO) {
        savedTransaction(intent, tx, error)
    }
    if (activeCashier?.id == actor.id) {
        // A failed refresh is swallowed so that the screen update below still runs.
        runCatching { refreshFromStore() }
    }
    // If a newer transfer was started, the app went to the background, the cashier changed or the
    // sale tab was left, the record stays saved but the screen is left alone.
    if (generation != transferGeneration || !isAppInForeground ||
        activeCashier?.id != actor.id || activeTab != MerchantTab.SALE
    ) return

    state = if (saved != null && saved.status == StoredTxnStatus.APPROVED) {
        // This is judged against the snapshot taken before the check. If tx was already APPROVED,
        // or freshTransfer names another reference, nothing is paid twice. Clearing freshTransfer
        // makes any later check of this reference count as not new.
        val newlyPaid = freshTransfer == tx.reference && tx.status != StoredTxnStatus.APPROVED
        if (newlyPaid) {
            freshTransfer = null
            MerchantFeedback.payment(getApplication(), saved)
            commitPendingPosSaleIfAny(tx.reference, saved.amountMinor)
        }
        SaleState.Done(
            amountMinor = tx.amountMinor,
            kind = OutcomeKind.SUCCESS,
            title = "Transfer received",
            detail = "The gateway confirmed payment.",
            txn = saved,
        )
    } else if (saved != null && saved.status == StoredTxnStatus.FAILED) {
        // Only the code "TRANSFER_EXPIRED" counts as expiry. Any other FAILED record is shown as
        // provider unavailable.
        val title = if (saved.errorCode == "TRANSFER_EXPIRED") "Transfer expired" else "Transfer provider unavailable"
        val subtitle = if (saved.errorCode == "TRANSFER_EXPIRED") {
            "The collection window has closed."
        } else {
            "The terminal has no configured transfer account provider."
        }
        SaleState.Done(
            amountMinor = tx.amountMinor,
            kind = OutcomeKind.RECOVERABLE,
            title = title,
            detail = subtitle,
            txn = saved,
        )
    } else {
        // The saved record and the new intent are shown only while the record is still pending and
        // an intent came back. Otherwise the pre-check snapshot is shown with no intent.
        if (saved?.status == StoredTxnStatus.PENDING_PAYMENT && intent != null) {
            SaleState.TransferCollection(
                amountMinor = tx.amountMinor,
                txn = saved,
                instructions = intent,
                checking = false,
                message = "Awaiting bank confirmation",
            )
        } else {
            SaleState.TransferCollection(
                amountMinor = tx.amountMinor,
                txn = tx,
                instructions = null,
                checking = false,
                message = when (error) {
                    // With a null error, such as a success whose record is not pending, the
                    // generic message is used.
                    TransferErrorCode.REFUSED -> "The gateway refused this request. Check terminal access."
                    TransferErrorCode.NOT_FOUND -> "The gateway could not find this collection. Verify it before accepting payment."
                    TransferErrorCode.INVALID_REQUEST -> "The gateway could not verify this collection."
                    else -> "Payment is unconfirmed. Check the original collection again."
                },
            )
        }
    }
}
