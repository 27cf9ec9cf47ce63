/*
 * Holds the Compose-observable state for the TMS lab screen, seeded from MerchantPreferences and
 * SoftPosEngine at construction. Fields with private setters change only through the update
 * methods, which write both the state and the matching preference so the choice survives a
 * restart.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.merchant.tms.GwabsManagedSwitchAdapter
import ng.com.gwabs.merchant.tms.TeasyPartnerSampleAdapter
import ng.com.gwabs.merchant.tms.TmsPrepResult
import ng.com.gwabs.merchant.tms.TmsProfileType
import ng.com.gwabs.softpos.sdk.SoftPosEngine

/**
 * In-memory state & adapter triple for the TMS lab section.
 *
 * Reads identity from [SoftPosEngine]; available profiles are the
 * [TmsProfileType] entries without the managed and offline headless types.
 */
internal class TmsLabState(
    private val preferences: MerchantPreferences,
) {
    val cradleAdapter = CradleTmsSampleAdapter()
    val teasyAdapter = TeasyPartnerSampleAdapter()
    val managedAdapter = GwabsManagedSwitchAdapter()

    /**
     * The identity read is wrapped in runCatching, so a failure leaves identity null instead of
     * throwing during construction.
     */
    var identity by mutableStateOf(runCatching { SoftPosEngine.getDeviceIdentity() }.getOrNull())
        private set
    val availableProfiles: List<TmsProfileType> =
        TmsProfileType.entries.filter { it != TmsProfileType.GWABS_MANAGED && it != TmsProfileType.OFFLINE_HEADLESS }
    var headlessStatus by mutableStateOf(SoftPosEngine.status())
    /**
     * A stored profile name is restored only if it matches an entry still in availableProfiles; a
     * stored "GWABS_MANAGED", an unknown name or null falls back to CRADLE_STAGING.
     */
    var selectedProfile by mutableStateOf(
        TmsProfileType.entries.firstOrNull { it.name == preferences.tmsProfile && it in availableProfiles }
            ?: TmsProfileType.CRADLE_STAGING,
    )
        private set
    var labBaseUrl by mutableStateOf(preferences.tmsBaseUrl ?: preferences.cradleBaseUrl ?: "https://staging-tms.example")
        private set
    /**
     * This relies on identity being initialised above: a null or blank stored serial falls back to
     * the device serial, then to an empty string.
     */
    var cradleSerialText by mutableStateOf(preferences.tmsCradleSerial?.takeIf { it.isNotBlank() } ?: identity?.deviceSerial.orEmpty())
        private set
    var partnerKeyId by mutableStateOf("")
    var partnerSecret by mutableStateOf("")
    var terminalId by mutableStateOf("")
    var teasyTpkHex by mutableStateOf("")
    var teasyRequirePin by mutableStateOf(false)
    /**
     * A null or blank stored amount starts the field at "1000".
     */
    var amountNairaText by mutableStateOf(
        preferences.tmsAmountNaira?.takeIf { it.isNotBlank() } ?: "1000",
    )
        private set
    var prepResult by mutableStateOf<TmsPrepResult?>(null)
    /**
     * This plain field is not Compose state, so assigning it triggers no recomposition.
     */
    var prepOrigin: String? = null
    var stageMessage by mutableStateOf("Ready")
    var payloadSummary by mutableStateOf<String?>(null)
    var lastOfflineSummary by mutableStateOf<String?>(null)
    var lastTmsSummary by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var dispatching by mutableStateOf(false)
    var pendingCot by mutableStateOf<PendingCot?>(null)

    fun refreshIdentity() {
        // The previous identity is kept when the read throws or yields null.
        runCatching { SoftPosEngine.getDeviceIdentity() }.getOrNull()?.let { identity = it }
    }

    fun updateProfile(profile: TmsProfileType, preserveBaseUrl: Boolean = false) {
        selectedProfile = profile
        preferences.tmsProfile = profile.name
    }

    fun updateLabBaseUrl(value: String) {
        labBaseUrl = value
        preferences.tmsBaseUrl = value
    }

    fun updateCradleSerial(value: String) {
        cradleSerialText = value
        preferences.tmsCradleSerial = value
    }

    /** Strips non-digits + caps at 7 chars. */
    fun updateAmountNaira(value: String) {
        // For example, "1,250.00" becomes "125000" and "12345678" becomes "1234567".
        val filtered = value.filter { it.isDigit() }.take(7)
        amountNairaText = filtered
        preferences.tmsAmountNaira = filtered
    }
}
