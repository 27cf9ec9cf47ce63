/*
 * Holds the sale screen's observable state: which payment processor is active, the terminal and
 * merchant details for each processor, and the geofence status, all first loaded from
 * MerchantPreferences when the view model is built. Compose reads these values through
 * mutableStateOf holders, so any change redraws the UI. The two geofence actions run their GPS and
 * network work on Dispatchers.IO and publish results back on viewModelScope. Both actions share
 * the geofenceBusy flag, so only one of them can run at a time.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.CapturedGeoFix
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Used as the bearer token for relocation requests. If it is null or blank,
     * submitGeoRelocationRequest stops before doing any network work.
     */
    internal var remoteSessionToken: String? = null
    internal val preferences = MerchantPreferences(application)
    internal val tmsLab = TmsLabState()
    /**
     * Read from preferences once, at construction. The setter below changes only this Compose
     * state.
     */
    private val _activeProcessor = mutableStateOf(preferences.getActiveProcessor())

    var activeProcessor: ActiveProcessor
        get() = _activeProcessor.value
        set(value) { _activeProcessor.value = value }

    val managedActivated: Boolean get() = activeProcessor == ActiveProcessor.GWABS_MANAGED
    val cradleActivated: Boolean get() = activeProcessor == ActiveProcessor.CRADLE
    val teasyActivated: Boolean get() = activeProcessor == ActiveProcessor.TEASY
    /**
     * True for any chosen processor, so it covers the managed, CRADLE and TEASY cases together.
     */
    val partnerActivated: Boolean get() = activeProcessor != ActiveProcessor.NONE

    var managedInternalTid by mutableStateOf<String?>(preferences.managedInternalTid)
        private set
    var managedLogicalSerial by mutableStateOf<String?>(preferences.managedLogicalSerial)
        private set
    var managedMerchantName by mutableStateOf<String?>(preferences.managedMerchantName)
        private set
    var managedConnectorId by mutableStateOf<String?>(preferences.managedConnectorId)
        private set

    /**
     * Geofence values are copied from preferences only at construction. The public getters below
     * are read-only, so only code in this class can change them.
     */
    private val _geofenceEnabled = mutableStateOf(preferences.managedGeofenceEnabled)
    private val _geofenceRegistered = mutableStateOf(preferences.managedGeofenceRegistered)
    private val _geofenceRadiusMeters = mutableStateOf(preferences.managedGeofenceRadiusMeters)
    private val _geofenceRegisteredLat = mutableStateOf(preferences.managedGeofenceRegisteredLat)
    private val _geofenceRegisteredLng = mutableStateOf(preferences.managedGeofenceRegisteredLng)
    private val _geofenceRegisteredAddress = mutableStateOf(preferences.managedGeofenceRegisteredAddress)
    private val _geofenceRelocationPending = mutableStateOf(preferences.managedGeofenceRelocationPending)

    val geofenceEnabled: Boolean get() = _geofenceEnabled.value
    val geofenceRegistered: Boolean get() = _geofenceRegistered.value
    val geofenceRadiusMeters: Int get() = _geofenceRadiusMeters.value
    val geofenceRegisteredLat: Double? get() = _geofenceRegisteredLat.value
    val geofenceRegisteredLng: Double? get() = _geofenceRegisteredLng.value
    val geofenceRegisteredAddress: String? get() = _geofenceRegisteredAddress.value
    val geofenceRelocationPending: Boolean get() = _geofenceRelocationPending.value

    /**
     * Set from a background capture. Compose observes it, so UI showing coordinates updates when
     * it changes.
     */
    internal var lastCapturedGeoFix by mutableStateOf<CapturedGeoFix?>(null)
        private set

    var geofenceBusy by mutableStateOf(false)
        private set

    var geofenceMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Everything from here down has a private setter, so only this class can write these values.
     */
    internal var pendingPosCartSale by mutableStateOf<PendingPosCartSale?>(null)
        private set

    var posCartClearedNonce by mutableStateOf(0)
        private set

    var posCartStatusMessage by mutableStateOf<String?>(null)
        private set

    fun refreshDeviceGps() {
        val appCtx = getApplication<MerchantApp>()
        // The check returns early while either geofence action is running. This stops two
        // captures, or a capture and a relocation request, from overlapping.
        if (geofenceBusy) return
        geofenceBusy = true
        geofenceMessage = null
        viewModelScope.launch {
            try {
                // The capture runs on the IO dispatcher so the main thread is not blocked while
                // waiting for a location fix.
                val fix = withContext(Dispatchers.IO) { captureGeoFix(appCtx) }
                // Stored even when the fix is null or mock. This differs from
                // submitGeoRelocationRequest, which stores only a usable fix.
                lastCapturedGeoFix = fix
                geofenceMessage = when {
                    fix == null ->
                        "Location permission or GPS fix unavailable. Enable GPS and Fine Location permission."
                    fix.mock ->
                        "Mock GPS provider detected (${fix.provider}). Disable mock location apps."
                    else ->
                        "GPS fix captured (${fix.formattedLat()}, ${fix.formattedLng()} · ±${fix.accuracyMeters}m)"
                }
            } finally {
                // This runs on every exit, including exceptions, so the busy flag never stays set.
                geofenceBusy = false
            }
        }
    }

    fun submitGeoRelocationRequest(reason: String) {
        val appCtx = getApplication<MerchantApp>()
        val config = merchantLicenseConfig()
        // A missing config, missing URL or missing token each becomes an empty string, so the
        // blank check below covers all three.
        val baseUrl = config?.licensingBaseUrl?.trim().orEmpty()
        val token = remoteSessionToken?.trim().orEmpty()
        val trimmedReason = reason.trim()

        if (baseUrl.isBlank() || token.isBlank()) {
            geofenceMessage = "Sign in online first before submitting a geofence relocation request."
            return
        }
        // The length is checked after trimming. For example, "  ok  " trims to "ok", which has
        // length 2 and is rejected.
        if (trimmedReason.length < 4) {
            geofenceMessage = "Enter a brief reason (at least 4 characters) for relocation."
            return
        }
        // The busy check comes after validation, so a bad request still gets its validation
        // message while another action is running.
        if (geofenceBusy) return

        geofenceBusy = true
        geofenceMessage = null
        viewModelScope.launch {
            try {
                val fix = withContext(Dispatchers.IO) { captureGeoFix(appCtx) }
                // Returning from the launch block here still runs the finally block, which clears
                // geofenceBusy.
                if (fix == null) {
                    geofenceMessage =
                        "GPS fix unavailable. Enable device Location & Fine GPS permission first."
                    return@launch
                }
                if (fix.mock) {
                    geofenceMessage =
                        "Cannot submit relocation using a mock/spoofed GPS location."
                    return@launch
                }
                // A fix is stored only after it passes both the null check and the mock check.
                lastCapturedGeoFix = fix

                val result = withContext(Dispatchers.IO) {
                    postGeoRelocation(
                        baseUrl = baseUrl,
                        bearer = token,
                        fix = fix,
                        requestReason = trimmedReason,
                    )
                }
                // On success the pending flag is set in memory and the returned string becomes the
                // message shown to the user.
                result.onSuccess { id ->
                    _geofenceRelocationPending.value = true
                    geofenceMessage = id
                }
                result.onFailure { error ->
                    val apiErr = error as? ManagedSwitchApiException
                    geofenceMessage = apiErr?.userMessage ?: error.message
                        ?: "Relocation request failed."
                }
            } finally {
                geofenceBusy = false
            }
        }
    }

    /**
     * Always returns the same label, whichever processor is active.
     */
    fun managedConnectorLabel(): String {
        return "GWABS Switch"
    }

    /**
     * The when covers every ActiveProcessor value, so adding a new value makes this fail to
     * compile until a label is added.
     */
    fun getActiveProcessorLabel(): String = when (activeProcessor) {
        ActiveProcessor.GWABS_MANAGED -> "GWABS Switch"
        ActiveProcessor.CRADLE -> "Merchant Direct Switch"
        ActiveProcessor.TEASY -> "Agency Switch"
        ActiveProcessor.NONE -> "Pending Activation"
    }

    /**
     * Holds CRADLE and TEASY settings, loaded once from preferences like the managed values above.
     */
    private val _cradleTerminalId = mutableStateOf<String?>(preferences.cradleTerminalId)
    private val _cradleMerchantName = mutableStateOf<String?>(preferences.cradleMerchantName)
    private val _teasyBaseUrl = mutableStateOf<String?>(preferences.teasyBaseUrl)
    private val _teasyApiKey = mutableStateOf<String?>(preferences.teasyApiKey)
    private val _teasyTerminalId = mutableStateOf<String?>(preferences.teasyTerminalId)
    private val _teasyMerchantName = mutableStateOf<String?>(preferences.teasyMerchantName)
    private val _teasyRequirePin = mutableStateOf(preferences.teasyRequirePin)

    /**
     * Unlike the managed fields, these have public setters. The setters write only to Compose
     * state and do not write back to preferences.
     */
    var cradleTerminalId: String?
        get() = _cradleTerminalId.value
        set(value) { _cradleTerminalId.value = value }
    var cradleMerchantName: String?
        get() = _cradleMerchantName.value
        set(value) { _cradleMerchantName.value = value }
    var teasyBaseUrl: String?
        get() = _teasyBaseUrl.value
        set(value) { _teasyBaseUrl.value = value }
    var teasyApiKey: String?
        get() = _teasyApiKey.value
        set(value) { _teasyApiKey.value = value }
    var teasyTerminalId: String?
        get() = _teasyTerminalId.value
        set(value) { _teasyTerminalId.value = value }
    var teasyMerchantName: String?
        get() = _teasyMerchantName.value
        set(value) { _teasyMerchantName.value = value }
    var teasyRequirePin: Boolean
        get() = _teasyRequirePin.value
        set(value) { _teasyRequirePin.value = value }

    /**
     * For the managed processor this returns managedInternalTid. For NONE it returns null, which
     * callers should treat as not activated.
     */
    fun getActiveTerminalId(): String? = when (activeProcessor) {
        ActiveProcessor.GWABS_MANAGED -> managedInternalTid
        ActiveProcessor.CRADLE -> cradleTerminalId
        ActiveProcessor.TEASY -> teasyTerminalId
        ActiveProcessor.NONE -> null
    }

    /**
     * Unlike getActiveTerminalId, this reads preferences directly on every call and uses no cached
     * state, so it always reflects the stored value.
     */
    fun getActiveMerchantId(): String? = when (activeProcessor) {
        ActiveProcessor.GWABS_MANAGED -> preferences.managedMerchantId
        ActiveProcessor.CRADLE -> preferences.cradleMerchantId
        ActiveProcessor.TEASY -> preferences.teasyMerchantId
        ActiveProcessor.NONE -> null
    }

}
