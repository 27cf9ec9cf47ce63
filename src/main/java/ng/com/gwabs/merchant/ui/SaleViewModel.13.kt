/*
 * Runs a merchant point-of-sale session: signing a cashier in, keeping the session alive while
 * they interact, and locking it on inactivity or request. Locking saves the entered amount, refund
 * flag, rail, PIN flag and tab as a cart tied to the cashier, then resets nearly all screen,
 * wallet, push and remote-session state. A later sign-in by the same cashier restores that cart.
 * ensureActiveSession gates actions by comparing elapsed realtime with the last interaction, and
 * touchSession refreshes that time. First-run setup creates an administrator off the main thread,
 * then runs a shorter form of the sign-in steps.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.merchantLicenseConfig

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    private val tabBackStack = ArrayDeque<MerchantTab>()
    private val destinationBackStack = ArrayDeque<MerchantDestination>()
    /**
     * Set when the session locks and cleared on the next sign-in, whoever signs in.
     */
    private var lockedCart: Cart? = null
    private var gatewayProbe: Any? = null

    private var gatewayCheckedAt = 0L

    internal val seenTransferLedgerIds = mutableSetOf<String>()
    /**
     * Incremented on every lock, so a value read before a lock never equals the value after it.
     */
    internal var walletSessionGeneration = 0L
    internal var walletLedgerSeeded = false

    /**
     * Zero-filled by wipePending2fa before the reference is dropped.
     */
    internal var pending2faPassword: CharArray? = null
    private var pushStreamJob: Job? = null
    internal var refundGrant: SupervisorRequest? = null
    internal var remoteSessionToken: String? = null

    /**
     * Uses elapsedRealtime, which counts from boot and ignores wall-clock changes, so moving the
     * clock cannot extend or cut short the idle timeout.
     */
    private var lastInteractionElapsedMs = 0L

    /**
     * revokeRemote decides whether the server session is revoked and whether biometric unlock
     * stays offered; clearVault decides whether stored vault data is erased.
     */
    private fun lockSessionInternal(
        reason: String?,
        revokeRemote: Boolean,
        clearVault: Boolean,
    ) {
        if (clearVault) {
            MerchantSessionVault.clear(getApplication())
        }
        pendingPosCartSale = null
        val sessionToRevoke = remoteSessionToken?.takeIf { revokeRemote && it.isNotBlank() }
        // With no license config or a blank base URL this is empty, and the revoke call is
        // skipped.
        val apiForRevoke =
            sessionToRevoke?.let { merchantLicenseConfig()?.licensingBaseUrl.orEmpty() }
                .orEmpty()
        if (sessionToRevoke != null && apiForRevoke.isNotBlank()) {
            // The token was copied into a local first because remoteSessionToken is nulled further
            // down; the revoke runs on IO so the lock does not wait for the network.
            viewModelScope.launch(Dispatchers.IO) {
                revokeRemoteSession(apiForRevoke, sessionToRevoke)
            }
        }
        leaveTransfer()
        val actor = activeCashier
        // Only an EnterAmount state keeps its amount; any other state saves 0.
        val amount = (state as? SaleState.EnterAmount)?.amountMinor ?: 0L
        // With no signed-in cashier the cart is null, so any earlier saved cart is dropped.
        lockedCart =
            actor?.let {
                Cart(
                    actor = it.id,
                    amount = amount,
                    refund = refund,
                    rail = selectedRail,
                    pin = requirePin,
                    tab = activeTab,
                )
            }
        shiftStartedAtMs = null
        refundAvailable = false
        gatewayProbe = null
        gatewayCheckedAt = 0L
        gatewayChecked = null
        requirePin = false
        state = SaleState.EnterAmount(0)
        idleSecondsLeft = 0
        clearDiagnostics()
        activeCashier = null
        approval = null
        refundGrant = null
        refund = false
        ledgerSearch = ""
        transactions = emptyList()
        selectedTx = null
        canVoidSelectedTx = false
        tabBackStack.clear()
        destinationBackStack.clear()
        exitArmedUntilMs = 0L
        activeTab = MerchantTab.SALE
        currentDestination = MerchantDestination.HOME
        accountsTab = AccountsSectionTab.OVERVIEW
        teasySecretDraft = ""
        teasyTpkHexDraft = ""
        authError = reason
        authInfo = null
        wipePending2fa()
        pushStreamJob?.cancel()
        pushStreamJob = null
        pushNotifications = emptyList()
        pushUnreadCount = 0
        showNotificationsSheet = false
        remoteSessionToken = null
        hasRemoteSession = false
        remoteSessionRole = null
        remotePermissions = emptySet()
        remotePermissionsLoaded = false
        remoteLoginMode = "EMAIL_PASSWORD"
        // An idle lock (revokeRemote false) with biometrics enabled leaves a saved biometric
        // session available; a revoking lock never does.
        savedBiometricSessionAvailable = !revokeRemote && preferences.biometricUnlockEnabled
        walletSessionGeneration++
        setupCodeSentEmail = null
        showDeviceSetup = false
        showActivationScreen = false
        showWalletScreen = false
        showDevicesScreen = false
        merchantDevices = emptyList()
        merchantDevicesLoaded = false
        walletBusy = false
        walletBanner = null
        walletError = null
        walletSnapshot = null
        cloudTransactions = emptyList()
        seenTransferLedgerIds.clear()
        walletLedgerSeeded = false
        walletDisputes = emptyList()
        walletRequery = null
        walletVerifiedBank = null
        bootstrapSnapshot = null
        subAccountReconciliation = null
        aiStudioOverview = null
        lastBalanceEnquiryResult = null
        pendingWithdrawCoordinator.onLockOrSessionExpired()
        syncPendingWithdrawState()
    }

    internal fun wipePending2fa() {
        pending2faPassword?.fill('\u0000')
        pending2faPassword = null
        pending2fa = null
    }

    fun openDeviceSetup() {
        // This call may itself lock the session on timeout, in which case setup is not opened.
        ensureActiveSession() ?: return
        if (state.isInFlight) return
        showDeviceSetup = true
    }

    fun closeDeviceSetup() {
        showDeviceSetup = false
    }

    fun clearAuthMessages() {
        authError = null
        authInfo = null
    }

    internal fun ensureActiveSession(): CashierAccount? {
        val actor = activeCashier ?: return null
        val now = SystemClock.elapsedRealtime()
        // Locks once the gap reaches the timeout exactly (>=), but never while a flow is in
        // flight, so a payment in progress is not cut off.
        if (!isAnyFlowInFlight && now - lastInteractionElapsedMs >= SESSION_IDLE_TIMEOUT_MS) {
            lockSessionInternal("Session locked due to inactivity.", revokeRemote = false, clearVault = false)
            return null
        }
        idleSecondsLeft = 0
        lastInteractionElapsedMs = now
        return actor
    }

    internal fun touchSession() {
        idleSecondsLeft = 0
        lastInteractionElapsedMs = SystemClock.elapsedRealtime()
    }

    /** First run: create the administrator account on this device. */
    fun completeInitialAdminSetup(name: String, pin: CharArray) {
        // Rejects re-entry while another action is loading, and still wipes the PIN the caller
        // handed over.
        if (actionLoading != null) {
            pin.fill('\u0000')
            return
        }
        actionLoading = "Setting up administrator"
        authError = null
        viewModelScope.launch {
            try {
                // Setup runs on IO; on success the new administrator becomes the active cashier
                // without any saved cart being restored.
                withContext(Dispatchers.IO) { configureAdministrator(name, pin) }
                    .onSuccess { account ->
                        activeCashier = account
                        shiftStartedAtMs = System.currentTimeMillis()
                        checkReadiness()
                        touchSession()
                        refreshFromStore()
                        statusBanner = "Administrator ${account.name} created."
                    }
                    .onFailure { authError = it.message ?: "Could not configure administrator" }
            } finally {
                actionLoading = null
                // Wipes the PIN once the body has run, whether it succeeded or failed.
                pin.fill('\u0000')
            }
        }.invokeOnCompletion {
            // Also runs if the job is cancelled before its body starts, when the finally block
            // never executes.
            pin.fill('\u0000')
        }
    }

    private suspend fun onAuthenticated(cashier: CashierAccount, showSetupIfNeeded: Boolean) {
        activeCashier = cashier
        // Restore the locked cart, but only for the signed-in actor.
        val restored = lockedCart?.takeIf { it.actor == cashier.id }
        val restoredAmount = restored?.amount ?: 0L
        state = SaleState.EnterAmount(restoredAmount)
        refund = restored?.refund ?: false
        requirePin = restored?.pin ?: false
        // The rail always returns to card tap, even though the saved cart holds a rail.
        selectedRail = PaymentRailChoice.CARD_TAP
        // AccessPolicy picks the tab from the saved tab and the cashier's role.
        activeTab = AccessPolicy.tabToRestore(restored?.tab, cashier.role)
        destinationBackStack.clear()
        // A restored cart returns to its tab's destination; a fresh sign-in starts at HOME.
        currentDestination =
            if (restored != null) {
                destinationForTab(activeTab)
            } else {
                MerchantDestination.HOME
            }
        shiftStartedAtMs = System.currentTimeMillis()
        checkReadiness()
        // Cleared even when the saved cart belonged to another cashier, so that cart is discarded.
        lockedCart = null
        touchSession()
        authError = null
        authInfo = null
        refreshFromStore()
        sendHeartbeatAsync()
        if (showSetupIfNeeded) {
            val readiness = readDeviceReadiness(getApplication(), this)
            showDeviceSetup = readiness.needsSetupAttention
        }
        // Counts unknown-outcome payments created within the last 24 hours: one made 23 hours ago
        // counts, one made 25 hours ago does not.
        val unresolved =
            transactions.count {
                it.status == StoredTxnStatus.OUTCOME_UNKNOWN &&
                    System.currentTimeMillis() - it.createdAtMs < 24 * 60 * 60_000L
            }
        if (unresolved > 0) {
            statusBanner =
                "$unresolved recent card payment(s) have an unknown outcome. Verify with the bank " +
                    "(History → Pending) before charging those customers again."
        }
        // Forces a reconcile of pending outcomes straight after sign-in.
        reconcilePendingTeasyOutcomes(force = true)
    }
}
