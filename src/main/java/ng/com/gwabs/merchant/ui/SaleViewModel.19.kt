/*
 * Queries the Teasy payment service for the current status of a stored sale, saves the answer and
 * refreshes what the sale screen shows. Guards run first on the calling thread; then a coroutine
 * loads the partner secret, sends the query and applies the result to the transaction store, all
 * off the main thread. The actionLoading field acts as a busy lock: it is set before the launch
 * and cleared only when the coroutine ends.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.tms.TeasyApiException

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    fun checkTeasyTransactionStatus(tx: StoredTransaction) {
        // With no active session the call returns with no banner, as the next guards also do.
        val actor = ensureActiveSession() ?: return
        // A non-null actionLoading means another action is running, so overlapping queries are
        // refused.
        if (!teasyActivated || !online || actionLoading != null) return
        // Cashiers may only query their own transactions; admins and owners may query any.
        if (!actor.role.isAdminOrOwner() && actor.id != tx.cashierId) return

        val rrn = tx.rrn?.trim().orEmpty()
        // The transaction's own terminal ID wins; a null or blank one such as " " falls back to
        // the configured teasyTerminalId.
        val tid = tx.terminalId?.trim()?.takeIf { it.isNotBlank() } ?: teasyTerminalId.orEmpty()
        if (rrn.isBlank() || tid.isBlank() || teasyBaseUrl.isBlank() || teasyApiKey.isBlank()) {
            statusBanner = "Missing Teasy RRN, TID, or credentials for status check."
            return
        }

        actionLoading = "Checking Teasy status (TSQ)"
        // The coroutine works from values captured here, even if the settings change while it
        // runs.
        val baseUrlSnapshot = teasyBaseUrl
        val apiKeySnapshot = teasyApiKey
        viewModelScope.launch {
            try {
                val secrets = withContext(Dispatchers.IO) { teasySecretStore.load() }
                if (secrets == null) {
                    statusBanner = "Teasy partner secret is unavailable. Re-activate Teasy in Settings."
                    return@launch
                }
                // The partner secret is wiped as soon as the query has finished, whatever its outcome.
                val res = try {
                    withContext(Dispatchers.IO) {
                        // runCatching turns a failed query into a Result, so the error reaches the
                        // banner below.
                        runCatching {
                            teasyClient.queryStatus(baseUrlSnapshot, apiKeySnapshot, secrets, tid, rrn)
                        }
                    }
                } finally {
                    secrets.wipe()
                }

                val err = res.exceptionOrNull()
                if (err != null) {
                    // A TeasyApiException shows its userMessage; any other error shows its
                    // message, or its class name when there is no message.
                    statusBanner = (err as? TeasyApiException)?.userMessage
                        ?: "Could not query Teasy status: ${err.message ?: err::class.simpleName}"
                    return@launch
                }
                val st = res.getOrThrow()

                // The store is refreshed even when this returns null, but then neither the
                // selected transaction nor the done state is replaced.
                val updated = withContext(Dispatchers.IO) { transactionStore.applyTeasyStatus(tx, st) }
                refreshFromStore()

                // Only touch the UI if the same cashier is still signed in.
                if (activeCashier?.id == actor.id) {
                    if (selectedTx?.reference == tx.reference && updated != null) {
                        selectedTx = updated
                    }
                    val currentDone = state as? SaleState.Done
                    if (currentDone != null && currentDone.txn?.reference == tx.reference && updated != null) {
                        state = applyTeasyResolvedToDoneState(updated, st, currentDone)
                    }
                    val rc = st.responseCode?.let { " (RC $it)" }.orEmpty()
                    statusBanner = "Teasy status: ${st.status}$rc \u00b7 ${st.description}"
                }
            } finally {
                // Running this in finally frees the busy lock after early returns and failures
                // too.
                actionLoading = null
            }
        }
    }
}
