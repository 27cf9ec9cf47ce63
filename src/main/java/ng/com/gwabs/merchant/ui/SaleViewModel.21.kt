/*
 * Runs a merchant's terminal actions in the background: reversing a stored sale on Teasy,
 * acknowledging a reconciliation alert, activating the terminal and syncing its parameters. Each
 * action first checks a busy flag, either voidInProgress or actionLoading, and where needed an
 * active session. It then launches a coroutine in viewModelScope, runs store and network calls on
 * Dispatchers.IO, and reports the outcome through statusBanner. Secret material, meaning the Teasy
 * partner secrets and the activation code, is wiped in finally blocks or when the job completes.
 * Activation and sync hand off to SoftPos with listeners built from this view model.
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
import ng.com.gwabs.softpos.sdk.SoftPos

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /** SDK initialisation error, if any; terminal actions are blocked while it is set. */
    private val sdkInitFailure: String?

    // ── actions ──────────────────────────────────────────────────────────

    internal fun submitTeasyReversal(tx: StoredTransaction) {
        // Ignores a second reversal while one runs; the flag is set only after validation passes
        // and is cleared in the outer finally.
        if (voidInProgress) return

        val rrn = tx.rrn?.trim().orEmpty()
        // The terminal ID falls back from the transaction's trimmed value to teasyTerminalId, then
        // to an empty string, which the check below rejects.
        val terminalId = tx.terminalId?.trim()?.takeIf { it.isNotBlank() }
            ?: teasyTerminalId
            ?: ""

        if (rrn.isBlank() || terminalId.isBlank() || teasyBaseUrl.isBlank() || teasyApiKey.isBlank()) {
            statusBanner = "Missing Teasy RRN, TID, or credentials for reversal."
            return
        }

        // Setting the flag before launching blocks a repeat tap before the coroutine starts; the
        // URL and key are captured so the request uses the values that were validated.
        voidInProgress = true
        val baseUrl = teasyBaseUrl
        val apiKey = teasyApiKey
        viewModelScope.launch {
            try {
                val secrets = withContext(Dispatchers.IO) {
                    loadSecrets()
                }
                // Returning here still passes through the outer finally, so voidInProgress is
                // cleared.
                if (secrets == null) {
                    statusBanner = "Teasy partner secret is unavailable. Re-activate Teasy in Settings."
                    return@launch
                }

                // The partner secret is wiped as soon as the request returns or fails.
                val result = try {
                    withContext(Dispatchers.IO) {
                        reverseTeasySale(baseUrl, apiKey, secrets, terminalId, rrn)
                    }
                } finally {
                    // The wipe runs whether reverseTeasySale returns or throws.
                    secrets.wipe()
                }

                // Pending means not reversed and a status equal to "pending" in any case:
                // reversed=false with status "PENDING" is pending, and reversed=true never is.
                result.onSuccess { reversal ->
                    val pending = !reversal.reversed && reversal.status.equals("pending", ignoreCase = true)
                    val updated = withContext(Dispatchers.IO) {
                        applyTeasyReversal(tx, reversal, pending)
                    }
                    refreshFromStore()
                    // The detail view is replaced only if it still shows this reference, since
                    // another transaction may have been selected while the request ran.
                    if (updated != null && selectedTx?.reference == tx.reference) {
                        selectedTx = updated
                        if (reversal.reversed) canVoidSelectedTx = false
                    }
                    statusBanner = when {
                        reversal.reversed -> "Sale ${tx.reference} reversed on Teasy (RRN $rrn)."
                        pending -> "Reversal pending on Teasy for RRN $rrn. Check Status (TSQ) shortly."
                        else -> "Teasy reversal status: ${reversal.status} · ${reversal.description}"
                    }
                }.onFailure { t ->
                    statusBanner = (t as? TeasyApiException)?.userMessage
                        ?: "Teasy reversal failed: ${t.message ?: t::class.simpleName}"
                }
            } finally {
                voidInProgress = false
            }
        }
    }

    fun acknowledgeReconciliationAlert() {
        val actor = ensureActiveSession() ?: return
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { acknowledgeReconciliation(actor) }
            if (!ok) {
                statusBanner = "Only an active Administrator can acknowledge reconciliation alerts."
                return@launch
            }
            refreshFromStore()
            statusBanner = "Reconciliation alert acknowledged."
        }
    }

    fun activate(code: CharArray) {
        if (actionLoading != null || sdkInitFailure != null) {
            // The caller's array is zeroed even when the action is refused.
            code.fill('\u0000')
            return
        }
        actionLoading = "Activating terminal"
        // A private copy is kept because the coroutine needs the code later; the finally zeroes
        // the caller's array even if copyOf throws.
        val owned = try {
            code.copyOf()
        } finally {
            code.fill('\u0000')
        }
        viewModelScope.launch {
            val actor = ensureActiveSession() ?: run {
                actionLoading = null
                return@launch
            }
            val allowed = withContext(Dispatchers.IO) { canActivate(actor) }
            // Checks the session again after the IO call, so activation does not start if the
            // actor changed or the session ended meanwhile.
            if (ensureActiveSession()?.id != actor.id) {
                actionLoading = null
                return@launch
            }
            if (!allowed) {
                actionLoading = null
                statusBanner = "Administrator role required to activate terminal."
                return@launch
            }
            statusBanner = "Activating terminal…"
            // On this path actionLoading is left set when control passes to SoftPos.
            SoftPos.activateTerminal(owned, activationListener(this@SaleViewModel))
        }.invokeOnCompletion {
            // Wipe the copied code once the activation job has finished.
            owned.fill('\u0000')
        }
    }

    fun syncParameters() {
        val actor = ensureActiveSession() ?: return
        // The session is checked before the busy flag, so with no session the method returns
        // without touching actionLoading.
        if (actionLoading != null || sdkInitFailure != null) return
        actionLoading = "Synchronizing parameters"
        viewModelScope.launch {
            val allowed = withContext(Dispatchers.IO) { canSyncParameters(actor) }
            if (!allowed) {
                actionLoading = null
                statusBanner = "Administrator role required to sync parameters."
                return@launch
            }
            statusBanner = "Syncing terminal parameters…"
            SoftPos.syncParameters(parameterSyncListener(this@SaleViewModel))
        }
    }
}
