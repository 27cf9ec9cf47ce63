/*
 * Manages the sale screen's session lifecycle and merchant push notifications. On app start,
 * onAppStarted checks the SoftPOS engine's key state and starts key exchange or key loading if
 * something is missing. It then runs readiness checks and decides on a quick-lock from the time
 * spent in the background and the time since the last interaction. The lock, sign-out and sign-in
 * methods all stop early while any flow is in flight. Push handling needs the licensing base URL
 * and remoteSessionToken, and keeps pushNotifications and the unread count in step locally.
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
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.GwabsPushClient
import ng.com.gwabs.softpos.sdk.SoftPosEngine

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * When non-null, onAppStarted returns right after marking the app as in the foreground, so no
     * engine, key, readiness or lock checks run.
     */
    private val sdkInitFailure: String?

    private val preferences: MerchantPreferences

    private val tmsLab: TmsLabState

    /**
     * Uses elapsedRealtime, a monotonic clock, so changes to the wall clock do not affect idle
     * timing; unlockWithBiometric resets it.
     */
    private var lastInteractionElapsedMs = SystemClock.elapsedRealtime()

    /**
     * Zero means no background timestamp was recorded; onAppStarted then counts zero background
     * time and clears the value after reading it.
     */
    private var backgroundedAtElapsedMs: Long = 0L

    private var isAppInForeground = true

    /**
     * While null, refreshNotifications and markPushRead return without any network call.
     */
    private var remoteSessionToken: String? = null

    private var pushStreamJob: Job? = null

    /**
     * Needs a non-blank base URL and token. Any earlier stream is cancelled first so only one
     * runs. The inbox is reloaded so it is current before stream items arrive.
     */
    private fun startPushStreamIfSignedIn(token: String) {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (base.isBlank() || token.isBlank()) return
        pushStreamJob?.cancel()
        GwabsPushClient.ensureChannel(getApplication())
        refreshNotifications()
        pushStreamJob = GwabsPushClient.startStream(viewModelScope, base, token) { item ->
            viewModelScope.launch { handlePushStreamItem(item) }
        }
    }

    fun onAppStarted() {
        isAppInForeground = true
        if (sdkInitFailure != null) return
        setAllowScreenCapture(computeAllowScreenCapture())
        tmsLab.refreshIdentity()
        val engineStatus = SoftPosEngine.status()
        if (cradleActivated) {
            // True only when an identity exists and paymentSessionToken returns non-null for it.
            val hasSession = tmsLab.identity?.let { paymentSessionToken(it) } != null
            if (!engineStatus.cardKeyLoaded ||
                !engineStatus.terminalConfigured ||
                !hasSession
            ) {
                // Any single missing piece (card key, terminal config or session) is enough to
                // trigger the exchange.
                runStartupKeyExchange(force = false)
            }
        } else if (teasyActivated) {
            // The PIN key only counts as missing when teasyRequirePin is set.
            if (
                !engineStatus.cardKeyLoaded ||
                    !engineStatus.terminalConfigured ||
                    (teasyRequirePin && !engineStatus.pinKeyLoaded)
            ) {
                ensureTeasyKeysLoaded(verifyEcho = false)
            }
        }
        // Without a cashier, readiness, reconciliation and quick-lock are skipped, and
        // backgroundedAtElapsedMs is left unchanged.
        if (activeCashier == null) return
        checkReadiness()
        reconcilePendingTeasyOutcomes()
        val now = SystemClock.elapsedRealtime()
        // Example: backgrounded at 10_000 and resumed at 70_000 gives 60_000 ms, which is compared
        // with BACKGROUND_LOCK_TIMEOUT_MS.
        val msSinceBackground =
            if (backgroundedAtElapsedMs > 0L) now - backgroundedAtElapsedMs else 0L
        backgroundedAtElapsedMs = 0L
        // Quick-lock after too long in the background or too long without interaction.
        val needQuickLock =
            preferences.requireUnlockOnResume &&
                (msSinceBackground >= BACKGROUND_LOCK_TIMEOUT_MS ||
                    now - lastInteractionElapsedMs >= SESSION_IDLE_TIMEOUT_MS) &&
                !isAnyFlowInFlight()
        if (needQuickLock) {
            setQuickLockActive(true)
        }
    }

    fun updateBiometricUnlockEnabled(enabled: Boolean) {
        biometricUnlockEnabled = enabled
        preferences.biometricUnlockEnabled = enabled
    }

    fun updateRequireUnlockOnResume(enabled: Boolean) {
        setRequireUnlockOnResume(enabled)
        preferences.requireUnlockOnResume = enabled
    }

    fun lockSession() {
        if (isAnyFlowInFlight()) return
        // A quick-lock keeps the remote session only when it can be unlocked by PIN or biometric.
        // Otherwise the session is locked locally, with no remote revoke and no vault clear.
        if (hasRemoteSession && (pinConfigured || biometricUnlockEnabled)) {
            setQuickLockError(null)
            setQuickLockActive(true)
            return
        }
        lockSessionInternal(reason = null, revokeRemote = false, clearVault = false)
    }

    /**
     * Resets quick-lock state, then locks the same way as lockSession's fallback, keeping the
     * vault and the remote session.
     */
    fun openEmailSignInScreen() {
        if (isAnyFlowInFlight()) return
        setQuickLockActive(false)
        setQuickLockError(null)
        lockSessionInternal(reason = null, revokeRemote = false, clearVault = false)
    }

    fun signOutExplicitly() {
        if (isAnyFlowInFlight()) return
        // Clears the vault and all cached views before locking with revokeRemote = true;
        // clearVault keeps its default.
        MerchantSessionVault.clear(getApplication())
        setQuickLockActive(false)
        setQuickLockError(null)
        setWalletHierarchy(null)
        setBootstrapSnapshot(null)
        setSubAccountReconciliation(null)
        setAiStudioOverview(null)
        setLastBalanceEnquiryResult(null)
        setLivenessStatusMessage(null)
        setProfileMessage(null)
        lockSessionInternal(reason = null, revokeRemote = true)
    }

    fun unlockWithBiometric() {
        setQuickLockError(null)
        setQuickLockActive(false)
        // Resets the idle clock so the next onAppStarted does not lock again straight away.
        lastInteractionElapsedMs = SystemClock.elapsedRealtime()
        tryRestoreCloudSession()
    }

    fun updateAppLanguage(code: String) {
        // Normalizing through fromCode makes the applied code and the stored code the same.
        val normalized = GwabsLanguage.fromCode(code).code
        setAppLanguage(normalized)
        preferences.appLanguage = normalized
    }

    fun signInWithSavedBiometric() {
        // authBusy blocks overlapping restores; the finally block resets it even if the restore
        // throws.
        if (authBusy) return
        authBusy = true
        setAuthError(null)
        viewModelScope.launch {
            try {
                val restored = withContext(Dispatchers.IO) {
                    restoreSavedRemoteSession(getApplication())
                }
                // A null restore marks the saved session as unavailable, so the user has to sign
                // in with email again.
                if (restored == null) {
                    setSavedBiometricSessionAvailable(false)
                    setAuthError("Saved biometric session expired. Sign in once with email & password.")
                } else {
                    completeRemoteLogin(restored.profile, restored.sessionToken, null)
                }
            } finally {
                authBusy = false
            }
        }
    }

    fun openNotificationsSheet() {
        setShowNotificationsSheet(true)
        refreshNotifications()
    }

    fun closeNotificationsSheet() {
        setShowNotificationsSheet(false)
    }

    fun refreshNotifications() {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        setPushInboxBusy(true)
        viewModelScope.launch {
            try {
                // An Error result leaves the current list and count as they are; the busy flag is
                // still cleared in finally.
                when (val res = withContext(Dispatchers.IO) { loadPushInbox(base, token) }) {
                    is ng.com.gwabs.merchant.tms.WalletApiResult.Ok -> {
                        pushNotifications = res.data
                        // Unread means readAtEpochSeconds is null; for example, 5 items with 2
                        // read gives 3.
                        setPushUnreadCount(res.data.count { it.readAtEpochSeconds == null })
                    }
                    is ng.com.gwabs.merchant.tms.WalletApiResult.Error -> Unit
                }
            } finally {
                setPushInboxBusy(false)
            }
        }
    }

    fun markPushRead(notificationId: String) {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                markPushNotificationRead(base, token, notificationId)
            }
            if (ok) {
                // Converted to seconds so it uses the same unit as readAtEpochSeconds.
                val now = System.currentTimeMillis() / 1000L
                pushNotifications = pushNotifications.map { n ->
                    if (n.id == notificationId && n.readAtEpochSeconds == null) {
                        n.copy(readAtEpochSeconds = now)
                    } else {
                        n
                    }
                }
                // The count is recomputed from the local list instead of reloading the inbox.
                setPushUnreadCount(pushNotifications.count { it.readAtEpochSeconds == null })
            }
        }
    }

}
