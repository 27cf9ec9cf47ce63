/*
 * Starts terminal activation against Cradle TMS or the Teasy switch, keeps Teasy engine keys
 * loaded or re-verified, and creates or resets cashier operator PINs. Each public handler first
 * checks its drafts and the session on the calling thread. It then sets busy or sync flags and
 * launches a viewModelScope coroutine that hands the work to a flow function, passing this view
 * model along. activationBusy blocks a second activation, while keyExchangeState SYNCING and
 * keyExchangeMutex keep Teasy key checks from overlapping. Secret bytes and PIN arrays are
 * zero-filled on every early exit once they exist, and PIN arrays are also zeroed when the
 * launched work ends.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.softpos.sdk.SoftPosEngine

// This file holds one section of the SaleViewModel class: the handlers that start
// Cradle and Teasy activation, verify or load Teasy keys, and manage cashier operator
// PINs. The members below are declared in other sections of the class.
//
// val state: SaleState
// var activationBusy: Boolean
// val zeroTouchProbing: Boolean
// val partnerActivated: Boolean
// val teasyActivated: Boolean
// val teasyBaseUrl: String
// val teasyApiKey: String
// val teasyTerminalId: String?
// val teasyMerchantName: String?
// val teasyRequirePin: Boolean
// var keyExchangeState: KeyExchangeState
// val activationBaseUrlDraft: String
// val activationSerialDraft: String
// val teasyBaseUrlDraft: String
// val teasyTerminalIdDraft: String
// val teasyMerchantIdDraft: String
// val teasyMerchantNameDraft: String
// val teasyApiKeyDraft: String
// val teasySecretDraft: String
// val teasyRequirePinDraft: Boolean
// val teasyTpkHexDraft: String
// val keyExchangeMutex: Mutex
// fun ensureActiveSession(): CashierAccount?
// fun sendHeartbeatAsync()
// fun setActivationStatusMessage(message: String?)
// fun setActivationError(message: String?)
// fun setKeyExchangeMessage(message: String?)
class SaleViewModel(application: Application) : AndroidViewModel(application) {

    private val preferences: MerchantPreferences
    internal val tmsLab: TmsLabState
    private val teasySecrets: TeasySecretStore
    /**
     * When non-null, both activation handlers and the Teasy key loader return at once without any
     * message.
     */
    private val sdkInitFailure: String?

    fun activateWithCradle() {
        // Returns silently on re-entry: a failed SDK init, a running activation, zero-touch
        // probing or an in-flight sale all make a tap do nothing.
        if (sdkInitFailure != null || activationBusy || zeroTouchProbing || state.isInFlight) return
        val id = tmsLab.identity ?: run {
            setActivationError("Device identity unavailable — restart the app and try again.")
            return
        }
        val baseUrlDraft = activationBaseUrlDraft.trim()
        val serialDraft = activationSerialDraft.trim()
        // Plain HTTP is refused for Cradle in every build, while the Teasy handler allows it in
        // debug builds.
        activationInputError(baseUrlDraft, serialDraft, allowPlainHttp = false)?.let {
            setActivationError(it)
            return
        }
        // The typed serial only replaces the device serial in debug builds, and only when it is
        // non-empty and different. A draft equal to the device serial gives null, so the real
        // serial is used and no override is reported to the flow.
        val serialOverride = serialDraft.takeIf {
            BuildConfig.DEBUG && it.isNotEmpty() && it != id.deviceSerial
        }
        val effectiveSerial = serialOverride ?: id.deviceSerial
        // A first activation runs with no actor. Once the terminal is partner-activated,
        // refreshing or changing it needs a signed-in session, and the flow receives that account.
        val actor = if (partnerActivated) {
            ensureActiveSession() ?: run {
                setActivationError("Sign in as an administrator to refresh or change this terminal's activation.")
                return
            }
        } else {
            null
        }
        // The busy flag is set before launching, so a second tap arriving before the coroutine
        // starts is stopped by the guard above.
        activationBusy = true
        setActivationError(null)
        setActivationStatusMessage("Contacting Cradle TMS for key exchange...")
        viewModelScope.launch {
            activateWithCradleFlow(actor, this@SaleViewModel, baseUrlDraft, id, serialOverride, effectiveSerial)
        }
    }

    /** Validates the Teasy drafts and starts activation against the Teasy switch. */
    fun activateWithTeasy() {
        if (sdkInitFailure != null || activationBusy || zeroTouchProbing || state.isInFlight) return
        tmsLab.identity ?: run {
            setActivationError("Device identity unavailable — restart the app and try again.")
            return
        }
        val baseUrlDraft = teasyBaseUrlDraft.trim().trimEnd('/')
        activationInputError(baseUrlDraft, "", allowPlainHttp = BuildConfig.DEBUG)?.let {
            // The shared validator's field label is rewritten so the error names the Teasy field.
            setActivationError(it.replace("TMS Base URL", "Teasy Switch Base URL"))
            return
        }
        // The TID is uppercased before matching. For example, " t1234 " becomes "T1234" and
        // passes, while "T-12" fails on the hyphen.
        val tidDraft = teasyTerminalIdDraft.trim().uppercase(Locale.US)
        if (!Regex("^[A-Za-z0-9]{4,16}$").matches(tidDraft)) {
            setActivationError("Teasy Terminal ID (TID) must be 4 to 16 alphanumeric characters.")
            return
        }
        val apiKeyDraft = teasyApiKeyDraft.trim()
        if (apiKeyDraft.isEmpty()) {
            setActivationError("Teasy Partner API Key is required.")
            return
        }
        // A blank merchant ID defaults from the TID, so TID "T1234" gives "TEASY-T1234".
        val midDraft = teasyMerchantIdDraft.trim().ifBlank { "TEASY-$tidDraft" }
        val mNameDraft = teasyMerchantNameDraft.trim().ifBlank { "Teasy Partner SoftPOS" }
        val pinRequiredDraft = teasyRequirePinDraft

        val existingSecrets = teasySecrets.load()
        val typedSecret = teasySecretDraft.takeIf { it.isNotEmpty() }
        // A typed secret wins over the stored one. copyOf gives an array separate from the stored
        // object, which is wiped just below, before these bytes are used.
        val secretBytesToUse = when {
            typedSecret != null -> typedSecret.toByteArray(Charsets.UTF_8)
            existingSecrets != null -> existingSecrets.partnerSecretUtf8?.copyOf()
            else -> null
        }
        val typedTpk = teasyTpkHexDraft.trim()
        // A typed TPK wins over the stored one. A blank result becomes null, so the PIN-mode check
        // treats it as missing.
        val tpkToUse = (if (typedTpk.isNotBlank()) typedTpk else existingSecrets?.tpkHex)?.takeIf { it.isNotBlank() }
        existingSecrets?.wipe()

        // An empty draft already fell back to the stored secret, so this only fails when neither
        // source yields any bytes.
        if (secretBytesToUse == null || secretBytesToUse.isEmpty()) {
            setActivationError("Teasy Partner Secret is required.")
            return
        }

        // Validate TPK if PIN is required
        if (pinRequiredDraft) {
            if (tpkToUse == null) {
                secretBytesToUse.fill(0)
                setActivationError("Online PIN mode requires a valid 32 or 48 hex character 3DES TPK.")
                return
            }
            // The key must be exactly 32 or 48 hex characters, which is 16 or 24 bytes, a double-
            // or triple-length 3DES key. Any other length or a non-hex character is rejected.
            val tpkValid = Regex("^[0-9A-Fa-f]{32}$|^[0-9A-Fa-f]{48}$").matches(tpkToUse)
            if (!tpkValid) {
                secretBytesToUse.fill(0)
                setActivationError("Online PIN mode requires a valid 32 or 48 hex character 3DES TPK.")
                return
            }
        }

        // The same administrator rule as Cradle applies here. The secret is zeroed before
        // returning, because no flow will take it.
        val actor = if (partnerActivated) {
            ensureActiveSession() ?: run {
                secretBytesToUse.fill(0)
                setActivationError("Sign in as an administrator to update or switch this terminal's activation.")
                return
            }
        } else {
            null
        }
        activationBusy = true
        setActivationError(null)
        setActivationStatusMessage("Verifying Teasy switch & injecting keys...")
        // From here the secret array is handed to the flow, and this method does not zero it.
        viewModelScope.launch {
            activateWithTeasyFlow(
                actor = actor,
                vm = this@SaleViewModel,
                secretBytesToUse = secretBytesToUse,
                baseUrlDraft = baseUrlDraft,
                apiKeyDraft = apiKeyDraft,
                tidDraft = tidDraft,
                midDraft = midDraft,
                pinRequiredDraft = pinRequiredDraft,
                tpkToUse = tpkToUse,
                mNameDraft = mNameDraft
            )
        }
    }

    /** Re-verifies the Teasy switch with the stored configuration, without re-entering credentials. */
    fun verifyTeasyConnection() {
        // verifyEcho forces a round-trip to the switch even when the engine already reports loaded
        // keys and READY.
        ensureTeasyKeysLoaded(verifyEcho = true)
    }

    /**
     * Loads Teasy keys into the engine, or re-verifies the switch, from the stored configuration.
     * It snapshots that configuration, marks SYNCING, runs teasyKeyCheck on IO under
     * keyExchangeMutex, then records the engine status and sets READY or FAILED.
     */
    private fun ensureTeasyKeysLoaded(verifyEcho: Boolean) {
        if (sdkInitFailure != null) return
        if (!teasyActivated) return
        // Skipped during a sale or while another sync is running, so a call here never cancels or
        // doubles one.
        if (state.isInFlight || keyExchangeState == KeyExchangeState.SYNCING) return
        val status = SoftPosEngine.status()
        // The PIN key only counts when the stored configuration requires online PIN.
        val hasEngineKeys = status.terminalConfigured && status.cardKeyLoaded && (!teasyRequirePin || status.pinKeyLoaded)
        if (!verifyEcho && hasEngineKeys && keyExchangeState == KeyExchangeState.READY) return

        val baseUrlSnapshot = teasyBaseUrl
        val apiKeySnapshot = teasyApiKey
        val tidSnapshot = teasyTerminalId.orEmpty()
        val midSnapshot = preferences.teasyMerchantId.orEmpty()
        val mNameSnapshot = teasyMerchantName ?: "Teasy Partner SoftPOS"
        val pinSnapshot = teasyRequirePin

        // Incomplete configuration fails at once, without a network call.
        if (baseUrlSnapshot.isBlank() || apiKeySnapshot.isBlank() || tidSnapshot.isBlank()) {
            keyExchangeState = KeyExchangeState.FAILED
            setKeyExchangeMessage("Teasy configuration incomplete — open Activation")
            return
        }

        // SYNCING is set synchronously so that the guard above rejects further calls before the
        // coroutine starts.
        keyExchangeState = KeyExchangeState.SYNCING
        setKeyExchangeMessage(if (verifyEcho) "Verifying Teasy switch…" else "Loading Teasy keys…")

        viewModelScope.launch {
            keyExchangeMutex.withLock {
                // Network work runs on the IO dispatcher. It returns a Result that is handled back
                // in the launched coroutine.
                val result = withContext(Dispatchers.IO) {
                    teasyKeyCheck(
                        vm = this@SaleViewModel,
                        verifyEcho = verifyEcho,
                        baseUrlSnapshot = baseUrlSnapshot,
                        apiKeySnapshot = apiKeySnapshot,
                        tidSnapshot = tidSnapshot,
                        midSnapshot = midSnapshot,
                        pinSnapshot = pinSnapshot,
                        mNameSnapshot = mNameSnapshot
                    )
                }
                // The engine status is refreshed after both success and failure, so the lab view
                // shows what actually got loaded.
                tmsLab.headlessStatus = SoftPosEngine.status()
                result.onSuccess { result ->
                    tmsLab.prepResult = result
                    tmsLab.prepOrigin = null
                    keyExchangeState = KeyExchangeState.READY
                    setKeyExchangeMessage("Teasy Ready · TID $tidSnapshot")
                    if (verifyEcho) {
                        // A heartbeat is only sent after an explicit verification, not after a
                        // routine key load.
                        sendHeartbeatAsync()
                    }
                }.onFailure { err ->
                    keyExchangeState = KeyExchangeState.FAILED
                    // The message is chosen in this order: the API exception's user message, then
                    // any non-blank error message, then a fixed fallback.
                    val message = (err as? TeasyApiException)?.userMessage
                        ?: err.message?.takeIf { it.isNotBlank() }
                        ?: "Teasy switch check failed"
                    setKeyExchangeMessage(message)
                }
            }
        }
    }

    // --- Cashier operator PIN management.
    // These callbacks only carry a human-readable status line back to UI;
    // the PIN array is wiped once the work completes.

    /** Creates an operator account and reports a status line via [onResult]. */
    fun createOperator(
        name: String,
        role: CashierRole,
        pin: CharArray,
        onResult: (String) -> Unit
    ) {
        // The PIN is wiped even when there is no session, because no flow will receive it.
        val actor = ensureActiveSession()
        if (actor == null) {
            pin.fill('\u0000')
            onResult("Session expired. Sign in again.")
            return
        }
        viewModelScope.launch {
            // invokeOnCompletion also runs on cancellation, so the PIN is zeroed however the
            // coroutine ends.
            createOperatorFlow(pin, this@SaleViewModel, actor, name, role, onResult)
        }.invokeOnCompletion { pin.fill('\u0000') }
    }

    /** Resets the PIN of an existing operator and reports a status line via [onResult]. */
    fun resetOperatorPin(
        targetId: String,
        newPin: CharArray,
        onResult: (String) -> Unit
    ) {
        // Mirrors createOperator: without a session the new PIN is zeroed at once and the expiry
        // message is reported.
        val actor = ensureActiveSession()
        if (actor == null) {
            newPin.fill('\u0000')
            onResult("Session expired. Sign in again.")
            return
        }
        viewModelScope.launch {
            // The reset runs in viewModelScope, and the PIN array is cleared only after the flow
            // has finished with it.
            resetOperatorPinFlow(newPin, this@SaleViewModel, actor, targetId, onResult)
        }.invokeOnCompletion { newPin.fill('\u0000') }
    }

}
