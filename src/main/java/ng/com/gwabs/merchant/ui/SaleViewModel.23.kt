/*
 * Syncs managed-terminal keys for the sale screen. syncManagedTerminalKeys uses the session token
 * and the SoftPosEngine status to choose one path: report the keys as ready, ask the merchant to
 * sign in, or run a bootstrap against the licensing base URL. The bootstrap runs under a mutex and
 * calls ManagedTerminalBootstrapper on the IO dispatcher. On success it replaces any cradle or
 * Teasy setup with the managed terminal's identity and geofence data, both in MerchantPreferences
 * and in this view model's fields. Every path reports its outcome through keyExchangeState,
 * keyExchangeMessage and statusBanner.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException
import ng.com.gwabs.softpos.sdk.SoftPosEngine

internal class SaleViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = MerchantPreferences(application)
    private val tmsLab = TmsLabState(application)
    private val teasySecrets = TeasySecretStore(application)

    /**
     * Read once at construction, so a non-null value turns off key sync for the whole life of this
     * view model.
     */
    private val sdkInitFailure = merchantApp().sdkInitFailure
    /**
     * Serializes bootstraps so two launched syncs cannot interleave their rewrites of preferences
     * and state.
     */
    private val keyExchangeMutex = Mutex()

    fun syncManagedTerminalKeys(force: Boolean) {
        if (sdkInitFailure != null) return
        // Does nothing while isInFlight(state) holds or a sync is already running.
        if (isInFlight(state) || keyExchangeState == KeyExchangeState.SYNCING) return
        viewModelScope.launch {
            val token = ensureRemoteSessionToken()
            // Without a token there is no network call, and the result comes only from the keys
            // already loaded on the device.
            if (token.isNullOrBlank()) {
                val status = SoftPosEngine.status()
                if (status.terminalConfigured && status.cardKeyLoaded && status.pinKeyLoaded) {
                    keyExchangeState = KeyExchangeState.READY
                    keyExchangeMessage = "Terminal keys ready on device · ${managedInternalTid ?: "—"}"
                    statusBanner = "Terminal keys ready on device."
                } else {
                    keyExchangeState = KeyExchangeState.FAILED
                    keyExchangeMessage = "Sign in with merchant email to sync terminal keys."
                    statusBanner = "Sign in with your merchant email & password to sync terminal keys."
                }
                return@launch
            }

            val status = SoftPosEngine.status()
            // An unforced call returns early only if the terminal is activated, already READY, and
            // all three engine flags are set; force=true always re-bootstraps.
            if (
                !force &&
                managedActivated &&
                keyExchangeState == KeyExchangeState.READY &&
                status.terminalConfigured &&
                status.cardKeyLoaded &&
                status.pinKeyLoaded
            ) {
                statusBanner = "Keys ready · ${managedInternalTid ?: "—"} (${managedConnectorLabel()})"
                return@launch
            }

            keyExchangeState = KeyExchangeState.SYNCING
            keyExchangeMessage = "Syncing terminal keys from GWABS Switch…"
            val ok = bootstrapManagedTerminal(token)
            if (ok) {
                statusBanner = "Keys ready · ${managedInternalTid ?: "—"} (${managedConnectorLabel()})"
            } else {
                // On failure, keyExchangeMessage holds the text set by the bootstrap's failure
                // handler or its not-ready branch, so the banner shows that text.
                statusBanner = keyExchangeMessage ?: "Unable to sync terminal keys. Check connectivity or sign in."
            }
        }
    }

    private suspend fun bootstrapManagedTerminal(sessionToken: String): Boolean {
        if (sdkInitFailure != null) return false
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl?.trim().orEmpty()
        if (baseUrl.isBlank() || sessionToken.isBlank()) return false
        // A failed Result updates state in onFailure and then turns into false through
        // getOrDefault.
        return keyExchangeMutex.withLock {
            bootstrapManagedTerminalLocked(baseUrl, sessionToken).onFailure { error ->
                keyExchangeState = KeyExchangeState.FAILED
                // The message comes from the ManagedSwitchApiException userMessage first, then
                // from a non-blank exception message, then from the fixed fallback.
                keyExchangeMessage = (error as? ManagedSwitchApiException)?.userMessage
                    ?: error.message?.takeIf { it.isNotBlank() }
                    ?: "Switch key bootstrap failed"
            }.getOrDefault(false)
        }
    }

    private suspend fun bootstrapManagedTerminalLocked(
        baseUrl: String,
        sessionToken: String,
    ): Result<Boolean> {
        keyExchangeState = KeyExchangeState.SYNCING
        // The bootstrap call runs on the IO dispatcher, not on the caller's dispatcher.
        val res = withContext(Dispatchers.IO) {
            ManagedTerminalBootstrapper.bootstrap(baseUrl, sessionToken)
        }
        val engineStatus = SoftPosEngine.status()
        // The engine status goes to tmsLab before the failure check, so it is recorded even when
        // the bootstrap failed.
        tmsLab.setHeadlessStatus(engineStatus)
        res.exceptionOrNull()?.let { return Result.failure(it) }
        val boot = res.getOrThrow()

        // Selecting the managed processor wipes every cradle and Teasy setting, so only the
        // managed configuration is left.
        preferences.activeProcessor = "GWABS_MANAGED"
        preferences.cradleActivated = false
        preferences.cradleManuallyDeactivated = false
        preferences.cradleTerminalId = null
        preferences.cradleMerchantId = null
        preferences.cradleMerchantName = null
        preferences.teasyBaseUrl = null
        preferences.teasyApiKey = null
        preferences.teasyTerminalId = null
        preferences.teasyMerchantId = null
        preferences.teasyMerchantName = null
        preferences.teasyRequirePin = false

        preferences.managedInternalTid = boot.internalTid
        preferences.managedLogicalSerial = boot.logicalSerial
        preferences.managedMerchantId = boot.merchantId
        preferences.managedMerchantName = boot.merchantName
        preferences.managedConnectorId = boot.preferredConnectorId
        // Clears stored Teasy secrets, their flags and their unsaved drafts together, so the UI
        // shows no secret once the store is empty.
        teasySecrets.clear()
        hasStoredTeasySecret = false
        hasStoredTeasyTpk = false
        teasySecretDraft = ""
        teasyTpkHexDraft = ""

        cradleTerminalId = null
        cradleMerchantName = null
        teasyBaseUrl = ""
        teasyApiKey = ""
        teasyTerminalId = null
        teasyMerchantName = null
        teasyRequirePin = false

        activeProcessor = ActiveProcessor.GWABS_MANAGED
        managedInternalTid = boot.internalTid
        managedLogicalSerial = boot.logicalSerial
        managedMerchantName = boot.merchantName
        managedConnectorId = boot.preferredConnectorId
        geofenceEnabled = boot.geofenceEnabled
        geofenceRegistered = boot.geofenceRegistered
        geofenceRadiusMeters = boot.geofenceRadiusMeters
        geofenceRegisteredLat = boot.registeredLatitude
        geofenceRegisteredLng = boot.registeredLongitude
        geofenceRegisteredAddress = boot.registeredAddress
        geofenceRelocationPending = boot.geoRelocationPending
        // Readiness needs both the server and the engine. For example, boot.ready=true with
        // pinKeyLoaded=false gives FAILED with "Terminal refresh needed" when boot.message is
        // blank.
        val ready = boot.ready &&
            engineStatus.terminalConfigured &&
            engineStatus.cardKeyLoaded &&
            engineStatus.pinKeyLoaded
        if (ready) {
            keyExchangeState = KeyExchangeState.READY
            keyExchangeMessage = boot.message.ifBlank { "Terminal Ready" }
            showActivationScreen = false
        } else {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = boot.message.ifBlank { "Terminal refresh needed" }
        }
        // Runs after all preferences are written, so the reload sees the managed values.
        refreshFromStore()
        // Result.success(false) means the bootstrap came back but the terminal is not ready, and
        // the caller gets false.
        return Result.success(ready)
    }

}
