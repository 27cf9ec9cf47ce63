/*
 * Connects the merchant UI to the SoftPOS engine and manages terminal activation, reset and
 * deactivation. When built, it initializes the engine once, or reads the engine's status if it is
 * already running, and records either that status in tmsLab or a failure message.
 * openActivationScreen checks the session and role, then copies the committed Cradle and Teasy
 * settings into editable drafts. The update methods bound and filter each draft and refresh the
 * session. resetTerminal and deactivateCradleTerminal run their role checks on Dispatchers.IO,
 * clear the stored state and finish with refreshFromStore; deactivation holds keyExchangeMutex
 * while it clears.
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
import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.softpos.sdk.SoftPosEngine

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = MerchantPreferences(getApplication())
    private val teasySecrets = TeasySecretStore(getApplication())
    internal val tmsLab = TmsLabState()
    /**
     * Null means the engine came up; otherwise this holds the thrown message or a fallback text.
     * Property initializers run in declaration order, so tmsLab must be declared above this one
     * for the headlessStatus write to work.
     */
    private val sdkInitFailure: String? = runCatching {
        if (SoftPosEngine.status().initialized) {
            SoftPosEngine.status()
        } else {
            SoftPosEngine.initialize(getApplication(), SoftPosConfig(enableWakeLock = false))
            // Simulator keys are injected only on the call that first initializes the engine,
            // never when it was already initialized.
            if (CradleBuildConfig.WRITE_KEYS_ON_INIT) {
                CradleTmsKeyInjector.injectCradleSimulatorKeys()
            }
            SoftPosEngine.status()
        }
    }.fold(onSuccess = { status ->
        tmsLab.headlessStatus = status
        null
    }, onFailure = { err ->
        err.message ?: "SoftPOS SDK failed to initialize"
    })

    /**
     * When non-null, this serial takes precedence over the identity serial when the activation
     * serial draft is seeded.
     */
    private var cradleSerialOverride: String? = null

    fun resetTerminal() {
        val actor = ensureActiveSession() ?: return
        // Reset does nothing while the engine failed to initialize.
        if (sdkInitFailure != null) {
            return
        }
        viewModelScope.launch {
            // The role check runs on the IO dispatcher, and its result is used back in
            // viewModelScope, where the banner is set.
            val allowed = withContext(Dispatchers.IO) { isResetAllowed(actor) }
            if (!allowed) {
                statusBanner = "Administrator role required to reset terminal."
                return@launch
            }
            withContext(Dispatchers.IO) {
                clearTerminalData()
            }
            // Reloads view state from storage so the UI matches the cleared data.
            refreshFromStore()
            statusBanner = "Terminal activation cleared."
        }
    }

    fun setActivationFeedback(msg: String) {
        // A new status message clears any earlier activationError, so both are never shown at
        // once.
        activationStatusMessage = msg
        activationError = null
    }

    // The base URL draft is not editable here; the input is ignored.
    fun updateActivationBaseUrlDraft(value: String) = Unit

    fun updateActivationSerialDraft(value: String) {
        if (activeCashier != null) touchSession()
        // Longer input is cut, so a 40-character paste keeps only its first 32 characters.
        activationSerialDraft = value.take(32)
    }

    fun openActivationScreen() {
        val actor = ensureActiveSession() ?: return
        if (isInFlight(state)) return
        // A remote session without the device-management role is refused before any local role
        // check runs.
        if (hasRemoteSession && !AccessPolicy.canManageDevices(remoteSessionRole)) {
            statusBanner = "Only the Business Owner can manage terminal activation."
            return
        }
        // An already activated partner needs an asynchronous admin check. Otherwise the screen
        // opens at once.
        if (partnerActivated) {
            viewModelScope.launch {
                val allowed = withContext(Dispatchers.IO) { isActivationAllowed(actor) }
                // If the session ended or changed during the IO check, the result is dropped.
                if (ensureActiveSession()?.id != actor.id) return@launch
                if (!allowed) {
                    statusBanner = "Administrator role required to open terminal activation."
                    return@launch
                }
                showActivationWithCommittedInputs()
            }
            return
        }
        showActivationWithCommittedInputs()
    }

    private fun showActivationWithCommittedInputs() {
        // Any processor other than TEASY, including NONE, seeds the draft as CRADLE.
        activationProcessorDraft = if (activeProcessor == ActiveProcessor.TEASY) {
            ActiveProcessor.TEASY
        } else {
            ActiveProcessor.CRADLE
        }
        activationBaseUrlDraft = cradleBaseUrl
        // Precedence is the override first, then the lab identity's device serial, then an empty
        // string.
        activationSerialDraft = cradleSerialOverride
            ?: tmsLab.identity?.deviceSerial
            ?: ""
        teasyBaseUrlDraft = teasyBaseUrl
        teasyTerminalIdDraft = teasyTerminalId ?: ""
        teasyMerchantIdDraft = preferences.teasyMerchantId ?: ""
        teasyMerchantNameDraft = teasyMerchantName ?: ""
        teasyApiKeyDraft = teasyApiKey
        teasyRequirePinDraft = teasyRequirePin
        // Secret and TPK fields always start blank. Only the presence flags below reveal whether
        // stored values exist.
        teasySecretDraft = ""
        teasyTpkHexDraft = ""
        val storedTeasy = teasySecrets.load()
        hasStoredTeasySecret = storedTeasy != null
        hasStoredTeasyTpk = !storedTeasy?.tpkHex.isNullOrBlank()
        // The loaded secret is wiped once both flags have been derived from it.
        storedTeasy?.wipe()
        activationError = null
        activationStatusMessage = null
        showActivationScreen = true
    }

    fun selectActivationProcessorDraft(processor: ActiveProcessor) {
        // NONE cannot be picked as a draft, and changes are ignored while activation is busy.
        if (processor == ActiveProcessor.NONE || activationBusy) return
        if (activeCashier != null) touchSession()
        activationProcessorDraft = processor
        activationError = null
        activationStatusMessage = null
    }

    fun updateTeasyBaseUrlDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasyBaseUrlDraft = value.take(200)
    }

    fun updateTeasyTerminalIdDraft(value: String) {
        if (activeCashier != null) touchSession()
        // For example " ab-12 cd " becomes "AB12CD". Locale.US keeps upper-casing independent of
        // the device language.
        teasyTerminalIdDraft = value
            .filter(Char::isLetterOrDigit)
            .uppercase(Locale.US)
            .take(16)
    }

    fun updateTeasyMerchantIdDraft(value: String) {
        if (activeCashier != null) touchSession()
        // Trimming happens before the 24-character cut, so spaces do not count toward the limit.
        teasyMerchantIdDraft = value.trim().take(24)
    }

    fun updateTeasyMerchantNameDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasyMerchantNameDraft = value.take(64)
    }

    fun updateTeasyApiKeyDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasyApiKeyDraft = value.trim().take(80)
    }

    fun updateTeasySecretDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasySecretDraft = value.take(256)
    }

    fun updateTeasyRequirePinDraft(enabled: Boolean) {
        if (activeCashier != null) touchSession()
        teasyRequirePinDraft = enabled
    }

    // Keeps only hex digits, at most 48 of them.
    fun updateTeasyTpkHexDraft(value: String) {
        if (activeCashier != null) touchSession()
        // For example "0x1F:zz" becomes "01F".
        teasyTpkHexDraft = value
            .filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
            .take(48)
    }

    fun closeActivationScreen() {
        // Secret drafts are blanked on close so they do not remain in memory for the next time the
        // screen opens.
        teasySecretDraft = ""
        teasyTpkHexDraft = ""
        showActivationScreen = false
    }

    fun deactivateCradleTerminal() {
        // Deactivation silently does nothing unless a partner is activated and no activation,
        // zero-touch probe or transaction is in progress.
        if (!partnerActivated || activationBusy || zeroTouchProbing || isInFlight(state)) return
        val actor = ensureActiveSession()
        if (actor == null) {
            activationError = "Sign in as an administrator to deactivate this terminal."
            return
        }
        viewModelScope.launch {
            val allowed = withContext(Dispatchers.IO) { isDeactivationAllowed(actor) }
            // Drops the result if the signed-in session changed while the role check was running.
            if (ensureActiveSession()?.id != actor.id) return@launch
            if (!allowed) {
                activationError = "Administrator role required to deactivate this terminal."
                return@launch
            }
            // Holding keyExchangeMutex keeps this clearing from interleaving with other code that
            // holds the same lock.
            keyExchangeMutex.withLock {
                // Both Cradle and Teasy settings, managed identifiers and the stored Teasy secret
                // are cleared, and the manual-deactivation flag is set.
                preferences.cradleManuallyDeactivated = true
                preferences.activeProcessor = ActiveProcessor.NONE.name
                preferences.cradleActivated = false
                preferences.cradleTerminalId = null
                preferences.cradleMerchantId = null
                preferences.cradleMerchantName = null
                preferences.teasyBaseUrl = null
                preferences.teasyApiKey = null
                preferences.teasyTerminalId = null
                preferences.teasyMerchantId = null
                preferences.teasyMerchantName = null
                preferences.teasyRequirePin = false
                preferences.managedInternalTid = null
                preferences.managedLogicalSerial = null
                preferences.managedMerchantId = null
                preferences.managedMerchantName = null
                preferences.managedConnectorId = null
                teasySecrets.clear()

                // The in-memory state, including geofence, key-exchange state and lab prep
                // results, is reset to match the cleared preferences.
                activeProcessor = ActiveProcessor.NONE
                managedInternalTid = null
                managedLogicalSerial = null
                managedMerchantName = null
                managedConnectorId = null
                geofenceRegistered = false
                geofenceRegisteredLat = null
                geofenceRegisteredLng = null
                geofenceRegisteredAddress = null
                geofenceRelocationPending = false
                geofenceMessage = null
                cradleTerminalId = null
                cradleMerchantName = null
                teasyBaseUrl = ""
                teasyApiKey = ""
                teasyTerminalId = null
                teasyMerchantName = null
                teasyRequirePin = false
                teasySecretDraft = ""
                teasyTpkHexDraft = ""
                hasStoredTeasySecret = false
                hasStoredTeasyTpk = false
                tmsLab.prepResult = null
                tmsLab.prepOrigin = null
                keyExchangeState = KeyExchangeState.IDLE
                keyExchangeMessage = null
                activationStatusMessage =
                    "Terminal deactivated. Activate Cradle or Teasy again when ready."
                activationError = null
                // The activation screen is shown again with the deactivation message.
                showActivationScreen = true
                SoftPosEngine.clearKeys()
                // Status is read after clearKeys so headlessStatus reflects the engine without
                // keys.
                tmsLab.headlessStatus = SoftPosEngine.status()
            }
            // Runs after the lock is released and reloads view state from the cleared store.
            refreshFromStore()
        }
    }

}
