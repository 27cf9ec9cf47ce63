/*
 * Runs one contactless card read at a time and turns a successful online-request outcome into an
 * EncryptedTransactionPayload delivered to a CardReadListener. start() checks the request and
 * claims the shared busy flag, then moves license, device and parameter checks onto the
 * single-thread worker before installing the NFC reader on the main thread. A tap enters onCard,
 * which runs the EMV entry point and either re-arms the tap, ends with an error, or queues
 * sealAndEmit on the worker for optional PIN capture and sealing. All paths converge on finish(),
 * which yields exactly one result per session, frees the busy flag and releases the reader on the
 * main thread. Session flags, activeSession and the object monitor keep cancel, the tap timer and
 * card processing from each delivering a result.
 */
package ng.com.gwabs.softpos.sdk.internal.headless

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ng.com.gwabs.softpos.crypto.CryptoUnavailableException
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel
import ng.com.gwabs.softpos.kernel.api.KernelOutcome
import ng.com.gwabs.softpos.kernel.api.TransactionContext
import ng.com.gwabs.softpos.kernel.entry.EntryPoint
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.transport.CardTransportException
import ng.com.gwabs.softpos.sdk.BuildConfig
import ng.com.gwabs.softpos.sdk.CardReadEvent
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.CardReadResult
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPosTheme
import ng.com.gwabs.softpos.sdk.internal.AndroidCardReaderHandle
import ng.com.gwabs.softpos.sdk.internal.CardReaderHandle
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters
import ng.com.gwabs.softpos.sdk.internal.TransactionOrchestrator
import ng.com.gwabs.softpos.sdk.internal.drainAndClose
import ng.com.gwabs.softpos.sdk.internal.verifyRecordMatchesContext
import ng.com.gwabs.softpos.sdk.internal.pin.PinRequestToken
import ng.com.gwabs.softpos.sdk.internal.pin.SecurePinActivity
import ng.com.gwabs.softpos.sdk.internal.pin.pinBridge
import ng.com.gwabs.softpos.sdk.internal.terminal.ParameterPolicy
import ng.com.gwabs.softpos.security.RuntimeProtection
import ng.com.gwabs.softpos.transport.NfcReaderSession

/**
 * Contactless card read for online authorisation that returns an
 * [EncryptedTransactionPayload] to the host. It touches no network.
 *
 * Lifecycle / security contract:
 *  - Readers are bound to a live, non-finishing, non-destroyed **Activity**.
 *  - The partner card key must be injected before start, and the partner PIN key
 *    before an online PIN is collected; otherwise the call fails with
 *    [ErrorCode.ENCRYPTION_UNAVAILABLE].
 *  - [CardReadRequest.requirePin] applies **per transaction** through the
 *    parameter snapshot.
 *  - The PIN is collected **only** through the secure PIN screen; a missing PIN
 *    result becomes a PIN cancellation outcome.
 */
internal class HeadlessTransactionOrchestrator(
    private val appContext: Context,
    private val parameters: () -> TerminalParameters?,
    private val deviceSerial: () -> String,
    private val keyVault: PartnerKeyVault,
    private val protection: RuntimeProtection,
    /** Attestation ticket placed in the payload, or null. */
    private val attestationTicket: () -> String? = { null },
    /** Key handed to sealing for the card fingerprint; may be null. */
    private val fingerprintKey: () -> ByteArray? = { null },
    private val pinTheme: SoftPosTheme = SoftPosTheme(),
    private val busy: AtomicBoolean = AtomicBoolean(false),
    private val kernels: (TerminalParameters) -> List<ContactlessKernel> = { it.kernels() },
    private val postMain: ((Runnable) -> Unit)? = null,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    private val isDeviceBlocked: () -> Boolean = { protection.check().blocksTransaction },
    /**
     * Refusal reason when this flow's capability is not granted by the active
     * license (null = permitted). Checked on the worker before the
     * terminal-parameter snapshot, so a refused flow surfaces a deterministic
     * [ErrorCode.TERMINAL_BLOCKED] instead of a "not activated" error.
     */
    private val licenseRefusalReason: () -> String? = { null },
    private val nextSeqFn: ((String, String, Int) -> Int)? = null,
    private val readerFactory: (Int) -> CardReaderHandle = { timeout -> AndroidCardReaderHandle(timeout) },
    private val scheduleTimeout: ((Runnable, Long) -> Unit)? = null,
    private val cancelTimeout: ((Runnable) -> Unit)? = null,
    // Monotonic authority so session-deadline arithmetic is immune to wall-clock jumps.
    private val nanoTime: () -> Long = System::nanoTime,
) {

    // Built lazily, so no Handler is created when postMain and both timeout overrides are
    // supplied.
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    // Supplies the four random bytes placed in each kernel TransactionContext.
    private val random = SecureRandom()
    // Volatile because it is read without the monitor from the card callback, the worker and
    // main-thread posts; identity comparison against it is how every path detects a superseded
    // session.
    @Volatile private var activeSession: Session? = null

    /** One tap attempt, pinned to the external [listener] and its token. */
    private inner class Session(
        val request: CardReadRequest,
        val listener: CardReadListener,
        val startedAtNano: Long,
        val activityRef: WeakReference<Activity>,
        val pinToken: PinRequestToken = PinRequestToken(),
    ) {
        /**
         * Written once on the worker under the monitor; onCard ignores taps until it is non-null.
         */
        @Volatile var params: TerminalParameters? = null
        /**
         * Set on the main thread when the reader is installed and cleared in finish().
         */
        @Volatile var reader: CardReaderHandle? = null
        /**
         * Claimed by compareAndSet in finish(), so only the first finisher delivers a result and
         * later finish() calls return at once.
         */
        val finishing = AtomicBoolean(false)
        /**
         * Claimed by whichever of onCard, cancel() or the tap timeout gets there first; once a
         * card is taken, cancel and timeout only set their flag and leave the result to the card
         * path.
         */
        val cardTaken = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        val timedOut = AtomicBoolean(false)
        /**
         * Kept as one instance so the same Runnable can be both scheduled and removed.
         */
        val timeoutRunnable = Runnable { onTapTimeout(this) }
    }

    // Posts r through postMain when that override exists, otherwise through the main-looper
    // Handler; nothing runs inline.
    private fun runOnMain(r: Runnable) {
        postMain?.invoke(r) ?: mainHandler.post(r)
    }

    /**
     * Awaiting-tap expiry wiring. Without explicit [scheduleTimeout]/[cancelTimeout]
     * overrides, both the schedule and the cancel use the real main handler, and
     * only when no [postMain] override exists.
     */
    private fun scheduleTapTimeout(runnable: Runnable, delayMs: Long) {
        // Copied into a local so the null check and the call use the same function value.
        val custom = scheduleTimeout
        if (custom != null) {
            custom(runnable, delayMs)
        } else if (postMain == null) {
            mainHandler.postDelayed(runnable, delayMs)
        }
    }

    // Must receive the same Runnable that was scheduled, because removal on the main Handler
    // matches by identity.
    private fun cancelTapTimeout(runnable: Runnable) {
        val custom = cancelTimeout
        if (custom != null) {
            custom(runnable)
        } else if (postMain == null) {
            mainHandler.removeCallbacks(runnable)
        }
    }

    /**
     * Start one tap attempt bound to [activity]. The sequence is
     * request validation → partner-key check → atomic busy claim → **off-main
     * worker** (license, device trust, parameters) → main-thread Activity
     * revalidation → reader install → tap timeout.
     */
    @Synchronized
    fun start(activity: Activity, req: CardReadRequest, l: CardReadListener) {
        // Validation is synchronous; rejected requests finish through postMain so the
        // result contract is uniform.
        if (TransactionOrchestrator.cardTransactionType(req.transactionType) == null) {
            // Posted rather than called directly, so even a synchronous rejection reaches the
            // listener on the main thread.
            runOnMain {
                l.onResult(CardReadResult.Error(req.reference, ErrorCode.OPERATION_UNAVAILABLE,
                    "Transaction type unsupported for contactless card read"))
            }
            return
        }
        // Checked before the busy claim, so a missing card key never blocks another caller.
        if (!keyVault.metadata().cardKeyLoaded) {
            runOnMain {
                l.onResult(CardReadResult.Error(req.reference, ErrorCode.ENCRYPTION_UNAVAILABLE,
                    "Partner card encryption key not injected"))
            }
            return
        }
        // The AtomicBoolean may be supplied from outside, so any holder of the same instance
        // competes for this claim; only false-to-true succeeds.
        if (!busy.compareAndSet(false, true)) {
            runOnMain { l.onResult(CardReadResult.Error(req.reference, ErrorCode.BUSY, "Another SoftPOS session is in progress")) }
            return
        }
        // The start time comes from nanoTime, and the TRY_AGAIN path measures the remaining tap
        // window against it.
        val session = Session(req, l, nanoTime(), WeakReference(activity))
        // Published before the worker runs, so a cancel() arriving straight after start() already
        // finds this session.
        activeSession = session

        // Everything below runs on the single-thread worker, so license, integrity and parameter
        // lookups stay off the main thread.
        worker.execute {
            try {
                // Re-validate on the worker: cancel may have raced the claim.
                if (!busy.get() || activeSession !== session || session.finishing.get() || session.cancelled.get()) return@execute
                // License capability first: a flow this license does not grant
                // refuses deterministically, ahead of the parameter/device snapshot.
                licenseRefusalReason()?.let { refusal ->
                    synchronized(this) {
                        // Under the monitor this check and finish() cannot interleave with
                        // cancel(); a session already superseded or finished is left alone.
                        if (activeSession !== session || session.finishing.get()) return@execute
                        // A cancel that raced the check turns the refusal into CANCELLED, and the
                        // refusal text is attached only to TERMINAL_BLOCKED.
                        val code = if (session.cancelled.get()) ErrorCode.CANCELLED else ErrorCode.TERMINAL_BLOCKED
                        finish(
                            session,
                            CardReadResult.Error(
                                req.reference,
                                code,
                                if (code == ErrorCode.TERMINAL_BLOCKED) refusal else null,
                            ),
                        )
                    }
                    return@execute
                }
                // Runtime-security re-check on the worker.
                if (isDeviceBlocked()) {
                    // Same pattern as the license refusal: recheck ownership under the monitor,
                    // then report DEVICE_NOT_TRUSTED unless a cancel arrived first.
                    synchronized(this) {
                        if (activeSession !== session || session.finishing.get()) return@execute
                        val code = if (session.cancelled.get()) ErrorCode.CANCELLED else ErrorCode.DEVICE_NOT_TRUSTED
                        finish(
                            session,
                            CardReadResult.Error(
                                req.reference,
                                code,
                                if (code == ErrorCode.DEVICE_NOT_TRUSTED) "Runtime integrity check blocked transaction" else null,
                            ),
                        )
                    }
                    return@execute
                }
                // A null snapshot means no terminal profile; it ends the session as
                // TERMINAL_NOT_ACTIVATED, or as CANCELLED if a cancel arrived meanwhile.
                val base = parameters()
                if (base == null) {
                    synchronized(this) {
                        if (activeSession !== session || session.finishing.get()) return@execute
                        val code = if (session.cancelled.get()) ErrorCode.CANCELLED else ErrorCode.TERMINAL_NOT_ACTIVATED
                        finish(
                            session,
                            CardReadResult.Error(
                                req.reference,
                                code,
                                if (code == ErrorCode.TERMINAL_NOT_ACTIVATED) "Terminal profile not configured" else null,
                            ),
                        )
                    }
                    return@execute
                }
                // A cancelled session returns here without finishing, because cancel() has already
                // delivered CANCELLED through its own cardTaken claim.
                synchronized(this) {
                    if (activeSession !== session || session.finishing.get() || session.cancelled.get()) {
                        return@execute
                    }
                    // Per-transaction PIN policy snapshot used for the kernel run.
                    session.params = ParameterPolicy.forTransaction(base, req.requirePin)
                }
                // Reader install must happen on the main thread because the reader is bound to the
                // Activity.
                runOnMain {
                    // Revalidate on main and hold the monitor over the reader so
                    // cancel()/finish() cannot interleave between the checks and
                    // reader install/launch.
                    synchronized(this) {
                        // cardTaken is included because a cancel that already claimed the card has
                        // finished, or is finishing, the session.
                        if (
                            !busy.get() ||
                            activeSession !== session ||
                            session.finishing.get() ||
                            session.cancelled.get() ||
                            session.cardTaken.get()
                        ) return@runOnMain
                        // The Activity is held weakly; if it was collected or is ending, the
                        // session finishes as CANCELLED without touching NFC.
                        val act = session.activityRef.get()
                        if (act == null || act.isFinishing || act.isDestroyed) {
                            finish(session, CardReadResult.Error(req.reference, ErrorCode.CANCELLED))
                            return@runOnMain
                        }
                        // The ISO-DEP timeout comes from the base parameters, not from the
                        // per-transaction snapshot in session.params.
                        val handle = readerFactory(base.isoDepTimeoutMs)
                        // Stored before start() so that a cancel() or finish() racing the launch
                        // can deactivate and stop this handle.
                        session.reader = handle
                        // The callback passes every tapped card to onCard with this session, so
                        // stale callbacks can be told apart by session identity.
                        when (handle.start(act) { transport -> onCard(session, transport) }) {
                            NfcReaderSession.StartResult.NfcUnavailable ->
                                finish(session, CardReadResult.Error(req.reference, ErrorCode.NFC_UNAVAILABLE))

                            NfcReaderSession.StartResult.NfcDisabled ->
                                finish(session, CardReadResult.Error(req.reference, ErrorCode.NFC_DISABLED))

                            // Only a started reader prompts for a card and arms the 60-second
                            // awaiting-tap timer.
                            NfcReaderSession.StartResult.Started -> {
                                emit(session, CardReadEvent.PresentCard)
                                scheduleTapTimeout(session.timeoutRunnable, 60_000L)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception from the worker block, for example from the license, integrity or
                // parameter lookups, ends the session as INTERNAL, but only if it is still the
                // active, unfinished session.
                synchronized(this@HeadlessTransactionOrchestrator) {
                    if (busy.get() && activeSession === session && !session.finishing.get()) {
                        finish(session, CardReadResult.Error(req.reference, ErrorCode.INTERNAL))
                    }
                }
            }
        }
    }

    /** Stop this orchestrator's single-thread worker. */
    fun closeWorker() = worker.drainAndClose()

    /**
     * Cancel the tap. When [owner] is non-null the cancel applies to the active
     * session **only if it was started by that listener** (a stale cancel token
     * from an older session must not cancel a newer one); a null [owner] cancels
     * whatever is active.
     */
    @Synchronized
    fun cancel(owner: CardReadListener? = null) {
        // With no active session there is nothing to cancel and no result is sent.
        val s = activeSession ?: return
        // The check compares listener identity, not equality.
        if (owner != null && owner !== s.listener) return
        // The flag is set before anything else so that onCard, sealAndEmit and the PIN path all
        // see the cancel at their next check.
        s.cancelled.set(true)
        s.reader?.deactivate() // suppress a still-pending card callback
        // Releases any PIN wait tied to this session's token, so a pending PIN request does not
        // keep the worker blocked.
        pinBridge.cancel(s.pinToken)
        // Finishes directly only if no card has been taken; otherwise the card path sees cancelled
        // and delivers CANCELLED itself, so exactly one result is sent either way.
        if (s.cardTaken.compareAndSet(false, true)) {
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.CANCELLED))
        }
    }

    // Runs from the tap timer; under the monitor it ignores stale, finished or already-cancelled
    // sessions.
    private fun onTapTimeout(s: Session) {
        synchronized(this) {
            if (activeSession !== s || s.finishing.get() || s.cancelled.get()) return
            // Marked even when a card is already being processed, so onCard, the ONLINE_REQUEST
            // branch and sealAndEmit can end with TIMEOUT.
            s.timedOut.set(true)
            s.reader?.deactivate()
            if (s.cardTaken.compareAndSet(false, true)) {
                finish(s, CardReadResult.Error(s.request.reference, ErrorCode.TIMEOUT))
            }
        }
    }

    // Runs on the reader's callback thread and holds no monitor while the kernel runs; the checks
    // and the cardTaken claim keep concurrent paths apart.
    private fun onCard(s: Session, transport: CardTransport) {
        if (activeSession !== s || s.finishing.get() || s.cancelled.get() || s.timedOut.get()) {
            return
        }
        // A tap before the worker has stored the parameter snapshot is ignored and the card stays
        // unclaimed.
        val params = s.params ?: return
        // Only one tap at a time may proceed; a second tap during processing is dropped until
        // TRY_AGAIN resets the flag.
        if (!s.cardTaken.compareAndSet(false, true)) return

        // Repeated after the claim because cancel() or the timeout may have set its flag between
        // the first check and the compareAndSet.
        if (s.cancelled.get()) {
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.CANCELLED))
            return
        }
        if (s.timedOut.get()) {
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.TIMEOUT))
            return
        }
        // Parameter snapshots may expire between tap and processing.
        if (!params.isCurrent) {
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.TERMINAL_NOT_ACTIVATED, "Terminal parameters expired"))
            return
        }
        // The integrity check is repeated at tap time, as well as on the worker and during
        // sealing.
        if (isDeviceBlocked()) {
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.DEVICE_NOT_TRUSTED))
            return
        }
        emit(s, CardReadEvent.Reading)
        // Building the context draws a fresh unpredictable number and advances the persisted EMV
        // sequence counter, so each kernel run consumes one sequence value.
        val ctx = try {
            kernelContext(s.request, params)
        } catch (e: Exception) {
            debugLog(warn = true) { "Headless context error: ${e::class.simpleName}" }
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.INTERNAL))
            return
        }
        val outcome = try {
            // A transport failure becomes TRY_AGAIN, so a lost card prompts a re-tap; any other
            // runtime failure becomes END_APPLICATION with KERNEL_ERROR.
            EntryPoint(params.aids, kernels(params)).process(transport, ctx)
        } catch (e: CardTransportException) {
            KernelOutcome.of(KernelOutcome.Type.TRY_AGAIN, KernelOutcome.Reason.TRANSPORT_ERROR)
        } catch (e: RuntimeException) {
            debugLog(warn = true) { "Headless kernel runtime error: ${e::class.simpleName}" }
            KernelOutcome.of(KernelOutcome.Type.END_APPLICATION, KernelOutcome.Reason.KERNEL_ERROR)
        }
        // A cancel or supersession during the kernel run wipes any card data the outcome carries
        // before reporting CANCELLED; finish() does nothing if the session already finished.
        if (s.cancelled.get() || activeSession !== s || s.finishing.get()) {
            s.reader?.deactivate()
            outcome.data().orElse(null)?.wipe()
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.CANCELLED))
            return
        }

        when (outcome.type()) {
            KernelOutcome.Type.ONLINE_REQUEST -> {
                // Only the CVM is logged, never card data.
                debugLog(warn = false) { "Headless card read online request: cvm=${outcome.cvm()}" }
                // Deactivates first and cancels the tap timer, so no further tap or timeout can
                // start once a card has produced an online request.
                s.reader?.deactivate()
                cancelTapTimeout(s.timeoutRunnable)
                // Stop the reader on the main thread.
                runOnMain { s.reader?.stop() }
                // The timer may have fired while the kernel ran; it could only mark timedOut
                // because the card was taken, so the TIMEOUT result is delivered here.
                if (s.timedOut.get()) {
                    outcome.data().orElse(null)?.wipe()
                    finish(s, CardReadResult.Error(s.request.reference, ErrorCode.TIMEOUT))
                    return
                }
                val record = outcome.data().orElse(null)
                if (record == null) {
                    finish(s, CardReadResult.Error(s.request.reference, ErrorCode.INTERNAL))
                    return
                }
                // A record that fails verifyRecordMatchesContext against the context it was
                // produced with is wiped and reported as INTERNAL rather than sealed.
                if (!verifyRecordMatchesContext(record, ctx)) {
                    record.wipe()
                    finish(s, CardReadResult.Error(s.request.reference, ErrorCode.INTERNAL))
                    return
                }
                emit(s, CardReadEvent.RemoveCard)
                // Sealing runs on the worker because it can block on PIN entry; if the executor
                // rejects the task, for example after closeWorker(), the record is wiped here
                // instead.
                try {
                    worker.execute { sealAndEmit(s, outcome.cvm(), record) }
                } catch (e: RuntimeException) {
                    record.wipe()
                    finish(s, CardReadResult.Error(s.request.reference, ErrorCode.INTERNAL))
                }
            }
            KernelOutcome.Type.TRY_AGAIN -> {
                // The monitor makes the ownership reset and timer reschedule atomic with respect
                // to cancel() and onTapTimeout().
                synchronized(this@HeadlessTransactionOrchestrator) {
                    // Under the monitor no concurrent cancel()/timeout can finish
                    // the session during the ownership reset or the timer reschedule.
                    if (activeSession !== s || s.finishing.get()) return
                    if (s.cancelled.get()) {
                        s.reader?.deactivate()
                        finish(s, CardReadResult.Error(s.request.reference, ErrorCode.CANCELLED))
                        return
                    }
                    // Remaining time keeps the original 60-second window rather than restarting
                    // it; for example, 45,000 ms elapsed leaves 15,000 ms for the next tap.
                    val elapsedMs = (nanoTime() - s.startedAtNano) / 1_000_000
                    val remaining = 60_000L - elapsedMs
                    if (s.timedOut.get() || remaining <= 0) {
                        // Deactivate the reader before the timeout result.
                        s.reader?.deactivate()
                        finish(s, CardReadResult.Error(s.request.reference, ErrorCode.TIMEOUT))
                        return
                    }
                    // Clearing the claim lets the next tap through and lets cancel() or the
                    // timeout finish directly again.
                    s.cardTaken.set(false) // allow another tap immediately
                    // The pending timer is removed before the shortened one is scheduled, so only
                    // one expiry is ever pending.
                    cancelTapTimeout(s.timeoutRunnable)
                    scheduleTapTimeout(s.timeoutRunnable, remaining)
                }
                // Emitted outside the monitor; emit() checks ownership itself and posts to the
                // main thread.
                emit(s, CardReadEvent.PresentCardAgain)
            }
            else -> {
                // Any outcome other than online request or try-again is terminal; its error code
                // comes from TransactionOrchestrator.kernelError and the detail text holds only
                // the reason and diagnostic code.
                s.reader?.deactivate()
                // Falls back to the outcome type name when no reason is present, and the
                // diagnostic code is added in brackets when available, for example "KERNEL_ERROR
                // (code)".
                val reasonName = outcome.reason().orElse(null)?.name ?: outcome.type().name
                val safeDetail = outcome.diagnosticCode().orElse(null)?.let { diagnostic ->
                    "$reasonName ($diagnostic)"
                } ?: reasonName
                debugLog(warn = true) { "Headless card read ended: type=${outcome.type()} detail=$safeDetail cvm=${outcome.cvm()}" }
                finish(s, CardReadResult.Error(s.request.reference, TransactionOrchestrator.kernelError(outcome), safeDetail))
            }
        }
    }

    // Runs on the worker; pin mirrors the array captured by the collector callback, so it can be
    // zeroed here even if processCollectedRecord throws before its own cleanup.
    private fun sealAndEmit(s: Session, cvm: KernelOutcome.Cvm, record: CardDataRecord) {
        var pin: ByteArray? = null
        try {
            // The session may have been cancelled, superseded or timed out while this task waited
            // in the executor queue.
            if (s.cancelled.get() || activeSession !== s || s.finishing.get()) {
                finish(s, CardReadResult.Error(s.request.reference, ErrorCode.CANCELLED))
                return
            }
            if (s.timedOut.get()) {
                finish(s, CardReadResult.Error(s.request.reference, ErrorCode.TIMEOUT))
                return
            }
            // The collector stores the returned PIN in the outer pin variable as well as returning
            // it, so both finally blocks zero the same array.
            val completed = processCollectedRecord(
                req = s.request,
                cvm = cvm,
                record = record,
                // A superseded or finishing session counts as cancelled.
                isCancelled = {
                    s.cancelled.get() ||
                        activeSession !== s ||
                        s.finishing.get()
                },
                emitEvent = { event -> emit(s, event) },
                pinCollector = { formatted ->
                    pin = requestPinFromUi(s, formatted)
                    pin
                },
            )
            // A cancel() releases the PIN wait, which could otherwise surface as PIN_CANCELLED;
            // when the session was cancelled the result is reported as CANCELLED instead.
            val result = if (
                s.cancelled.get() &&
                (completed as? CardReadResult.Error)?.code == ErrorCode.PIN_CANCELLED
            ) {
                CardReadResult.Error(s.request.reference, ErrorCode.CANCELLED)
            } else {
                completed
            }
            finish(s, result)
        } catch (e: Exception) {
            debugLog(warn = true) { "Headless sealing error: ${e::class.simpleName}" }
            finish(s, CardReadResult.Error(s.request.reference, ErrorCode.INTERNAL))
        } finally {
            // Runs on every exit: the PIN bytes are zeroed and the record is wiped.
            pin?.fill(0)
            record.wipe()
        }
    }
    /**
     * Sealing stage for a collected card record.
     * The supplied [record] is consumed and wiped by this function.
     */
    internal fun processCollectedRecord(
        req: CardReadRequest,
        cvm: KernelOutcome.Cvm,
        record: CardDataRecord,
        isCancelled: () -> Boolean = { false },
        emitEvent: (CardReadEvent) -> Unit = {},
        pinCollector: (String) -> ByteArray?,
    ): CardReadResult {
        // Holds the collected PIN so the finally block can zero it on every exit path, including
        // exceptions.
        var pin: ByteArray? = null
        try {
            // The checks run in this order: cancellation, CVM support, device integrity, current
            // parameters, then the PIN-key check for online PIN.
            if (isCancelled()) return CardReadResult.Error(req.reference, ErrorCode.CANCELLED)
            TransactionOrchestrator.validateCvmSupported(cvm)?.let { code ->
                return CardReadResult.Error(req.reference, code, "Unsupported CVM: ${cvm.name}")
            }
            // Refuse on a device that fails the runtime integrity check.
            if (isDeviceBlocked()) {
                return CardReadResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED)
            }
            // Reads parameters() afresh rather than the session snapshot, so the TID, MID and
            // clock used for sealing reflect the current terminal profile.
            val currentParams = parameters() ?: return CardReadResult.Error(
                req.reference, ErrorCode.TERMINAL_NOT_ACTIVATED,
            )
            // Only the ONLINE_PIN CVM collects a PIN; every other supported CVM seals with a null
            // PIN.
            if (cvm == KernelOutcome.Cvm.ONLINE_PIN) {
                if (!keyVault.metadata().pinKeyLoaded) {
                    return CardReadResult.Error(req.reference, ErrorCode.ENCRYPTION_UNAVAILABLE, "Partner PIN key not injected")
                }
                emitEvent(CardReadEvent.EnterPin)
                val formattedAmount = formatMinorAmount(req.amountMinor, req.currencyCode)
                // May block on the worker until the PIN screen completes, times out or is
                // cancelled.
                pin = pinCollector(formattedAmount)
                if (pin == null) {
                    // A null PIN is reported as PIN_CANCELLED, or as CANCELLED when the session
                    // itself was cancelled meanwhile.
                    val code = if (isCancelled()) ErrorCode.CANCELLED else ErrorCode.PIN_CANCELLED
                    return CardReadResult.Error(req.reference, code)
                }
                if (isCancelled()) return CardReadResult.Error(req.reference, ErrorCode.CANCELLED)
                // Integrity is checked again after the possibly long PIN wait.
                if (isDeviceBlocked()) {
                    return CardReadResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED)
                }
            }
            if (isCancelled()) return CardReadResult.Error(req.reference, ErrorCode.CANCELLED)
            emitEvent(CardReadEvent.Sealing)

            // Uses the profile's clock, so the RRN date and the timestamp follow the terminal's
            // configured zone.
            val now = OffsetDateTime.now(currentParams.clock)
            // A caller-supplied STAN wins; otherwise the persisted counter yields 1..999999,
            // zero-padded to six digits, for example 42 becomes "000042".
            val stan = req.stan ?: String.format(
                Locale.US,
                "%06d",
                nextSequence(currentParams.terminalId, "gwabs-headless-stan", 999999),
            )
            // The default RRN is the six-digit yyMMdd date followed by the six-digit STAN, twelve
            // characters in all.
            val rrn = req.rrn ?: (now.format(DateTimeFormatter.ofPattern("yyMMdd", Locale.US)) + stan)
            val serial = deviceSerial()
            val emvMeta = IccDataBuilder.build(record, cvm)
            // A failing attestation supplier yields a null ticket instead of failing the sale.
            val ticket = runCatching { attestationTicket() }.getOrNull()
            // Canonical fields first; request extras may replace entry_mode and
            // proc_code, and otherwise only add keys that are not present yet.
            val envelope = linkedMapOf(
                "tid" to currentParams.terminalId,
                "mid" to currentParams.merchantId,
                "sn" to serial,
                "amount" to req.amountMinor.toString(),
                "rrn" to rrn,
                "stan" to stan,
                "ic_data" to emvMeta.iccDataHex,
                "account_type" to req.accountType.isoCode,
                "proc_code" to req.processingCode,
                "entry_mode" to "contactless",
                "pos_entry_mode" to emvMeta.posEntryMode,
                "cvm" to cvm.name,
                "timestamp" to now.toInstant().epochSecond.toString(),
            )
            // For example, extras {entry_mode: x, tid: y, note: z} replace entry_mode, leave the
            // canonical tid unchanged and append note.
            for ((k, v) in req.extraEnvelopeFields) {
                if (k != "entry_mode" && k != "proc_code") {
                    envelope.putIfAbsent(k, v)
                } else {
                    envelope[k] = v
                }
            }
            if (isCancelled()) return CardReadResult.Error(req.reference, ErrorCode.CANCELLED)
            // The AAD joins TID, serial, RRN and amount with "|", binding the sealed data to those
            // values.
            val aad = "${currentParams.terminalId}|$serial|$rrn|${req.amountMinor}"
            val sealedOutcome = keyVault.sealTransaction(record, pin, envelope, aad, fingerprintKey())

            // Fields come from three sources: the request, the current parameters and the sealed
            // outcome; the masked PAN, sequence number and fingerprint are taken from the sealing
            // result, not from the raw record.
            val payload = EncryptedTransactionPayload(
                reference = req.reference,
                rrn = rrn,
                stan = stan,
                terminalId = currentParams.terminalId,
                merchantId = currentParams.merchantId,
                deviceSerial = serial,
                amountMinor = req.amountMinor,
                currencyCode = req.currencyCode,
                transactionType = req.transactionType.name,
                accountType = req.accountType.isoCode,
                localDateTimeIso = now.toString(),
                entryMode = "contactless",
                posEntryMode = emvMeta.posEntryMode,
                posDataCode = emvMeta.posDataCode,
                cvmPerformed = cvm.name,
                maskedPan = sealedOutcome.sealed.maskedPan,
                cardScheme = emvMeta.cardScheme,
                aid = emvMeta.aid,
                applicationLabel = emvMeta.applicationLabel,
                panSequenceNumber = sealedOutcome.sealed.panSequenceNumber,
                tvr = emvMeta.tvr,
                iccDataHex = emvMeta.iccDataHex,
                encryptedCardData = sealedOutcome.envelope,
                encryptedPinBlock = sealedOutcome.pinData,
                attestationTicket = ticket,
                cardFingerprint = sealedOutcome.sealed.cardFingerprint,
            )
            return CardReadResult.Success(payload)
        } catch (e: CryptoUnavailableException) {
            return CardReadResult.Error(req.reference, ErrorCode.ENCRYPTION_UNAVAILABLE, e.message)
        } catch (e: Exception) {
            debugLog(warn = true) { "Headless sealing error: ${e::class.simpleName}" }
            return CardReadResult.Error(req.reference, ErrorCode.INTERNAL)
        } finally {
            // The record is wiped here even on success, so callers must not use it after this call
            // returns.
            pin?.fill(0)
            record.wipe()
        }
    }

    // Returns null straight away if the session is no longer active, so no PIN screen is launched
    // for a stale session.
    private fun requestPinFromUi(s: Session, amountFormatted: String): ByteArray? {
        if (activeSession !== s || s.cancelled.get() || s.finishing.get()) return null
        // The wait is bound to the session's PinRequestToken and limited by the value 60; the
        // screen is launched through the callback with the bridge session id.
        return pinBridge.await(s.pinToken, pinTheme, 60) { sessionId ->
            launchPinScreen(s, amountFormatted, sessionId)
        }
    }

    private fun launchPinScreen(s: Session, amountFormatted: String, sessionId: String) {
        // The Activity reference is read before posting because finish() clears activityRef on the
        // main thread.
        val activity = s.activityRef.get()
        runOnMain {
            // Every refusal completes the bridge session with null, so the waiting worker receives
            // no PIN instead of waiting for a screen that never opens.
            if (
                activeSession !== s ||
                s.cancelled.get() ||
                s.finishing.get() ||
                pinBridge.theme(sessionId) == null ||
                activity == null ||
                activity.isFinishing ||
                activity.isDestroyed
            ) {
                pinBridge.complete(sessionId, null)
                return@runOnMain
            }
            try {
                activity.startActivity(SecurePinActivity.intent(activity, amountFormatted, sessionId))
            } catch (e: RuntimeException) {
                pinBridge.complete(sessionId, null)
            }
        }
    }

    private fun formatMinorAmount(amountMinor: Long, currencyNumericCode: String): String {
        // Matches either the unpadded form ("36" against "036") or the three-digit zero-padded
        // form; a failed lookup leaves the locale's default currency.
        val currency = runCatching {
            Currency.getAvailableCurrencies().firstOrNull {
                it.numericCode.toString() == currencyNumericCode.trimStart('0') ||
                    java.lang.String.format(Locale.US, "%03d", it.numericCode) == currencyNumericCode
            }
        }.getOrNull()
        // Code "566" selects the en-NG locale for formatting; every other code uses US formatting.
        val locale = if (currencyNumericCode == "566") Locale("en", "NG") else Locale.US
        val format = NumberFormat.getCurrencyInstance(locale)
        if (currency != null) format.currency = currency
        // Scales by the currency's fraction digits (two when unknown), so 150000 minor units with
        // two digits are shown as 1,500.00 in the chosen currency format.
        val digits = currency?.defaultFractionDigits?.takeIf { it >= 0 } ?: 2
        return format.format(java.math.BigDecimal.valueOf(amountMinor, digits))
    }

    private fun kernelContext(req: CardReadRequest, params: TerminalParameters): TransactionContext {
        // Four random bytes form the unpredictable number handed to the kernel.
        val un = ByteArray(4).also { random.nextBytes(it) }
        val now = OffsetDateTime.now(params.clock)
        // The persisted EMV counter runs from 1 to 99999999 per terminal ID.
        val seq = nextSequence(params.terminalId, "gwabs-emv-sequence", 99999999)
        // first() throws if no available currency has this numeric code, and toInt() throws on
        // non-numeric input.
        val currency = Currency.getAvailableCurrencies().first {
            it.numericCode == req.currencyCode.toInt()
        }
        // The currency's default fraction digits are passed along with the amount, and a missing
        // merchant category code is passed as 0.
        return TransactionContext(
            req.amountMinor,
            req.currencyCode.toInt(),
            params.countryCode,
            requireNotNull(TransactionOrchestrator.cardTransactionType(req.transactionType)),
            now.toLocalDate(),
            un,
            now.toLocalTime(),
            params.merchantCategoryCode ?: 0,
            seq,
            currency.defaultFractionDigits,
        )
    }

    // An injected nextSeqFn replaces the SharedPreferences counter entirely.
    private fun nextSequence(terminalId: String, prefsName: String, modulus: Int): Int {
        nextSeqFn?.let { return it(terminalId, prefsName, modulus) }
        // The lock is a companion object, so every instance in the process serialises this
        // read-modify-write on the same preferences file.
        synchronized(sequenceLock) {
            val prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
            // The result cycles through 1..modulus: a stored 0 gives 1, a stored 999999 with
            // modulus 999999 gives 1 again.
            val next = (prefs.getInt(terminalId, 0) % modulus) + 1
            // commit() is synchronous; a failed write throws, so a sequence value is never handed
            // out without being persisted.
            if (!prefs.edit().putInt(terminalId, next).commit()) {
                throw IllegalStateException("Terminal sequence unavailable")
            }
            return next
        }
    }

    // Checks ownership twice, before posting and again on the main thread, so an event never
    // reaches a listener after its session finished or was cancelled.
    private fun emit(s: Session, e: CardReadEvent) {
        if (activeSession !== s || s.finishing.get() || s.cancelled.get()) return
        runOnMain {
            if (activeSession === s && !s.finishing.get() && !s.cancelled.get()) {
                s.listener.onEvent(e)
            }
        }
    }

    // Emits to whichever session is currently active.
    private fun emitDirect(e: CardReadEvent) {
        // Does nothing when no session is active.
        activeSession?.let { emit(it, e) }
    }

    // Callable from any thread; the deactivate, PIN cancel and timer removal happen at once, while
    // the reader stop and cleanup are posted to the main thread.
    private fun finish(s: Session, result: CardReadResult) {
        if (!s.finishing.compareAndSet(false, true)) return
        s.reader?.deactivate()
        pinBridge.cancel(s.pinToken)
        cancelTapTimeout(s.timeoutRunnable)
        runOnMain {
            // Synchronized with cancel()/timeout() so a monitor-held deactivate() can
            // never run after stop() disables the tag.
            synchronized(this) {
                // Stopping the reader, clearing the Activity and releasing busy happen under the
                // monitor; busy is cleared only if no newer session has replaced this one.
                s.reader?.stop()
                s.reader = null
                s.activityRef.clear()
                if (activeSession === s) {
                    activeSession = null
                    busy.set(false)
                }
            }
            // The result is delivered outside the monitor, after busy is released, so the listener
            // may call start() again from its callback.
            s.listener.onResult(result)
        }
    }

    // Logs only in debug builds, and the message lambda is not evaluated otherwise.
    private fun debugLog(warn: Boolean, message: () -> String) {
        if (!BuildConfig.DEBUG) return
        // NEVER pass the Throwable, stack trace, or any EMV/PAN-derived value here.
        val msg = message()
        // Any failure while logging is swallowed so diagnostics never change the outcome.
        runCatching {
            if (warn) {
                Log.w("SoftPosEngine", msg)
            } else {
                Log.i("SoftPosEngine", msg)
            }
        }
    }

    private companion object {
        /**
         * Shared by all instances in the process, which keeps the sequence counters consistent
         * across orchestrators.
         */
        val sequenceLock = Any()
    }
}
