/*
 * Resets a target account's PIN on the IO dispatcher and reports an error message, or null,
 * through onResult. On success it also refreshes the model and sets a status banner, and it always
 * zeroes the caller's PIN buffer.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount

/**
 * Reset another account’s PIN, then wipe [newPin] on every exit path via [finally].
 *
 * The success banner uses [CashierAccount] from the domain result.
 */
internal suspend fun resetOperatorPinBlock(
    model: SaleViewModel,
    actor: CashierAccount,
    targetId: String,
    newPin: CharArray,
    onResult: (errorMessage: String?) -> Unit,
) {
    try {
        val res = withContext(Dispatchers.IO) { resetOperatorPinCall(model, actor, targetId, newPin) }
        val err = res.exceptionOrNull()
        if (err != null) {
            onResult(err.message ?: "Could not reset PIN")
        } else {
            val updated = res.getOrThrow()
            model.refreshFromStore()
            model.statusBanner = "PIN reset for ${updated.name}."
            onResult(null)
        }
    } finally {
        // The zeroing runs after the domain call has read the characters, so callers cannot reuse
        // the array.
        newPin.fill('\u0000')
    }
}
