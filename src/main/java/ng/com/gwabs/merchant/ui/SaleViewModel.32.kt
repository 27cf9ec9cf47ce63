/*
 * Runs a card sale over the Cradle TMS path. It checks the device identity and makes sure the
 * terminal session keys are present, using a shared mutex. It then reads the card through
 * SoftPosEngine, places a hold through Holds and either confirms or voids that hold. At each stage
 * it writes `state`, `keyExchangeState` and `keyExchangeMessage` for the UI, and every exit path
 * ends with a single finishPayment call that carries a TxnResult. The key check must finish before
 * the card read starts, and the card callbacks run their network and state work in coroutines on
 * viewModelScope.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.merchant.tms.CradleErrorCategory
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TxnResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the identity, prepResult, prepOrigin and headlessStatus used by this path; values
     * written here stay for later sales in the same view model.
     */
    private val tmsLab = TmsLabState()
    /**
     * Serialises key refreshes so that concurrent sales do not refresh at the same time; a waiter
     * re-checks the engine status inside the lock and skips the refresh if the sale before it
     * already loaded the keys.
     */
    private val keyExchangeMutex = Mutex()

    /**
     * Supplies cradleMerchantId, which is passed to every finishPayment call on this path.
     */
    val preferences = MerchantPreferences(application)

    // -------- cradle TMS path --------

    /**
     * Runs a sale through Cradle: makes sure the terminal session keys are loaded
     * (refreshing them under the key-exchange lock when needed), then reads the
     * card through the engine. Failures end the payment through [finishPayment].
     */
    private suspend fun chargeViaCradle(
        activity: Activity,
        reference: String,
        amountKobo: Long,
        requirePin: Boolean,
        cashier: CashierAccount?,
        terminalConfig: TerminalStatus,
    ) {
        // Without an identity there is no session token to check and nothing to refresh with, so
        // the sale ends at once with INTERNAL, before any key or card work.
        val identity = tmsLab.identity
        if (identity == null) {
            finishPayment(
                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                TxnResult.Error(reference, ErrorCode.INTERNAL),
                cradleTerminalId, preferences.cradleMerchantId,
                message = "Device identity unavailable",
            )
            return
        }
        // Copied once, so the refresh and every later Holds call in this sale use the same base
        // URL.
        val baseUrl = cradleBaseUrl
        val serialOverride = paymentSerialOverride()
        // The override wins only when it is non-blank after trimming: "  " falls back to
        // identity.deviceSerial, and " ABC " becomes "ABC"; the untrimmed override is what goes to
        // refreshSessionKeys.
        val serial = serialOverride?.trim()?.ifBlank { null } ?: identity.deviceSerial
        val currentOrigin = paymentPrepOrigin(identity)
        val accountType = selectedAccountType
        // The account label stands in for the masked PAN on key failures, before a card has been
        // read.
        val account = displayLabel(accountType)

        // Another key exchange is running: show progress while waiting for the lock.
        if (keyExchangeMutex.isLocked) {
            state = SaleState.InProgress(amountKobo, "Exchanging terminal keys…", PaymentStep.PREPARING, account, false)
        }
        // These flags are set inside the lock and read after it is released, so finishPayment and
        // its state changes run outside the critical section.
        var refreshFailed = false
        var refreshPending = false
        var refreshError: Throwable? = null
        keyExchangeMutex.withLock {
            val liveStatus = SoftPosEngine.status()
            // The session counts as current only if a token exists and the engine reports both
            // keys loaded and the terminal configured; any one missing triggers a full refresh.
            val sessionCurrent = paymentSessionToken(identity) != null &&
                liveStatus.cardKeyLoaded &&
                liveStatus.pinKeyLoaded &&
                liveStatus.terminalConfigured
            if (!sessionCurrent) {
                keyExchangeState = KeyExchangeState.SYNCING
                state = SaleState.InProgress(amountKobo, "Exchanging terminal keys…", PaymentStep.PREPARING, account, false)
                // The refresh runs on the IO dispatcher while the lock stays held across the
                // suspension, so other sales wait for it to finish.
                val refreshedRes = withContext(Dispatchers.IO) {
                    refreshSessionKeys(this@SaleViewModel, baseUrl, identity, serialOverride)
                }
                // The engine status is captured after every refresh attempt, whether it succeeded
                // or not.
                tmsLab.headlessStatus = SoftPosEngine.status()
                val prep = refreshedRes.getOrNull()
                // A placeholder keyset or an empty session token means the host
                // has not finished provisioning the keys yet.
                if (prep == null) {
                    refreshFailed = true
                    refreshError = refreshedRes.exceptionOrNull()
                } else if (prep.prepResult.cardKeyId == "pending") {
                    refreshFailed = true
                    refreshPending = true
                } else if (prep.prepResult.sessionToken.isNullOrBlank()) {
                    refreshFailed = true
                    refreshPending = true
                } else {
                    // Only a full success records prepResult and origin; the failure branches
                    // leave the previous values untouched.
                    tmsLab.prepResult = prep.prepResult
                    tmsLab.prepOrigin = currentOrigin
                    keyExchangeState = KeyExchangeState.READY
                    keyExchangeMessage = "Keys ready · TID ${prep.terminalProfile.terminalId}"
                }
            }
        }
        // Message precedence: pending first, then the CradleApiException userMessage, then a
        // non-blank throwable message, then the generic fallback. In both pending cases
        // refreshError stays null, so the code resolves to GATEWAY_UNAVAILABLE.
        if (refreshFailed) {
            val prepFailure = refreshError
            val message = when {
                refreshPending -> "Terminal keys are still being provisioned on the host. Nothing was charged. Try again in a few seconds."
                prepFailure is CradleApiException -> prepFailure.userMessage
                else -> prepFailure?.message?.takeIf { it.isNotBlank() }
                    ?: "Could not refresh Cradle session keys. Re-run Activation from Settings."
            }
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = message
            // Only the TERMINAL_BLOCKED category gets its own error code; every other failure is
            // reported as the gateway being unavailable.
            val code = if (prepFailure is CradleApiException &&
                prepFailure.category == CradleErrorCategory.TERMINAL_BLOCKED
            ) {
                ErrorCode.TERMINAL_BLOCKED
            } else {
                ErrorCode.GATEWAY_UNAVAILABLE
            }
            finishPayment(
                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                TxnResult.Error(reference, code),
                cradleTerminalId, preferences.cradleMerchantId,
                message = message, responseCode = "KEY EXCHANGE FAILED", panMasked = account,
            )
            return
        }
        // Keys must be loaded and the terminal configured before a card is read.
        val status = SoftPosEngine.status()
        // A refresh that returned a usable token does not by itself show that the engine loaded
        // the keys, so the status is read again here, after the lock is released.
        if (!status.terminalConfigured || !status.cardKeyLoaded || !status.pinKeyLoaded) {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = "Terminal keys are not ready — run Key Sync"
            finishPayment(
                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                TxnResult.Error(reference, ErrorCode.ENCRYPTION_UNAVAILABLE),
                cradleTerminalId, preferences.cradleMerchantId,
                message = "Terminal keys are not ready — run Key Sync",
                responseCode = "KEYS NOT READY",
                panMasked = account,
            )
            return
        }
        val gatewayToken = paymentSessionToken(identity) ?: ""

        // first = host trace, second = channel trace
        val trace = withContext(Dispatchers.IO) { buildChargeTrace(this@SaleViewModel) }
        val request = CardReadRequest(
            clientTxnId = reference,
            amountKobo = amountKobo,
            accountType = accountType,
            pinRequired = requirePin,
            trace = trace.second,
            hostTrace = trace.first,
        )
        // The outcome arrives only through the two listener callbacks below, and each of them ends
        // the payment through finishPayment.
        SoftPosEngine.readCard(
            activity,
            request,
            object : CardReadListener {
                override fun onCardRead(transactionId: String, card: CardInfo, encryptedPinBlock: String?) {
                    // The callback is not a suspend function, so it launches on viewModelScope to
                    // call the suspending Holds and finishPayment methods.
                    viewModelScope.launch {
                        state = SaleState.InProgress(amountKobo, "Authorizing through Cradle…", step = PaymentStep.AUTHORIZING, panMasked = card.panMasked)
                        val hold = Holds(baseUrl, gatewayToken, serial).charge(
                            transactionId,
                            amountKobo,
                            card,
                            idempotencyKey = reference,
                        )
                        // A failed hold ends the sale with GATEWAY_UNAVAILABLE before any confirm
                        // or void is attempted, and the hold failure text goes into the record.
                        if (hold is CradleResult.Failure) {
                            finishPayment(
                                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                                TxnResult.Error(reference, ErrorCode.GATEWAY_UNAVAILABLE),
                                cradleTerminalId, preferences.cradleMerchantId,
                                "Cradle hold", EMV_COPY.status("Cradle hold", hold),
                                hold.toMessage(), null, card, null, null, null, account,
                            )
                            return@launch
                        }
                        val holdValue = (hold as CradleResult.Success).value
                        val amountFmt = amountKobo.formatNaira()
                        // Brief pause showing the approved amount before confirming the hold.
                        state = SaleState.ReviewAmount(amountKobo, amountFmt, account, reference, stepAfter = PaymentStep.AUTHORIZING)
                        // The ReviewAmount screen stays visible for 1500 ms before the
                        // card-presence check runs.
                        delay(1500)

                        // Abort if the card was removed before confirmation.
                        if (guardCardPresent(
                                mode = engineMode,
                                error = try {
                                    // If the engine offers no confirmer, a fallback confirmer
                                    // fails with ENGINE_UNREACHABLE; any CradleException thrown
                                    // here is handed to guardCardPresent as its error instead of
                                    // propagating.
                                    val confirmer = SoftPosEngine.cardPresenceConfirmer() ?: CardPresenceConfirmer {
                                        error(CradleErrorCategory.ENGINE_UNREACHABLE)
                                    }
                                    confirmer.isCardPresent(PRE_CONFIRM_CARD_PRESENCE)
                                } catch (e: CradleException) { e },
                            )
                        ) {
                            // A true result from guardCardPresent ends the sale as CARD_PULLED
                            // without confirming or voiding the hold.
                            finishPayment(
                                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                                TxnResult.Error(reference, ErrorCode.CARD_PULLED),
                                cradleTerminalId, preferences.cradleMerchantId, account,
                                message = "Card removed before confirmation",
                            )
                            return@launch
                        }

                        state = SaleState.InProgress(amountKobo, "Finalizing through Cradle…", step = PaymentStep.PROCESSING, panMasked = card.panMasked)
                        // The host decision picks the settle call: an approved decision confirms
                        // the hold and any other decision voids it, both keyed by holdId and the
                        // sale reference.
                        val settle = if (holdValue.decision.toTxnResult(reference).isSuccess()) {
                            Holds(baseUrl, gatewayToken, serial).confirm(holdValue.holdId, reference)
                        } else {
                            Holds(baseUrl, gatewayToken, serial).void(holdValue.holdId, reference)
                        }
                        // A failed confirm or void is reported as GATEWAY_UNAVAILABLE even when
                        // the hold decision was an approval.
                        if (settle is CradleResult.Failure) {
                            finishPayment(
                                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                                TxnResult.Error(reference, ErrorCode.GATEWAY_UNAVAILABLE),
                                cradleTerminalId, preferences.cradleMerchantId,
                                "Cradle confirm/void", EMV_COPY.status("Cradle confirm/void", settle),
                                settle.toMessage(), null, card, null, null, null, account,
                            )
                            return@launch
                        }
                        val settleValue = (settle as CradleResult.Success).value
                        // The same decision is converted again for the final result: an approval
                        // becomes Success with the card's masked PAN and formatted amount, and
                        // anything else becomes TRANSACTION_DECLINED.
                        val engineResult = holdValue.decision.toTxnResult(reference)
                        val success = engineResult.isSuccess()

                        // The response code is "OK" or "VOIDED" depending on which ConfirmResult
                        // case came back, and the STAN and RRN come from the converted decision.
                        finishPayment(
                            reference,
                            amountKobo,
                            "PURCHASE",
                            cashier,
                            terminalConfig,
                            if (success) {
                                TxnResult.Success(reference, card.panMasked, null, engineResult.amountFormatted)
                            } else {
                                TxnResult.Error(reference, ErrorCode.TRANSACTION_DECLINED)
                            },
                            cradleTerminalId,
                            preferences.cradleMerchantId,
                            "Cradle ${settle.javaClass.simpleName}",
                            EMV_COPY.status("Cradle ${settle.javaClass.simpleName}", settle),
                            when (settleValue) {
                                is ConfirmResult.Ok -> "OK"
                                is ConfirmResult.Voided -> "VOIDED"
                            },
                            engineResult.responseMessage,
                            card,
                            engineResult.stan,
                            engineResult.rrn,
                            account,
                        )
                    }
                }

                override fun onEngineError(transactionId: String?, error: ReadError) {
                    // When the engine gives no transaction id, the sale reference is used, so the
                    // result still matches this sale.
                    val clientTxnId = transactionId ?: reference
                    viewModelScope.launch {
                        // The error code is taken unchanged from ReadError, and no card data is
                        // recorded because no card was read.
                        finishPayment(
                            clientTxnId, amountKobo, "PURCHASE", cashier, terminalConfig,
                            TxnResult.Error(clientTxnId, error.code),
                            cradleTerminalId, preferences.cradleMerchantId,
                            null, EMV_COPY.engineError(error), error.message,
                            null, null, null, null, null, account,
                        )
                    }
                }
            },
        )
    }
}
