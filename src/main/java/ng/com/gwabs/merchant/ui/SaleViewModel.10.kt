/*
 * Keeps the sale screen's session and ledger state: it restores a remote session token from the
 * vault, probes gateway diagnostics to decide whether refunds are offered, filters stored
 * transactions by status and search text, and reacts to lifecycle callbacks. Diagnostics callbacks
 * are matched to the probe that started them by object identity, so a stale reply changes nothing.
 * onAppStopped starts an idle clock that onPermissionPromptFinished reads and resets. Most setters
 * first call ensureActiveSession and do nothing when it returns null.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantFeedback
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import ng.com.gwabs.softpos.sdk.DiagnosticsEchoListener
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPos

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences = MerchantPreferences(application)
    /**
     * When non-null, onAppResumed skips refreshing the terminal identity.
     */
    private val sdkInitFailure: String?

    /** Elapsed-realtime millis when the app was last backgrounded; 0 when not set. */
    private var backgroundedAtElapsedMs: Long = 0L
    private var isAppInForeground: Boolean = false

    /**
     * Compose state, so each resume increment makes composables reading resumeTick recompose and
     * re-run resume-driven effects.
     */
    private val resumeTickState = mutableStateOf(0)
    val resumeTick: Int get() = resumeTickState.value


    /**
     * Identity token of the pending diagnostics request; while non-null, checkReadiness does not
     * start another probe.
     */
    private var gatewayProbe: Any? = null
    /**
     * Elapsed-realtime of the last finished probe; 0 means never checked, which allows an
     * immediate probe.
     */
    private var gatewayCheckedAt = 0L

    /** Cached server session token; null when there is no remote session. */
    private var remoteSessionToken: String? = null

    /**
     * While true, onAppPaused leaves the pending approval alone instead of cancelling it.
     */
    private var permissionPromptInFlight = false
    private var permissionPromptStartedElapsedMs = 0L

    /** Probes gateway diagnostics at most once a minute to learn whether refunds are available. */
    private fun checkReadiness() {
        if (partnerActivated) return
        // Throttle example: last check at 100_000 ms, a call at 130_000 is skipped (30 s), a call
        // at 160_000 probes again.
        if (online && activeCashier != null && gatewayProbe == null &&
            (gatewayCheckedAt <= 0L || SystemClock.elapsedRealtime() - gatewayCheckedAt >= 60_000L)
        ) {
            // A fresh object per probe; each callback compares against gatewayProbe with ===, so
            // replies from a superseded probe are ignored.
            val pending = Any()
            gatewayProbe = pending
            SoftPos.checkDiagnostics(object : DiagnosticsEchoListener {
                override fun onDiagnostics(echo: DiagnosticsEcho) {
                    if (gatewayProbe === pending) {
                        // `online` is read again when the echo arrives, so going offline mid-probe
                        // leaves refunds unavailable even if REFUND is listed.
                        setRefundAvailable(online && echo.capabilities.contains("REFUND"))
                        setGatewayChecked(true)
                        gatewayCheckedAt = SystemClock.elapsedRealtime()
                        gatewayProbe = null
                    }
                }

                override fun onDiagnosticsFailed(error: ErrorCode) {
                    if (gatewayProbe === pending) {
                        setRefundAvailable(false)
                        // GATEWAY_UNAVAILABLE records the gateway as checked-and-false; any other
                        // error stores null rather than false.
                        setGatewayChecked(if (error == ErrorCode.GATEWAY_UNAVAILABLE) false else null)
                        gatewayCheckedAt = SystemClock.elapsedRealtime()
                        gatewayProbe = null
                    }
                }
            })
        }
    }

    fun setSoundboxEnabled(enabled: Boolean) {
        // Without an active session, neither the in-memory flag nor the stored preference changes.
        if (ensureActiveSession() == null) return
        setSoundbox(enabled)
        preferences.setSoundbox(enabled)
    }

    fun testVoiceAlert() {
        MerchantFeedback.testVoiceAlert(getApplication())
    }

    private val tmsLab = TmsLabState(getApplication()) { msg ->
        setStatusBanner(msg)
    }

    /** Prefer the in-memory token; otherwise restore it from the session vault and cache it. */
    suspend fun ensureRemoteSessionToken(): String? {
        // A blank or whitespace-only cached token counts as absent and falls through to the vault.
        remoteSessionToken?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val app = getApplication<Application>()
        // The vault is read on the IO dispatcher; a null load means no stored session and ends
        // here.
        val restored = withContext(Dispatchers.IO) { MerchantSessionVault.load(app) } ?: return null
        val vaultActor = activeCashier
        // An incompatible vault profile for the current cashier id and role is not cached, so
        // later calls retry the vault.
        if (!isVaultSessionCompatible(vaultActor?.id, vaultActor?.role, restored.profile)) return null
        remoteSessionToken = restored.sessionToken
        setHasRemoteSession(true)
        setRemoteSessionRole(restored.profile.role)
        setRemotePermissions(restored.profile.permissions)
        setRemotePermissionsLoaded(true)
        setRemoteLoginMode(restored.profile.loginMode)
        // Profile values win; the stored preferences fill in only when the profile has none (or a
        // blank phone).
        merchantAvatarBase64 = restored.profile.avatarBase64 ?: preferences.merchantAvatarBase64
        merchantPhoneCached = restored.profile.phone?.takeIf { it.isNotBlank() } ?: preferences.merchantPhoneCached
        return restored.sessionToken
    }

    fun tryRestoreCloudSession(onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val tok = ensureRemoteSessionToken()
            if (tok == null) {
                onDone(false)
                return@launch
            }
            // These run one after another inside the coroutine, and onDone(true) is called only
            // after all of them return.
            bootstrapManagedTerminal(tok)
            refreshWallet()
            refreshAiStudio()
            refreshBootstrap()
            onDone(true)
        }
    }

    /** Licensing base URL and session token, or null when either is blank. */
    fun commerceBaseUrlAndToken(): Pair<String, String>? {
        // A missing URL or token becomes an empty string, so either being absent yields null.
        val base = (merchantLicenseConfig()?.licensingBaseUrl ?: "").trim()
        val tok = (remoteSessionToken ?: "").trim()
        if (base.isBlank() || tok.isBlank()) return null
        return base to tok
    }

    fun keepSession() {
        ensureActiveSession()
    }

    override fun onCleared() {
        wipePending2fa()
        // Dropping the token here means nothing later in this instance can read it, and
        // commerceBaseUrlAndToken returns null.
        remoteSessionToken = null
        clearDiagnostics()
        SoftPos.setReversalListener(null)
        super.onCleared()
    }

    private fun domain(): MerchantDomainService =
        (getApplication<Application>() as MerchantApp).obtainDomain()

    val filteredTransactions: List<StoredTransaction> get() {
        val base = when (historyFilter) {
            HistoryFilter.ALL -> transactions
            HistoryFilter.APPROVED -> transactions.filter { it.status == StoredTxnStatus.APPROVED }
            // Statuses still awaiting an outcome or a follow-up step.
            HistoryFilter.NEEDS_ACTION -> transactions.filter {
                it.status in listOf(
                    StoredTxnStatus.PENDING_PAYMENT,
                    StoredTxnStatus.OUTCOME_UNKNOWN,
                    StoredTxnStatus.PENDING_REVERSAL,
                    StoredTxnStatus.VOID_PENDING,
                    StoredTxnStatus.APPROVED_NOT_REVERSED,
                )
            }
            HistoryFilter.DECLINED_REVERSED -> transactions.filter {
                it.status in listOf(
                    StoredTxnStatus.DECLINED,
                    StoredTxnStatus.REVERSED,
                    StoredTxnStatus.NOT_SENT,
                    StoredTxnStatus.FAILED,
                )
            }
        }
        // Search narrows the status-filtered list. Example: query "1234" matches by reference, RRN
        // or cashier name, or a masked PAN ending in 1234; "12345" matches only by the text
        // fields.
        val q = ledgerSearch.trim()
        if (q.isEmpty()) return base
        return base.filter { t ->
            t.reference.contains(q, ignoreCase = true) ||
                (t.rrn ?: "").contains(q, ignoreCase = true) ||
                t.cashierName.contains(q, ignoreCase = true) ||
                (q.length == 4 && t.maskedPan?.takeLast(4) == q)
        }
    }

    fun updateLedgerSearch(value: String) {
        if (ensureActiveSession() == null) return
        // The query is capped at 80 characters.
        ledgerSearch = value.take(80)
    }

    /** Clears ledger search/filter, or returns to Sale when nothing is applied. */
    fun clearLedgerFiltersOrStartSale() {
        // Only when both search and filter are already cleared does this switch tabs; otherwise
        // one call resets both.
        if (ledgerSearch.isBlank() && historyFilter == HistoryFilter.ALL) {
            selectTab(MerchantTab.SALE)
        } else {
            ledgerSearch = ""
            historyFilter = HistoryFilter.ALL
        }
    }

    fun clearBanner() = setStatusBanner(null)

    fun clearAuthError() = setAuthError(null)

    /** Marks a permission prompt as in flight so pausing the app does not cancel a pending approval. */
    fun onPermissionPromptStarted() {
        if (ensureActiveSession() == null) return
        permissionPromptInFlight = true
        permissionPromptStartedElapsedMs = SystemClock.elapsedRealtime()
    }

    fun onPermissionPromptFinished() {
        val now = SystemClock.elapsedRealtime()
        // Example: prompt started at 10_000 ms and finished at 140_000 ms gives 130_000, at least
        // the 120_000 timeout.
        val promptMs = if (permissionPromptStartedElapsedMs > 0L) now - permissionPromptStartedElapsedMs else 0L
        val totalBgMs = if (backgroundedAtElapsedMs > 0L) now - backgroundedAtElapsedMs else 0L
        permissionPromptInFlight = false
        permissionPromptStartedElapsedMs = 0L
        // Resetting the clocks keeps this gap from being counted again on a later resume.
        backgroundedAtElapsedMs = 0L
        if (promptMs >= SESSION_IDLE_TIMEOUT_MS && preferences.requireUnlockOnResume) {
            // Locks only with no flow running and a cashier signed in, and returns either way,
            // skipping ensureActiveSession.
            if (!isAnyFlowInFlight() && activeCashier != null) setQuickLockActive(true)
            return
        }
        ensureActiveSession()
    }

    fun onAppPaused() {
        leaveTransfer()
        clearDiagnostics()
        if (!permissionPromptInFlight) cancelApproval()
    }

    /**
     * Called when the app goes to the background; starts the idle clock
     * ([backgroundedAtElapsedMs]) unless a flow is in flight.
     */
    fun onAppStopped(isChangingConfigurations: Boolean) {
        // Configuration changes such as rotation do not count as going to the background.
        if (isChangingConfigurations) return
        isAppInForeground = false
        // With a flow in flight the clock stays 0, so onPermissionPromptFinished computes no
        // background time.
        if (!isAnyFlowInFlight()) {
            backgroundedAtElapsedMs = SystemClock.elapsedRealtime()
        }
    }

    /** Bumps the resume tick and re-reads the terminal identity when the SDK initialised. */
    fun onAppResumed() {
        resumeTickState.value += 1
        if (sdkInitFailure == null) tmsLab.refreshIdentity()
    }

    internal companion object {
        /** Time a permission prompt may take before quick unlock is required. */
        private val SESSION_IDLE_TIMEOUT_MS = 2 * 60 * 1000L
    }
}
