/*
 * Holds the Compose-observable state for the sale screen: activation and Teasy settings drafts,
 * licence and heartbeat flags, shift and gateway readiness. Connectivity changes drive the work.
 * Going offline clears the gateway readiness fields. Coming online runs a readiness check and then
 * a background reconciliation of pending Teasy transactions. That reconciliation snapshots the
 * connection settings, loads secrets on the IO dispatcher and resolves outcomes. It wipes the
 * secrets, refreshes from the store, patches the selected transaction and any finished sale state,
 * and posts a banner. A mutex allows only one reconciliation at a time.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.data.GwMerchantEngine
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.merchant.tms.TeasyStatusResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    private var gatewayCheckedAt: Long = 0L
    private var gatewayProbe: Any? = null
    /**
     * Elapsed-realtime stamp of the last reconcile start. Zero means no run yet, which lets the
     * first unforced run pass the throttle.
     */
    private var lastTeasyReconcileAtMs = 0L

    private val tmsLab = TmsLabState()

    /**
     * Counts as an in-flight flow in isAnyFlowInFlight while true.
     */
    var zeroTouchProbing: Boolean by mutableStateOf(false)
        private set

    /** Reason the processor SDK failed to initialise, or null when it is usable. */
    val sdkInitFailure: String? =
        GwMerchantEngine.processorInitError(BuildConfig.IS_SMART_TERMINAL)

    var cradleBaseUrl: String? by mutableStateOf(null)
        internal set

    var activationProcessorDraft: ActiveProcessor? by mutableStateOf(null)
        private set

    var activationBaseUrlDraft: String? by mutableStateOf(null)
        private set

    var activationSerialDraft: String? by mutableStateOf(null)
        private set

    var teasyBaseUrlDraft: String? by mutableStateOf(null)
        private set

    var teasyTerminalIdDraft: String? by mutableStateOf(null)
        private set

    var teasyMerchantIdDraft: String? by mutableStateOf(null)
        private set

    var teasyMerchantNameDraft: String? by mutableStateOf(null)
        private set

    var teasyApiKeyDraft: String? by mutableStateOf(null)
        private set

    var teasySecretDraft: String? by mutableStateOf(null)
        internal set

    var teasyRequirePinDraft: Boolean by mutableStateOf(false)
        private set

    var teasyTpkHexDraft: String? by mutableStateOf(null)
        internal set

    var hasStoredTeasySecret: Boolean by mutableStateOf(false)
        internal set

    var hasStoredTeasyTpk: Boolean by mutableStateOf(false)
        internal set

    internal val keyExchangeMutex = Mutex()

    var licenseRefresh: Pair<Long, String>? by mutableStateOf(null)
        internal set

    var lastHeartbeatAccepted: Boolean? by mutableStateOf(null)
        internal set

    var licenseCheckTick: Int by mutableStateOf(0)
        internal set

    /**
     * Seeded once at construction from AccessPolicy with a false argument; holders of internal
     * access can overwrite it later.
     */
    var allowScreenCapture: Boolean by mutableStateOf(computeAllowScreenCapture())
        internal set

    internal fun computeAllowScreenCapture(): Boolean = AccessPolicy.screenCaptureAllowed(false)

    /**
     * True when any one of the sale state, the TMS lab, activation or zero-touch probing is busy.
     */
    private fun isAnyFlowInFlight() = isInFlight(state) || tmsLab.busy || activationBusy || zeroTouchProbing

    var shiftStartedAtMs: Long? by mutableStateOf(null)
        private set

    var gatewayChecked: Boolean? by mutableStateOf(null)
        private set

    var actionLoading: String? by mutableStateOf(null)
        internal set

    private val teasyReconcileMutex = Mutex()

    /**
     * Disconnecting resets gateway readiness, so a later reconnect must probe again. Reconnecting
     * runs checkReadiness first and then an unforced, throttled reconcile.
     */
    fun updateConnectivity(connected: Boolean) {
        online = connected
        if (!connected) {
            refundAvailable = false
            gatewayChecked = null
            gatewayProbe = null
            gatewayCheckedAt = 0L
        } else checkReadiness().also { reconcilePendingTeasyOutcomes() }
    }

    /**
     * Does nothing when the processor SDK failed to initialise, Teasy is not activated, the device
     * is offline or no cashier is active.
     */
    private fun reconcilePendingTeasyOutcomes(force: Boolean = false) {
        if (sdkInitFailure != null) return
        if (!teasyActivated || !online || activeCashier == null) return

        // Trimmed copies are taken before the coroutine starts, so edits made while a run is in
        // progress do not change that run.
        val baseUrlSnapshot = teasyBaseUrl.trim()
        val apiKeySnapshot = teasyApiKey.trim()
        val tidSnapshot = teasyTerminalId?.trim().orEmpty()
        if (baseUrlSnapshot.isBlank() || apiKeySnapshot.isBlank() || tidSnapshot.isBlank()) return

        // Unforced runs are throttled to one every 10 seconds; a run already in progress wins.
        val nowElapsed = SystemClock.elapsedRealtime()
        // Example: the last run was at 5,000 ms and now is 12,000 ms; 7,000 is below 10,000, so
        // the call returns. Force skips only this time check, not the lock.
        if (!force && lastTeasyReconcileAtMs > 0L && nowElapsed - lastTeasyReconcileAtMs < 10_000L) return
        // tryLock does not suspend. The timestamp is updated only after the lock is won, so a
        // rejected call does not push back the next allowed run.
        if (!teasyReconcileMutex.tryLock()) return
        lastTeasyReconcileAtMs = nowElapsed

        viewModelScope.launch {
            try {
                // A null result from loading secrets ends the run quietly; the outer finally still
                // releases the lock.
                val secrets = withContext(Dispatchers.IO) { loadTeasySecrets() } ?: return@launch
                val resolved = try {
                    withContext(Dispatchers.IO) {
                        resolveTeasyOutcomes(tidSnapshot, baseUrlSnapshot, apiKeySnapshot, secrets)
                    }
                } finally {
                    // Runs even if resolution throws, so secret material is cleared on every path.
                    secrets.wipe()
                }
                if (resolved.isEmpty()) return@launch

                refreshFromStore()
                // If two results share a reference, associateBy keeps the last one.
                val byRef = resolved.associateBy { it.reference }

                // The selected transaction is replaced only when its own reference was among the
                // resolved ones.
                selectedTx?.reference?.let { ref -> byRef[ref]?.let { r -> selectedTx = r.updated } }

                // Only a finished sale whose transaction reference was resolved is rebuilt; any
                // other state is left unchanged.
                state.let { current ->
                    if (current is SaleState.Done) {
                        (current.txn?.reference)?.let { ref ->
                            byRef[ref]?.let { r ->
                                state = applyTeasyResolvedToDoneState(r.updated, r.status, current)
                            }
                        }
                    }
                }

                statusBanner =
                    if (resolved.size == 1) {
                        val one = resolved.first()
                        "Auto-reconciled Teasy status: ${one.status.status}" +
                            one.updated.rrn?.let { " · RRN $it" }.orEmpty()
                    } else {
                        "Auto-reconciled ${resolved.size} pending Teasy transactions"
                    }
            } finally {
                // This finally covers every return@launch, so the mutex is always released once
                // the coroutine ends.
                teasyReconcileMutex.unlock()
            }
        }
    }

    /**
     * Maps a resolved stored status onto a Done state. APPROVED becomes SUCCESS, with the response
     * code defaulting to "00". DECLINED becomes RECOVERABLE, using the switch description.
     * REVERSED becomes FATAL. Any other status keeps the current Done state and swaps in only the
     * updated transaction.
     */
    private fun applyTeasyResolvedToDoneState(
        updated: StoredTransaction,
        st: TeasyStatusResult,
        currentDone: SaleState.Done,
    ): SaleState.Done = when (updated.status) {
        StoredTxnStatus.APPROVED -> SaleState.Done(
            updated.amountMinor,
            OutcomeKind.SUCCESS,
            "Approved",
            "Confirmed approved via Teasy TSQ",
            updated,
            terminalRc = updated.responseCode ?: "00",
            terminalLine = "RC ${updated.responseCode ?: "00"} · Approved",
        )
        StoredTxnStatus.DECLINED -> SaleState.Done(
            updated.amountMinor,
            OutcomeKind.RECOVERABLE,
            "Transaction declined",
            declineMessage(updated.responseCode, st.description),
            updated,
            terminalRc = updated.responseCode,
            terminalLine = "RC ${IsoResponseCodes.shortLabel(updated.responseCode)}",
        )
        // When the RRN is null, the terminal line ends in "RRN " followed by nothing.
        StoredTxnStatus.REVERSED -> SaleState.Done(
            updated.amountMinor,
            OutcomeKind.FATAL,
            "Reversed",
            "Confirmed reversed on Teasy switch.",
            updated,
            terminalRc = updated.responseCode,
            terminalLine = "REVERSED · RRN ${updated.rrn ?: ""}",
        )
        else -> currentDone.copy(txn = updated)
    }

}
