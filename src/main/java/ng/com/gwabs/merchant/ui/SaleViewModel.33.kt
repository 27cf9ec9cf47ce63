/*
 * Runs a card sale against the Cradle host. It first writes a payment attempt to the local ledger,
 * then submits the encrypted payload, maps the host answer to a TxnResult with display texts,
 * stores that result and starts the deferred completion (COT) in the app scope. When submission
 * fails, recordCradleFailure sorts the error into unknown outcome, session expiry, terminal state
 * or gateway failure and records an Error result. After a session expires,
 * refreshKeysAfterSessionExpiry reloads keys under keyExchangeMutex and moves the key-exchange
 * state through SYNCING to READY or FAILED, storing what it gets in tmsLab. Both sale paths return
 * one CradleSaleOutcome that carries the result, the ledger row or a failure note, and the labels
 * shown to the cashier.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.merchant.tms.CradleErrorCategory
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.merchant.tms.NonPciDeclineTelemetry
import ng.com.gwabs.softpos.sdk.CardTransactionDetails
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TxnResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the terminal identity, prep result, prep origin and engine status that
     * refreshKeysAfterSessionExpiry reads and replaces.
     */
    internal val tmsLab = TmsLabState()

    /**
     * failed is true exactly when stored is null in every place this is built. failureDetail is
     * set only when the host decided but the write failed, or when the outcome is unknown.
     */
    private class RecordedSale(
        val stored: StoredTransaction?,
        val failed: Boolean,
        val failureDetail: String? = null,
    )

    /** Cradle authorize → record → deferred COT. */
    private fun authorizeCradleSale(
        host: MerchantApp,
        adapter: CradleTmsSampleAdapter,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        operator: CashierAccount?,
        baseUrl: String,
        sessionToken: String,
        terminalSerial: String,
    ): CradleSaleOutcome {
        // A failure to get the domain service or to record the attempt becomes null here. Either
        // null causes the early return below, so nothing reaches the host unless the attempt is
        // already in the ledger.
        val domain = runCatching { host.obtainDomain() }.getOrNull()
        val attempt = domain?.let {
            runCatching {
                it.recordCardAttempt(
                    reference = reference,
                    amountKobo = amountKobo,
                    currencyCode = "566",
                    cashierIdentity = operator,
                    terminalId = payload.terminalId,
                    merchantId = payload.merchantId,
                    pan = payload.maskedPan,
                    rrn = payload.rrn,
                    stan = payload.stan,
                    cardScheme = payload.cardScheme,
                    aid = payload.aid,
                    cvmPerformed = payload.cvmPerformed,
                    cardholderName = payload.applicationLabel,
                )
            }.getOrNull()
        }
        // recorded is null because no ledger row exists, and the result is an INTERNAL error so
        // the caller treats the sale as not sent.
        if (domain == null || attempt == null) {
            return CradleSaleOutcome(
                result = TxnResult.Error(
                    transactionId = reference,
                    errorCode = ErrorCode.INTERNAL,
                ),
                recorded = null,
                successModalDetail = "The terminal could not save this payment attempt, so it was not sent. Nothing was charged. Check device storage and try again.",
                diagnosticsShortLabel = "NOT SENT · Ledger unavailable",
            )
        }

        // runCatching catches every throwable, including CradleApiException. The exception is
        // passed on so recordCradleFailure can classify it.
        val submitted = runCatching {
            adapter.submitTransaction(
                baseUrl = baseUrl,
                sessionToken = sessionToken,
                payload = payload,
                terminalSerial = terminalSerial,
            )
        }
        val response = submitted.getOrNull()
            ?: return recordCradleFailure(
                domain = domain,
                err = submitted.exceptionOrNull(),
                reference = reference,
                amountKobo = amountKobo,
                payload = payload,
                operator = operator,
            )

        // The host RRN wins unless it is blank. For example, an empty response.rrn falls back to
        // payload.rrn. The STAN also falls back when the host sends null, empty or whitespace.
        val authRrn = response.rrn.ifBlank { payload.rrn }
        val authStan = response.stan?.takeIf { it.isNotBlank() } ?: payload.stan
        // The handoff carries the same RRN and STAN that are stored below, so the completion
        // refers to the identifiers in the ledger row. Approval is passed as 1 or 0.
        val handoff = PendingCot(
            baseUrl = baseUrl,
            sessionToken = sessionToken,
            tid = payload.terminalId,
            terminalSerial = terminalSerial,
            rrn = authRrn,
            stan = authStan,
            approved = if (response.approved) 1 else 0,
        )

        // iso.code feeds the label, the Declined responseCode and the stored isoResponseCode, so
        // all three always agree.
        val iso = IsoResponseCodes.describe(response.responseCode, response.message)
        val isoDisplay = "RC ${iso.code} · ${iso.title}"
        val modalDetail = if (response.approved) {
            "Transaction approved"
        } else {
            IsoResponseCodes.formatDetailedMessage(
                isoCode = response.responseCode,
                hostMessage = response.message,
            )
        }
        // Telemetry is built only for declines. Approved sales carry null.
        val declineTelemetry = if (!response.approved) {
            NonPciDeclineTelemetry.format(isoCode = iso.code, payload = payload)
        } else {
            null
        }

        // Integer division truncates to whole seconds. For example, 12_345_678 ms becomes 12_345.
        val details = CardTransactionDetails(
            cardScheme = payload.cardScheme,
            aid = payload.aid,
            cvmPerformed = payload.cvmPerformed,
            cardholderName = payload.applicationLabel,
            timestampEpochSeconds = System.currentTimeMillis() / 1000L,
        )
        // An approval with no approvalCode gets an empty auth code rather than null.
        val result: TxnResult = if (response.approved) {
            TxnResult.Approved(
                transactionId = reference,
                maskedPan = payload.maskedPan,
                authCode = response.approvalCode.orEmpty(),
                retrievalRef = authRrn,
                cardDetails = details,
            )
        } else {
            TxnResult.Declined(
                transactionId = reference,
                maskedPan = payload.maskedPan,
                responseCode = iso.code,
                cardDetails = details,
            )
        }

        // The write is marked countsTowardLedger, and the authorized RRN and STAN override the
        // ones from the payload.
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountKobo = amountKobo,
                currencyCode = "566",
                transactionType = "PURCHASE",
                cashierIdentity = operator,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = result,
                retrievalRefOverride = authRrn,
                stanOverride = authStan,
                isoResponseCode = iso.code,
                countsTowardLedger = true,
            )
        }.getOrNull()

        // The host has decided, but the ledger write failed: warn the cashier not to charge again.
        if (stored == null) {
            // This outcome has no deferredCot and no postModalEffects, so completion never starts
            // for a host decision that is missing from the ledger.
            val approveWord = if (response.approved) "APPROVED" else "DECLINED"
            return CradleSaleOutcome(
                result = result,
                recorded = RecordedSale(
                    stored = null,
                    failed = true,
                    failureDetail =
                        "The host answered $approveWord (RC ${iso.code}, RRN $authRrn) but the terminal could not save it. Write this down and do not charge again before checking with the bank.",
                ),
                successModalDetail = modalDetail,
                diagnosticsShortLabel = isoDisplay,
                responseCodeLabel = iso.code,
                authorizedRrn = authRrn,
                authorizedStan = authStan,
                nonPciDeclineDetail = declineTelemetry,
            )
        }

        // Started in host.appScope rather than viewModelScope, so it keeps running after this
        // ViewModel is cleared. The Deferred is handed back as postModalEffects, and it only runs
        // once the result row exists.
        val cotJob = host.appScope.async(Dispatchers.IO) {
            HostCompletionController.completeDeferredCot(
                adapter = adapter,
                handoff = handoff,
                domain = domain,
                transactionId = reference,
            )
        }
        return CradleSaleOutcome(
            result = result,
            recorded = RecordedSale(stored = stored, failed = false),
            successModalDetail = modalDetail,
            diagnosticsShortLabel = isoDisplay,
            responseCodeLabel = iso.code,
            authorizedRrn = authRrn,
            authorizedStan = authStan,
            deferredCot = handoff,
            postModalEffects = cotJob,
            nonPciDeclineDetail = declineTelemetry,
        )
    }

    private fun recordCradleFailure(
        domain: MerchantDomainService,
        err: Throwable?,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        operator: CashierAccount?,
    ): CradleSaleOutcome {
        // A null error counts as UNCERTAIN. session needs a known outcome as well as the
        // SESSION_EXPIRED category, so an uncertain expiry is still reported as unknown.
        val cradle = err as? CradleApiException
        val kind = err?.let { cradleSubmitFailureKind(it) } ?: OutcomeKind.UNCERTAIN
        val unknown = err == null || kind == OutcomeKind.UNCERTAIN
        val session = !unknown && cradle?.category == CradleErrorCategory.SESSION_EXPIRED
        val httpCode = cradle?.httpCode

        // unknown is checked first, so an uncertain error in any category maps to
        // OUTCOME_UNKNOWN_REVERSAL_PENDING. Only known outcomes reach the blocked and not-profiled
        // checks.
        val errorCode = when {
            unknown -> ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING
            cradle?.category == CradleErrorCategory.TERMINAL_BLOCKED ->
                ErrorCode.TERMINAL_BLOCKED
            cradle?.category == CradleErrorCategory.DEVICE_NOT_PROFILED ->
                ErrorCode.TERMINAL_NOT_ACTIVATED
            else -> ErrorCode.GATEWAY_UNAVAILABLE
        }

        // Priority runs from unknown outcome (quoting the payload RRN), to session expiry, to the
        // exception's own userMessage, to a generic not-sent text.
        val successModalDetail = when {
            unknown ->
                "Payment status unknown — do not retry. Check with the bank/TMS using RRN ${payload.rrn} before charging again."
            session ->
                "Terminal session expired. Nothing was charged. Refreshing keys — tap Retry tap to charge again."
            cradle != null -> cradle.userMessage
            else -> "The payment could not be sent. Nothing was charged."
        }

        // Examples: an uncertain CradleApiException with httpCode 504 gives "HTTP 504 · Outcome
        // unknown". An uncertain non-Cradle error gives "OUTCOME UNKNOWN · Verify with bank". A
        // known Cradle error in another category with code 500 gives "HTTP 500 · " followed by the
        // category name, or just the name when there is no code.
        val diagnosticsShortLabel = when {
            unknown ->
                if (cradle != null && httpCode != null) {
                    "HTTP $httpCode · Outcome unknown"
                } else {
                    "OUTCOME UNKNOWN · Verify with bank"
                }
            session -> "HTTP 401 · Session expired"
            cradle?.category == CradleErrorCategory.TERMINAL_BLOCKED -> "HTTP 403 · Terminal blocked"
            cradle?.category == CradleErrorCategory.DEVICE_NOT_PROFILED -> "HTTP 404 · Not profiled"
            cradle != null ->
                if (httpCode != null) "HTTP $httpCode · ${cradle.category.name}" else cradle.category.name
            else -> "HOST ERROR"
        }

        // No host response exists here, so the row is stored under the payload's own RRN and STAN,
        // with the masked PAN as receipt diagnostics.
        val result = TxnResult.Error(transactionId = reference, errorCode = errorCode)
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountKobo = amountKobo,
                currencyCode = "566",
                transactionType = "PURCHASE",
                cashierIdentity = operator,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = result,
                retrievalRefOverride = payload.rrn,
                stanOverride = payload.stan,
                outcomeKnown = unknown,
                receiptDiagnostics = payload.maskedPan,
            )
        }.getOrNull()

        // canRetryAfterSessionRefresh mirrors session, so only a known session expiry offers the
        // retry path. The failure note is attached only for unknown outcomes.
        return CradleSaleOutcome(
            result = result,
            recorded = RecordedSale(
                stored = stored,
                failed = stored == null,
                failureDetail = if (unknown) successModalDetail else null,
            ),
            successModalDetail = successModalDetail,
            diagnosticsShortLabel = diagnosticsShortLabel,
            authorizedRrn = payload.rrn,
            authorizedStan = payload.stan,
            isUnknownOutcome = unknown,
            canRetryAfterSessionRefresh = session,
        )
    }

    /**
     * Without an identity this returns immediately and leaves the key state and prep result
     * untouched.
     */
    private fun refreshKeysAfterSessionExpiry() {
        val identity = tmsLab.identity ?: return
        // These values are read before launch, so the coroutine uses the settings current at call
        // time.
        val baseUrl = cradleBaseUrl
        val serial = paymentSerialOverride()
        val prepOrigin = paymentPrepOrigin(identity)
        // The old prep is cleared before syncing, and it stays null if the refresh fails.
        tmsLab.prepResult = null
        setKeyExchangeState(KeyExchangeState.SYNCING)
        viewModelScope.launch {
            // The mutex serialises this refresh with any other key exchange that takes
            // keyExchangeMutex.
            keyExchangeMutex.withLock {
                // refresh runs on the IO dispatcher and returns a Result that is inspected below.
                val result = withContext(Dispatchers.IO) {
                    refresh(baseUrl, identity, serial)
                }
                // The engine status is refreshed whether the key load succeeded or not.
                tmsLab.headlessStatus = SoftPosEngine.status()
                val fresh = result.getOrNull()
                // A prep still marked "pending" or without a session token means keys were not loaded.
                if (fresh != null &&
                    fresh.prepResult.cardKeyId != "pending" &&
                    !fresh.prepResult.sessionToken.isNullOrBlank()
                ) {
                    // The prep result and its origin are stored together, so prepOrigin always
                    // describes the current prepResult.
                    tmsLab.prepResult = fresh.prepResult
                    tmsLab.prepOrigin = prepOrigin
                    setKeyExchangeState(KeyExchangeState.READY)
                    setKeyExchangeMessage("Keys ready · TID ${fresh.terminalProfile.terminalId}")
                } else {
                    setKeyExchangeState(KeyExchangeState.FAILED)
                    // The message uses the Cradle userMessage when the refresh threw a
                    // CradleApiException. Any other failure, or a prep that is still pending,
                    // shows the generic text.
                    val message = (result.exceptionOrNull() as? CradleApiException)?.userMessage ?: "Key sync needed"
                    setKeyExchangeMessage(message)
                }
            }
        }
    }
}
