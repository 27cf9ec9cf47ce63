/*
 * Drives a merchant sale screen: it starts Request-to-Pay charges, records each payment outcome,
 * reports telemetry and heartbeats, and retries checkout COT delivery. chargeRtp claims a fresh
 * attempt reference in activeAttempt and launches sendRtpRequest. rememberPendingIntent holds the
 * checkout intent id in currentIntent. finishPayment accepts an outcome only while its reference
 * is still the active attempt, then saves and stamps the transaction, updates terminal identifiers
 * and sends telemetry. retryCheckoutCot runs delivery on the app-wide scope and hands the result
 * to applyCotResult, which changes the Done state only if it still shows the same transaction.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.ReportedTransactionStatus
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TransactionTelemetryReport
import ng.com.gwabs.softpos.sdk.TxnResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Reference of the one attempt whose outcome may still be applied. finishPayment drops any
     * outcome with another reference and then clears this, so a duplicate callback for the same
     * attempt is ignored.
     */
    private var activeAttempt: String? = null

    /**
     * Checkout intent id of the active attempt. rememberPendingIntent sets it, chargeRtp resets
     * it, and finishPayment reads it once and clears it.
     */
    private var currentIntent: String? = null

    /**
     * Elapsed-realtime mark of the last tap start, where 0 means none is pending.
     * reportTelemetryAsync turns it into a latency and resets it.
     */
    private var lastTapStartedMs: Long = 0L

    /**
     * Supplies the prep session token and the cradle adapter that retryCheckoutCot uses.
     */
    private val tmsLab: TmsLabState

    /**
     * While non-null, chargeRtp does nothing and no heartbeat is sent.
     */
    private val sdkInitFailure: String?

    private var isAppInForeground: Boolean = false

    /**
     * A transaction that was already persisted. Passing it to finishPayment skips the save and
     * causes the pending intent to be cleared.
     */
    private class RecordedSale(
        val stored: StoredTransaction,
        val failed: Boolean,
        val failureDetail: String? = null,
    )

    /**
     * Starts a charge only when there is an active session, the screen is on EnterAmount with a
     * positive amount, payment is allowed, this is not a refund, and the SDK initialised. On every
     * path the caller's phone buffer ends up zero-filled.
     */
    fun chargeRtp(customerPhone: CharArray) {
        val sessionActor = ensureActiveSession()
        val s = state as? SaleState.EnterAmount
        if (sessionActor != null && s != null && s.amountMinor > 0L && canAttemptPayment && !refund &&
            sdkInitFailure == null
        ) {
            val amount = s.amountMinor
            requirePin = false
            // activeAttempt is set before the launch, so outcomes from any earlier attempt no
            // longer match in finishPayment. currentIntent is reset so a stale intent cannot
            // attach to this sale.
            val reference = UUID.randomUUID().toString()
            currentIntent = null
            activeAttempt = reference
            // The coroutine works on its own copy; the caller's buffer is wiped right away.
            val phoneCopy = customerPhone.copyOf()
            customerPhone.fill('\u0000')
            state = SaleState.InProgress(amount, "Sending Request-to-Pay prompt\u2026")
            viewModelScope.launch {
                sendRtpRequest(phoneCopy, amount, reference, sessionActor)
            }.invokeOnCompletion {
                phoneCopy.fill('\u0000')
            }
            return
        }
        /**
         * A rejected request still wipes the number.
         */
        customerPhone.fill('\u0000')
    }

    /**
     * Persists the pending checkout intent so the result can be looked up later.
     */
    private fun rememberPendingIntent(
        reference: String,
        intentId: String?,
        amount: Long,
        type: String,
        cashier: CashierAccount,
        terminal: TerminalStatus,
    ) {
        // This is set synchronously, before the IO save, so finishPayment can see the intent even
        // if the save has not finished.
        currentIntent = intentId
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    savePendingIntent(reference, intentId, amount, type, cashier, terminal)
                }
            } catch (e: Exception) {
                statusBanner =
                    "The terminal could not save the payment lookup. Keep this screen open until the result arrives."
            }
        }
    }

    private fun finishPayment(
        reference: String?,
        amount: Long,
        type: String,
        cashier: CashierAccount,
        terminal: TerminalStatus,
        result: TxnResult,
        overrideTerminalId: String? = null,
        overrideMerchantId: String? = null,
        overrideRrn: String? = null,
        overrideStan: String? = null,
        detailOverride: String? = null,
        telemetryDetailOverride: String? = null,
        responseCodeOverride: String? = null,
        responseLabelOverride: String? = null,
        pendingCot: PendingCot? = null,
        cotConfirmed: Boolean? = null,
        accountTypeLabelOverride: String? = null,
        outcomeUnknown: Boolean = false,
        cotInFlight: Boolean = false,
        recorded: RecordedSale? = null,
    ) {
        // This returns early for outcomes that do not belong to the current attempt. Clearing
        // activeAttempt makes the method act only once per attempt.
        if (activeAttempt != reference) return
        activeAttempt = null
        val intentId = currentIntent
        currentIntent = null

        // An explicit override wins. Otherwise the terminal's own ids are used, and if those are
        // null the stored transaction keeps its values in the copy below.
        val effTerminalId  = overrideTerminalId  ?: terminal.terminalId
        val effMerchantId  = overrideMerchantId  ?: terminal.merchantId
        // The session is refreshed only while the app is visible.
        if (isAppInForeground) touchSession()

        val capturedTerminal = terminal

        viewModelScope.launch {
            val localRecord = recorded
            // A prerecorded sale is reused as is. Otherwise a new transaction is built from the
            // outcome and all the overrides.
            val stored = localRecord?.stored
                ?: transactionFromOutcome(
                    reference = reference,
                    amountMinor = amount,
                    type = type,
                    result = result,
                    detailOverride = detailOverride,
                    responseCodeOverride = responseCodeOverride,
                    responseLabelOverride = responseLabelOverride,
                    pendingCot = pendingCot,
                    cotConfirmed = cotConfirmed,
                    cotInFlight = cotInFlight,
                    accountType = accountTypeLabelOverride,
                    telemetryDetail = telemetryDetailOverride,
                    outcomeUnknown = outcomeUnknown,
                    checkoutIntentId = intentId,
                    terminal = capturedTerminal,
                )
            // checkoutIntentId keeps the transaction's own value and falls back to the captured
            // intent only when that value is null.
            val stampedTxn = stored.copy(
                terminalId   = effTerminalId  ?: stored.terminalId,
                merchantId   = effMerchantId  ?: stored.merchantId,
                rrn          = overrideRrn    ?: stored.rrn,
                stan         = overrideStan   ?: stored.stan,
                checkoutIntentId = stored.checkoutIntentId ?: intentId,
            )

            // Only newly built transactions are saved, because a RecordedSale is already stored.
            if (localRecord == null) {
                transactionStore.save(
                    reference = reference,
                    cashier = cashier,
                    stored = stampedTxn,
                    rawJson = stampedTxn.rawJson,
                    terminalId = effTerminalId,
                    merchantId = effMerchantId,
                    rrn = overrideRrn,
                    stan = overrideStan,
                )
            }
            // When the stamped ids are null, this falls back to the transaction's original TID and
            // MID.
            withContext(Dispatchers.IO) {
                applyTerminalIdentifiersIfChanged(
                    tid = stampedTxn.terminalId ?: stampedTxn.originalTid,
                    mid = stampedTxn.merchantId ?: stampedTxn.originalMid,
                    backfill = true,
                )
            }
            // The intent is cleared only for prerecorded sales. For freshly saved ones, nothing
            // here removes it.
            intentId?.takeIf { localRecord != null }?.let {
                withContext(Dispatchers.IO) { clearIntent(it) }
            }
            // The detail comes from the telemetry override, then the detail override, then the
            // stored error code.
            reportTelemetryAsync(
                stored = stampedTxn,
                result = result,
                detail = telemetryDetailOverride ?: detailOverride ?: stored.errorCode,
                accountType = accountTypeLabelOverride ?: stored.accountType,
                cotConfirmed = cotConfirmed ?: stored.cotConfirmed,
            )
        }
    }

    private fun sendHeartbeatAsync() {
        if (sdkInitFailure != null) return
        // Each identity value falls back to diagnostic or branding data when no active value
        // exists.
        val tid      = activeTerminalId ?: diagnosticTerminal?.terminalId
        val mName    = activeMerchantName ?: branding.merchantDisplayName
        val op       = activeCashier
        val merchant = merchantApp()

        viewModelScope.launch(Dispatchers.IO) {
            // Only a successful heartbeat updates the license flag. A failure is ignored.
            val result = SoftPosEngine.sendHeartbeat(terminalId = tid, merchantName = mName)
            result.onSuccess { hr ->
                merchant.updateLicenseDeactivated(op?.cashierId, hr.terminalDeactivated)
            }
        }
    }

    /**
     * Without an active session, no heartbeat is sent.
     */
    fun refreshLicenseStatus() {
        if (ensureActiveSession() == null) return
        sendHeartbeatAsync()
    }

    private fun reportTelemetryAsync(
        stored: StoredTransaction,
        result: TxnResult?,
        detail: String?,
        accountType: String?,
        cotConfirmed: Boolean?,
    ) {
        // For example, if the tap started at 10_000 ms and the clock now reads 12_500 ms, the
        // latency is 2_500 ms. Values are clamped to between 0 and 600_000 ms.
        val tapLatency = if (lastTapStartedMs > 0L)
            (SystemClock.elapsedRealtime() - lastTapStartedMs).coerceIn(0L, 600_000L)
        else null
        // The mark is reset, so only the first report after a tap carries a latency. Later
        // reports, such as a COT confirmation, send null.
        lastTapStartedMs = 0L

        // The checks run in order: approved, declined, reversed, outcome unknown. After those, an
        // error code of TIMEOUT or OUTCOME_UNKNOWN_REVERSAL_PENDING is reported as TIMEOUT, and
        // anything else as ERROR.
        val status = when {
            result is TxnResult.Approved ||
                stored.status == StoredTxnStatus.APPROVED ->
                ReportedTransactionStatus.APPROVED
            result is TxnResult.Declined ||
                stored.status == StoredTxnStatus.DECLINED ->
                ReportedTransactionStatus.DECLINED
            stored.status == StoredTxnStatus.REVERSED ->
                ReportedTransactionStatus.REVERSED
            stored.status == StoredTxnStatus.OUTCOME_UNKNOWN ->
                ReportedTransactionStatus.TIMEOUT
            else -> when ((result as? TxnResult.Error)?.code) {
                ErrorCode.TIMEOUT,
                ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING ->
                    ReportedTransactionStatus.TIMEOUT
                else -> ReportedTransactionStatus.ERROR
            }
        }

        // A blank scheme becomes CARD and a null account type becomes DEFAULT. Without a
        // timestamp, createdAtMs is converted to seconds, so 12_345_678 ms becomes 12_345.
        val report = TransactionTelemetryReport(
            transactionReference = stored.reference,
            amountMinor          = stored.amountMinor,
            status               = status,
            schemeFamily         = stored.scheme?.takeIf { it.isNotBlank() } ?: "CARD",
            cashierId            = stored.cashierId,
            cashierName          = stored.cashierName,
            terminalId           = stored.terminalId,
            merchantId           = stored.merchantId,
            merchantName         = cradleMerchantName ?: branding.merchantDisplayName,
            rrn                  = stored.rrn,
            stan                 = stored.stan,
            accountType          = accountType?.uppercase() ?: "DEFAULT",
            maskedPan            = stored.maskedPan,
            responseCode         = stored.responseCode,
            errorCode            = detail ?: stored.errorCode,
            tapLatencyMs         = tapLatency,
            cotConfirmed         = cotConfirmed,
            currency             = stored.currency,
            occurredAtEpochSeconds = stored.timestampEpochSeconds ?: (stored.createdAtMs / 1000L),
        )
        viewModelScope.launch(Dispatchers.IO) {
            SoftPosEngine.reportTransactionOutcome(report)
        }
    }

    /**
     * This works only from a Done state that has a pending COT and no retry already running.
     */
    fun retryCheckoutCot() {
        val done = state as? SaleState.Done ?: return
        val pending = done.pendingCot ?: return
        if (done.cotRetrying) return
        val txn = done.txn
        val targetRef = txn?.reference
        val prep = tmsLab.prepResult
        // A non-blank prep session token replaces the token saved with the pending COT.
        val pendingWithToken = pending.copy(
            sessionToken = prep?.sessionToken?.takeIf { it.isNotBlank() } ?: pending.sessionToken,
        )
        // cotRetrying is set before the work starts, so a second tap returns early at the check
        // above.
        state = done.copy(cotRetrying = true)

        val host = merchantApp()
        val adapter = tmsLab.cradleAdapter
        // Running on the app scope lets delivery continue even if this view model is cleared. Only
        // the result handling is tied to viewModelScope.
        val job = host.appScope.async(Dispatchers.IO) {
            // Without an adapter, the SDK performs the retry, the stored delivery entry is
            // deleted, and success(false) is returned. applyCotResult treats any success the same
            // way, whatever the Boolean value.
            if (adapter == null) {
                SoftPos.retryCheckoutCot(pendingWithToken)
                SdkCotDeliveryStore.delete(host, pendingWithToken)
                Result.success(false)
            } else {
                SdkCotDelivery.deliver(
                    adapter,
                    pendingWithToken,
                    reference = targetRef,
                    forceDeliveryRetry = true,
                )
            }
        }
        viewModelScope.launch {
            applyCotResult(targetRef, job.await(), manualRetry = true)
        }
    }

    private fun applyCotResult(targetRef: String?, cotRes: Result<Boolean>, manualRetry: Boolean) {
        val done = state as? SaleState.Done ?: return
        // A result is ignored if the screen has since moved on to another transaction or left
        // Done.
        if (done.txn?.reference != targetRef) return
        cotRes.fold(
            onSuccess = {
                val newDetail = if (done.kind == OutcomeKind.SUCCESS) "Payment approved · COT confirmed" else done.detail
                val newTxn = done.txn?.let {
                    // Only the COT_PENDING marker is cleared. Other error codes stay.
                    if (it.errorCode == "COT_PENDING")
                        it.copy(errorCode = null) else it
                }
                val updated = done.copy(
                    detail = newDetail,
                    txn = newTxn,
                    pendingCot = null,
                    cotConfirmed = true,
                    cotRetrying = false,
                )
                state = updated
                if (manualRetry) statusBanner = null
                updated.txn?.let {
                    // A null result makes the status come from the stored transaction's status.
                    reportTelemetryAsync(
                        it, null,
                        updated.telemetryDetail ?: updated.detail,
                        updated.accountTypeLabel, true
                    )
                }
            },
            onFailure = { err ->
                state = done.copy(cotRetrying = false)
                if (manualRetry) {
                    // The message falls back from the cradle user message to the exception message
                    // and then to the class name.
                    val msg = (err as? CradleApiException)?.userMessage ?: err.message ?: err::class.simpleName
                    statusBanner = "COT retry failed: $msg"
                }
            },
        )
    }

    fun restoreAmount() {
        val done = state as? SaleState.Done ?: return
        // The amount is restored only for recoverable outcomes and only while a session is active.
        val allow = done.kind == OutcomeKind.RECOVERABLE &&
            ensureActiveSession() != null
        if (!allow) return
        state = SaleState.EnterAmount(amountMinor = done.amountMinor)
    }

    fun cancel() {
        if (isAppInForeground) touchSession()
        // Both the SDK facade and the engine are told to cancel.
        SoftPos.cancel()
        SoftPosEngine.cancel()
    }

}
