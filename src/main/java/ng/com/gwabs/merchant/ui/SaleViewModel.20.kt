/*
 * Runs a sale reversal from the UI. It checks the session token and base URL and sets the
 * in-progress flag, then calls the switch and updates the store on the IO dispatcher. The outcome
 * is sorted into reversed, pending or other, the store is reloaded, the selected row is replaced,
 * and a banner reports the result.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A null or blank value stops every reversal at the sign-in banner.
     */
    var remoteSessionToken: String? = null

    /**
     * Sends a reversal of a managed sale to the switch, updates the stored row and
     * the selected transaction, and reports the outcome in the status banner.
     */
    internal fun submitManagedReversal(tx: StoredTransaction) {
        // Drops repeat taps; the flag is set below and cleared only in the finally block.
        if (voidInProgress) return
        val baseUrl =
            merchantLicenseConfig()?.licensingBaseUrl.orEmpty().trim()
        val token = remoteSessionToken?.takeIf { it.isNotBlank() } ?: run {
            setStatusBanner("Sign in to submit reversal to GWABS Switch.")
            return
        }
        if (baseUrl.isBlank()) {
            setStatusBanner("Sign in to submit reversal to GWABS Switch.")
            return
        }
        // A missing RRN becomes an empty string, so the pending banner falls back to the sale
        // reference.
        val rrn = tx.rrn?.trim().orEmpty()
        setVoidInProgress(true)
        viewModelScope.launch {
            try {
                val reversal = withContext(Dispatchers.IO) {
                    reverseOnSwitch(baseUrl, token, tx, rrn)
                }
                reversal
                    .onFailure { err ->
                        val msg =
                            (err as? ManagedSwitchApiException)?.userMessage
                                ?: "Switch reversal failed: ${err.message ?: err::class.simpleName}"
                        setStatusBanner(msg)
                        // Leaves the coroutine early; the finally block still clears the
                        // in-progress flag.
                        return@launch
                    }
                val rev = reversal.getOrThrow()
                // RC 09 or a "pending" message means the switch has not settled the reversal yet
                val pending =
                    !rev.reversed &&
                        (rev.responseCode == "09" ||
                            rev.message.contains("pending", ignoreCase = true))
                val updated = withContext(Dispatchers.IO) {
                    updateAfterReversal(tx, rev, pending)
                }
                refreshFromStore()
                // Compared by reference, so a reversal that finishes after the user has picked
                // another sale leaves that selection alone.
                if (updated != null && selectedTx?.reference == tx.reference) {
                    setSelectedTx(updated)
                    if (rev.reversed) {
                        setCanVoidSelectedTx(false)
                    }
                }
                setStatusBanner(
                    when {
                        rev.reversed ->
                            "Sale ${tx.reference} reversed on switch " +
                                "(${rev.connectorId ?: managedConnectorLabel()})."
                        pending ->
                            "Reversal pending on switch for RRN ${rrn.ifBlank { tx.reference }}."
                        else ->
                            "Switch reversal: RC ${rev.responseCode} · ${rev.message}"
                    },
                )
            } finally {
                // Runs on failure, early return or cancellation alike, so a new reversal can be
                // started afterwards.
                setVoidInProgress(false)
            }
        }
    }

}
