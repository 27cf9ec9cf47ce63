/*
 * Runs one dynamic-QR purchase from start to a single result: it checks the request and device,
 * creates a QR intent at the gateway, shows the code, then polls the intent's status until the
 * server or a local watchdog ends the session. A caller's start() and cancel() only flip atomic
 * flags and queue work, and every gateway call and state decision then runs in order on one
 * scheduler thread. Listener callbacks go through postToMain. The volatile session fields are
 * shared by the caller thread, the worker and the main thread. finish() is the only place that
 * ends a session: it claims the finishing flag once, records telemetry, and clears the fields and
 * sessionBusy inside the posted block.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.QrTxnEvent
import ng.com.gwabs.softpos.sdk.QrTxnListener
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.TxnType
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayException
import ng.com.gwabs.softpos.sdk.internal.gateway.QrCreateOutcome
import ng.com.gwabs.softpos.sdk.internal.gateway.QrIntentCreateRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.QrIntentStatusSnapshot

/**
 * Terminal-side dynamic-QR payment lifecycle: creates a QR intent at the gateway,
 * polls its status and delivers exactly one terminal [TxnResult].
 *
 * One single-thread worker (`softpos-qr-orchestrator`) runs every gate, ticket,
 * create call, poll and cancel; every listener callback is posted through
 * [postToMain]. [sessionBusy] is the cross-session re-entrancy guard.
 */
internal class QrPaymentOrchestrator(
    private val tenantId: String,
    private val sessionBusy: AtomicBoolean,
    /** Re-read at attempt start; null → TERMINAL_NOT_ACTIVATED. */
    private val parameters: () -> TerminalParameters?,
    private val gateway: GatewayClient,
    private val isDeviceBlocked: () -> Boolean,
    private val attestationTicket: () -> String?,
    /** When true, a missing ticket reports GATEWAY_UNAVAILABLE instead of DEVICE_NOT_TRUSTED. */
    private val ticketFailureIsOutage: () -> Boolean = { false },
    private val telemetry: AdoptionTelemetryReporter? = null,
    private val pollIntervalMs: Long = DEFAULT_POLL_INTERVAL_MS,
    private val clockEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val nanoTime: () -> Long = { System.nanoTime() },
    /** Runs listener callbacks; defaults to [defaultMainPoster]. */
    private val postToMain: (() -> Unit) -> Unit = defaultMainPoster(),
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "softpos-qr-orchestrator").apply { isDaemon = true }
        },
) {

    companion object {
        /**
         * Fixed delay, counted from when the previous step scheduled the next poll, so one slow
         * status call never causes overlapping polls.
         */
        const val DEFAULT_POLL_INTERVAL_MS = 2000L

        /** Seconds after expiresAt before the local watchdog gives up on a pending intent. */
        private const val LOCAL_EXPIRY_GRACE_SECONDS = 5L

        /** Extended grace once a cancel found the intent still pending (processing lock). */
        private const val PROCESSING_LEASE_GRACE_SECONDS = 185L

        /** Refusal reasons reported as RISK_REFUSED. */
        private val RISK_REASONS = setOf(
            "TICKET_OVER_CAP", "DAILY_VOLUME_EXCEEDED", "RISK_UNAVAILABLE",
        )

        /** Posts each block to the main looper, so delivery is always asynchronous. */
        private fun defaultMainPoster(): (() -> Unit) -> Unit {
            // The Handler is created lazily on the first post rather than when the orchestrator is
            // built.
            val handler by lazy { Handler(Looper.getMainLooper()) }
            return { block -> handler.post { block() } }
        }
    }

    // Session state, shared between the worker, the caller thread and the main thread.
    @Volatile private var currentRequest: TxnRequest? = null
    @Volatile private var currentListener: QrTxnListener? = null
    // Set only once the gates pass, so telemetry for an early refusal reports null merchant and
    // terminal ids.
    @Volatile private var currentParams: TerminalParameters? = null
    @Volatile private var currentIntentId: String? = null
    // Stays 0 until an intent is created; every watchdog and grace check adds a grace to it, for
    // example expiresAt 1000 gives a first TIMEOUT moment of 1006.
    @Volatile private var currentExpiresAtSec: Long = 0L
    // Switches the allowed grace past expiry from 5 to 185 seconds once a cancel has come back
    // PENDING.
    @Volatile private var processingLockObserved: Boolean = false
    @Volatile private var pollFuture: ScheduledFuture<*>? = null
    // Only used to compute the session duration sent to telemetry.
    @Volatile private var startedAtNano: Long = 0L

    // In-flight guard independent of sessionBusy: cancel() acts only while a QR
    // session is active.
    private val activeQr = AtomicBoolean(false)
    // Exactly-once finish claim.
    private val finishing = AtomicBoolean(false)
    // Caller-set by cancel(); the worker honours it at the next beat.
    private val cancelRequested = AtomicBoolean(false)

    /** Drains and closes the owned worker. */
    fun closeWorker() = scheduler.drainAndClose()

    /** Non-blocking from ANY thread. Refusals (OPERATION_UNAVAILABLE for split
     *  requests, BUSY) are delivered via [postToMain] — never synchronously on the
     *  caller's thread. */
    fun start(req: TxnRequest, listener: QrTxnListener) {
        // Split requests are refused before sessionBusy is claimed, so this refusal never blocks
        // or releases another session.
        if (req.splitInstructions != null) {
            postToMain {
                listener.onResult(TxnResult.Error(req.reference, ErrorCode.OPERATION_UNAVAILABLE))
            }
            return
        }
        // The compareAndSet claims the shared busy flag for this session. Only the block that
        // finish() posts sets it back to false.
        if (!sessionBusy.compareAndSet(false, true)) {
            postToMain {
                listener.onResult(TxnResult.Error(req.reference, ErrorCode.BUSY))
            }
            return
        }
        // All fields are reset before activeQr is raised, because cancel() acts as soon as
        // activeQr is true and must not see the previous session's intent id.
        finishing.set(false)
        cancelRequested.set(false)
        currentRequest = req
        currentListener = listener
        currentParams = null
        currentIntentId = null
        currentExpiresAtSec = 0L
        processingLockObserved = false
        startedAtNano = nanoTime()
        activeQr.set(true)

        scheduler.execute sm@{
            // Catch any Exception so every session ends with a terminal result.
            try {
                // The identity check on currentRequest drops this task if it belongs to a request
                // that is no longer the current one.
                if (!activeQr.get() || finishing.get() || currentRequest !== req) return@sm

                // Only PURCHASE is supported for QR.
                if (req.type != TxnType.PURCHASE) {
                    // The second argument is a stage label for telemetry: PRE_TAP before any
                    // gateway call, HOST_WAIT around the create, QR_DISPLAY once an intent exists.
                    finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED), "PRE_TAP"); return@sm
                }
                if (isDeviceBlocked()) {
                    finish(TxnResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED), "PRE_TAP"); return@sm
                }
                val params = parameters()
                if (params == null) {
                    finish(TxnResult.Error(req.reference, ErrorCode.TERMINAL_NOT_ACTIVATED), "PRE_TAP"); return@sm
                }
                currentParams = params

                // Caller cancelled while the gates ran — never show a code for it.
                if (cancelRequested.get()) {
                    // On the single worker, cancel()'s queued task runs after this one. This check
                    // therefore catches a cancel that arrived during the gates, before any intent
                    // exists.
                    finish(TxnResult.Error(req.reference, ErrorCode.CANCELLED), "PRE_TAP"); return@sm
                }
                // Posted before the ticket and create calls, so the UI can show progress while
                // they block the worker.
                emit(QrTxnEvent.CreatingCode)

                // Fresh attestation ticket per create.
                val ticket = attestationTicket()
                if (ticket == null) {
                    val code = if (ticketFailureIsOutage()) ErrorCode.GATEWAY_UNAVAILABLE
                    else ErrorCode.DEVICE_NOT_TRUSTED
                    finish(TxnResult.Error(req.reference, code), "PRE_TAP"); return@sm
                }

                // A new random request id is used for every attempt, including a retry of the same
                // reference.
                val requestId = UUID.randomUUID().toString()
                val outcome = try {
                    gateway.createQrIntent(
                        QrIntentCreateRequest(
                            requestId = requestId, tenantId = tenantId,
                            merchantId = params.merchantId, terminalId = params.terminalId,
                            amountMinor = req.amountMinor, currency = req.currency,
                            reference = req.reference, attestationTicket = ticket,
                        )
                    )
                } catch (e: GatewayException) {
                    // A failed create never shows a QR. The exception's reason decides between
                    // TERMINAL_NOT_ACTIVATED, GATEWAY_REFUSED and GATEWAY_UNAVAILABLE.
                    val code = mapGatewayException(e)
                    finish(TxnResult.Error(req.reference, code), "HOST_WAIT"); return@sm
                }
                if (outcome is QrCreateOutcome.Refused) {
                    // Only the three reasons in RISK_REASONS become RISK_REFUSED. Any other
                    // refusal reason, including null, becomes GATEWAY_REFUSED.
                    val code = if (outcome.reason in RISK_REASONS) ErrorCode.RISK_REFUSED
                    else ErrorCode.GATEWAY_REFUSED
                    finish(TxnResult.Error(req.reference, code), "HOST_WAIT"); return@sm
                }
                // Any outcome other than Refused is cast to Created. Another subtype would throw
                // here and end the session as INTERNAL through the outer catch.
                val snap = (outcome as QrCreateOutcome.Created).snapshot
                currentIntentId = snap.intentId
                currentExpiresAtSec = snap.expiresAtEpochSeconds

                // Cancel landed during the create: ask the server to cancel the id
                // we now hold and let its answer decide.
                if (cancelRequested.get()) {
                    // An intent now exists on the server, so it must be cancelled there rather
                    // than ended locally as CANCELLED.
                    performServerCancel(req, snap.intentId); return@sm
                }
                // The create can already return a final status such as APPROVED, and then no QR is
                // emitted.
                if (handleTerminalSnapshot(req, snap)) return@sm

                emit(QrTxnEvent.QrReady(snap.qrPayload, snap.intentId, snap.expiresAtEpochSeconds))
                scheduleNextPoll(req, snap.intentId)
            } catch (e: Exception) {
                // The same guards as at entry stop an exception from a stale or already finished
                // session from replacing its result.
                if (activeQr.get() && !finishing.get() && currentRequest === req) {
                    finish(TxnResult.Error(req.reference, ErrorCode.INTERNAL), "HOST_WAIT")
                }
            }
        }
    }

    /**
     * Cancel from ANY thread; a no-op without an active session, and a repeated
     * call while a cancel is pending is ignored. If no intent id is known yet the
     * session ends CANCELLED; otherwise the server is asked to cancel the intent
     * and its answer decides the result.
     */
    fun cancel() {
        // Returns at once when there is no session or it is already ending, without setting the
        // flag.
        if (!activeQr.get() || finishing.get()) return
        val owner = currentRequest ?: return
        if (!cancelRequested.compareAndSet(false, true)) return // double-click
        // Stop any pending poll without interrupting the worker.
        pollFuture?.cancel(false)
        // Runs after any worker step in progress, so currentIntentId read here includes an id
        // stored by a create that was still running when cancel() was called.
        scheduler.execute {
            val req = currentRequest ?: return@execute
            if (req !== owner || !activeQr.get() || finishing.get()) return@execute
            // An earlier worker step may already have sent this cancel to the server.
            if (!cancelRequested.get()) return@execute
            val intentId = currentIntentId
            // With no intent id there is nothing to cancel on the server, so the session ends
            // directly.
            if (intentId == null) {
                finish(TxnResult.Error(req.reference, ErrorCode.CANCELLED), "PRE_TAP")
                return@execute
            }
            performServerCancel(req, intentId)
        }
    }

    private fun scheduleNextPoll(req: TxnRequest, intentId: String) {
        // While a cancel is pending no new poll is queued; the queued cancel task takes over the
        // intent.
        if (!activeQr.get() || finishing.get() || cancelRequested.get()) return
        // Fixed delay between polls.
        pollFuture = scheduler.schedule({ pollOnce(req, intentId) }, pollIntervalMs, TimeUnit.MILLISECONDS)
    }

    // Each poll runs on the worker. It either ends the session or schedules exactly one next poll.
    private fun pollOnce(req: TxnRequest, intentId: String) {
        if (!activeQr.get() || finishing.get() || currentRequest !== req) return
        // A pending cancel is handled instead of a status poll.
        if (cancelRequested.get()) { performServerCancel(req, intentId); return }
        // Re-checked at every poll.
        if (isDeviceBlocked()) {
            // The result is DEVICE_NOT_TRUSTED whatever the cancel call returns or throws.
            try { gateway.qrCancel(intentId) } catch (e: Exception) { /* best effort */ }
            finish(TxnResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED), "QR_DISPLAY")
            return
        }
        try {
            val snap = gateway.qrStatus(intentId)
            // A null status reply ends the session as GATEWAY_REFUSED rather than polling again.
            if (snap == null) {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED), "QR_DISPLAY")
                return
            }
            if (handleTerminalSnapshot(req, snap)) return

            val nowSec = clockEpochSeconds()
            // Example: with expiresAt 1000, a PENDING reply at 1005 keeps polling, and one at 1006
            // triggers the watchdog below.
            if (nowSec > currentExpiresAtSec + LOCAL_EXPIRY_GRACE_SECONDS) {
                if (!processingLockObserved) {
                    // Watchdog: one cancel attempt; the server's answer wins
                    // whenever it is reachable.
                    try {
                        gateway.qrCancel(intentId)?.let {
                            // Passing true makes a CANCELLED answer to the watchdog's own cancel
                            // report TIMEOUT. APPROVED or FAILED from the server still wins.
                            if (handleTerminalSnapshot(req, it, cancelledMeansTimeout = true)) return
                            // Example: with expiresAt 1000, a PENDING cancel reply at 1006 is
                            // within 1185, so polling goes on under the extended grace.
                            if (it.status == "PENDING"
                                && nowSec <= currentExpiresAtSec + PROCESSING_LEASE_GRACE_SECONDS
                            ) {
                                // Still pending after the cancel: keep polling.
                                processingLockObserved = true
                                scheduleNextPoll(req, intentId)
                                return
                            }
                        }
                    } catch (e: Exception) { /* falls through to TIMEOUT */ }
                    // Reached when the cancel returned null, threw, or stayed PENDING past the
                    // extended grace.
                    finish(TxnResult.Error(req.reference, ErrorCode.TIMEOUT), "QR_DISPLAY")
                    return
                }
                // Processing lock observed: keep polling until the extended grace
                // runs out, then TIMEOUT.
                if (nowSec > currentExpiresAtSec + PROCESSING_LEASE_GRACE_SECONDS) {
                    finish(TxnResult.Error(req.reference, ErrorCode.TIMEOUT), "QR_DISPLAY")
                    return
                }
            }
            scheduleNextPoll(req, intentId)
        } catch (e: GatewayException) {
            // A request refused before sending ends the session at once. Other gateway failures
            // are treated as transport problems and retried.
            if (e.kind == GatewayException.Kind.NOT_SENT && e.reason in TransactionOrchestrator.REFUSAL_REASONS) {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED), "QR_DISPLAY")
                return
            }
            // Transport failure: keep polling until the grace runs out.
            val grace = if (processingLockObserved) PROCESSING_LEASE_GRACE_SECONDS
            else LOCAL_EXPIRY_GRACE_SECONDS
            if (clockEpochSeconds() > currentExpiresAtSec + grace) {
                finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE), "QR_DISPLAY")
                return
            }
            scheduleNextPoll(req, intentId)
        } catch (e: Exception) {
            finish(TxnResult.Error(req.reference, ErrorCode.INTERNAL), "QR_DISPLAY")
        }
    }

    /** The caller's cancel: asks the server to cancel the intent WE hold. */
    private fun performServerCancel(req: TxnRequest, intentId: String) {
        try {
            // Called both for a caller's cancel and from the create path. The server's reply to
            // the cancel decides the result.
            val snap = gateway.qrCancel(intentId)
            if (snap != null) {
                if (handleTerminalSnapshot(req, snap)) return
                if (snap.status == "PENDING"
                    && clockEpochSeconds() <= currentExpiresAtSec + PROCESSING_LEASE_GRACE_SECONDS
                ) {
                    // Still pending: keep the session and poll on.
                    processingLockObserved = true
                    // Clearing the flag lets scheduleNextPoll queue again, since it returns early
                    // while the flag is set. It also lets a later cancel() call be accepted.
                    cancelRequested.set(false)
                    scheduleNextPoll(req, intentId)
                    return
                }
            }
        } catch (e: Exception) { /* inconclusive */ }
        // A null reply, an exception, or PENDING past expiresAt plus 185 all end as
        // GATEWAY_UNAVAILABLE, because the intent's outcome is unknown.
        finish(TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE), "QR_DISPLAY")
    }

    /** Maps a server [QrIntentStatusSnapshot]'s terminal statuses to a [TxnResult];
     *  returns false for PENDING (keep polling). [cancelledMeansTimeout] reports a
     *  CANCELLED status as TIMEOUT (the watchdog's own cancel). */
    private fun handleTerminalSnapshot(
        req: TxnRequest,
        snap: QrIntentStatusSnapshot,
        cancelledMeansTimeout: Boolean = false,
    ): Boolean {
        // Returns true whenever finish() was called, even if another path had already claimed the
        // finish. Only PENDING returns false, and an unknown status ends the session as
        // GATEWAY_UNAVAILABLE.
        when (snap.status) {
            "APPROVED" -> finish(
                TxnResult.Approved(
                    reference = req.reference,
                    maskedPan = snap.payerMaskedAccount ?: "",
                    authCode = snap.authCode ?: "",
                    rrn = snap.rrn ?: "",
                    intentId = snap.intentId,
                ), "QR_DISPLAY",
            )
            "FAILED" -> finish(
                TxnResult.Declined(
                    reference = req.reference,
                    maskedPan = snap.payerMaskedAccount,
                    responseCode = snap.responseCode ?: "",
                    intentId = snap.intentId,
                ), "QR_DISPLAY",
            )
            "EXPIRED" -> finish(
                TxnResult.Error(req.reference, ErrorCode.TIMEOUT), "QR_DISPLAY",
            )
            "CANCELLED" -> finish(
                TxnResult.Error(
                    req.reference,
                    if (cancelledMeansTimeout) ErrorCode.TIMEOUT else ErrorCode.CANCELLED,
                ), "QR_DISPLAY",
            )
            "PENDING" -> return false
            else -> finish(
                TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE), "QR_DISPLAY",
            )
        }
        return true
    }

    // DEVICE_IDENTITY_MISSING is checked first, so it maps to TERMINAL_NOT_ACTIVATED even if
    // REFUSAL_REASONS contains it.
    private fun mapGatewayException(e: GatewayException): ErrorCode = when {
        e.reason == "DEVICE_IDENTITY_MISSING" -> ErrorCode.TERMINAL_NOT_ACTIVATED
        e.reason in TransactionOrchestrator.REFUSAL_REASONS -> ErrorCode.GATEWAY_REFUSED
        else -> ErrorCode.GATEWAY_UNAVAILABLE
    }

    /** Posts a display event through [postToMain] unless the session is finishing. */
    private fun emit(event: QrTxnEvent) {
        // The early check avoids posting. The check inside the post is still needed because
        // finish() can claim the session before the posted block runs.
        if (finishing.get()) return
        postToMain {
            if (!finishing.get()) currentListener?.onEvent(event)
        }
    }

    /** Exactly-once terminal delivery: records telemetry, then on [postToMain]
     *  clears the session, releases [sessionBusy] and calls onResult. */
    private fun finish(result: TxnResult, cancelStage: String) {
        // The first caller wins and every later result is silently dropped, so exactly one
        // onResult reaches the listener.
        if (!finishing.compareAndSet(false, true)) return
        // Errors carry the intent id, if one was created.
        val intentId = currentIntentId
        // Only errors get the current intent id; Approved and Declined keep the id from the
        // snapshot. Telemetry below gets the unmodified result.
        val reported = if (result is TxnResult.Error) result.copy(intentId = intentId) else result
        pollFuture?.cancel(false)
        pollFuture = null
        val req = currentRequest
        val params = currentParams
        // The duration is clamped at zero and converted from nanoseconds, for example
        // 2_500_000_000 ns gives 2500 ms.
        val elapsedMs = (nanoTime() - startedAtNano).coerceAtLeast(0) / 1_000_000L
        // Telemetry is recorded on the finishing thread before the post, and it is skipped when no
        // request is held.
        if (req != null) telemetry?.record(
            merchantId = params?.merchantId,
            terminalId = params?.terminalId,
            rail = "DYNAMIC_QR",
            amountMinor = req.amountMinor,
            pinStepReached = false,
            result = result,
            cancelStage = cancelStage,
            durationMs = elapsedMs,
        )
        // Fields are cleared and activeQr lowered before sessionBusy is released. A new session
        // started after the release therefore cannot have its fields wiped, and the listener may
        // start one from onResult.
        postToMain {
            val listener = currentListener
            currentRequest = null
            currentListener = null
            currentParams = null
            currentIntentId = null
            currentExpiresAtSec = 0L
            processingLockObserved = false
            activeQr.set(false)
            sessionBusy.set(false)
            listener?.onResult(reported)
        }
    }
}
