/*
 * Drives the terminal key exchange with the Cradle host through two entry points: an operator or
 * startup sync and an unattended zero-touch recovery. Both entry points read the base URL, serial
 * override and prep origin on the calling thread, then launch a coroutine that takes
 * keyExchangeMutex and runs exchangeTerminalKeys on the IO dispatcher. The returned keys count as
 * usable only when cardKeyId is not the literal "pending" and the session token is non-blank. Only
 * then is the terminal binding written to preferences, mirrored into observable fields, reloaded
 * via refreshFromStore and followed by a heartbeat. Because the two flows share the mutex, their
 * exchanges never overlap.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.merchant.tms.TmsProfileType
import ng.com.gwabs.softpos.sdk.SoftPosEngine

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Persistent store for the bound terminal, merchant, active processor and activation flags;
     * both flows write it before updating the in-memory mirrors.
     */
    private val preferences: MerchantPreferences

    /** TMS lab state — provides the device identity and the SDK status snapshots. */
    internal val tmsLab: TmsLabState

    /** Non-null when the SDK failed to initialise; the key flows below stay idle then. */
    private val sdkInitFailure: String?

    /**
     * Startup key sync. Re-runs the terminal key exchange against the Cradle host and, on success,
     * persists the bound terminal and merchant. Serialized by [keyExchangeMutex]; skipped while the
     * SDK failed to initialise, while Cradle isn't activated ([cradleActivated]), while a payment in
     * [state] is in flight, or while a sync is already running.
     *
     * [force] re-runs even when keys are already READY (manual "Retry Key Sync" path). Without it,
     * the exchange is skipped only when the in-process flag says READY, the engine itself still
     * reports a card key loaded, and a payment session token exists.
     */
    fun runStartupKeyExchange(force: Boolean = false) {
        // These cheap guards run before the identity lookup, so an uninitialised SDK, an inactive
        // Cradle or an in-flight payment exits without touching keyExchangeState.
        if (sdkInitFailure != null || !cradleActivated || isInFlight(state)) return
        // Concurrency guard: if a sync is already running, drop this re-entrant call.
        if (keyExchangeState == KeyExchangeState.SYNCING) return
        // A missing identity fails immediately instead of launching a coroutine that could not
        // call the host.
        val id = tmsLab.getIdentity() ?: run {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = "Device identity unavailable — restart the app"
            return
        }
        // Skip only when the in-process flag, the engine's card-key flag and the session token
        // all agree we have working keys; otherwise run the exchange to recover.
        val status = SoftPosEngine.status()
        // For example, with force false, state READY and cardKeyLoaded true but no session token,
        // the call falls through and runs the exchange. With all three present, it returns.
        if (!force && keyExchangeState == KeyExchangeState.READY && status.cardKeyLoaded && paymentSessionToken(id) != null) return

        // Values are captured here so the coroutine uses the settings as they were when the sync
        // was requested.
        val baseUrlSnapshot = cradleBaseUrl
        val serialOverride = paymentSerialOverride()
        val origin = paymentPrepOrigin(id)
        // SYNCING is set before launch, so a second call arriving before the coroutine starts hits
        // the SYNCING guard and returns.
        keyExchangeState = KeyExchangeState.SYNCING
        keyExchangeMessage = "Exchanging terminal keys…"

        viewModelScope.launch {
            keyExchangeMutex.withLock {
                // exchangeTerminalKeys yields a Result, so host errors arrive as onFailure rather
                // than as thrown exceptions.
                val result = withContext(Dispatchers.IO) {
                    exchangeTerminalKeys(baseUrlSnapshot, id, serialOverride)
                }
                // Always reflect the fresh SDK state, whichever transition below we take.
                tmsLab.setHeadlessStatus(SoftPosEngine.status())
                result
                    .onSuccess { prep ->
                        tmsLab.setPrepResult(prep.prepResult)
                        tmsLab.setPrepOrigin(origin)
                        // Never mark READY or persist a binding while the card key is pending
                        // or without a session token.
                        if (prep.prepResult.cardKeyId != "pending" && !prep.prepResult.sessionToken.isNullOrBlank()) {
                            // Persist the bound terminal and merchant and mirror them into state.
                            preferences.setCradleTerminalId(prep.terminalProfile.terminalId)
                            preferences.setCradleMerchantId(prep.terminalProfile.merchantId)
                            preferences.setCradleMerchantName(prep.terminalProfile.merchantName)
                            cradleTerminalId = prep.terminalProfile.terminalId
                            cradleMerchantName = prep.terminalProfile.merchantName
                            keyExchangeState = KeyExchangeState.READY
                            keyExchangeMessage =
                                "Keys ready · TID ${prep.terminalProfile.terminalId}"
                            // Reload from the store and send a heartbeat while still holding
                            // the key-exchange lock.
                            refreshFromStore()
                            sendHeartbeatAsync()
                        } else {
                            // The prep result is still recorded above, but nothing is persisted;
                            // the state stays FAILED until a later retry returns a non-pending key
                            // and a token.
                            keyExchangeState = KeyExchangeState.FAILED
                            keyExchangeMessage =
                                "Keys provisioning on host — tap Retry Key Sync"
                        }
                    }
                    .onFailure { err ->
                        keyExchangeState = KeyExchangeState.FAILED
                        // Fallback order: the user-facing message of a CradleApiException, else a
                        // non-blank exception message, else a generic text. For example, an
                        // exception with a blank message shows "Key exchange failed".
                        keyExchangeMessage =
                            (err as? CradleApiException)?.userMessage
                                ?: err.message?.takeIf { it.isNotBlank() }
                                ?: "Key exchange failed"
                    }
            }
        }
    }

    /**
     * Zero-touch recovery: without an operator tap, re-runs the key exchange and, when the host
     * returns usable keys, makes Cradle the active processor, persists the bound terminal and
     * merchant, and hides the activation screen. Skipped when the SDK failed to initialise, the
     * partner is already activated, a probe is already running, or Cradle was deactivated manually.
     */
    private fun attemptZeroTouchRecovery() {
        // Unlike the startup sync, this path does not check keyExchangeState. A concurrent sync is
        // serialized by waiting on keyExchangeMutex instead.
        if (sdkInitFailure != null || partnerActivated || zeroTouchProbing ||
            preferences.cradleManuallyDeactivated
        ) return
        val id = tmsLab.getIdentity() ?: run {
            // The error is reported on the activation screen, and keyExchangeState is left as it
            // was.
            activationError = "Device identity unavailable — restart the app, then activate."
            return
        }
        val baseUrlSnapshot = cradleBaseUrl
        val serialOverride = paymentSerialOverride()
        val origin = paymentPrepOrigin(id)
        // This is set before launch, so repeated calls return at the zeroTouchProbing guard until
        // the finally block clears it.
        zeroTouchProbing = true

        viewModelScope.launch {
            try {
            keyExchangeMutex.withLock {
                val result = withContext(Dispatchers.IO) {
                    exchangeTerminalKeys(baseUrlSnapshot, id, serialOverride)
                }
                tmsLab.setHeadlessStatus(SoftPosEngine.status())
                // A failed exchange gives null here and updates nothing but the headless status;
                // no error message is shown for this path.
                result.getOrNull()?.let { prep ->
                    tmsLab.setPrepResult(prep.prepResult)
                    tmsLab.setPrepOrigin(origin)
                    if (prep.prepResult.cardKeyId != "pending" && !prep.prepResult.sessionToken.isNullOrBlank()) {
                        // Activation is written first (profile, active processor, activated flag)
                        // and then the terminal binding, so the stored processor and terminal
                        // agree once recovery completes.
                        tmsLab.updateProfile(TmsProfileType.CRADLE_STAGING, true)
                        preferences.setActiveProcessor("CRADLE")
                        preferences.cradleActivated = true
                        preferences.setCradleTerminalId(prep.terminalProfile.terminalId)
                        preferences.setCradleMerchantId(prep.terminalProfile.merchantId)
                        preferences.setCradleMerchantName(prep.terminalProfile.merchantName)
                        // The in-memory processor, binding and key state are mirrored so the UI
                        // reflects the recovery without waiting for refreshFromStore.
                        activeProcessor = ActiveProcessor.CRADLE
                        cradleTerminalId = prep.terminalProfile.terminalId
                        cradleMerchantName = prep.terminalProfile.merchantName
                        keyExchangeState = KeyExchangeState.READY
                        keyExchangeMessage =
                            "Keys ready · TID ${prep.terminalProfile.terminalId}"
                        // Hiding the activation screen and posting the banner happen only on
                        // usable keys. Otherwise the screen stays up for manual activation.
                        showActivationScreen = false
                        statusBanner = "Terminal auto-recovered (TID ${prep.terminalProfile.terminalId}) — fresh keys injected"
                        refreshFromStore()
                        sendHeartbeatAsync()
                    }
                }
            }
            } finally {
                // Disarm the probe guard on every exit path, including exceptions.
                zeroTouchProbing = false
            }
        }
    }

}
