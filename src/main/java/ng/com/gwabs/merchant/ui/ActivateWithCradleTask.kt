/*
 * Makes one Cradle activation attempt for the sale screen. It runs an optional permission check,
 * then device prep under the key-exchange lock, and then either saves the activated terminal or
 * reports why the attempt failed. The permission check and the network prep run on the IO
 * dispatcher, and the model's state is written from the calling context. When prep succeeds with
 * ready keys, both the preferences and the view model's copies are updated, so the next launch and
 * the current screen agree. The busy flag is cleared at the end on every path.
 */
package ng.com.gwabs.merchant.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.merchant.tms.CradleErrorCategory
import ng.com.gwabs.merchant.tms.TmsProfileType
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.SoftPosEngine

internal class ActivateWithCradleTask(
    private val actor: CashierAccount?,
    private val model: SaleViewModel,
    private val baseUrlDraft: String,
    private val deviceInfo: DeviceIdentityInfo,
    private val serialOverride: String?,
    private val effectiveSerial: String,
) {
    /**
     * Every exit clears activationBusy in the finally block, including the early return and any
     * thrown error.
     */
    suspend fun run() {
        try {
            val currentActor = actor
            // A null actor skips the permission check, so activation goes ahead without a role
            // check.
            if (currentActor != null) {
                val allowed = withContext(Dispatchers.IO) {
                    ActivateWithCradleAllowedCheck(model, currentActor).invoke()
                }
                if (!allowed) {
                    // A denial is reported through activationError, and the status message is
                    // cleared so the screen shows only the error; no other state changes.
                    model.activationError = "Administrator role required to re-activate this terminal."
                    model.activationStatusMessage = null
                    return
                }
            }
            // Holding keyExchangeMutex keeps this prep and its state writes from overlapping with
            // any other holder of the same lock.
            model.keyExchangeMutex.withLock {
                val res = withContext(Dispatchers.IO) {
                    ActivateWithCradleRes(model, baseUrlDraft, deviceInfo, serialOverride).invoke()
                }
                // Engine status is refreshed after every prep attempt, whether it succeeded or
                // failed.
                model.tmsLab.headlessStatus = SoftPosEngine.status()
                res.fold(
                    onSuccess = { prep ->
                    model.tmsLab.prepResult = prep.prepResult
                    model.tmsLab.prepOrigin =
                        prepOriginOf(baseUrlDraft, serialOverride, deviceInfo.deviceSerial)

                    val tokenNotBlank = prep.prepResult.sessionToken?.isNotBlank() == true
                    if (prep.prepResult.cardKeyId != "pending" && tokenNotBlank) {
                        // Keys count as ready only when cardKeyId is not the literal "pending" and
                        // the session token is non-blank; a null token counts as not ready.
                        model.tmsLab.updateProfile(TmsProfileType.CRADLE_STAGING, true)
                        // These preferences hold what is needed to start up again as an activated
                        // Cradle terminal; clearing cradleManuallyDeactivated marks the terminal
                        // as active again.
                        model.preferences.activeProcessor = "CRADLE"
                        model.preferences.cradleActivated = true
                        model.preferences.cradleManuallyDeactivated = false
                        model.preferences.cradleBaseUrl = baseUrlDraft
                        model.preferences.cradleSerialOverride = serialOverride
                        model.preferences.cradleTerminalId = prep.terminalProfile.terminalId
                        model.preferences.cradleMerchantId = prep.terminalProfile.merchantId
                        model.preferences.cradleMerchantName = prep.terminalProfile.merchantName
                        // The same values are copied into the view model so the current screen
                        // shows them without reloading preferences.
                        model.cradleBaseUrl = baseUrlDraft
                        model.cradleSerialOverride = serialOverride
                        model.activeProcessor = ActiveProcessor.CRADLE
                        model.cradleTerminalId = prep.terminalProfile.terminalId
                        model.cradleMerchantName = prep.terminalProfile.merchantName
                        model.keyExchangeState = KeyExchangeState.READY
                        model.keyExchangeMessage =
                            "Keys ready · TID ${prep.terminalProfile.terminalId}"
                        model.activationStatusMessage =
                            "Activated TID ${prep.terminalProfile.terminalId}"
                        model.showActivationScreen = false
                        model.statusBanner =
                            "Terminal activated: TID ${prep.terminalProfile.terminalId}"
                        // The reload and the heartbeat come last, after all the activation state
                        // above is in place.
                        model.refreshFromStore()
                        model.sendHeartbeatAsync()
                    } else {
                        // A profiled device whose keys are not yet ready keeps the activation
                        // screen open and asks for a retry; preferences are left unchanged.
                        model.showActivationScreen = true
                        model.activationStatusMessage =
                            "Profiled as TID ${prep.terminalProfile.terminalId}, " +
                                "keys are still provisioning. Tap Activate again in a few seconds."
                    }
                    },
                    onFailure = { err ->
                    val rawMsg = err.message.orEmpty()
                    val userMessage = when (err) {
                        is CradleApiException ->
                            if (err.category == CradleErrorCategory.DEVICE_NOT_PROFILED) {
                                "Device $effectiveSerial is not profiled on Cradle yet " +
                                    "(HTTP 404). Share your registration info with Operations, " +
                                    "then tap Activate again."
                            } else {
                                // Other Cradle API error categories show the exception's own user
                                // message.
                                err.userMessage
                            }
                        else -> when {
                            // Errors that are not CradleApiException are sorted by their message
                            // text. If it contains 404, DEVICE_UNKNOWN or not found, in any case,
                            // the not-profiled message is shown; for example, "HTTP 404" gives
                            // that message.
                            rawMsg.contains("404", ignoreCase = true) ->
                                "Device $effectiveSerial is not profiled on Cradle yet. " +
                                    "Share your registration info with Operations, then tap Activate again."
                            rawMsg.contains("DEVICE_UNKNOWN", ignoreCase = true) ->
                                "Device $effectiveSerial is not profiled on Cradle yet. " +
                                    "Share your registration info with Operations, then tap Activate again."
                            rawMsg.contains("not found", ignoreCase = true) ->
                                "Device $effectiveSerial is not profiled on Cradle yet. " +
                                    "Share your registration info with Operations, then tap Activate again."
                            else ->
                                "Activation failed: ${rawMsg.ifBlank { err::class.simpleName }}"
                        }
                    }
                    model.activationError = userMessage
                    model.activationStatusMessage = null
                    },
                )
            }
        } finally {
            model.activationBusy = false
        }
    }
}
