/*
 * Runs a card sale through the GWABS Switch managed flow, from the session check to the start of
 * the card read. The charge path first needs a licensing base URL and a session token. It then
 * makes sure the terminal is configured and both keys are loaded, using a mutex so only one
 * bootstrap runs at a time. Finally it hands a card read request to SoftPosEngine. Each early exit
 * ends the payment through finishPayment with an error code and a status label, and values
 * captured at tap time are passed along unchanged.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

/**
 * Holds the remote session token, the merchant preferences and the key exchange lock that charges
 * share.
 */
class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A null or blank token makes every charge end at once with TERMINAL_NOT_ACTIVATED and the
     * status "SESSION REQUIRED".
     */
    private var remoteSessionToken: String? = null

    /**
     * Supplies the managed merchant id, which is used as the base MID on every result this charge
     * reports.
     */
    private val preferences: MerchantPreferences = MerchantPreferences(application)

    /** Prevents overlapping key exchanges / terminal bootstraps. */
    private val keyExchangeMutex = Mutex()

    /**
     * Card charge: syncs terminal keys under [keyExchangeMutex] when they are missing,
     * checks readiness, then starts the card read.
     */
    private suspend fun chargeViaGwabsManaged(
        activity: Activity,
        ref: String,
        amount: Long,
        requirePin: Boolean,
        cashierAtTap: CashierAccount?,
        statusAtTap: TerminalStatus?,
    ) {
        // The base URL, token and account type are read once here, so later changes to them do not
        // affect this charge or its listener.
        val baseUrlAtTap = merchantLicenseConfig()?.licensingBaseUrl.orEmpty().trim()
        val sessionTokenAtTap = remoteSessionToken?.takeIf { it.isNotBlank() }
        val selectedAccountAtTap = selectedAccountType
        val accountTypeLabelAtTap = selectedAccountAtTap.displayLabel()
        // The session gate runs before any key work, so a signed-out terminal never touches the
        // key exchange lock.
        if (baseUrlAtTap.isBlank() || sessionTokenAtTap == null) {
            finishPayment(
                reference        = ref,
                amount           = amount,
                txType           = "PURCHASE",
                cashier          = cashierAtTap,
                status           = statusAtTap,
                result           = TxnResult.Error(ref, ErrorCode.TERMINAL_NOT_ACTIVATED),
                baseTid          = managedInternalTid,
                baseMid          = preferences.managedMerchantId,
                message          = "Sign in to sync your GWABS Switch terminal session before taking card payments.",
                statusOverride   = "SESSION REQUIRED",
                accountTypeLabel = accountTypeLabelAtTap,
            )
            return
        }

        // Reflect "preparing" in the in-progress overlay while another sync holds the lock
        if (keyExchangeMutex.isLocked) {
            setState(
                SaleState.InProgress(
                    amount           = amount,
                    message          = "Syncing terminal keys…",
                    step             = PaymentStep.PREPARING,
                    accountTypeLabel = accountTypeLabelAtTap,
                    false,
                ),
            )
        }

        // These flags are set inside the lock and acted on after it is released, so finishPayment
        // never runs while the lock is held.
        var chargeKeysErr = false
        var chargeKeysErrMsg = ""

        // Status is checked again after the lock is taken. A charge that waited behind another
        // sync skips the bootstrap if that sync has already loaded the keys.
        keyExchangeMutex.withLock {
            val ks = SoftPosEngine.status()
            if (!ks.terminalConfigured || !ks.cardKeyLoaded || !ks.pinKeyLoaded) {
                setState(
                    SaleState.InProgress(
                        amount           = amount,
                        message          = "Syncing terminal keys…",
                        step             = PaymentStep.PREPARING,
                        accountTypeLabel = accountTypeLabelAtTap,
                        false,
                    ),
                )
                // Only a success holding true counts. A false value, a failure, or keys still
                // missing afterwards all set the error flag.
                val chargeKeysHadResult = bootstrapManagedTerminalLocked(
                    baseUrl = baseUrlAtTap,
                    sessionToken = sessionTokenAtTap,
                )

                val keyStatus = SoftPosEngine.status()
                if (chargeKeysHadResult.getOrNull() != true ||
                    !keyStatus.terminalConfigured || !keyStatus.cardKeyLoaded || !keyStatus.pinKeyLoaded) {
                    chargeKeysErr = true
                    val ex = chargeKeysHadResult.exceptionOrNull()
                    // The message falls back in order: the API exception's user message, then the
                    // exception message, then the existing keyExchangeMessage, then the fixed
                    // text. For example, a plain failure with no message and no stored key message
                    // shows the fixed text.
                    chargeKeysErrMsg = (ex as? ManagedSwitchApiException)?.userMessage
                        ?: ex?.message
                        ?: keyExchangeMessage
                        ?: "Terminal keys could not be synced from GWABS Switch."
                }
            }
        }

        // The TID and MID are taken after the sync. The same values go into the error results and
        // into the card read listener.
        val tidAtTap     = managedInternalTid
        val midAtTap     = preferences.managedMerchantId

        if (chargeKeysErr) {
            keyExchangeState   = KeyExchangeState.FAILED
            keyExchangeMessage = chargeKeysErrMsg
            finishPayment(
                reference        = ref,
                amount           = amount,
                txType           = "PURCHASE",
                cashier          = cashierAtTap,
                status           = statusAtTap,
                result           = TxnResult.Error(ref, ErrorCode.GATEWAY_UNAVAILABLE),
                baseTid          = tidAtTap,
                baseMid          = midAtTap,
                message          = chargeKeysErrMsg,
                statusOverride   = "KEY SYNC FAILED",
                accountTypeLabel = accountTypeLabelAtTap,
            )
            return
        }

        // This check is outside the lock and guards the path where no sync error was recorded but
        // the keys are still not ready. That case ends with ENCRYPTION_UNAVAILABLE instead of
        // reading a card.
        val postSyncStatus = SoftPosEngine.status()
        if (!postSyncStatus.terminalConfigured || !postSyncStatus.cardKeyLoaded || !postSyncStatus.pinKeyLoaded) {
            val msg = "Terminal keys are not ready — run Key Sync"
            keyExchangeState   = KeyExchangeState.FAILED
            keyExchangeMessage = msg
            finishPayment(
                reference        = ref,
                amount           = amount,
                txType           = "PURCHASE",
                cashier          = cashierAtTap,
                status           = statusAtTap,
                result           = TxnResult.Error(ref, ErrorCode.ENCRYPTION_UNAVAILABLE),
                baseTid          = tidAtTap,
                baseMid          = midAtTap,
                message          = msg,
                statusOverride   = "KEYS NOT READY",
                accountTypeLabel = accountTypeLabelAtTap,
            )
            return
        }

        // Any mode other than "CASHOUT" is treated as a purchase. CASHOUT uses processing code
        // "01" and PURCHASE uses "00".
        val txModeAtTap  = if (selectedTxMode == "CASHOUT") "CASHOUT" else "PURCHASE"
        val procCode     = if (txModeAtTap == "CASHOUT") "01" else "00"

        // Trace + stan, both at tap time.
        val trace = withContext(Dispatchers.IO) { chargeTrace(getApplication()) }

        // The listener gets every tap-time snapshot, including the account type at capture start
        // and the transaction mode. Completion then reports the same values this charge started
        // with.
        SoftPosEngine.readCard(
            activity = activity,
            request  = CardReadRequest(
                reference      = ref,
                amountKobo     = amount,
                accountType    = selectedAccountAtTap,
                requirePinBlock = requirePin,
                retrievalRef   = trace.second,
                systemTraceAuditNumber = trace.first,
                processingCode = procCode,
            ),
            listener = chargeCardReadListener(
                ref = ref, amount = amount,
                accountTypeLabel = accountTypeLabelAtTap,
                cashierAtTap = cashierAtTap, statusAtTap = statusAtTap,
                tidAtTap = tidAtTap, midAtTap = midAtTap,
                baseUrlAtTap = baseUrlAtTap, sessionTokenAtTap = sessionTokenAtTap,
                accountTypeAtCaptureStart = selectedAccountAtTap,
                txModeAtTap = txModeAtTap,
            ),
        )
    }

}
