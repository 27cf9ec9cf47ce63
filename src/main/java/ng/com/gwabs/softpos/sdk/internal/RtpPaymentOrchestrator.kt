/*
 * Runs one request-to-pay purchase from start to a single result: it checks the request and
 * device, creates an RTP intent for the customer's phone at the gateway, reports that the customer
 * is being asked, then polls the intent's status until the server or a local watchdog ends the
 * session. The phone digits are wiped once the create call is over, or at once when the session
 * never gets that far. A caller's start() and cancel() only flip atomic flags and queue work;
 * every gateway call and state decision runs in order on one scheduler thread, and listener
 * callbacks are posted to the main looper. finish() is the only place that ends a session.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.RtpTxnEvent
import ng.com.gwabs.softpos.sdk.RtpTxnListener
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.TxnType
import ng.com.gwabs.softpos.sdk.internal.AdoptionTelemetryReporter.Companion.RAIL_REQUEST_TO_PAY
import ng.com.gwabs.softpos.sdk.internal.AdoptionTelemetryReporter.Companion.STAGE_HOST_WAIT
import ng.com.gwabs.softpos.sdk.internal.AdoptionTelemetryReporter.Companion.STAGE_PRE_TAP
import ng.com.gwabs.softpos.sdk.internal.AdoptionTelemetryReporter.Companion.STAGE_RTP_WAIT
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayException
import ng.com.gwabs.softpos.sdk.internal.gateway.QrIntentStatusSnapshot
import ng.com.gwabs.softpos.sdk.internal.gateway.RtpCreateOutcome
import ng.com.gwabs.softpos.sdk.internal.gateway.RtpIntentCreateRequest

/**
 * Terminal-side request-to-pay lifecycle: creates an RTP intent at the gateway, polls it through
 * the intent status call ([GatewayClient.qrStatus]) and delivers exactly one terminal [TxnResult].
 *
 * One single-thread worker (`softpos-rtp-orchestrator`) runs every gate, ticket, create call,
 * poll and cancel. [sessionBusy] is the cross-session re-entrancy guard.
 */
internal class RtpPaymentOrchestrator(
    private val tenantId: String,
    private val sessionBusy: AtomicBoolean,
    /** Re-read at attempt start; null → TERMINAL_NOT_ACTIVATED. */
    private val currentParameters: () -> TerminalParameters?,
    private val gatewayClient: GatewayClient,
    private val protectionBlocks: () -> Boolean,
    private val ticket: () -> String?,
    /** When true, a missing ticket reports GATEWAY_UNAVAILABLE instead of DEVICE_NOT_TRUSTED. */
    private val ticketOutage: () -> Boolean,
    private val telemetry: AdoptionTelemetryReporter,
) {

    companion object {
        /** Fixed delay between the end of one step and the next poll. */
        private const val POLL_INTERVAL_MS = 2000L

        /** Seconds after expiresAt before the local watchdog gives up on a pending intent. */
        private const val LOCAL_EXPIRY_GRACE_SECONDS = 5L

        /** Extended grace once a cancel found the intent still pending (processing lock). */
        private const val PROCESSING_LEASE_GRACE_SECONDS = 185L

        /** Refusal reasons reported as RISK_REFUSED. */
        private val RISK_REASONS = setOf(
            "TICKET_OVER_CAP", "DAILY_VOLUME_EXCEEDED", "RISK_UNAVAILABLE",
        )
    }

    private val scheduler = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "softpos-rtp-orchestrator").apply { isDaemon = true }
    }
    private val main by lazy { Handler(Looper.getMainLooper()) }

    // Session state, shared between the worker, the caller thread and the main thread.
    @Volatile private var currentRequest: TxnRequest? = null
    @Volatile private var currentListener: RtpTxnListener? = null
    @Volatile private var currentParams: TerminalParameters? = null
    @Volatile private var currentIntentId: String? = null
    @Volatile private var currentExpiresAtSec: Long = 0L
    @Volatile private var processingLockObserved: Boolean = false
    @Volatile private var pollFuture: ScheduledFuture<*>? = null
    @Volatile private var startedAtNano: Long = 0L

    // Raised while an RTP session is active; cancel() acts only then.
    private val activeRtp = AtomicBoolean(false)
    // Exactly-once finish claim.
    private val finishing = AtomicBoolean(false)
    // Caller-set by cancel(); the worker honours it at the next step.
    private val cancelRequested = AtomicBoolean(false)

    /** Drains and closes the owned worker. */
    fun closeWorker() = scheduler.drainAndClose()

    /**
     * Non-blocking from any thread; takes ownership of [customerPhone] and wipes it. Refusals
     * (OPERATION_UNAVAILABLE for split requests, BUSY) are posted, never delivered synchronously.
     */
    fun start(req: TxnRequest, customerPhone: CharArray, listener: RtpTxnListener) {
        if (req.splitInstructions != null) {
            customerPhone.fill('\u0000')
            post { listener.onResult(TxnResult.Error(req.reference, ErrorCode.OPERATION_UNAVAILABLE)) }
            return
        }
        if (!sessionBusy.compareAndSet(false, true)) {
            customerPhone.fill('\u0000')
            post { listener.onResult(TxnResult.Error(req.reference, ErrorCode.BUSY)) }
            return
        }
        // Every field is reset before activeRtp is raised, so cancel() never sees the previous
        // session's intent.
        finishing.set(false)
        cancelRequested.set(false)
        currentRequest = req
        currentListener = listener
        currentParams = null
        currentIntentId = null
        currentExpiresAtSec = 0L
        processingLockObserved = false
        startedAtNano = System.nanoTime()
        activeRtp.set(true)
        // The worker reads its own copy: the caller may wipe its array once start() returns.
        val phone = customerPhone.copyOf().also { customerPhone.fill('\u0000') }

        try {
            scheduler.execute { attempt(req, phone) }
        } catch (e: RejectedExecutionException) {
            // The worker is closed, so the task that would wipe the phone never runs.
            phone.fill('\u0000')
            finish(TxnResult.Error(req.reference, ErrorCode.INTERNAL), STAGE_PRE_TAP)
        }
    }

    /** The worker's part of [start]: gates, ticket, create, then the first poll. */
    private fun attempt(req: TxnRequest, customerPhone: CharArray) {
        try {
            if (!activeRtp.get() || finishing.get() || currentRequest !== req) return
            // Only PURCHASE is supported for RTP.
            if (req.type != TxnType.PURCHASE) {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED), STAGE_PRE_TAP); return
            }
            if (protectionBlocks()) {
                finish(TxnResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED), STAGE_PRE_TAP); return
            }
            val params = currentParameters()
            if (params == null) {
                finish(TxnResult.Error(req.reference, ErrorCode.TERMINAL_NOT_ACTIVATED), STAGE_PRE_TAP); return
            }
            currentParams = params
            // Cancelled while the gates ran: nothing was sent, so the session ends here.
            if (cancelRequested.get()) {
                finish(TxnResult.Error(req.reference, ErrorCode.CANCELLED), STAGE_PRE_TAP); return
            }
            emit(RtpTxnEvent.SendingRequest)

            // Fresh attestation ticket per create.
            val attestationTicket = ticket()
            if (attestationTicket == null) {
                val code = if (ticketOutage()) ErrorCode.GATEWAY_UNAVAILABLE else ErrorCode.DEVICE_NOT_TRUSTED
                finish(TxnResult.Error(req.reference, code), STAGE_PRE_TAP); return
            }
            // A new request id for every attempt, including a retry of the same reference.
            val outcome = try {
                gatewayClient.createRtpIntent(
                    RtpIntentCreateRequest(
                        requestId = UUID.randomUUID().toString(), tenantId = tenantId,
                        merchantId = params.merchantId, terminalId = params.terminalId,
                        amountMinor = req.amountMinor, currency = req.currency,
                        reference = req.reference, customerPhone = customerPhone,
                        attestationTicket = attestationTicket,
                    )
                )
            } catch (e: GatewayException) {
                finish(TxnResult.Error(req.reference, mapGatewayException(e)), STAGE_HOST_WAIT); return
            }
            if (outcome is RtpCreateOutcome.Refused) {
                val code = if (outcome.reason in RISK_REASONS) ErrorCode.RISK_REFUSED else ErrorCode.GATEWAY_REFUSED
                finish(TxnResult.Error(req.reference, code), STAGE_HOST_WAIT); return
            }
            val created = (outcome as RtpCreateOutcome.Created).snapshot
            currentIntentId = created.intentId
            currentExpiresAtSec = created.expiresAtEpochSeconds
            // An intent now exists on the server, so a cancel that landed during the create
            // must be sent there.
            if (cancelRequested.get()) {
                performServerCancel(req, created.intentId); return
            }
            // The create can already return a final status; the customer is then never asked.
            val snap = QrIntentStatusSnapshot(
                created.intentId, created.requestId, created.status, "", created.expiresAtEpochSeconds,
                created.authCode, created.rrn, created.payerMaskedAccount, created.responseCode,
            )
            if (handleTerminalSnapshot(req, snap)) return

            emit(
                RtpTxnEvent.AwaitingCustomerApproval(created.intentId, created.maskedPhone, created.expiresAtEpochSeconds)
            )
            scheduleNextPoll(req, created.intentId)
        } catch (e: Exception) {
            if (activeRtp.get() && !finishing.get() && currentRequest === req) {
                finish(TxnResult.Error(req.reference, ErrorCode.INTERNAL), STAGE_HOST_WAIT)
            }
        } finally {
            customerPhone.fill('\u0000')
        }
    }

    /**
     * Cancel from any thread; a no-op without an active session, and a repeated call while a
     * cancel is pending is ignored. Without an intent id the session ends CANCELLED; otherwise
     * the server is asked to cancel the intent and its answer decides the result.
     */
    fun cancel() {
        if (!activeRtp.get() || finishing.get()) return
        if (!cancelRequested.compareAndSet(false, true)) return
        pollFuture?.cancel(false)
        val owner = currentRequest
        // Queued behind any running step, so an intent id stored by a create in progress is seen.
        scheduler.execute {
            val req = owner ?: return@execute
            if (currentRequest !== req || !activeRtp.get() || finishing.get()) return@execute
            // An earlier worker step may already have sent this cancel to the server.
            if (!cancelRequested.get()) return@execute
            val intentId = currentIntentId
            if (intentId == null) {
                finish(TxnResult.Error(req.reference, ErrorCode.CANCELLED), STAGE_PRE_TAP)
                return@execute
            }
            performServerCancel(req, intentId)
        }
    }

    private fun scheduleNextPoll(req: TxnRequest, intentId: String) {
        if (!activeRtp.get() || finishing.get() || cancelRequested.get()) return
        pollFuture = scheduler.schedule({ pollOnce(req, intentId) }, POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)
    }

    // Each poll either ends the session or schedules exactly one next poll.
    private fun pollOnce(req: TxnRequest, intentId: String) {
        if (!activeRtp.get() || finishing.get() || currentRequest !== req) return
        if (cancelRequested.get()) { performServerCancel(req, intentId); return }
        if (protectionBlocks()) {
            // The result is DEVICE_NOT_TRUSTED whatever the cancel call returns.
            try { gatewayClient.qrCancel(intentId) } catch (e: Exception) { /* best effort */ }
            finish(TxnResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED), STAGE_RTP_WAIT)
            return
        }
        try {
            // The gateway has no record of the intent: refused rather than polled again.
            val snap = gatewayClient.qrStatus(intentId) ?: run {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED), STAGE_RTP_WAIT)
                return
            }
            if (handleTerminalSnapshot(req, snap)) return
            val nowSec = System.currentTimeMillis() / 1000
            if (nowSec > currentExpiresAtSec + LOCAL_EXPIRY_GRACE_SECONDS) {
                if (!processingLockObserved) {
                    // Watchdog: one cancel attempt; the server's answer wins when reachable.
                    try {
                        val cancelled = gatewayClient.qrCancel(intentId)
                        if (cancelled != null && handleTerminalSnapshot(req, cancelled, cancelledMeansTimeout = true)) return
                        if (nowSec <= currentExpiresAtSec + PROCESSING_LEASE_GRACE_SECONDS) {
                            // Still pending after the cancel: the payment is being processed.
                            processingLockObserved = true
                            scheduleNextPoll(req, intentId)
                            return
                        }
                    } catch (e: Exception) { /* falls through to TIMEOUT */ }
                    finish(TxnResult.Error(req.reference, ErrorCode.TIMEOUT), STAGE_RTP_WAIT)
                    return
                }
                if (nowSec > currentExpiresAtSec + PROCESSING_LEASE_GRACE_SECONDS) {
                    finish(TxnResult.Error(req.reference, ErrorCode.TIMEOUT), STAGE_RTP_WAIT)
                    return
                }
            }
            scheduleNextPoll(req, intentId)
        } catch (e: GatewayException) {
            // A request refused before sending ends the session; other failures are retried
            // until the grace runs out.
            if (e.kind == GatewayException.Kind.NOT_SENT && e.reason in TransactionOrchestrator.REFUSAL_REASONS) {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED), STAGE_RTP_WAIT)
                return
            }
            val grace = if (processingLockObserved) PROCESSING_LEASE_GRACE_SECONDS else LOCAL_EXPIRY_GRACE_SECONDS
            if (System.currentTimeMillis() / 1000 > currentExpiresAtSec + grace) {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE), STAGE_RTP_WAIT)
                return
            }
            scheduleNextPoll(req, intentId)
        } catch (e: Exception) {
            finish(TxnResult.Error(req.reference, ErrorCode.INTERNAL), STAGE_RTP_WAIT)
        }
    }

    /** The caller's cancel: asks the server to cancel the intent this session holds. */
    private fun performServerCancel(req: TxnRequest, intentId: String) {
        try {
            val snap = gatewayClient.qrCancel(intentId)
            if (snap != null && handleTerminalSnapshot(req, snap)) return
            if (System.currentTimeMillis() / 1000 <= currentExpiresAtSec + PROCESSING_LEASE_GRACE_SECONDS) {
                // Still pending: keep the session and poll on; a later cancel() is accepted again.
                processingLockObserved = true
                cancelRequested.set(false)
                scheduleNextPoll(req, intentId)
                return
            }
        } catch (e: Exception) { /* inconclusive */ }
        finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE), STAGE_RTP_WAIT)
    }

    /**
     * Maps a final intent status to a [TxnResult] and returns true; returns false for PENDING.
     * [cancelledMeansTimeout] reports CANCELLED as TIMEOUT (the watchdog's own cancel).
     */
    private fun handleTerminalSnapshot(
        req: TxnRequest,
        snap: QrIntentStatusSnapshot,
        cancelledMeansTimeout: Boolean = false,
    ): Boolean {
        when (snap.status) {
            QrIntentStatusSnapshot.APPROVED -> finish(
                TxnResult.Approved(
                    reference = req.reference,
                    maskedPan = snap.payerMaskedAccount ?: "",
                    authCode = snap.authCode ?: "",
                    rrn = snap.rrn ?: "",
                    intentId = snap.intentId,
                ), STAGE_RTP_WAIT,
            )
            QrIntentStatusSnapshot.FAILED -> finish(
                TxnResult.Declined(
                    reference = req.reference,
                    maskedPan = snap.payerMaskedAccount,
                    responseCode = snap.responseCode ?: "",
                    intentId = snap.intentId,
                ), STAGE_RTP_WAIT,
            )
            QrIntentStatusSnapshot.EXPIRED -> finish(TxnResult.Error(req.reference, ErrorCode.TIMEOUT), STAGE_RTP_WAIT)
            QrIntentStatusSnapshot.CANCELLED -> finish(
                TxnResult.Error(req.reference, if (cancelledMeansTimeout) ErrorCode.TIMEOUT else ErrorCode.CANCELLED),
                STAGE_RTP_WAIT,
            )
            QrIntentStatusSnapshot.PENDING -> return false
            else -> finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE), STAGE_RTP_WAIT)
        }
        return true
    }

    private fun mapGatewayException(e: GatewayException): ErrorCode = when {
        e.reason == "DEVICE_IDENTITY_MISSING" -> ErrorCode.TERMINAL_NOT_ACTIVATED
        e.reason in TransactionOrchestrator.REFUSAL_REASONS -> ErrorCode.GATEWAY_REFUSED
        else -> ErrorCode.GATEWAY_UNAVAILABLE
    }

    private fun post(block: () -> Unit) {
        main.post { block() }
    }

    /** Posts a progress event unless the session is finishing. */
    private fun emit(event: RtpTxnEvent) {
        if (finishing.get()) return
        post { if (!finishing.get()) currentListener?.onEvent(event) }
    }

    /**
     * Exactly-once terminal delivery: records telemetry, then on the main looper clears the
     * session, releases [sessionBusy] and calls onResult.
     */
    private fun finish(result: TxnResult, cancelStage: String) {
        if (!finishing.compareAndSet(false, true)) return
        // Errors carry the intent id, if one was created.
        val reported = if (result is TxnResult.Error) result.copy(intentId = currentIntentId) else result
        pollFuture?.cancel(false)
        pollFuture = null
        val req = currentRequest
        val params = currentParams
        if (req != null) telemetry.record(
            merchantId = params?.merchantId,
            terminalId = params?.terminalId,
            rail = RAIL_REQUEST_TO_PAY,
            amountMinor = req.amountMinor,
            pinStepReached = false,
            result = result,
            cancelStage = cancelStage,
            durationMs = ((System.nanoTime() - startedAtNano).coerceAtLeast(0)) / 1_000_000L,
        )
        // Fields are cleared before sessionBusy is released, so a session the listener starts
        // from onResult keeps its own fields.
        post {
            val listener = currentListener
            currentRequest = null
            currentListener = null
            currentParams = null
            currentIntentId = null
            currentExpiresAtSec = 0L
            processingLockObserved = false
            activeRtp.set(false)
            sessionBusy.set(false)
            listener?.onResult(reported)
        }
    }
}
