/*
 * Updates the stored record of a transfer after a status result, returning the updated record, or
 * null when no case applies or the domain call throws.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.softpos.sdk.TransferErrorCode
import ng.com.gwabs.softpos.sdk.TransferIntent

internal fun SaleViewModel.savedTransaction(
    intent: TransferIntent?,
    transaction: StoredTransaction,
    code: TransferErrorCode?,
): StoredTransaction? = runCatching {
    // A non-null intent takes precedence over any error code. runCatching turns any exception into
    // null, so callers cannot tell a failure from the no-op case.
    when {
        // A received intent carries the transfer's status; apply it to the stored record.
        intent != null -> domain().applyTransferStatus(transaction.reference, intent)
        // No configured provider and no intent yet: close the transfer as provider-unavailable.
        code == TransferErrorCode.PROVIDER_UNCONFIGURED && transaction.intentId == null ->
            domain().markTransferProviderUnavailable(
                transaction.reference,
                transaction.requestId,
            )
        else -> null
    }
}.getOrNull()
