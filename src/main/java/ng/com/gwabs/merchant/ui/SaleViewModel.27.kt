/*
 * Runs the merchant's server-backed account actions: bootstrap refresh, profile edits, facial
 * liveness, sub-account sweeps, the AI studio section and per-merchant or per-device service
 * toggles. Each public action reads the licensing base URL and the session token, sets a busy
 * flag, and calls the server on Dispatchers.IO inside viewModelScope. When the response comes
 * back, it compares a saved copy of walletSessionGeneration with the current value, so a reply
 * that arrives after the generation changes is never applied. Successful replies update the
 * bootstrap snapshot or service state, and several then trigger a follow-up refresh.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.liveness.LivenessBridge
import ng.com.gwabs.merchant.liveness.LivenessConfig
import ng.com.gwabs.merchant.liveness.LivenessResult
import ng.com.gwabs.merchant.tms.livenessCommerceCall
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantBootstrapSnapshot
import ng.com.gwabs.merchant.tms.SubAccountTransferOutcome
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.SoftPosPartnershipType
import ng.com.gwabs.softpos.sdk.SoftPosServiceCapability

/**
 * Shared state lives in the fields below. tmsLab is read by refreshBootstrapInternal and both
 * liveness launch paths, so it must be initialized before they run, or the lateinit access throws.
 */
class SaleViewModel(application: Application) : AndroidViewModel(application) {
    // Session
    var remoteSessionToken: String? = null
    /**
     * Each request copies this value before it starts and compares it again after the network
     * call; a mismatch means the result is stale.
     */
    var walletSessionGeneration: Long = 0L

    private lateinit var tmsLab: TmsLabState
    lateinit var preferences: MerchantPreferences

    /**
     * The key fingerprint may be null when tmsLab has no identity, and it is passed through as
     * null. The generation check happens only after the IO call returns.
     */
    private suspend fun refreshBootstrapInternal(base: String, token: String, gen: Long) {
        val fp = tmsLab.identity?.keyFingerprintSha256
        val api = withContext(Dispatchers.IO) { fetchBootstrapResult(base, token, fp) }
        when (api) {
            is CommerceApiResult.Ok -> {
                // A stale generation drops the whole Ok result, so the snapshot, the PIN flag and
                // the SDK entitlements stay together and are never partly updated.
                if (gen != walletSessionGeneration) return
                setBootstrapSnapshot(api.data)
                setPinConfigured(api.data.pinConfigured)
                // The PIN flag is set in state first and then persisted through preferences, both
                // from the same snapshot value.
                preferences.setTransactionPinConfigured(api.data.pinConfigured)
                syncSdkEntitlementsFromBootstrap(api.data)
            }
            is CommerceApiResult.Error -> { /* A failed bootstrap refresh is ignored. */ }
        }
    }

    /**
     * Turns the server's role string and service codes into the SoftPosEngine's partnership type
     * and capability set.
     */
    private fun syncSdkEntitlementsFromBootstrap(snap: MerchantBootstrapSnapshot) {
        // Matching ignores case, and Locale.US keeps the upper-casing free of locale-specific
        // letter rules. Any role other than HYBRID or AGENT, including an empty one, falls back to
        // DIRECT_MERCHANT.
        val partnership = when (snap.accountModeRole.uppercase(Locale.US)) {
            "HYBRID" -> SoftPosPartnershipType.HYBRID_MERCHANT_AGENT
            "AGENT" -> SoftPosPartnershipType.AGENCY_AGENT
            else -> SoftPosPartnershipType.DIRECT_MERCHANT
        }
        // Unknown codes are dropped, and aliases point to the same capability. For example,
        // ["balance_enquiry", "TRANSFER_IN", "STOREFRONT", "SOCIAL_STOREFRONT", "foo"] becomes
        // {CARD_BALANCE_ENQUIRY, PAY_BY_TRANSFER, SOCIAL_STOREFRONT}. If nothing matches, null is
        // passed instead of an empty set.
        val caps = snap.enabledServices.mapNotNull { code ->
            when (code.uppercase(Locale.US)) {
                "CARD_PURCHASE" -> SoftPosServiceCapability.CARD_PURCHASE
                "BILL_PAYMENT" -> SoftPosServiceCapability.BILL_PAYMENT
                "SUB_WALLET_SWEEP" -> SoftPosServiceCapability.SUB_WALLET_SWEEP
                "CARD_BALANCE_ENQUIRY", "BALANCE_ENQUIRY" -> SoftPosServiceCapability.CARD_BALANCE_ENQUIRY
                "PAY_BY_TRANSFER", "TRANSFER_IN" -> SoftPosServiceCapability.PAY_BY_TRANSFER
                "AGENCY_BANKING", "AGENCY_CASHOUT" -> SoftPosServiceCapability.AGENCY_CASHOUT
                "POS_PRO" -> SoftPosServiceCapability.POS_PRO
                "SOCIAL_STOREFRONT", "STOREFRONT" -> SoftPosServiceCapability.SOCIAL_STOREFRONT
                "LIVENESS_KYC" -> SoftPosServiceCapability.LIVENESS_KYC
                "INVOICING_CRM" -> SoftPosServiceCapability.INVOICING_CRM
                "AI_MARKETING_STUDIO", "AI_STUDIO" -> SoftPosServiceCapability.AI_MARKETING_STUDIO
                else -> null
            }
        }.toSet().ifEmpty { null }
        // Any exception from the engine is swallowed, so a failed entitlement sync never stops the
        // bootstrap refresh.
        runCatching { SoftPosEngine.setServiceEntitlements(partnership, caps) }
    }

    fun updateMerchantProfile(
        entityClass: String?,
        accountModeRole: String?,
        businessCategory: String?,
        bvn: String?,
        nin: String?,
        cacNumber: String?,
        tin: String?,
        businessAddress: String?,
        stateCode: String?,
    ) {
        // A missing token or a blank base URL returns before the busy flag is set, so the UI is
        // left unchanged.
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        val gen = walletSessionGeneration
        // The busy flag is set and any old message cleared before launching, so the screen shows
        // progress for the whole patch-then-probe sequence.
        setProfileBusy(true)
        setProfileMessage(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                patchBootstrapProfileResult(
                    base,
                    token,
                    MerchantBootstrapProfilePatch(
                        entityClass = entityClass,
                        accountModeRole = accountModeRole,
                        businessCategory = businessCategory,
                        bvn = bvn,
                        nin = nin,
                        cacNumber = cacNumber,
                        tin = tin,
                        businessAddress = businessAddress,
                        stateCode = stateCode,
                    ),
                )
            }
            // The generation is compared after the IO patch, and a stale reply is not applied.
            if (gen != walletSessionGeneration) return@launch
            when (api) {
                is CommerceApiResult.Ok -> {
                    setBootstrapSnapshot(api.data)
                    // The success text is a fixed string, not read from the response.
                    setProfileMessage("Profile saved. eKYC check passed for this account type.")
                    // Re-probe entitlement after the profile changes.
                    runBootstrapProbeInternal(base, token, gen)
                }
                is CommerceApiResult.Error -> setProfileMessage(api.message)
            }
            // The busy flag is cleared only after both the snapshot update and the entitlement
            // probe have run on the success path.
            setProfileBusy(false)
        }
    }

    fun launchInAppLivenessCheck(activity: Activity) {
        // The nonce is "lv_" plus the first 16 hex characters of a random UUID with the dashes
        // removed. For example, 123e4567-e89b-12d3-… gives "lv_123e4567e89b12d3".
        val nonce = "lv_" + UUID.randomUUID().toString().replace("-", "").take(16)
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        // The session and generation are read here, but only submitLivenessVerification uses a
        // generation for its own request.
        val session = remoteSessionToken
        val sessionGen = walletSessionGeneration
        setLivenessBusy(true)
        setLivenessStatusMessage("Preparing active facial verification…")
        // With no base URL or session, the SDK still launches. A passing result then goes to
        // submitLivenessVerification, which reports the sign-in message when the token is null.
        if (base.isBlank() || session.isNullOrBlank()) {
            launchLivenessSdk(activity = activity, config = LivenessConfig(nonce))
            return
        }
        viewModelScope.launch {
            // runCatching reports exceptions thrown while starting the liveness session through
            // the status message, and clears the busy flag.
            runCatching {
                setLivenessBusy(true)
                setLivenessStatusMessage("Follow on-screen facial cues…")
                // When the device serial is missing or blank, the fixed "GW-UNINIT" value is sent
                // instead.
                LivenessBridge.launch(
                    activity = activity,
                    config = LivenessConfig(nonce),
                    deviceSerialForNonce = tmsLab.identity?.deviceSerial?.takeIf { it.isNotBlank() } ?: "GW-UNINIT",
                ) { result ->
                    if (!result.passed) {
                        // On a failed check, the SDK's own error text is shown if there is one;
                        // otherwise a generic lighting hint is shown.
                        setLivenessBusy(false)
                        setLivenessStatusMessage(
                            result.errorMessage ?: "Facial liveness check did not pass. Try again in good lighting.",
                        )
                        return@launch
                    }
                    // Only a passing result is sent to the server.
                    submitLivenessVerification(result)
                }
            }.onFailure { e ->
                setLivenessBusy(false)
                setLivenessStatusMessage(e.message ?: "Liveness session failed.")
            }
        }
    }

    /**
     * This is the direct launch used when there is no server context. Its callback matches the
     * coroutine path, but without exception handling around the launch.
     */
    private fun launchLivenessSdk(activity: Activity, config: LivenessConfig) {
        setLivenessStatusMessage("Follow on-screen facial cues…")
        LivenessBridge.launch(
            activity = activity,
            config = config,
            deviceSerialForNonce = tmsLab.identity?.deviceSerial?.takeIf { it.isNotBlank() } ?: "GW-UNINIT",
        ) { result ->
            if (!result.passed) {
                setLivenessBusy(false)
                setLivenessStatusMessage(
                    result.errorMessage ?: "Facial liveness check did not pass. Try again in good lighting.",
                )
                return@launch
            }
            submitLivenessVerification(result)
        }
    }

    fun submitLivenessVerification(result: LivenessResult) {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        // With no token, the busy flag set by the launch is cleared, so the UI does not stay stuck
        // on a progress indicator.
        val token = remoteSessionToken ?: run {
            setLivenessBusy(false)
            setLivenessStatusMessage("Sign in to submit facial liveness verification.")
            return
        }
        val gen = walletSessionGeneration
        setLivenessBusy(true)
        setLivenessStatusMessage("Submitting verified facial proof…")
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                livenessCommerceCall(result, base, token)
            }
            // A stale reply clears the busy flag but leaves the status message as it is.
            if (gen != walletSessionGeneration) {
                setLivenessBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    setLivenessBusy(false)
                    // A blank server message is replaced with a generic confirmation.
                    setLivenessStatusMessage(
                        api.data.message.ifBlank { "Liveness verification submitted." },
                    )
                    // After a successful submission, the entitlement probe runs again with the
                    // same generation, so verification can change what the merchant may use.
                    runBootstrapProbeInternal(base, token, gen)
                }
                is CommerceApiResult.Error -> {
                    setLivenessBusy(false)
                    setLivenessStatusMessage(api.message)
                }
            }
        }
    }

    /**
     * amountMinor, transactionPin and password are all optional and are passed as-is to the sweep
     * call. onSuccess runs only for an Ok reply in the current generation.
     */
    fun sweepSubAccount(
        subAccountId: String,
        amountMinor: Long? = null,
        transactionPin: String? = null,
        password: String? = null,
        onSuccess: ((SubAccountTransferOutcome) -> Unit)? = null,
    ) {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                sweepSubAccountNow(
                    base,
                    token,
                    subAccountId,
                    amountMinor,
                    transactionPin,
                    password,
                )
            }
            // Stale replies only clear the busy flag: no error is shown and onSuccess is not
            // called.
            if (gen != walletSessionGeneration) {
                setWalletBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    setWalletBusy(false)
                    onSuccess?.invoke(api.data)
                }
                is CommerceApiResult.Error -> {
                    setWalletBusy(false)
                    setWalletError(api.message)
                }
            }
        }
    }

    /**
     * Null arguments are sent through unchanged to patchSubAccountSweepConfig.
     */
    fun updateSubAccountSweepConfig(
        subAccountId: String,
        sweepMode: String?,
        sweepThresholdMinor: Long?,
        enabledServices: Set<String>?,
        deviceTransactionPin: String?,
    ) {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                patchSubAccountSweepConfig(
                    licensingBaseUrl = base,
                    sessionToken = token,
                    subAccountId = subAccountId,
                    sweepMode = sweepMode,
                    sweepThresholdMinor = sweepThresholdMinor,
                    enabledServices = enabledServices,
                    deviceTransactionPin = deviceTransactionPin,
                )
            }
            if (gen != walletSessionGeneration) {
                setWalletBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    val d = api.data
                    // Only operationalSubAccount and summary are replaced, and every other
                    // snapshot field is copied from the current snapshot. When no snapshot exists
                    // yet, the coroutine returns at this point.
                    setBootstrapSnapshot(
                        bootstrapSnapshot?.copy(
                            operationalSubAccount = d.operationalSubAccount,
                            summary = d.summary,
                        ) ?: return@launch,
                    )
                    setWalletBusy(false)
                }
                is CommerceApiResult.Error -> {
                    setWalletBusy(false)
                    setWalletError(api.message)
                }
            }
        }
    }

    /**
     * Fetches the marketing studio data and places it in the existing bootstrap snapshot.
     */
    fun refreshAiStudio() {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setAiStudioBusy(true)
        setAiStudioError(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) { fetchMarketingStudioResult(base, token) }
            if (gen != walletSessionGeneration) {
                setAiStudioBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    // Only the marketingStudio field is replaced, and every other snapshot field
                    // is copied from the current snapshot. When there is no snapshot, the
                    // coroutine returns at this point.
                    setBootstrapSnapshot(
                        bootstrapSnapshot?.copy(marketingStudio = api.data) ?: return@launch,
                    )
                    setAiStudioBusy(false)
                }
                is CommerceApiResult.Error -> {
                    setAiStudioBusy(false)
                    setAiStudioError(api.message)
                }
            }
        }
    }

    /**
     * Clears both the error and the banner. The save and apply actions clear them themselves
     * before each request.
     */
    fun clearMerchantServicesMessages() {
        setMerchantServicesError(null)
        setMerchantServicesBanner(null)
    }

    fun refreshMerchantServices() {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setMerchantServicesBusy(true)
        // The banner is not cleared here, so a banner set by a save action stays visible through
        // the refresh that follows it.
        setMerchantServicesError(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) { fetchMerchantServicesResult(base, token) }
            if (gen != walletSessionGeneration) {
                setMerchantServicesBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    // The state is assigned directly, not through a setter, and the busy flag is
                    // cleared after it.
                    merchantServicesState = api.data
                    setMerchantServicesBusy(false)
                }
                is CommerceApiResult.Error -> {
                    setMerchantServicesBusy(false)
                    setMerchantServicesError(api.message)
                }
            }
        }
    }

    fun saveMerchantBusinessServices(enabledServices: Set<String>) {
        // The role check runs before any session or network check, so a user who is not the owner
        // always sees this error, even when signed out.
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            setMerchantServicesError("Only the Merchant Owner can manage services across devices.")
            return
        }
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setMerchantServicesBusy(true)
        setMerchantServicesError(null)
        setMerchantServicesBanner(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                patchMerchantBusinessServices(base, token, enabledServices)
            }
            if (gen != walletSessionGeneration) {
                setMerchantServicesBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    // The busy flag stays set here because refreshMerchantServices, called below,
                    // clears it when it finishes.
                    setMerchantServicesBanner(api.data.message)
                    // Any failure in revalidating entitlements is swallowed, so the refresh below
                    // always runs.
                    runCatching {
                        getApplication<GwabsMerchantApp>().validateMerchantEntitlementAccess()
                    }
                    refreshMerchantServices()
                }
                is CommerceApiResult.Error -> {
                    setMerchantServicesBusy(false)
                    setMerchantServicesError(api.message)
                }
            }
        }
    }

    /**
     * Works like saveMerchantBusinessServices, but the patch is for the single device identified
     * by deviceKey.
     */
    fun saveMerchantDeviceServices(deviceKey: String, enabledServices: Set<String>) {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            setMerchantServicesError("Only the Merchant Owner can manage device services.")
            return
        }
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setMerchantServicesBusy(true)
        setMerchantServicesError(null)
        setMerchantServicesBanner(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                patchMerchantDeviceServices(base, token, deviceKey, enabledServices)
            }
            if (gen != walletSessionGeneration) {
                setMerchantServicesBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    setMerchantServicesBanner(api.data.message)
                    runCatching {
                        getApplication<GwabsMerchantApp>().validateMerchantEntitlementAccess()
                    }
                    refreshMerchantServices()
                }
                is CommerceApiResult.Error -> {
                    setMerchantServicesBusy(false)
                    setMerchantServicesError(api.message)
                }
            }
        }
    }

    /**
     * Uses the same owner check and banner-then-refresh sequence as the save actions.
     */
    fun applyMerchantServicesToAllDevices() {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            setMerchantServicesError("Only the Merchant Owner can apply services across all devices.")
            return
        }
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        setMerchantServicesBusy(true)
        setMerchantServicesError(null)
        setMerchantServicesBanner(null)
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                // This two-argument call resolves to a different function that takes the base URL
                // and token. It is not a recursive call to this zero-argument method.
                applyMerchantServicesToAllDevices(base, token)
            }
            if (gen != walletSessionGeneration) {
                setMerchantServicesBusy(false)
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    // A blank server message is replaced with a fixed confirmation.
                    setMerchantServicesBanner(
                        api.data.message.ifBlank {
                            "Applied merchant business services to every device."
                        },
                    )
                    runCatching {
                        getApplication<GwabsMerchantApp>().validateMerchantEntitlementAccess()
                    }
                    refreshMerchantServices()
                }
                is CommerceApiResult.Error -> {
                    setMerchantServicesBusy(false)
                    setMerchantServicesError(api.message)
                }
            }
        }
    }

}
