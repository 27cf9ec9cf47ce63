/*
 * Runs a contactless card payment from request to a single result, keeping at most one active
 * session at a time through a busy flag and the activeSession reference. start() does its
 * preflight on the worker thread: device trust, the parameter snapshot, the gateway capability
 * check and the attestation ticket. It then enables the reader on the main thread. The reader
 * callback onCard runs the kernel and hands a card record to the worker, where goOnline handles
 * PIN entry, encryption and the gateway call. Every path, including cancel and the tap timeout,
 * ends in finish(). finish() delivers the result once and, on the main thread, clears the session
 * and the busy flag.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference
import java.security.SecureRandom
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.util.Currency
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import ng.com.gwabs.softpos.crypto.CardDataCrypto
import ng.com.gwabs.softpos.crypto.CryptoUnavailableException
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.api.ContactlessKernel
import ng.com.gwabs.softpos.kernel.api.KernelOutcome
import ng.com.gwabs.softpos.kernel.api.KernelOutcome.Cvm
import ng.com.gwabs.softpos.kernel.api.KernelOutcome.Reason
import ng.com.gwabs.softpos.kernel.api.KernelOutcome.Type
import ng.com.gwabs.softpos.kernel.api.TransactionContext
import ng.com.gwabs.softpos.kernel.api.TransactionType
import ng.com.gwabs.softpos.kernel.entry.EntryPoint
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.transport.CardTransportException
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPosTheme
import ng.com.gwabs.softpos.sdk.TxnEvent
import ng.com.gwabs.softpos.sdk.TxnListener
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.TxnType
import ng.com.gwabs.softpos.sdk.internal.gateway.AuthorizationRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.AuthorizationResponse
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayException
import ng.com.gwabs.softpos.sdk.internal.gateway.PilotClearCardPayload
import ng.com.gwabs.softpos.sdk.internal.pin.PinRequestToken
import ng.com.gwabs.softpos.sdk.internal.pin.SecurePinActivity
import ng.com.gwabs.softpos.sdk.internal.pin.pinBridge
import ng.com.gwabs.softpos.sdk.internal.reversal.ReversalQueue
import ng.com.gwabs.softpos.sdk.internal.terminal.ParameterPolicy
import ng.com.gwabs.softpos.security.RuntimeProtection
import ng.com.gwabs.softpos.transport.NfcReaderSession.StartResult

/**
 * Runs one contactless card transaction at a time.
 *
 * Lifecycle:
 *  1. Validate request -> per-transaction parameter snapshot -> attestation ticket
 *     -> enable Android reader mode.
 *  2. Contactless tap -> [EntryPoint]/kernel until an online request is produced.
 *  3. Optional online PIN via the secure PIN screen.
 *  4. Encrypt card data and PIN (or build the clear pilot payload), then authorise at the gateway.
 *  5. Queue a reversal when the gateway outcome is unknown.
 */
internal class TransactionOrchestrator(
    private val appContext: Context,
    private val tenantId: String,
    /** Per-transaction kernel parameter snapshot; null when the terminal is not activated. */
    private val parameters: () -> TerminalParameters?,
    /** Kernel instances for the given parameters. */
    private val kernels: (TerminalParameters) -> List<ContactlessKernel>,
    private val crypto: CardDataCrypto,
    private val gateway: GatewayClient,
    private val reversals: ReversalQueue,
    private val protection: RuntimeProtection,
    private val location: () -> AuthorizationRequest.Location? = { null },
    /** Current attestation ticket, or null when none is available. */
    private val attestationTicket: () -> String?,
    /**
     * True when the attestation ticket is unavailable because of a gateway outage. Maps the
     * failure to GATEWAY_UNAVAILABLE instead of DEVICE_NOT_TRUSTED. Defaults to false.
     */
    private val ticketFailureIsOutage: () -> Boolean = { false },
    /** True when the terminal has been blocked. */
    private val ticketTerminalBlocked: () -> Boolean = { false },
    private val busy: AtomicBoolean = AtomicBoolean(false),
    /** Optional adoption telemetry; card-free. */
    private val telemetry: AdoptionTelemetryReporter? = null,
    /** Pilot: when non-empty, card data is sent clear and only these terminal IDs are permitted. */
    private val pilotTestTerminalIds: Set<String> = emptySet(),
    /** Card-fingerprint HMAC key for pilot payloads; null -> no fingerprint. */
    private val fingerprintKey: () -> ByteArray? = { null },
    /** Theme for the PIN screen. */
    private val pinTheme: SoftPosTheme = SoftPosTheme(),
    /** Test seam: builds the tap reader for the given IsoDep timeout. */
    private val readerFactory: (isoDepTimeoutMs: Int) -> CardReaderHandle = { AndroidCardReaderHandle(it) },
    /** Test seam: posts work to the main thread; null -> Handler(Looper.getMainLooper()). */
    private val postMain: ((Runnable) -> Unit)? = null,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor(),
    private val isDeviceBlocked: () -> Boolean = { protection.check().blocksTransaction },
    private val scheduleTimeout: ((Runnable, Long) -> Unit)? = null,
    private val cancelTimeout: ((Runnable) -> Unit)? = null,
    private val nanoTime: () -> Long = System::nanoTime,
    private val nextSeqFn: ((String) -> Int)? = null,
) {
    // sequenceLock lives in the companion, so every orchestrator in the process serialises the
    // read-modify-write of the sequence counter on the same lock.
    companion object {
        /**
         * Timeout for the tap. When a retry rearms it, the remaining time is measured from the
         * session's start time, so the 60 seconds include the preflight.
         */
        const val TAP_TIMEOUT_MS = 60_000L
        /**
         * Passed to pinBridge.await in seconds.
         */
        const val PIN_TIMEOUT_S = 60L
        private val sequenceLock = Any()

        /**
         * Split instructions are accepted only on a purchase; any other split request yields null,
         * and start() rejects it as OPERATION_UNAVAILABLE. kernelContext relies on this being
         * non-null.
         */
        fun cardTransactionType(request: TxnRequest): TransactionType? =
            if (request.splitInstructions != null && request.type != TxnType.PURCHASE) null
            else cardTransactionType(request.type)

        /**
         * Preflight: split-card and refund availability come from the gateway diagnostics echo.
         * Gateway failures fail closed.
         */
        fun checkCardCapability(request: TxnRequest, gateway: GatewayClient): ErrorCode? {
            // The split rule is repeated here so this preflight gives the same answer when it is
            // called on its own.
            if (request.splitInstructions != null && request.type != TxnType.PURCHASE) {
                return ErrorCode.OPERATION_UNAVAILABLE
            }
            // A split purchase needs SPLIT_CARD, because split is tested first; a plain refund
            // needs REFUND. Every other type returns null without any network call.
            val required = when {
                request.splitInstructions != null -> "SPLIT_CARD"
                request.type == TxnType.REFUND -> "REFUND"
                else -> return null
            }
            // Only GatewayException is mapped here; any other exception propagates to the caller,
            // which in start() becomes INTERNAL.
            val echo = try {
                gateway.diagnosticsEcho()
            } catch (_: GatewayException) {
                return ErrorCode.GATEWAY_UNAVAILABLE
            }
            // Both conditions must hold. For example, capabilities containing REFUND but
            // switchEchoOk false still gives OPERATION_UNAVAILABLE.
            return if (!echo.switchEchoOk || !echo.capabilities.contains(required)) {
                ErrorCode.OPERATION_UNAVAILABLE
            } else {
                null
            }
        }

        // Only purchase, refund and balance inquiry run on the card.
        fun cardTransactionType(type: TxnType): TransactionType? = when (type) {
            // The when is exhaustive over TxnType, so a new request type will not compile until it
            // is mapped here.
            TxnType.PURCHASE -> TransactionType.PURCHASE
            TxnType.REFUND -> TransactionType.REFUND
            TxnType.BALANCE_INQUIRY -> TransactionType.BALANCE_INQUIRY
            // A null here makes start() reject these types before any session is created.
            TxnType.PRE_AUTH, TxnType.PRE_AUTH_COMPLETION -> null
        }

        /**
         * All four conditions must hold. For example, with pilotBelowCvmMaxMinor 300_000 the
         * allowed amounts are 1..300_000, while a configured 800_000 is capped to 1..500_000;
         * online PIN and signature CVMs are always refused.
         */
        fun pilotPermitted(
            req: TxnRequest,
            params: TerminalParameters,
            cvm: Cvm,
            tids: Set<String>,
        ): Boolean = tids.contains(params.terminalId) &&
            req.currency == "566" &&
            req.amountMinor in 1L..minOf(params.pilotBelowCvmMaxMinor, 500_000L) &&
            (cvm == Cvm.NO_CVM || cvm == Cvm.CONSUMER_DEVICE_CVM)

        /**
         * An outcome without a reason, or with one not listed, maps to UNKNOWN. KERNEL_ERROR and
         * TRANSPORT_ERROR, which onCard synthesises, therefore also map to UNKNOWN.
         */
        fun kernelError(outcome: KernelOutcome) = when (outcome.reason().orElse(null)) {
            // A CVM failure is reported as SIGNATURE_NOT_SUPPORTED only when the kernel's CVM was
            // signature; otherwise it is reported as PIN_REQUIRED.
            Reason.CVM_FAILED -> if (outcome.cvm() == Cvm.SIGNATURE)
                ErrorCode.SIGNATURE_NOT_SUPPORTED else ErrorCode.PIN_REQUIRED
            Reason.LIMIT_EXCEEDED -> ErrorCode.AMOUNT_OVER_CONTACTLESS_LIMIT
            Reason.TRY_ANOTHER_INTERFACE -> ErrorCode.TRY_ANOTHER_INTERFACE
            Reason.ODA_FAILED -> ErrorCode.ODA_FAILED
            Reason.CARD_DECLINED -> ErrorCode.CARD_DECLINED_OFFLINE
            Reason.PPSE_NOT_FOUND, Reason.NO_MATCHING_AID, Reason.NO_APPLICATION_COMPLETED,
            Reason.UNSUPPORTED_CARD -> ErrorCode.CARD_NOT_SUPPORTED
            else -> ErrorCode.UNKNOWN
        }

        /** Gateway refusal reasons that represent deterministic request/trust faults. */
        val REFUSAL_REASONS = setOf(
            "BAD_SIGNATURE",
            "BAD_TICKET",
            "UNKNOWN_TERMINAL",
            "TICKET_TERMINAL_MISMATCH",
            "TERMINAL_MERCHANT_MISMATCH",
            "INVALID_REQUEST",
            "STALE_TIMESTAMP",
            "IDEMPOTENCY_MISMATCH",
        )

        /** Supported CVMs are no CVM, online PIN and consumer-device CVM; signature is reported distinctly. */
        fun validateCvmSupported(cvm: Cvm): ErrorCode? = when (cvm) {
            // goOnline calls this before the PIN step and the gateway. A non-null code ends the
            // transaction right there.
            Cvm.NO_CVM, Cvm.ONLINE_PIN, Cvm.CONSUMER_DEVICE_CVM -> null
            Cvm.SIGNATURE -> ErrorCode.SIGNATURE_NOT_SUPPORTED
            Cvm.NOT_APPLICABLE -> ErrorCode.INTERNAL
        }
    }

    /** All mutable state for exactly one SDK transaction. */
    private inner class Session(
        val request: TxnRequest,
        val listener: TxnListener,
        val startedAtNano: Long,
        val activityRef: WeakReference<Activity>,
        val pinToken: PinRequestToken = PinRequestToken(),
    ) {
        /**
         * Set under the orchestrator lock once the capability check passes, before the reader
         * starts. onCard returns without claiming the card while it is null, and goOnline maps
         * null to UNKNOWN.
         */
        @Volatile var params: TerminalParameters? = null
        /** Adoption telemetry: true once the online PIN branch was entered. */
        @Volatile var pinStepReached = false
        /**
         * Assigned on the main thread when reader mode starts and cleared in finish's main-thread
         * block. Other threads only call deactivate() on it.
         */
        @Volatile var reader: CardReaderHandle? = null
        /** CAS gate for the single result delivery. */
        val finishing = AtomicBoolean(false)
        /**
         * Whichever of onCard, cancel or onTapTimeout wins the compareAndSet owns the outcome from
         * that point. A TRY_AGAIN outcome resets it to false so the next tap can claim it.
         */
        val cardTaken = AtomicBoolean(false)
        /**
         * Set only by cancel(). It is rechecked after every step that can block, so a cancel
         * during the kernel, PIN or request building ends as CANCELLED.
         */
        val cancelled = AtomicBoolean(false)
        /**
         * Set by onTapTimeout even when a card is already being read. The ONLINE_REQUEST branch
         * and goOnline's first check then end with TIMEOUT, but nothing after the PIN step
         * consults it.
         */
        val timedOut = AtomicBoolean(false)
        /** Stage reported to telemetry. */
        @Volatile var currentStage = "PRE_TAP"
        /**
         * One Runnable instance per session, so cancelTapTimeout's removeCallbacks matches the
         * exact object that was scheduled.
         */
        val timeoutRunnable = Runnable { onTapTimeout(this) }
    }

    // Lazy, so no Handler is created when the postMain seam and a custom scheduler are both
    // supplied.
    private val main: Handler by lazy { Handler(Looper.getMainLooper()) }
    /** Posts to the main thread, or to the test seam when provided. */
    private fun runOnMain(r: Runnable) { postMain?.invoke(r) ?: main.post(r) }
    /** Without a custom scheduler, timeouts are only armed on the real main looper. */
    private fun scheduleTapTimeout(runnable: Runnable, delayMs: Long) = when {
        // A supplied scheduler always wins.
        scheduleTimeout != null -> scheduleTimeout.invoke(runnable, delayMs)
        // The main looper is used only when no postMain seam is set. With a seam but no scheduler,
        // no tap timeout is armed at all.
        postMain == null -> main.postDelayed(runnable, delayMs)
        else -> Unit
    }
    // Mirrors scheduleTapTimeout, so a cancel always goes to the mechanism that armed the timeout.
    private fun cancelTapTimeout(runnable: Runnable) = when {
        // Delegates to the supplied canceller whenever one is given.
        cancelTimeout != null -> cancelTimeout.invoke(runnable)
        // Removes the Runnable from the main looper only in the case where scheduleTapTimeout
        // posted it there.
        postMain == null -> main.removeCallbacks(runnable)
        else -> Unit
    }
    // Source of the 4-byte unpredictable number that kernelContext builds for each tap.
    private val random = SecureRandom()
    // Callbacks compare this reference by identity, so work belonging to an earlier session sees a
    // different object and does nothing.
    @Volatile private var activeSession: Session? = null

    /** Drains and closes the worker executor. */
    fun closeWorker() = worker.drainAndClose()

    /** Starts the tap flow, or posts an immediate error to the listener. */
    @Synchronized
    fun start(activity: Activity, req: TxnRequest, l: TxnListener) {
        // Rejected before the busy flag is touched, so an unsupported request never disturbs a
        // running transaction. The error is still delivered asynchronously on the main thread.
        if (cardTransactionType(req) == null) {
            runOnMain { l.onResult(TxnResult.Error(req.reference, ErrorCode.OPERATION_UNAVAILABLE)) }
            return
        }
        // Only finish() clears this flag, and only on the main thread while this session is still
        // the active one.
        if (!busy.compareAndSet(false, true)) {
            runOnMain { l.onResult(TxnResult.Error(req.reference, ErrorCode.BUSY)) }
            return
        }
        // The start time is taken before any preflight, so both the tap deadline and the telemetry
        // duration include it.
        val session = Session(req, l, nanoTime(), WeakReference(activity))
        activeSession = session
        // Preflight runs off the caller's thread because parameters(), the capability echo and the
        // ticket lookup may block.
        worker.execute {
            try {
                // cancel() may run between start() returning and this task running. In that case
                // it has already finished the session through its cardTaken claim, so the task
                // just stops.
                if (!busy.get() || activeSession !== session ||
                    session.finishing.get() || session.cancelled.get()
                ) {
                    return@execute
                }
                // Device trust is checked first. Under the lock, a cancel that landed meanwhile is
                // reported as CANCELLED rather than as a trust failure.
                if (isDeviceBlocked()) {
                    synchronized(this) {
                        if (activeSession === session && !session.finishing.get()) {
                            val error = if (session.cancelled.get()) ErrorCode.CANCELLED else ErrorCode.DEVICE_NOT_TRUSTED
                            finish(session, TxnResult.Error(req.reference, error))
                        }
                    }
                    return@execute
                }
                // A null snapshot means the terminal is not activated.
                val base = parameters()
                if (base == null) {
                    synchronized(this) {
                        if (activeSession === session && !session.finishing.get()) {
                            val error = if (session.cancelled.get()) ErrorCode.CANCELLED else ErrorCode.TERMINAL_NOT_ACTIVATED
                            finish(session, TxnResult.Error(req.reference, error))
                        }
                    }
                    return@execute
                }
                // Called outside the orchestrator lock because it may make a network call; holding
                // the lock would block cancel() for that long.
                val capabilityError = checkCardCapability(req, gateway)
                synchronized(this) {
                    // Another session became active, or this one was already finished, while the
                    // check ran.
                    if (activeSession !== session || session.finishing.get()) return@execute
                    if (session.cancelled.get()) {
                        finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                        return@execute
                    }
                    if (capabilityError != null) {
                        finish(session, TxnResult.Error(req.reference, capabilityError))
                        return@execute
                    }
                    // Per-transaction parameters with the request's PIN requirement applied.
                    session.params = ParameterPolicy.forTransaction(base, req.requirePin)
                }

                // Fail before the tap when no attestation ticket is available.
                val ticket = attestationTicket()
                // The ticket is checked before the reader starts so that no card is read when
                // authorisation cannot proceed. goOnline fetches it again just before the gateway
                // call.
                if (ticket == null) {
                    synchronized(this) {
                        if (activeSession !== session || session.finishing.get()) return@execute
                        // ticketFailureCode picks blocked over outage over untrusted, unless a
                        // cancel has already been requested.
                        val error = if (session.cancelled.get()) ErrorCode.CANCELLED else ticketFailureCode()
                        finish(session, TxnResult.Error(req.reference, error))
                    }
                    return@execute
                }

                // Reader mode is enabled on the main thread.
                runOnMain {
                    // Everything is rechecked on the main thread because state may change between
                    // posting and running. cardTaken is included so a cancel that already claimed
                    // the card prevents the reader from starting.
                    synchronized(this) {
                        if (!busy.get() || activeSession !== session || session.finishing.get() ||
                            session.cancelled.get() || session.cardTaken.get()
                        ) {
                            return@runOnMain
                        }
                        // Held weakly so the orchestrator does not keep a closed screen alive. A
                        // missing or closing activity ends the transaction as CANCELLED.
                        val act = session.activityRef.get()
                        if (act == null || act.isFinishing || act.isDestroyed) {
                            finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                            return@runOnMain
                        }
                        // The IsoDep timeout comes from the base snapshot, not from the
                        // per-transaction parameters.
                        val handle = readerFactory(base.isoDepTimeoutMs)
                        session.reader = handle
                        // onCard is registered as the tap callback. The when is exhaustive over
                        // StartResult.
                        when (val r = handle.start(act) { c -> onCard(session, c) }) {
                            StartResult.NfcUnavailable ->
                                finish(session, TxnResult.Error(req.reference, ErrorCode.NFC_UNAVAILABLE))
                            StartResult.NfcDisabled ->
                                finish(session, TxnResult.Error(req.reference, ErrorCode.NFC_DISABLED))
                            // The timeout is armed only once reader mode has actually started, so
                            // an NFC failure leaves nothing to cancel.
                            StartResult.Started -> {
                                emit(session, TxnEvent.PresentCard)
                                scheduleTapTimeout(session.timeoutRunnable, TAP_TIMEOUT_MS)
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // Any failure after start must not leave the busy flag set.
                synchronized(this) {
                    // This catch covers only the worker task body; the main-thread block posted
                    // above runs later, outside it. The busy and identity checks stop a late
                    // failure from finishing a session that is no longer active.
                    if (busy.get() && activeSession === session && !session.finishing.get()) {
                        finish(session, TxnResult.Error(req.reference, ErrorCode.INTERNAL))
                    }
                }
            }
        }
    }

    /** User-visible mapping for a missing runtime attestation ticket. */
    private fun ticketFailureCode(): ErrorCode = when {
        // Precedence example: when the terminal is blocked and an outage is also reported, the
        // result is TERMINAL_BLOCKED.
        ticketTerminalBlocked() -> ErrorCode.TERMINAL_BLOCKED
        ticketFailureIsOutage() -> ErrorCode.GATEWAY_UNAVAILABLE
        else -> ErrorCode.DEVICE_NOT_TRUSTED
    }

    /**
     * Cancels the active transaction. With an owner, only the session started with that
     * listener is cancelled; without one, any active session is.
     */
    @Synchronized
    fun cancel(owner: TxnListener? = null) {
        // With no active session, cancel does nothing.
        val session = activeSession ?: return
        // The owner is compared by reference, so only the exact listener passed to start() can
        // cancel that session.
        if (owner != null && owner !== session.listener) return
        // Set before anything else so that every later check on other threads sees the cancel.
        session.cancelled.set(true)
        // Stops further taps; the reader itself is stopped later on the main thread in finish().
        session.reader?.deactivate()
        // Releases any pending PIN wait. If await then returns null, goOnline reports CANCELLED
        // because this flag is already set.
        pinBridge.cancel(session.pinToken)
        // Before a card is taken the result is delivered here; afterwards the running
        // card/online path settles it.
        if (session.cardTaken.compareAndSet(false, true)) {
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.CANCELLED))
        }
    }

    /** Bounds only the wait for a card; an engaged transaction is not interrupted. */
    private fun onTapTimeout(session: Session) = synchronized(this) {
        // A cancel that has already been recorded takes priority, so the timeout stays silent.
        if (activeSession !== session || session.finishing.get() || session.cancelled.get()) return@synchronized
        // The flag is set even when a card has already been claimed, so later checks can end that
        // transaction with TIMEOUT.
        session.timedOut.set(true)
        session.reader?.deactivate()
        // Finishes with TIMEOUT only when no tap has claimed the card.
        if (session.cardTaken.compareAndSet(false, true)) {
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.TIMEOUT))
        }
    }

    /** Handles a tapped card: runs the kernel and hands an online request to the worker. */
    private fun onCard(session: Session, transport: CardTransport) {
        // These cheap checks come before the claim, so a stale callback never takes the card.
        if (activeSession !== session || session.finishing.get() ||
            session.cancelled.get() || session.timedOut.get()
        ) return
        // Returns before claiming, so a later tap can still be processed.
        val params = session.params ?: return
        // The claim; if cancel or the timeout has already claimed, this tap is ignored.
        if (!session.cardTaken.compareAndSet(false, true)) return
        // cancel() sets the flag before its own claim, so it can lose the race to this
        // compareAndSet. This branch then settles the result instead.
        if (session.cancelled.get()) {
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.CANCELLED))
            return
        }
        // Handles the timeout that fired between the first check and the claim.
        if (session.timedOut.get()) {
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.TIMEOUT))
            return
        }
        // A parameter snapshot that is no longer current ends the transaction before the card is
        // read.
        if (!params.isCurrent) {
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.GATEWAY_REFUSED))
            return
        }
        // Re-check device trust before reading the card.
        if (isDeviceBlocked()) {
            // Device trust is checked again at the moment of the tap, not just at start.
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.DEVICE_NOT_TRUSTED))
            return
        }
        // From here on, telemetry attributes any failure to reading the card.
        session.currentStage = "CARD_READ"
        emit(session, TxnEvent.Reading)
        // Each call advances the persistent sequence counter, so every retried tap consumes a new
        // sequence number.
        val context = try {
            kernelContext(session.request, params)
        } catch (_: Exception) {
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.INTERNAL))
            return
        }
        // runCatching also catches Errors; the else branch below rethrows anything that is not a
        // RuntimeException.
        val outcomeResult = runCatching {
            EntryPoint(params.aids, kernels(params)).process(transport, context)
        }
        // A transport failure becomes TRY_AGAIN so the customer can tap again. Any other
        // RuntimeException becomes END_APPLICATION with KERNEL_ERROR, which kernelError reports as
        // UNKNOWN.
        val outcome = outcomeResult.getOrElse { throwable ->
            when (throwable) {
                is CardTransportException -> KernelOutcome.of(
                    Type.TRY_AGAIN,
                    Reason.TRANSPORT_ERROR,
                )
                // Kernel defects end the application instead of escaping the callback.
                is RuntimeException -> KernelOutcome.of(
                    Type.END_APPLICATION,
                    Reason.KERNEL_ERROR,
                )
                else -> throw throwable
            }
        }
        // A cancel or a session change during the kernel run wipes any record it produced before
        // reporting CANCELLED.
        if (session.cancelled.get() || activeSession !== session || session.finishing.get()) {
            session.reader?.deactivate()
            (outcome.data().orElse(null) as? CardDataRecord)?.wipe()
            finish(session, TxnResult.Error(session.request.reference, ErrorCode.CANCELLED))
            return
        }
        // Only TRY_AGAIN and ONLINE_REQUEST keep the transaction going; every other outcome type
        // ends it.
        when (outcome.type()) {
            Type.TRY_AGAIN -> {
                // A cancel observed here wins and settles as CANCELLED; otherwise the tap
                // timeout is rearmed with the remaining time.
                synchronized(this) {
                    // The session was replaced or already finished while the kernel ran.
                    if (activeSession !== session || session.finishing.get()) return
                    if (session.cancelled.get()) {
                        session.reader?.deactivate()
                        finish(session, TxnResult.Error(session.request.reference, ErrorCode.CANCELLED))
                        return
                    }
                    // Example: 45_000 ms after start, 15_000 ms remain; at 61_000 ms the result is
                    // -1_000, which ends as TIMEOUT.
                    val elapsedMs = (nanoTime() - session.startedAtNano) / 1_000_000L
                    val remainingMs = TAP_TIMEOUT_MS - elapsedMs
                    if (session.timedOut.get() || remainingMs <= 0L) {
                        session.reader?.deactivate()
                        finish(session, TxnResult.Error(session.request.reference, ErrorCode.TIMEOUT))
                        return
                    }
                    // Releasing the claim lets the next tap through. The timeout is rearmed for
                    // the remaining time only, not a fresh 60 seconds.
                    session.cardTaken.set(false)
                    cancelTapTimeout(session.timeoutRunnable)
                    scheduleTapTimeout(session.timeoutRunnable, remainingMs)
                }
                // Emitted outside the lock; emit itself drops the event if the session has ended.
                emit(session, TxnEvent.PresentCardAgain)
            }
            Type.ONLINE_REQUEST -> {
                // Stop the tap reader as soon as the online request is produced; stop() runs
                // on the main thread.
                session.reader?.deactivate()
                // The timeout is cancelled before any further checks, so it cannot fire during PIN
                // entry or the gateway call.
                cancelTapTimeout(session.timeoutRunnable)
                // stop() must run on the main thread; deactivate() above takes effect right away.
                runOnMain { session.reader?.stop() }
                // The timeout fired while the kernel was running, so the produced record is wiped
                // rather than sent.
                if (session.timedOut.get()) {
                    (outcome.data().orElse(null) as? CardDataRecord)?.wipe()
                    finish(session, TxnResult.Error(session.request.reference, ErrorCode.TIMEOUT))
                    return
                }
                // Only a CardDataRecord can be sent online; any other payload is treated as
                // INTERNAL.
                val online = outcome.data().orElse(null) as? CardDataRecord
                if (online == null) {
                    finish(session, TxnResult.Error(session.request.reference, ErrorCode.INTERNAL))
                    return
                }
                // A record that does not match the transaction context is wiped and never sent.
                if (!verifyRecordMatchesContext(online, context)) {
                    // Wiped here because no other code holds this record.
                    online.wipe()
                    finish(session, TxnResult.Error(session.request.reference, ErrorCode.INTERNAL))
                    return
                }
                // Lets the customer remove the card while the online phase runs.
                emit(session, TxnEvent.RemoveCard)
                // goOnline blocks on PIN entry and the network, so it runs on the worker and not
                // in the tap callback.
                try {
                    worker.execute { goOnline(session, outcome.cvm(), online) }
                } catch (_: RuntimeException) {
                    // Online work could not start; the only record is wiped here.
                    online.wipe()
                    // For example, execute on a shut-down worker throws
                    // RejectedExecutionException, so goOnline never runs and never wipes the
                    // record.
                    finish(session, TxnResult.Error(session.request.reference, ErrorCode.INTERNAL))
                }
            }
            else -> {
                // Covers END_APPLICATION and any other outcome type; kernelError picks the error
                // code.
                session.reader?.deactivate()
                finish(session, TxnResult.Error(session.request.reference, kernelError(outcome)))
            }
        }
    }

    /**
     * Online phase: optional online PIN, card-data and PIN encryption (or the clear pilot
     * payload), then gateway authorisation. The pilot payload, the clear PIN and [record] are
     * always released in the finally.
     */
    private fun goOnline(session: Session, cvm: Cvm, record: CardDataRecord) {
        // Declared outside the try so that the finally can clear them on every exit path.
        var pin: ByteArray? = null
        var pilotPayload: PilotClearCardPayload? = null
        val req = session.request
        try {
            // The session may have been cancelled, replaced or finished while this task waited in
            // the queue.
            if (session.cancelled.get() || activeSession !== session || session.finishing.get()) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                return
            }
            if (session.timedOut.get()) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.TIMEOUT))
                return
            }
            // An unsupported CVM stops before any PIN prompt or card data leaves the device.
            validateCvmSupported(cvm)?.let {
                finish(session, TxnResult.Error(req.reference, it))
                return
            }
            // Device trust is checked again on entry to the online phase.
            if (isDeviceBlocked()) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED))
                return
            }
            // A null snapshot here is reported as UNKNOWN.
            val params = session.params
            if (params == null) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.UNKNOWN))
                return
            }
            // Any configured pilot terminal puts the SDK in pilot mode. A request that fails
            // pilotPermitted is refused before any PIN is asked for.
            if (pilotTestTerminalIds.isNotEmpty() && !pilotPermitted(req, params, cvm, pilotTestTerminalIds)) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.RISK_REFUSED))
                return
            }
            // PIN entry happens only when the kernel chose online PIN.
            if (cvm == Cvm.ONLINE_PIN) {
                session.pinStepReached = true
                session.currentStage = "PIN_ENTRY"
                emit(session, TxnEvent.EnterPin)
                // emit is asynchronous, so cancellation is rechecked before the worker blocks on
                // the PIN wait.
                if (activeSession !== session || session.cancelled.get() || session.finishing.get()) {
                    finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                    return
                }
                // Blocks the worker for up to PIN_TIMEOUT_S seconds. The lambda receives the
                // bridge's request id and must eventually cause a completion for that id.
                pin = pinBridge.await(session.pinToken, pinTheme, PIN_TIMEOUT_S) { sid ->
                    // The PIN screen is started on the main thread; a finished/destroyed
                    // activity completes null immediately (-> PIN_CANCELLED) instead of hanging.
                    val act = session.activityRef.get()
                    // For example, amountMinor 150050 becomes 1500.5, which is then formatted with
                    // the en-NG currency format.
                    val amountLabel = NumberFormat
                        .getCurrencyInstance(Locale("en", "NG")) // Naira
                        .format(req.amountMinor / 100.0)
                    runOnMain {
                        // Any of these conditions, including the bridge no longer holding a theme
                        // for sid, completes the wait with null at once instead of leaving it to
                        // time out.
                        if (activeSession !== session || session.cancelled.get() || session.finishing.get() ||
                            pinBridge.theme(sid) == null ||
                            act == null || act.isFinishing || act.isDestroyed
                        ) {
                            pinBridge.complete(sid, null)
                            return@runOnMain
                        }
                        try {
                            // A launch failure also completes the wait with null, which the code
                            // below reports as PIN_CANCELLED.
                            act.startActivity(SecurePinActivity.intent(act, amountLabel, sid))
                        } catch (_: RuntimeException) {
                            pinBridge.complete(sid, null)
                        }
                    }
                }
                // A null PIN means the wait was cancelled, failed or timed out. It is reported as
                // CANCELLED only when the user cancelled through cancel().
                if (pin == null) {
                    val code = if (session.cancelled.get()) ErrorCode.CANCELLED else ErrorCode.PIN_CANCELLED
                    finish(session, TxnResult.Error(req.reference, code))
                    return
                }
                // PIN entry can take up to a minute, so cancellation and device trust are checked
                // again afterwards.
                if (session.cancelled.get() || activeSession !== session || session.finishing.get()) {
                    finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                    return
                }
                // Device trust is rechecked after PIN entry, before any card data is encrypted or
                // sent.
                if (isDeviceBlocked()) {
                    finish(session, TxnResult.Error(req.reference, ErrorCode.DEVICE_NOT_TRUSTED))
                    return
                }
            }
            // From here on, failures are attributed to waiting for the host.
            session.currentStage = "HOST_WAIT"
            emit(session, TxnEvent.Processing)
            // A fresh ticket is fetched because the one checked in start() may have expired during
            // the tap and PIN steps.
            val ticket = attestationTicket()
            if (ticket == null) {
                finish(session, TxnResult.Error(req.reference, ticketFailureCode()))
                return
            }
            // One last cancellation check before any card data is encrypted.
            if (session.cancelled.get() || activeSession !== session || session.finishing.get()) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                return
            }
            // Card data is encrypted unless pilot terminals are configured; pilot mode sends the
            // clear pilot payload instead.
            val enc = if (pilotTestTerminalIds.isEmpty()) crypto.encryptCardData(record) else null
            // Built only when encryption was skipped, so exactly one of enc and pilotPayload is
            // non-null.
            if (enc == null) pilotPayload = PilotClearCardPayload.from(record)
            // A missing masked PAN throws IllegalStateException, which the generic catch turns
            // into INTERNAL.
            val maskedForBody: String = enc?.maskedPan
                ?: pilotPayload?.maskedPan()
                ?: throw IllegalStateException("Required value was null.")
            // The PIN block is encrypted against the record whenever a PIN was entered, in pilot
            // mode too.
            val pinBlockEnc = pin?.let { crypto.encryptPin(record, it) }
            // A new request id per attempt. It keys any queued reversal and is returned to the
            // caller.
            val requestId = UUID.randomUUID().toString()
            // Hex of the TLV-encoded ICC data that the record selects for the gateway.
            val iccEvidence = Hex.encode(TlvEncoder.encodeAll(record.gatewayIccData()))
            // Fingerprint from the encrypted card data, else from the pilot payload when a key is available.
            val cardFingerprint = enc?.cardFingerprint
                ?: pilotPayload?.let { payload -> fingerprintKey()?.let { key -> payload.fingerprint(key) } }
            // The failure of the location provider is swallowed by runCatching, so a location
            // error sends a null location rather than aborting the payment.
            val authorization = AuthorizationRequest(
                requestId = requestId,
                tenantId = tenantId,
                merchantId = params.merchantId,
                terminalId = params.terminalId,
                type = req.type.name,
                amountMinor = req.amountMinor,
                currency = req.currency,
                localDateTime = OffsetDateTime.now(params.clock).toString(),
                posEntryMode = "071",
                cvm = cvm.name,
                maskedPan = maskedForBody,
                encryptedCardData = enc?.ciphertext,
                cardKsn = enc?.ksn,
                aid = selectedAid(record),
                pinBlock = pinBlockEnc?.block,
                pinKsn = pinBlockEnc?.ksn,
                emvData = iccEvidence,
                attestationTicket = ticket,
                cardFingerprint = cardFingerprint,
                location = runCatching { location() }.getOrNull(),
                subMerchantId = req.subMerchantId,
                branchId = req.branchId,
                orderDescription = req.orderDescription,
                metadata = req.metadata,
                pilotClearCard = pilotPayload,
                splitRuleId = req.splitInstructions?.ruleId,
            )
            // Checked again because building the request includes the encryption calls.
            if (session.cancelled.get() || activeSession !== session || session.finishing.get()) {
                finish(session, TxnResult.Error(req.reference, ErrorCode.CANCELLED))
                return
            }
            // Parameters must still be current before contacting the gateway.
            if (!params.isCurrent) {
                // A parameter snapshot that is no longer current stops the request before it
                // reaches the gateway.
                finish(session, TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED))
                return
            }
            // Each response kind maps to exactly one TxnResult; an approved or declined result
            // keeps the masked PAN and the request id.
            val result = try {
                // Approvals and declines keep the gateway details. Refusals carry only an error
                // code: PIN_REQUIRED and OPERATION_NOT_SUPPORTED are mapped, and any other reason
                // becomes RISK_REFUSED.
                when (val response = gateway.authorize(authorization)) {
                    is AuthorizationResponse.Approved -> TxnResult.Approved(
                        reference = req.reference,
                        maskedPan = maskedForBody,
                        authCode = response.authCode,
                        rrn = response.rrn,
                        requestId = requestId,
                        details = response.details,
                        stan = response.stan,
                    )
                    is AuthorizationResponse.Declined -> TxnResult.Declined(
                        reference = req.reference,
                        maskedPan = maskedForBody,
                        responseCode = response.responseCode,
                        requestId = requestId,
                        details = response.details,
                    )
                    is AuthorizationResponse.Refused -> TxnResult.Error(
                        req.reference,
                        when (response.reason) {
                            "PIN_REQUIRED" -> ErrorCode.PIN_REQUIRED
                            "OPERATION_NOT_SUPPORTED" -> ErrorCode.OPERATION_UNAVAILABLE
                            else -> ErrorCode.RISK_REFUSED
                        },
                    )
                }
            } catch (error: GatewayException) {
                // The branches are tested in order. An unknown outcome takes precedence over any
                // reason, and an unlisted reason means GATEWAY_UNAVAILABLE.
                when {
                    // The request may have reached the host, so a reversal is queued under the
                    // same request id.
                    error.kind == GatewayException.Kind.OUTCOME_UNKNOWN -> {
                        // Queue a reversal; when it cannot be stored, no reversal is reported as pending.
                        val queued = try {
                            // An enqueue exception reports UNKNOWN with the request id instead of
                            // OUTCOME_UNKNOWN_REVERSAL_PENDING.
                            reversals.enqueue(requestId, req.reference, params.terminalId)
                            true
                        } catch (_: Exception) {
                            false
                        }
                        TxnResult.Error(
                            req.reference,
                            if (queued) ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING else ErrorCode.UNKNOWN,
                            requestId = requestId,
                        )
                    }
                    // A missing device identity is reported to the caller as
                    // TERMINAL_NOT_ACTIVATED.
                    error.reason == "DEVICE_IDENTITY_MISSING" ->
                        TxnResult.Error(req.reference, ErrorCode.TERMINAL_NOT_ACTIVATED)
                    // The gateway's TERMINAL_BLOCKED reason is passed through unchanged.
                    error.reason == "TERMINAL_BLOCKED" ->
                        TxnResult.Error(req.reference, ErrorCode.TERMINAL_BLOCKED)
                    // Deterministic request or trust faults from REFUSAL_REASONS become
                    // GATEWAY_REFUSED.
                    REFUSAL_REASONS.contains(error.reason) ->
                        TxnResult.Error(req.reference, ErrorCode.GATEWAY_REFUSED)
                    else -> TxnResult.Error(req.reference, ErrorCode.GATEWAY_UNAVAILABLE)
                }
            }
            // finish() ignores this call if a cancel has already settled the session.
            finish(session, result)
        } catch (error: CryptoUnavailableException) {
            // Raised by encryptCardData or encryptPin when encryption is unavailable.
            finish(session, TxnResult.Error(req.reference, ErrorCode.ENCRYPTION_UNAVAILABLE))
        } catch (_: Exception) {
            // Covers the masked PAN failure, pilot payload construction and any other unexpected
            // exception.
            finish(session, TxnResult.Error(req.reference, ErrorCode.INTERNAL))
        } finally {
            // The finally runs after every return above, including the early finishes, so
            // sensitive buffers are cleared on every path.
            pilotPayload?.close()
            // The clear PIN bytes are zeroed in place.
            pin?.fill(0)
            // goOnline owns the record once the worker accepts it, so it is wiped here exactly
            // once.
            record.wipe()
            // Called even when no encryption happened, for example after an early cancel or in
            // pilot mode.
            crypto.endTransaction()
        }
    }

    /** AID from tag 84, falling back to tag 4F; empty when neither is present. */
    private fun selectedAid(record: CardDataRecord): String {
        // The value of tag 84 is preferred.
        val terminalAid = TlvSearch.first(record.iccData(), 0x84).orElse(null)
        // Falls back to tag 4F only when tag 84 is absent.
        val aid = terminalAid ?: TlvSearch.first(record.iccData(), 0x4F).orElse(null)
        // With neither tag present, the result is an empty string rather than null.
        return aid?.let { Hex.encode(it.value()) }.orEmpty()
    }

    // Builds the kernel input for one tap; every call yields a new random number, a new timestamp
    // and a new sequence number.
    private fun kernelContext(req: TxnRequest, params: TerminalParameters): TransactionContext {
        // Four fresh random bytes per tap.
        val unpredictableNumber = ByteArray(4).also(random::nextBytes)
        // The date and time both come from the same reading of the parameters' clock.
        val now = OffsetDateTime.now(params.clock)
        // Advances the persistent per-terminal counter.
        val sequence = nextSequence(params.terminalId)
        // Finds the currency whose numeric code equals the request's currency. first() throws when
        // nothing matches, and toInt() throws on a non-numeric code.
        val currency = Currency.getAvailableCurrencies()
            .first { it.numericCode == req.currency.toInt() }
        // The arguments are positional, so their order must match the TransactionContext
        // constructor.
        return TransactionContext(
            req.amountMinor,
            req.currency.toInt(),
            params.countryCode,
            requireNotNull(cardTransactionType(req)),
            now.toLocalDate(),
            unpredictableNumber,
            now.toLocalTime(),
            params.merchantCategoryCode ?: 0,
            sequence,
            currency.defaultFractionDigits,
        )
    }

    /** Persistent per-terminal transaction sequence counter, wrapping after 99999999. */
    private fun nextSequence(terminalId: String): Int = nextSeqFn?.invoke(terminalId) ?: synchronized(sequenceLock) {
        // One preferences file holds a counter for each terminal id.
        val preferences = appContext.getSharedPreferences("gwabs-emv-sequence", Context.MODE_PRIVATE)
        // Example: a stored value of 5 gives 6, and a stored 99_999_999 gives 0 + 1 = 1. Values
        // therefore stay in 1..99_999_999.
        val next = preferences.getInt(terminalId, 0) % 99_999_999 + 1
        // commit() writes synchronously; if the write fails, check throws IllegalStateException
        // instead of reusing a number.
        check(preferences.edit().putInt(terminalId, next).commit()) { "Terminal sequence unavailable" }
        next
    }

    /** Posts an event to the listener on the main thread while the session is live. */
    private fun emit(session: Session, event: TxnEvent) {
        // The first check avoids posting for a session that has already ended.
        if (activeSession === session && !session.finishing.get() && !session.cancelled.get()) runOnMain {
            // A stale event posted before cancellation must be rechecked on delivery.
            if (activeSession === session && !session.finishing.get() && !session.cancelled.get()) {
                // Reached only when the session is still live at delivery time.
                session.listener.onEvent(event)
            }
        }
    }

    /**
     * Completes the session once: releases the reader, PIN request and tap timeout, records
     * telemetry, then delivers the result on the main thread.
     */
    private fun finish(session: Session, result: TxnResult) {
        // Only the first caller proceeds, so the listener receives exactly one result however many
        // paths race to finish.
        if (!session.finishing.compareAndSet(false, true)) return
        // Stops further taps for this session.
        session.reader?.deactivate()
        // Releases any PIN wait still pending for this session.
        pinBridge.cancel(session.pinToken)
        // Prevents a late TIMEOUT after another result has been chosen.
        cancelTapTimeout(session.timeoutRunnable)
        // Telemetry is recorded before delivery; card-free.
        val paramsSnap = session.params
        // coerceAtLeast guards against a negative difference. For example, 2_500_000_000 ns
        // becomes 2500 ms.
        val durationMs = ((nanoTime() - session.startedAtNano).coerceAtLeast(0L) / 1_000_000L)
        // Telemetry is recorded synchronously on the finishing thread, before the result is
        // posted.
        telemetry?.record(
            paramsSnap?.merchantId,
            paramsSnap?.terminalId,
            "CARD_TAP",
            session.request.amountMinor,
            session.pinStepReached,
            result,
            session.currentStage,
            durationMs,
        )
        // Cleanup and delivery share one main-thread block, so the listener sees the result only
        // after the busy flag is released.
        runOnMain {
            synchronized(this) {
                // The reader is stopped on the main thread, as its start was.
                session.reader?.stop()
                session.reader = null
                // Drops the activity reference so the finished session no longer points at the
                // screen.
                session.activityRef.clear()
                // Checked so that a late finish of an old session cannot clear a newer session or
                // its busy flag.
                if (activeSession === session) {
                    activeSession = null
                    busy.set(false)
                }
            }
            // Called outside the lock, so the listener can start a new transaction from onResult.
            session.listener.onResult(result)
        }
    }
}
