/*
 * Runs three sale routes and writes each one to the merchant ledger through MerchantDomainService:
 * card sales sent through a Teasy adapter, bank-transfer collections, and dynamic QR payments
 * through SoftPos. Card sales save an attempt before submission and the answer afterwards, and
 * return a CradleSaleOutcome without touching screen state. Transfers and QR payments save or look
 * up ledger data on the IO dispatcher, then push their progress into state. The fields
 * activeAttempt, freshTransfer and transferGeneration act as tokens, so listeners and coroutines
 * that finish after the operator has moved on are dropped.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.merchant.tms.NonPciDeclineTelemetry
import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.merchant.tms.TeasyErrorCategory
import ng.com.gwabs.merchant.tms.TeasyPartnerSampleAdapter
import ng.com.gwabs.softpos.sdk.CardTransactionDetails
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.QrTxnListener
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TransferIntentListener
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Reference of the QR attempt whose result is still awaited; onResult handles only a result
     * with this reference and clears it, so each attempt's result is handled once.
     */
    internal var activeAttempt: String? = null
    /**
     * Only ever reset to null here, when a QR attempt starts.
     */
    private var currentIntent: String? = null
    /**
     * Reference of the collection chargeTransfer has just started; leaveTransfer nulls it so the
     * pending save is dropped.
     */
    internal var freshTransfer: String? = null
    /**
     * Bumped by every transfer start, sync and leave, and each async step keeps the value it saw.
     * For example, chargeTransfer keeps 4, the operator leaves and the counter becomes 5, so the
     * finished save is ignored.
     */
    internal var transferGeneration = 0L
    /**
     * Any non-null value blocks chargeTransfer and chargeQr.
     */
    private val sdkInitFailure: String?

    class RecordedSale(
        val stored: StoredTransaction?,
        val failed: Boolean,
        val failureDetail: String? = null,
    )

    /**
     * Blocking flow: save the attempt, submit it, map the host answer to a TxnResult, then save
     * that result. Each failing step produces its own outcome text instead of throwing.
     */
    internal fun authorizeTeasySale(
        host: MerchantApp,
        adapter: TeasyPartnerSampleAdapter,
        reference: String,
        amount: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
        baseUrl: String,
        apiKey: String,
    ): CradleSaleOutcome {
        // A failure to obtain the service counts the same as a failed attempt save.
        val svc = runCatching { host.obtainDomain() }.getOrNull()
        // The card attempt is saved to the ledger before anything is sent to Teasy;
        // "566" is the ISO 4217 numeric code for NGN.
        val attempt = svc?.let {
            runCatching {
                it.recordCardAttempt(
                    reference, amount, "566", cashier,
                    payload.terminalId, payload.merchantId, payload.maskedPan, payload.rrn,
                    payload.stan, payload.cardScheme, payload.aid, payload.cvmPerformed,
                    payload.applicationLabel,
                )
            }.getOrNull()
        }
        // Either failure happens before any submission, so the outcome is INTERNAL with no
        // RecordedSale.
        if (svc == null || attempt == null) {
            return CradleSaleOutcome(
                TxnResult.Error(reference, ErrorCode.INTERNAL),
                null,
                "The terminal could not save this payment attempt, so it was not sent. Nothing was charged. Check device storage and try again.",
                "NOT SENT \u00b7 Ledger unavailable",
            )
        }
        // Every exception from submission goes to recordTeasyFailure, which decides whether the
        // charge state is unknown.
        val submit = runCatching { adapter.submitTransaction(baseUrl, apiKey, payload) }
        val txnRes = submit.getOrNull()
            ?: return recordTeasyFailure(svc, submit.exceptionOrNull(), reference, amount, payload, cashier)
        // A blank host RRN falls back to the terminal's RRN. A null or blank STAN falls back as
        // well, since "" becomes null and then payload.stan.
        val outRrn = txnRes.rrn.ifBlank { payload.rrn }
        val outStan = txnRes.stan?.ifBlank { null } ?: payload.stan
        // Switch leg "primary" gives " · PRIMARY"; a null leg gives "".
        val legLabel = txnRes.switchLeg?.uppercase(Locale.US)?.let { " \u00b7 $it" } ?: ""
        val info = IsoResponseCodes.describe(txnRes.responseCode, txnRes.message)
        // Built from the normalized code and title returned by describe, not from the raw response
        // code.
        val responseLabel = "RC ${info.code} \u00b7 ${info.title}$legLabel"
        val detail = if (txnRes.approved) {
            "Transaction approved${legLabel.ifBlank { "" }}"
        } else {
            IsoResponseCodes.formatDetailedMessage(txnRes.responseCode, txnRes.message)
        }
        // Telemetry is built only for declines.
        val telemetryDetail = if (txnRes.approved) null else NonPciDeclineTelemetry.format(info.code, payload)
        // The timestamp is in epoch seconds.
        val details = CardTransactionDetails(
            payload.cardScheme,
            payload.aid,
            payload.cvmPerformed,
            payload.applicationLabel,
            null,
            System.currentTimeMillis() / 1000L,
        )
        val mappedResult: TxnResult = if (txnRes.approved) {
            // A missing approval code is stored as an empty string.
            TxnResult.Approved(reference, payload.maskedPan, txnRes.approvalCode ?: "", outRrn, null, details)
        } else {
            TxnResult.Declined(reference, payload.maskedPan, info.code, null, details)
        }
        // This is a fresh purchase, so it is recorded with reversed = false and the host's switch
        // leg.
        val stored = runCatching {
            svc.recordTransactionResult(
                reference, amount, "566", "PURCHASE", cashier,
                payload.terminalId, payload.merchantId, mappedResult,
                rrn = outRrn,
                stan = outStan,
                responseCode = info.code,
                reversed = false,
                switchLeg = txnRes.switchLeg,
            )
        }.getOrNull()
        // The host's real answer is still returned, so the screen matches what happened, but
        // RecordedSale is marked failed with a note giving the RC and RRN to verify.
        if (stored == null) {
            val answer = if (txnRes.approved) "APPROVED" else "DECLINED"
            return CradleSaleOutcome(
                mappedResult,
                RecordedSale(
                    null,
                    true,
                    "Teasy answered $answer (RC ${info.code}, RRN $outRrn) but the terminal could not save it. Write this down and verify before charging again.",
                ),
                detail,
                responseLabel,
                info.code,
                outRrn,
                outStan,
                nonPciTelemetry = telemetryDetail,
            )
        }
        return CradleSaleOutcome(
            mappedResult,
            RecordedSale(stored, false),
            detail,
            responseLabel,
            info.code,
            outRrn,
            outStan,
            nonPciTelemetry = telemetryDetail,
        )
    }

    /**
     * Maps a failed or uncertain submission to an Error result, saves it, and picks the operator
     * text and label.
     */
    private fun recordTeasyFailure(
        svc: MerchantDomainService,
        err: Throwable?,
        reference: String,
        amount: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
    ): CradleSaleOutcome {
        val teasy = err as? TeasyApiException
        // A missing exception, or one judged UNCERTAIN, may already have reached the host, so it
        // is treated as outcome unknown.
        val unknown = err == null || teasySubmitFailureKind(err) == OutcomeKind.UNCERTAIN
        // The unknown case wins over any Teasy category, so a blocked-terminal error that is also
        // uncertain still reports OUTCOME_UNKNOWN_REVERSAL_PENDING.
        val code = when {
            unknown -> ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING
            teasy?.category == TeasyErrorCategory.TERMINAL_BLOCKED -> ErrorCode.TERMINAL_BLOCKED
            teasy?.category == TeasyErrorCategory.TERMINAL_NOT_FOUND -> ErrorCode.TERMINAL_NOT_ACTIVATED
            else -> ErrorCode.GATEWAY_UNAVAILABLE
        }
        val detail = when {
            unknown -> "Payment status unknown \u2014 do not retry. Check Teasy status (TSQ) using RRN ${payload.rrn} before charging again."
            teasy != null -> teasy.userMessage
            else -> "The payment could not be sent to Teasy. Nothing was charged."
        }
        val label = when {
            // For example, an unknown outcome with HTTP 504 gives "HTTP 504 · Outcome unknown".
            unknown -> teasy?.httpCode?.let { "HTTP $it \u00b7 Outcome unknown" } ?: "OUTCOME UNKNOWN \u00b7 Check TSQ"
            teasy != null -> teasy.httpCode?.let { "HTTP $it \u00b7 ${teasy.category.name}" } ?: teasy.category.name
            else -> "HOST ERROR"
        }
        val result = TxnResult.Error(reference, code)
        // No host answer exists, so the terminal's own RRN and STAN are saved, with outcomeUnknown
        // marking entries that need a status check.
        val stored = runCatching {
            svc.recordTransactionResult(
                reference, amount, "566", "PURCHASE", cashier,
                payload.terminalId, payload.merchantId, result,
                rrn = payload.rrn,
                stan = payload.stan,
                outcomeUnknown = unknown,
                maskedPan = payload.maskedPan,
            )
        }.getOrNull()
        // failed is true only when the save failed; failureDetail is set only for unknown
        // outcomes.
        return CradleSaleOutcome(
            result,
            RecordedSale(stored, stored == null, if (unknown) detail else null),
            detail,
            label,
            rrn = payload.rrn,
            stan = payload.stan,
            teasySubmissionUncertain = unknown,
        )
    }

    /**
     * Saves the collection to the ledger first, then hands it to syncTransfer to reach the
     * gateway.
     */
    fun chargeTransfer() {
        val actor = ensureActiveSession() ?: return
        val amount = (state as? SaleState.EnterAmount)?.amountMinor ?: return
        if (refund || !online || amount <= 0L || sdkInitFailure != null) return
        // Two separate IDs: reference keys the ledger entry, and requestId is later passed to
        // startTransferPayment.
        val reference = UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString()
        transferGeneration += 1
        val generation = transferGeneration
        freshTransfer = reference
        // checking is true while the save runs, so refreshTransfer does nothing.
        state = SaleState.TransferCollection(amount, null, null, true, "Preparing collection")
        viewModelScope.launch {
            val stored = withContext(Dispatchers.IO) {
                runCatching {
                    getApplication<MerchantApp>().obtainDomain()
                        .recordTransferAttempt(reference, requestId, amount, actor)
                }.getOrNull()
            }
            // The result is dropped if the operator left or another collection started meanwhile.
            if (generation != transferGeneration || freshTransfer != reference) return@launch
            if (stored == null) {
                state = SaleState.TransferCollection(amount, null, null, false, "The collection could not be saved. Try again.")
                return@launch
            }
            syncTransfer(stored)
        }
    }

    /**
     * Ignored while a check is running or before a stored collection exists.
     */
    fun refreshTransfer() {
        val current = state as? SaleState.TransferCollection ?: return
        if (!current.checking) current.txn?.let(::syncTransfer)
    }

    fun leaveTransfer() {
        val current = state as? SaleState.TransferCollection ?: return
        // Bumping the counter drops any gateway reply still in flight.
        transferGeneration += 1
        freshTransfer = null
        state = SaleState.EnterAmount(current.amountMinor)
        setStatusBanner("Check the original transfer in Ledger before starting another collection.")
    }

    /**
     * Checks ownership and terminal, then either starts the transfer payment or queries its
     * status.
     */
    internal fun syncTransfer(tx: StoredTransaction) {
        val actor = ensureActiveSession() ?: return
        val terminal = SoftPos.status()
        // && binds before ||, so the banner shows when a non-admin is not the collection's
        // cashier, or the terminal identity is missing or different.
        if (!actor.role.isAdminOrOwner() && actor.id != tx.cashierId ||
            terminal.terminalId == null || terminal.merchantId == null ||
            tx.terminalId != terminal.terminalId ||
            tx.merchantId != terminal.merchantId
        ) {
            setStatusBanner("The collection belongs to a different terminal or operator.")
            return
        }
        // A collection without an intent can only start one while it is PENDING_PAYMENT.
        if (tx.intentId == null && tx.status != StoredTxnStatus.PENDING_PAYMENT) {
            setStatusBanner("This collection has no active transfer account.")
            if (state is SaleState.TransferCollection) leaveTransfer()
            return
        }
        // Each sync supersedes the previous one, so only the latest query's reply is applied.
        transferGeneration += 1
        val generation = transferGeneration
        val current = state as? SaleState.TransferCollection
        // Instructions on screen are only reused for the same collection.
        val instructions = current?.instructions?.takeIf { current.txn?.reference == tx.reference }
        // checking follows online, so an offline collection can be refreshed again later.
        state = SaleState.TransferCollection(
            tx.amountMinor,
            tx,
            instructions,
            online,
            if (online) "Checking transfer with the gateway" else "Reconnect and check this collection again.",
        )
        if (!online) return
        // A reply is applied only while no newer sync or leave happened and the same operator is
        // still signed in.
        val listener = TransferIntentListener { result ->
            viewModelScope.launch {
                if (generation != transferGeneration || ensureActiveSession()?.id != actor.id) return@launch
                state = SaleState.TransferCollection(tx.amountMinor, tx, result, false, null)
            }
        }
        val intentId = tx.intentId
        // No intent yet means a new transfer is started under the stored requestId; otherwise the
        // existing intent is queried.
        if (intentId == null) {
            SoftPos.startTransferPayment(
                TxnRequest(tx.amountMinor, tx.reference, currency = tx.currency),
                tx.requestId,
                listener,
            )
        } else {
            SoftPos.queryTransferStatus(intentId, listener)
        }
    }

    /**
     * Starts a dynamic QR payment and saves whatever result the listener delivers.
     */
    fun chargeQr() {
        if (!canAttemptPayment || refund || sdkInitFailure != null) return
        val sessionActor = ensureActiveSession() ?: return
        val entry = state as? SaleState.EnterAmount ?: return
        if (entry.amountMinor <= 0L) return
        val amount = entry.amountMinor
        requirePin = false
        val reference = UUID.randomUUID().toString()
        currentIntent = null
        activeAttempt = reference
        state = SaleState.InProgress(amount, "Generating dynamic QR\u2026")
        viewModelScope.launch {
            // The cashier is looked up again on IO. A null result means the operator was
            // deactivated, so the amount is restored and the session is locked.
            val verifiedContext = withContext(Dispatchers.IO) {
                val cashier = getApplication<MerchantApp>().obtainDomain().activeCashier(sessionActor.id)
                    ?: return@withContext null
                cashier to SoftPos.status()
            }
            if (verifiedContext == null) {
                state = SaleState.EnterAmount(amount)
                lockSessionInternal("Operator account is no longer active.")
                return@launch
            }
            // These snapshots are what the result is saved under, whatever changes later.
            val (cashierSnapshot, terminalStatus) = verifiedContext
            SoftPos.requestPayment(
                TxnRequest(amount, reference),
                object : QrTxnListener {
                    override fun onResult(result: TxnResult) {
                        // Late or repeated results for an older reference are ignored.
                        if (activeAttempt != reference) return
                        activeAttempt = null
                        viewModelScope.launch {
                            withContext(Dispatchers.IO) {
                                // A failed save is swallowed, and the voucher is shown either way.
                                runCatching {
                                    getApplication<MerchantApp>().obtainDomain().recordTransactionResult(
                                        reference, amount, "566", "PURCHASE", cashierSnapshot,
                                        terminalStatus.terminalId, terminalStatus.merchantId, result,
                                    )
                                }
                            }
                            state = SaleState.Voucher(result, amount)
                        }
                    }
                },
            )
        }
    }
}
