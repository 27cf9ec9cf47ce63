/*
 * Creates a cashier operator off the main thread and reports the outcome through the callback,
 * where null means success and a string is the error message. The caller's PIN array is zeroed on
 * every path, so it must not be reused after this call.
 */
package ng.com.gwabs.merchant.ui

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierRole

suspend fun SaleViewModel.createOperator(
    pin: CharArray,
    actor: CashierAccount,
    name: String,
    role: CashierRole,
    onResult: (String?) -> Unit,
) {
    try {
        val result = withContext(Dispatchers.IO) {
            createOperatorResult(this@createOperator, actor, name, role, pin)
        }
        result.onFailure { onResult(it.message ?: "Could not create operator") }
        result.onSuccess { operator ->
            refreshFromStore()
            // Locale.US keeps the lowercased role name the same whatever the device locale.
            val badge = operator.role.name.lowercase(Locale.US)
            statusBanner = "Added $badge ${operator.name}."
            onResult(null)
        }
    } finally {
        // Wipe the PIN from memory whatever the outcome.
        pin.fill(0.toChar())
    }
}
