/*
 * Runs a card sale through SoftPosEngine. It checks the Teasy configuration, makes sure the needed
 * encryption keys are loaded, then starts a card read and sends every outcome to finishPayment.
 * Key loading is serialised by keyExchangeMutex and runs on the IO dispatcher through
 * reloadTeasyKeys, which builds a TeasyKeyProvider. traceTeasy supplies the RRN and STAN values
 * for the request. Engine callbacks launch coroutines in viewModelScope to call finishPayment, and
 * the UI sees progress through setState and the key-exchange state and message setters.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.merchant.tms.TeasyKeyProvider
import ng.com.gwabs.merchant.tms.TmsPrepResult
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadReceipt
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalInfo
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

class SaleViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Reads the Teasy merchant ID for each charge, and that ID is passed with every finishPayment
     * call.
     */
    private val preferences = MerchantPreferences(app)

    /**
     * After each key reload, receives the latest engine status and, on success, the prep result.
     */
    private val tmsLab = TmsLabState()

    /** Single-flight lock for Teasy key loading. */
    private val keyExchangeMutex = Mutex()

    /**
     * Charge via the Teasy SDK card-read engine.
     * Checks the Teasy configuration, loads the encryption keys when needed, then starts the
     * card read; every outcome is reported through finishPayment.
     */
    private suspend fun chargeViaTeasy(
        activity: Activity, reference: String, amount: Long, requirePin: Boolean,
        account: CashierAccount?, status: TerminalStatus,
    ) {
        // These values are read once at the start, so one charge uses the same configuration
        // throughout, including inside the later callbacks.
        val baseUrl = teasyBaseUrl
        val apiKey = teasyApiKey
        // A null terminal ID becomes an empty string, so it fails the blank check below instead of
        // reaching the key load.
        val terminalId = teasyTerminalId.orEmpty()
        val merchantId = preferences.getTeasyMerchantId()
        val merchantName = teasyMerchantName ?: "Teasy Partner SoftPOS"
        // Either flag turns PIN on. For example, requirePin false and teasyRequirePin true gives
        // pin true, which then also requires the PIN key to be loaded.
        val pin = requirePin || teasyRequirePin
        val accountTypeAccepted = selectedAccountType
        val accountLabel = displayLabel(accountTypeAccepted)
        // If any one of these three is blank, the charge ends with TERMINAL_NOT_ACTIVATED before
        // the engine is touched.
        if (baseUrl.isBlank() || apiKey.isBlank() || terminalId.isBlank()) {
            finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, ErrorCode.TERMINAL_NOT_ACTIVATED), teasyTerminalId, merchantId, messageOverride = "Teasy configuration is incomplete. Open Activation to configure.", displayLabel = accountLabel)
            return
        }

        // Keys are already being loaded elsewhere; show that while waiting for the lock.
        if (keyExchangeMutex.isLocked) {
            // This check only shows a message while waiting. The lock can change state before
            // withLock runs, so nothing here relies on it.
            setState(SaleState.InProgress(amount, "Preparing Teasy keys…", PaymentStep.PREPARING, accountLabel, false))
        }

        // ── 1) KEY LOAD, single-flight. Reuse keys that are already loaded whenever the engine
        //    state shows they are usable; otherwise reload them. ──
        var keyLoadError: Throwable? = null
        // A caller that waited here reads the engine status after the first caller has released
        // the lock. If the first reload made the keys usable, the second caller skips its own
        // reload.
        keyExchangeMutex.withLock {
            val readiness = SoftPosEngine.status()
            // Card key and terminal config are always needed. The PIN key is needed only when pin
            // is true.
            val keysReady = readiness.terminalConfigured &&
                readiness.cardKeyLoaded &&
                (!pin || readiness.pinKeyLoaded)
            if (!keysReady) {
                setKeyExchangeState(KeyExchangeState.SYNCING)
                setState(SaleState.InProgress(amount, "Loading Teasy encryption keys…", PaymentStep.PREPARING, accountLabel, false))
                // The network key exchange runs off the main thread, and the lock stays held until
                // it returns.
                val result = withContext(Dispatchers.IO) {
                    reloadTeasyKeys(this@SaleViewModel, terminalId, merchantId, apiKey, pin, merchantName)
                }
                // The engine status is stored whether the reload succeeded or failed.
                tmsLab.headlessStatus = SoftPosEngine.status()
                result
                    .onSuccess { prep ->
                        tmsLab.prepResult = prep
                        tmsLab.prepOrigin = null
                        setKeyExchangeState(KeyExchangeState.READY)
                        setKeyExchangeMessage("Teasy Ready · TID $terminalId")
                    }
                    .onFailure { keyLoadError = it }
            }
        }
        // The message comes from the TeasyApiException user message if there is one, then from a
        // non-blank exception message, then from the fixed fallback text.
        keyLoadError?.let { error ->
            val msg = (error as? TeasyApiException)?.userMessage
                ?: error.message?.takeIf { it.isNotBlank() }
                ?: "Could not load Teasy keys. Open Activation in Settings."
            setKeyExchangeState(KeyExchangeState.FAILED)
            setKeyExchangeMessage(msg)
            finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, ErrorCode.ENCRYPTION_UNAVAILABLE), terminalId, merchantId, messageOverride = msg, nibssResponse = "KEYS NOT READY", displayLabel = accountLabel)
            return
        }
        // Re-check the keys this payment needs after either branch.
        val readiness = SoftPosEngine.status()
        val requiredKeysReady = readiness.terminalConfigured &&
            readiness.cardKeyLoaded &&
            (!pin || readiness.pinKeyLoaded)
        if (!requiredKeysReady) {
            val message = if (pin && !readiness.pinKeyLoaded) {
                "Online PIN requested, but no Teasy 3DES TPK is loaded. Enable TPK in Teasy Activation or tap without PIN."
            } else {
                "Terminal keys are not ready — run Key Sync"
            }
            setKeyExchangeState(KeyExchangeState.FAILED)
            // The key-exchange banner always shows the generic text, while the payment result
            // carries the more specific message.
            setKeyExchangeMessage("Terminal keys are not ready — run Key Sync")
            finishPayment(
                reference, amount, "PURCHASE", account,
                status,
                TxnResult.Error(reference, ErrorCode.ENCRYPTION_UNAVAILABLE),
                terminalId, merchantId, messageOverride = message,
                nibssResponse = "KEYS NOT READY", displayLabel = accountLabel,
            )
            return
        }

        // ── 2) READ THE CARD. ──
        val trace = withContext(Dispatchers.IO) { traceTeasy(app) }
        // Amount is passed in kobo as received. The transport parameters are given to the engine
        // as they are.
        val request = CardReadRequest(
            reference = reference, amountKobo = amount, account = accountTypeAccepted,
            pinRequired = pin,
            transportParams = mapOf(
                "entry_mode" to "071",
            ),
            stan = trace.second, rrn = trace.first,
        )
        // Every listener path except onStarted ends in finishPayment. Those calls run in
        // viewModelScope coroutines.
        SoftPosEngine.readCard(activity, request, object : CardReadListener {
            override fun onStarted(reference: String, terminal: TerminalInfo) {
                setState(SaleState.InProgress(amount, "Tap a card", PaymentStep.WAITING_CARD, accountLabel, false))
            }
            override fun onComplete(reference: String, receipt: CardReadReceipt) {
                setState(SaleState.InProgress(amount, "Processing…", PaymentStep.FINALIZING, accountLabel, false))
                // Finalisation uses the base URL and API key captured at the start. On success,
                // the engine's own reference, codes and message are reported.
                viewModelScope.launch {
                    SoftPosEngine.finalizeCardRead(
                        reference = receipt.reference,
                        receipt = receipt,
                        teasyBaseUrl = baseUrl, teasyApiKey = apiKey,
                    ).onSuccess { txn ->
                        finishPayment(receipt.reference, amount,
                            if (txn.success) "PURCHASE_APPROVED" else "PURCHASE_DECLINED",
                            account, status, txn, terminalId, merchantId,
                            rrn = txn.rrn, stan = txn.stan,
                            authorisationCode = txn.authorisationCode, responseCode = txn.responseCode,
                            nibssResponse = txn.nibssResponse,
                            // Only an approval confirms the debit; otherwise it stays unknown
                            cardDebited = if (txn.success) true else null,
                            messageOverride = txn.message,
                            card = txn.card, provider = txn.provider, displayLabel = accountLabel,
                        )
                    }.onFailure { e ->
                        finishPayment(receipt.reference, amount, "PURCHASE",
                            account, status, TxnResult.Error(reference, ErrorCode.PROVIDER_ERROR, e.message),
                            terminalId, merchantId, messageOverride = "Payment failed: ${e.message}")
                    }
                }
            }
            // Only ENCRYPTION_UNAVAILABLE gets the Key Sync text. Any other code passes a null
            // override and keeps the engine's message.
            override fun onError(reference: String, code: ErrorCode, message: String) {
                viewModelScope.launch {
                    finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, code, message), terminalId, merchantId,
                        messageOverride = if (code == ErrorCode.ENCRYPTION_UNAVAILABLE) "Terminal keys are not ready — run Key Sync" else null)
                }
            }
            // A cancelled read is reported as an Error result with CANCELLED, not as a separate
            // outcome.
            override fun onCancelled(reference: String) {
                viewModelScope.launch {
                    finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, ErrorCode.CANCELLED, "Card read cancelled"), terminalId, merchantId)
                }
            }
        })
    }

}

/**
 * runCatching turns any exception from building the provider or from prepare into a failed Result.
 * The base URL is read from the view model when this is called.
 */
private fun reloadTeasyKeys(vm: SaleViewModel, tid: String, mid: String?, apiKey: String, pin: Boolean, merchantName: String): Result<TmsPrepResult> = runCatching {
    val provider = TeasyKeyProvider(baseUrl = vm.teasyBaseUrl, apiKey = apiKey, terminalId = tid, merchantId = mid)
    provider.prepare(enablePin = pin, merchantName = merchantName)
}

private fun traceTeasy(app: Application): Pair<String, String> {
    // The first value is the wall-clock time in milliseconds and the second is the monotonic
    // nanosecond counter, both as decimal strings.
    return Pair(System.currentTimeMillis().toString(), System.nanoTime().toString())
}
