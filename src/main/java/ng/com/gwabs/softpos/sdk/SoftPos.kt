/*
 * Holds the SDK's one process-wide session as a singleton. Initialize builds a runtime-protection
 * checker, a device identity, a gateway client, encrypted terminal-state and reversal stores, and
 * the card, QR and RTP orchestrators; later calls read those fields instead of taking them as
 * arguments. Activation and parameter sync run on a single-threaded background executor. Each
 * verifies a signed parameter set against the TMS key, saves it and swaps the volatile terminal
 * snapshot, and a generation counter makes reset and shutdown void any reply still in flight.
 * Payment, transfer, void and status calls check the shutdown gate and device protection first and
 * post every result to the main looper. Shutdown waits for the shared session slot, persists
 * pending reversals, closes the workers and clears every field so initialize can run again.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import ng.com.gwabs.softpos.crypto.CardDataCrypto
import ng.com.gwabs.softpos.crypto.DukptCardDataCrypto
import ng.com.gwabs.softpos.crypto.NotYetImplementedCrypto
import ng.com.gwabs.softpos.crypto.dukpt.DukptTerminal
import ng.com.gwabs.softpos.kernel.oda.CapkSet
import ng.com.gwabs.softpos.kernel.oda.CapkStore
import ng.com.gwabs.softpos.kernel.oda.OdaException
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.sdk.internal.AdoptionTelemetryReporter
import ng.com.gwabs.softpos.sdk.internal.QrPaymentOrchestrator
import ng.com.gwabs.softpos.sdk.internal.RtpPaymentOrchestrator
import ng.com.gwabs.softpos.sdk.internal.ShutdownGate
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters
import ng.com.gwabs.softpos.sdk.internal.TmsKeys
import ng.com.gwabs.softpos.sdk.internal.TransactionOrchestrator
import ng.com.gwabs.softpos.sdk.internal.gateway.ActivationApi
import ng.com.gwabs.softpos.sdk.internal.gateway.AuthorizationRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayException
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayStatus
import ng.com.gwabs.softpos.sdk.internal.gateway.HttpGatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.NotConfiguredGateway
import ng.com.gwabs.softpos.sdk.internal.gateway.PaymentOperations
import ng.com.gwabs.softpos.sdk.internal.gateway.TransferWire
import ng.com.gwabs.softpos.sdk.internal.gateway.executeActivationCode
import ng.com.gwabs.softpos.sdk.internal.probe.ProbeSession
import ng.com.gwabs.softpos.sdk.internal.reversal.EncryptedFileReversalStore
import ng.com.gwabs.softpos.sdk.internal.reversal.ReversalDrainer
import ng.com.gwabs.softpos.sdk.internal.reversal.ReversalOutcome
import ng.com.gwabs.softpos.sdk.internal.reversal.ReversalStoreKey
import ng.com.gwabs.softpos.sdk.internal.reversal.ReversalWorker
import ng.com.gwabs.softpos.sdk.internal.reversal.ReversalWorkerHost
import ng.com.gwabs.softpos.sdk.internal.reversal.StoredReversalQueue
import ng.com.gwabs.softpos.sdk.internal.store.KeystoreAesKey
import ng.com.gwabs.softpos.sdk.internal.terminal.DeviceLocationSource
import ng.com.gwabs.softpos.sdk.internal.terminal.ParameterException
import ng.com.gwabs.softpos.sdk.internal.terminal.SignedParameterSet
import ng.com.gwabs.softpos.sdk.internal.terminal.SignedTerminalClock
import ng.com.gwabs.softpos.sdk.internal.terminal.TerminalState
import ng.com.gwabs.softpos.sdk.internal.terminal.TerminalStateStore
import ng.com.gwabs.softpos.sdk.internal.terminal.TicketProvider
import ng.com.gwabs.softpos.security.AttestationClient
import ng.com.gwabs.softpos.security.DeviceIdentity
import ng.com.gwabs.softpos.security.RiskReport
import ng.com.gwabs.softpos.security.RuntimeProtection
import java.io.File
import java.security.PublicKey
import java.security.SecureRandom
import java.time.Clock
import java.time.LocalDate
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.runBlocking

/**
 * Public entry point of the SDK.
 */
object SoftPos {

    /**
     * Null until initialize and again after a successful shutdown. It is volatile because
     * cardPromptCopy, status and isCardProbeAvailable read it without taking the object lock.
     */
    @Volatile private var config: SoftPosConfig? = null
    /**
     * These fields are written only inside synchronized initialization and completeShutdown. They
     * stay set from a successful initialize until a successful shutdown clears them.
     */
    private var appContext: Context? = null
    private var protection: RuntimeProtection? = null
    private var identity: DeviceIdentity? = null
    private var gatewayClient: GatewayClient? = null
    private var activationApi: ActivationApi? = null
    private var stateStore: TerminalStateStore? = null
    /**
     * The activated terminal snapshot. Activation, sync and reset replace it as a whole and never
     * change it in place, so readers copy it once into a local and use that copy.
     */
    @Volatile private var terminal: ActiveTerminal? = null
    /**
     * A non-null orchestrator marks the SDK as initialized. Initialize returns early when it is
     * set, and the transfer, diagnostics, operation and void entry points refuse while it is null.
     */
    @Volatile private var orchestrator: TransactionOrchestrator? = null
    @Volatile private var qrOrchestrator: QrPaymentOrchestrator? = null
    @Volatile private var rtpOrchestrator: RtpPaymentOrchestrator? = null
    /**
     * Stays null when the gateway does not implement ActivationApi. The ticket lambdas then yield
     * null.
     */
    private var ticketProvider: TicketProvider? = null
    private var telemetry: AdoptionTelemetryReporter? = null
    /** The one session slot shared by card taps, QR, RTP and card probes. */
    internal val sessionBusy = AtomicBoolean(false)
    /** Config-supplied sandbox CAPKs; empty once an activated terminal is restored. */
    private var sandboxCapks: CapkStore = CapkStore.EMPTY
    // Bumped on reset and shutdown so a late activation reply can no longer
    // store state or replace the current snapshot.
    @Volatile private var activationGeneration: Long = 0

    /**
     * Every listener callback is posted through this handler, so host code always receives results
     * on the main thread, whichever thread produced them.
     */
    private val main by lazy { Handler(Looper.getMainLooper()) }
    /**
     * This is a var because completeShutdown shuts the executor down and the next initialize
     * replaces it. With a single thread, activation, sync, shutdown polling and reversal tasks run
     * one at a time in submission order.
     */
    private var background = Executors.newSingleThreadScheduledExecutor()
    /**
     * The encrypted reversal file itself. reversalQueue wraps it and schedules the reversal worker
     * whenever something is queued.
     */
    private var reversalStore: EncryptedFileReversalStore? = null
    private var reversalQueue: StoredReversalQueue? = null
    /**
     * Volatile because the drainer's onResolved callback reads it from a thread other than the one
     * that set it.
     */
    @Volatile private var reversalListener: ReversalListener? = null

    // Sandbox DUKPT key identifiers already used in this process; a later
    // initialize() with the same identifier is refused.
    private val consumedSandboxKeyIds = mutableSetOf<String>()

    /**
     * A getter, so it reads shutdownGate at call time even though that property is declared near
     * the end of the object.
     */
    private val closing: Boolean
        get() = shutdownGate.closing
    /**
     * The elapsedRealtime value of the last automatic sync attempt. Zero means no attempt yet in
     * this session.
     */
    @Volatile private var lastAutoSyncMs = 0L
    /**
     * 10 × 60 × 1000 = 600,000 ms, the minimum gap between automatic sync attempts.
     */
    private const val AUTO_SYNC_MIN_INTERVAL_MS = 10 * 60 * 1000L
    /**
     * 24 × 60 × 60 = 86,400 s. An automatic sync starts only when the parameter set expires within
     * this window.
     */
    private const val AUTO_SYNC_AHEAD_SECONDS = 24 * 60 * 60L
    /**
     * maybeAutoSync sets this with compareAndSet so only one automatic sync runs at a time. The
     * sync listener or a completed shutdown clears it.
     */
    internal val syncInFlight = AtomicBoolean(false)

    /**
     * A second call while initialized returns without applying the new config. A call during
     * shutdown throws IllegalStateException.
     */
    @Synchronized
    fun initialize(context: Context, config: SoftPosConfig) {
        check(!closing) { "SDK shutdown in progress" }
        if (orchestrator != null) return
        // The requested sandbox key identifier is hex-encoded and compared with every identifier
        // consumed earlier in this process. completeShutdown never clears that set, so
        // re-initializing with the same identifier always throws.
        config.sandboxDukptInitialKeyId?.let { requested ->
            check(Hex.encode(requested) !in consumedSandboxKeyIds) {
                "A fresh sandbox DUKPT initial key and identifier are required after shutdown"
            }
        }
        // A completed shutdown leaves the executor shut down. A fresh one is created so background
        // tasks can be submitted again.
        if (background.isShutdown) {
            background = Executors.newSingleThreadScheduledExecutor()
        }
        // Copies the pin, signature and pilot collections into new ones. If the caller mutates its
        // own lists or sets later, the config held by the SDK does not change.
        val snapshot = config.copy(
            certificatePins = config.certificatePins.toList(),
            tmsKeyPins = config.tmsKeyPins.toList(),
            expectedApkSignatureSha256Hex = config.expectedApkSignatureSha256Hex.toSet(),
            pilotTestTerminalIds = config.pilotTestTerminalIds.toSet()
        )
        initializeSnapshot(context, snapshot)
    }

    /**
     * Validation and every component are built before any field is assigned. A rejected config
     * therefore throws with the previous (empty) state untouched.
     */
    private fun initializeSnapshot(context: Context, config: SoftPosConfig) {
        val app = context.applicationContext
        validateConfig(config)
        // Outside SANDBOX, an APK whose ApplicationInfo carries FLAG_DEBUGGABLE makes initialize
        // throw IllegalArgumentException.
        require(config.environment == Environment.SANDBOX || (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            "Debuggable APK is refused outside SANDBOX"
        }
        // For example SANDBOX becomes "sandbox". The lowercase name keys file names and keystore
        // aliases, so each environment keeps its own terminal state and reversals.
        val environment = config.environment.name.lowercase(Locale.ROOT)
        // True in every non-SANDBOX environment, and in SANDBOX only when a Play Integrity project
        // number is set. With SANDBOX and 0, no AttestationClient is built and every ticket lambda
        // returns the fixed "sandbox-ticket" string.
        val ticketsAreReal = config.environment != Environment.SANDBOX ||
            config.playIntegrityProjectNumber != 0L
        // The accessibility allowlist follows the activated terminal's signed
        // parameters and is looked up on every check.
        val rp = RuntimeProtection(
            app,
            config.expectedApkSignatureSha256Hex,
            {
                // Reads the allowlist from the terminal only while its parameters are current, and
                // uses an empty set otherwise. The lambda runs on each check, so a later sync
                // changes the allowlist without rebuilding the protection object.
                terminal?.takeIf { it.validParameters() != null }?.set
                    ?.allowedAccessibilityPackages ?: emptySet()
            }
        )
        val id = deviceIdentity(app, config, environment)
        val gw = gateway(config, id, ticketsAreReal)
        // One alias names both the keystore AES key and the stored state, so both follow the same
        // environment.
        val keyAlias = TerminalStateStore.purposeFor(environment)
        // Kept in noBackupFilesDir. The key is supplied as a function reference, so it is fetched
        // from the keystore when the store needs it.
        val store = TerminalStateStore(
            File(app.noBackupFilesDir, "softpos-terminal-$environment.bin"),
            KeystoreAesKey(keyAlias)::get,
            keyAlias
        )
        appContext = app
        this.config = config
        protection = rp
        identity = id; gatewayClient = gw
        activationApi = gw as? ActivationApi
        stateStore = store
        // Comes after the config and identity fields are assigned because restore reads them. Any
        // exception while loading or restoring leaves the terminal unactivated instead of failing
        // initialize.
        terminal = try { store.load()?.let(::restore) } catch (_: Exception) { null }
        val queu = EncryptedFileReversalStore(
            File(app.noBackupFilesDir, "softpos-reversals-$environment.bin"),
            ReversalStoreKey.forEnvironment(environment),
            EncryptedFileReversalStore.purposeFor(environment)
        )
        // Every enqueue through this queue schedules the ReversalWorker at once.
        val queue = StoredReversalQueue(queu) {
            ReversalWorker.scheduleNow(app)
        }
        reversalStore = queu
        reversalQueue = queue
        // Config CAPKs apply only before activation; once the terminal is
        // activated, the signed parameter set is the sole source of CAPKs.
        sandboxCapks = if (terminal == null) capkStoreFromConfig(config) else CapkStore.EMPTY
        val attestation = if (ticketsAreReal) AttestationClient(app, config.playIntegrityProjectNumber) else null
        // Built only when the gateway implements ActivationApi. Attestation, terminal id,
        // protection check and gateway time are passed as lambdas so each ticket request reads
        // current values.
        val tickets = (gw as? ActivationApi)?.let { api ->
            TicketProvider(
                api,
                { attestation }, { currentTerminalId(config) }, { rp.check() },
                ::gatewayTimeMs
            )
        }
        ticketProvider = tickets
        // Runs the attestation client once on the background executor. runBlocking is acceptable
        // there because that thread is not the caller's.
        attestation?.let { readinessClient ->
            background.execute {
                // Warms up the attestation client off the caller's thread;
                // a failure here is ignored and surfaces on ticket requests.
                try {
                    runBlocking { readinessClient.prepare() }
                } catch (_: Exception) {
                }
            }
        }
        // The gateway is passed through a lambda, so the reporter reads it when it reports rather
        // than at construction.
        val telemetryReporter = AdoptionTelemetryReporter(config.tenantId, { gw })
        telemetry = telemetryReporter
        // Every argument that can change after initialize is a lambda: parameters, location,
        // ticket, ticket state and fingerprint key. The orchestrator reads them per transaction.
        orchestrator = TransactionOrchestrator(
            app,
            config.tenantId,
            { currentParameters() },
            { it.kernels() },
            cardDataCrypto(config),
            gw,
            queue,
            rp,
            location = {
                DeviceLocationSource(app).lastKnown()?.let {
                    // Copies the last known location, including the mock flag and age, into the
                    // authorization request. It yields null when the device has no last known
                    // location.
                    AuthorizationRequest.Location(
                        it.latitude, it.longitude, it.accuracyMeters, it.mock, it.ageSeconds
                    )
                }
            },
            attestationTicket = {
                if (!ticketsAreReal) {
                    "sandbox-ticket"
                } else {
                    // Null when no TicketProvider exists, meaning the gateway is not an
                    // ActivationApi.
                    tickets?.ticket()
                }
            },
            ticketFailureIsOutage = { TicketProvider.isOutage(tickets?.lastRefusal) },
            ticketTerminalBlocked = {
                tickets?.lastRefusal in
                    setOf("TERMINAL_BLOCKED", "TERMINAL_REVOKED")
            },
            busy = sessionBusy,
            telemetry = telemetryReporter,
            pilotTestTerminalIds = if (config.environment == Environment.PILOT) {
                // Test terminal ids are passed on only in PILOT; every other environment gets an
                // empty set.
                config.pilotTestTerminalIds.toSet()
            } else {
                emptySet()
            },
            fingerprintKey = { terminal?.set?.cardFingerprintKey },
            pinTheme = config.theme
        )
        // Shares sessionBusy with the card orchestrator, RTP and card probes, so only one of these
        // can hold the session at a time.
        qrOrchestrator = QrPaymentOrchestrator(
            tenantId = config.tenantId,
            sessionBusy = sessionBusy,
            parameters = { currentParameters() },
            gateway = gw,
            isDeviceBlocked = { rp.check().blocksTransaction },
            attestationTicket = { if (!ticketsAreReal) "sandbox-ticket" else tickets?.ticket() },
            ticketFailureIsOutage = { TicketProvider.isOutage(tickets?.lastRefusal) },
            telemetry = telemetryReporter
        )
        rtpOrchestrator = RtpPaymentOrchestrator(
            tenantId = config.tenantId,
            sessionBusy = sessionBusy,
            currentParameters = { currentParameters() },
            gatewayClient = gw,
            protectionBlocks = { rp.check().blocksTransaction },
            ticket = { if (!ticketsAreReal) "sandbox-ticket" else tickets?.ticket() },
            ticketOutage = { TicketProvider.isOutage(tickets?.lastRefusal) },
            telemetry = telemetryReporter
        )
        // Placed in the static ReversalWorkerHost slot so the background ReversalWorker can reach
        // this session's drainer.
        ReversalWorkerHost.drainer = ReversalDrainer(
            store = queu,
            gateway = gw,
            activeTerminalId = { currentTerminalId(config) },
            deliver = { pending, outcome ->
                reversalListener?.let { listener ->
                    val resolution = when (outcome) {
                        // The internal reversal outcomes map one-to-one onto the public
                        // ReversalResolution values.
                        ReversalOutcome.REVERSED -> ReversalResolution.REVERSED
                        ReversalOutcome.DECLINED -> ReversalResolution.DECLINED
                        ReversalOutcome.NOT_SENT -> ReversalResolution.NOT_SENT
                        ReversalOutcome.APPROVED_NOT_REVERSED -> ReversalResolution.APPROVED_NOT_REVERSED
                    }
                    // Posted to the main thread with the reversal's reference and request id.
                    main.post { listener.onReversalResolvedWithRequestId(pending.reference, pending.requestId, resolution) }
                    true
                } ?: false
            }
        )
        // Reversals left from an earlier run trigger the worker right away. A read failure counts
        // as an empty queue.
        if (runCatching { queu.all().isNotEmpty() }.getOrDefault(false)) {
            ReversalWorker.scheduleNow(app)
        }
        // Runs last, once the terminal, gateway and stores are all in place.
        maybeAutoSync()
    }

    /**
     * Ends the SDK session once no session is busy. The listener learns
     * whether every resource was released.
     */
    @JvmOverloads
    @Synchronized
    fun shutdown(listener: ShutdownListener? = null) {
        // The SDK was never initialized or is already shut down, so the listener is told success
        // without further work.
        if (orchestrator == null && config == null) {
            listener?.let { main.post { it.onShutdown(true) } }
            return
        }
        // Only a true result from the gate queues the finish task. Otherwise the call returns and
        // the listener is left with the gate, which finish() later hands back.
        if (!shutdownGate.begin(listener)) return
        // Cancelling running payments and any probe lets the shared session slot free up, which
        // the finish task waits for.
        cancel()
        cancelCardProbe()
        // Queued on the single background thread, so activation or sync tasks submitted earlier
        // finish first.
        background.execute { finishShutdownWhenIdle() }
    }

    /**
     * Reschedules itself every 100 ms for as long as sessionBusy is set. Each check runs on the
     * background thread.
     */
    private fun finishShutdownWhenIdle() {
        if (sessionBusy.get()) {
            background.schedule({ finishShutdownWhenIdle() }, 100, TimeUnit.MILLISECONDS)
            return
        }
        // Finish the durable reversal write before freezing the executor;
        // shutdown must not complete while a started record is only in memory.
        if (reversalQueue?.persistPending() == false) {
            completeShutdown(success = false)
            return
        }
        // The drainer is deactivated before the workers and transport close, so no reversal is
        // sent through a closing gateway.
        ReversalWorkerHost.drainer?.deactivate()
        orchestrator?.closeWorker()
        qrOrchestrator?.closeWorker()
        rtpOrchestrator?.closeWorker()
        telemetry?.closeWorker()
        (gatewayClient as? HttpGatewayClient)?.closeTransport()
        completeShutdown(success = true)
    }

    /**
     * Runs on the background thread and takes the object lock, so it cannot interleave with a
     * synchronized entry point.
     */
    @Synchronized
    private fun completeShutdown(success: Boolean) {
        if (success) {
            ReversalWorkerHost.drainer = null
            orchestrator = null
            qrOrchestrator = null
            rtpOrchestrator = null
            // A previous host must not receive reversal outcomes after a
            // later initialize(); it has to register again.
            reversalListener = null
            reversalQueue = null
            reversalStore = null
            telemetry = null
            // Wipes the sandbox DUKPT state and zeroes the fingerprint key array in place before
            // the references are dropped.
            sandboxDukpt?.wipe(); sandboxDukpt = null
            terminal?.set?.cardFingerprintKey?.fill(0)
            ticketProvider?.invalidate(); ticketProvider = null
            gatewayClient = null
            activationApi = null
            identity = null
            stateStore = null
            protection = null
            terminal = null
            appContext = null
            sandboxCapks = CapkStore.EMPTY
            config = null
            lastAutoSyncMs = 0L
            syncInFlight.set(false)
            // Bumps the generation so any activation closure still running sees a mismatch and
            // refuses to store its state.
            activationGeneration++
            background.shutdown()
        }
        // finish() returns every listener registered during this shutdown, and each one learns the
        // same success value.
        shutdownGate.finish().forEach { listener ->
            main.post { listener.onShutdown(success) }
        }
    }

    /**
     * Example: with notAfter − now = 90,000 s, which exceeds 86,400, nothing happens. With params
     * null the expiry test is skipped and a sync is attempted.
     */
    private fun maybeAutoSync() {
        val active = terminal ?: return
        val now = active.params?.clock?.instant()?.epochSecond
        if (now != null && active.set.notAfterEpochSeconds - now > AUTO_SYNC_AHEAD_SECONDS) return
        val nowMs = SystemClock.elapsedRealtime()
        // Attempts closer together than 600,000 ms of elapsed realtime are dropped.
        if (lastAutoSyncMs != 0L && nowMs - lastAutoSyncMs < AUTO_SYNC_MIN_INTERVAL_MS) {
            return
        }
        if (!syncInFlight.compareAndSet(false, true)) return
        // Recorded before the sync starts, so a failing sync also holds off the next automatic
        // attempt for ten minutes.
        lastAutoSyncMs = nowMs
        // Silent background sync: only releases the in-flight flag.
        syncParameters(object : ParameterSyncListener {
            override fun onParametersSynced(info: TerminalInfo, changed: Boolean) {
                syncInFlight.set(false)
            }

            override fun onParameterSyncFailed(error: ActivationError) {
                syncInFlight.set(false)
            }
        })
    }

    /**
     * Clears the persisted terminal state and deletes the device identity.
     * Unlike [shutdown], which only closes the current session, the terminal
     * has to be activated again afterwards.
     */
    @Synchronized
    fun resetTerminal() {
        check(!closing) { "SDK shutdown in progress" }
        activationGeneration++
        terminal = null
        lastAutoSyncMs = 0L
        ticketProvider?.invalidate()
        try { stateStore?.clear() } catch (_: Exception) { }
        // Deleting the device key means the next activation creates a new one. restore would
        // reject state tied to the old key.
        identity?.delete()
    }

    /**
     * An activated terminal whose parameters are not current yields null, even in SANDBOX, with no
     * fallback to defaults.
     */
    private fun currentParameters(): TerminalParameters? {
        val active = terminal
        if (active != null) {
            // The config's merchant category code fills in only when the signed parameters carry
            // none.
            return active.validParameters()?.let {
                it.copy(
                    merchantCategoryCode = it.merchantCategoryCode ?: config?.merchantCategoryCode
                )
            }
        }
        // Before activation only SANDBOX gets local default parameters.
        if (config?.environment != Environment.SANDBOX) return null
        // SANDBOX before activation: defaults with the config CAPKs and the config merchant
        // category code.
        return TerminalParameters.sandboxDefaults()
            .copy(capks = sandboxCapks, merchantCategoryCode = config?.merchantCategoryCode)
    }

    /**
     * Converts to a CharArray. The caller's String itself cannot be cleared.
     */
    fun activateTerminal(activationCode: String, listener: ActivationListener) {
        activateTerminal(activationCode.toCharArray(), listener)
    }

    /** Hands the activation-code array to the SDK; it is cleared when the
     * request is refused up front. */
    @Synchronized
    fun activateTerminal(activationCode: CharArray, listener: ActivationListener) {
        // The generation is captured under the lock. Each later check compares against it to
        // detect a reset or shutdown that happened meanwhile.
        val generation = activationGeneration
        val api = activationApi
        val id = identity
        val cfg = config
        val store = stateStore
        // An already activated terminal also counts as unavailable. resetTerminal must run first.
        if (closing || api == null || id == null || cfg == null || store == null || terminal != null) {
            activationCode.fill('\u0000')
            main.post { listener.onActivationFailed(ActivationError.NOT_AVAILABLE) }
            return
        }
        // Hands the executor and the array to executeActivationCode. The block receives the code
        // as ownedCode, and the error callback posts failures to the main thread.
        background.executeActivationCode(activationCode, { error ->
            main.post { listener.onActivationFailed(error) }
        }) { ownedCode ->
        val result = runCatching {
            // Checked again on the background thread because reset, shutdown or another activation
            // may have run since the call was queued.
            if (generation != activationGeneration || terminal != null)
                throw ActivationFailure(ActivationError.NOT_AVAILABLE)
            // Build model, OS release and package name are cut to 64, 32 and 128 characters before
            // they are sent.
            val model = Build.MODEL.take(64)
            val os = Build.VERSION.RELEASE.take(32)
            val packageName = (appContext?.packageName.orEmpty().take(128))
            val device = ActivationApi.DeviceInfo(model, os, packageName)
            val challenge = api.activationChallenge(ownedCode, cfg.tenantId, device)
            val chain = try {
                // Creating the key under the object lock, after a generation check, keeps a reset
                // from running between the check and the key creation. create yields certificates
                // whose DER encodings form the chain.
                synchronized(this) {
                    if (generation != activationGeneration)
                        throw ActivationFailure(ActivationError.NOT_AVAILABLE)
                    id.create(challenge.challenge).map { it.encoded }
                }
            } catch (e: ActivationFailure) {
                throw e
            } catch (_: Exception) {
                throw ActivationFailure(ActivationError.DEVICE_KEY_FAILED)
            }
            val pub = id.publicKeyDer()
                ?: throw ActivationFailure(ActivationError.DEVICE_KEY_FAILED)
            val activated = api.activationComplete(challenge.activationId, pub, chain)
            // The tenant returned by the server must equal the configured tenant.
            if (activated.tenantId != cfg.tenantId)
                throw ActivationFailure(ActivationError.REFUSED)
            // Runs only when pins are configured. The SPKI pin of the returned TMS key must be one
            // of them.
            if (cfg.tmsKeyPins.isNotEmpty() &&
                TmsKeys.spkiPin(activated.tmsPublicKeyDer) !in cfg.tmsKeyPins) {
                throw ActivationFailure(ActivationError.BAD_PARAMETERS)
            }
            val tmsKey = TmsKeys.parsePublicKey(activated.tmsPublicKeyDer)
            // Verified against the TMS key for the returned terminal id, the current wall-clock
            // seconds and the configured environment.
            val parameters = SignedParameterSet.verifyAndParse(
                activated.parametersPayload, activated.parametersSignature,
                tmsKey, activated.terminalId, System.currentTimeMillis() / 1000,
                cfg.environment
            )
            if (parameters.tenantId != cfg.tenantId ||
                parameters.merchantId != activated.merchantId)
                throw ActivationFailure(ActivationError.BAD_PARAMETERS)
            // Records wall-clock time, elapsed realtime and boot count. A later restore uses them
            // to decide whether the signed clock can still be used.
            val state = TerminalState(
                cfg.environment.name,
                activated.tenantId, activated.merchantId,
                activated.terminalId, pub,
                activated.tmsPublicKeyDer,
                activated.parametersPayload,
                activated.parametersSignature,
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                bootCount()
            )
            // Built outside the lock because it parses the CAPK set. restoring = false skips the
            // reboot check.
            val active = activeTerminal(state, parameters, tmsKey, restoring = false)
            synchronized(this) {
                // The commit happens under the lock after a final generation check. Saving before
                // assigning means a failed save leaves the terminal unactivated.
                if (generation != activationGeneration)
                    throw ActivationFailure(ActivationError.NOT_AVAILABLE)
                store.save(state)
                terminal = active
                // Tickets obtained before activation are dropped.
                ticketProvider?.invalidate()
            }
            info(active)
        }.recoverCatching {
            // Every failure becomes an ActivationFailure, which the cast below relies on. Example:
            // NOT_SENT with reason TLS_FAILED maps to GATEWAY_UNAVAILABLE, and NOT_SENT with any
            // other reason maps to REFUSED.
            throw when (it) {
                is ActivationFailure -> it
                is GatewayException -> ActivationFailure(
                    if (it.kind == GatewayException.Kind.NOT_SENT &&
                        it.reason != "NO_ROUTE" &&
                        it.reason != "CONNECT_FAILED" &&
                        it.reason != "TLS_FAILED"
                    ) ActivationError.REFUSED else ActivationError.GATEWAY_UNAVAILABLE
                )
                is ParameterException -> ActivationFailure(
                    ActivationError.BAD_PARAMETERS
                )
                is IllegalArgumentException -> ActivationFailure(
                    ActivationError.BAD_PARAMETERS
                )
                else -> ActivationFailure(ActivationError.INTERNAL)
            }
        }
        // recoverCatching rethrows only ActivationFailure, so the cast in the failure branch
        // always holds.
        main.post { result.fold(listener::onActivated) { listener.onActivationFailed((it as ActivationFailure).error) } }
        }
    }

    @Synchronized
    fun syncParameters(listener: ParameterSyncListener) {
        val api = activationApi
        val store = stateStore
        // Sync needs an activated terminal and an activation-capable gateway. Otherwise the
        // failure is posted right away.
        if (closing || api == null || store == null || terminal == null) {
            main.post { listener.onParameterSyncFailed(ActivationError.NOT_AVAILABLE) }
            return
        }
        background.execute {
            val result = runCatching {
                // Reread on the background thread because the terminal may have been reset after
                // the call was queued.
                val active = terminal ?: throw ActivationFailure(ActivationError.NOT_AVAILABLE)
                // Uses the signed clock when the terminal has parameters, and wall-clock seconds
                // otherwise.
                val now = active.params?.clock?.instant()?.epochSecond
                    ?: (System.currentTimeMillis() / 1000)
                // versionForSync gets the current time, a one-day window and whether parameters
                // exist. Its result goes to the gateway as the since argument.
                val since = active.set.versionForSync(
                    now, 24 * 60 * 60L,
                    active.params != null
                )
                // A null reply is an error for a request without since. With since set, it returns
                // the unchanged info with changed = false.
                val fetched = api.parameters(active.state.terminalId, since.orEmpty(), now)
                    ?: if (since == null) throw ActivationFailure(ActivationError.BAD_PARAMETERS)
                    else return@runCatching info(active) to false
                val tmsKey = TmsKeys.parsePublicKey(active.state.tmsPublicKeyDer)
                val parameters = SignedParameterSet.verifyAndParse(
                    fetched.payload, fetched.signature, tmsKey,
                    active.state.terminalId, now,
                    Environment.valueOf(active.state.environment)
                )
                // Fetched parameters must keep the stored tenant and merchant.
                if (parameters.tenantId != active.state.tenantId ||
                    parameters.merchantId != active.state.merchantId)
                    throw ActivationFailure(ActivationError.BAD_PARAMETERS)
                val signedTime = parameters.serverTimeEpochSeconds
                val currentSignedTime = active.set.serverTimeEpochSeconds
                // A set with the same signed time is refused when the terminal has no restorable
                // clock, so a replay cannot rebuild the clock.
                val replayedRegeneration = signedTime == currentSignedTime &&
                    active.params == null
                // A signed server time must never move backwards.
                if (currentSignedTime != null &&
                    (signedTime == null || signedTime < currentSignedTime ||
                        replayedRegeneration)
                ) {
                    throw ActivationFailure(ActivationError.BAD_PARAMETERS)
                }
                val received = SystemClock.elapsedRealtime()
                // Without a usable previous signed time, the new clock starts at the moment of
                // receipt. Otherwise SignedTerminalClock.nextOrigin derives the new origin from
                // both readings.
                val origin = if (
                    signedTime == null || currentSignedTime == null ||
                    active.params == null
                ) {
                    received
                } else {
                    SignedTerminalClock.nextOrigin(
                        currentSignedTime,
                        active.state.parametersReceivedElapsedMs,
                        signedTime,
                        received
                    )
                }
                // Only the payload, signature, clock origin and boot count change. Identity,
                // tenant and activation time carry over.
                val next = active.state.copy(
                    parametersPayload = fetched.payload,
                    parametersSignature = fetched.signature,
                    parametersReceivedElapsedMs = origin,
                    parametersBootCount = bootCount()
                )
                val replacement = activeTerminal(next, parameters, tmsKey, restoring = false)
                synchronized(this) {
                    // Commits only if the terminal is still the same instance read at the start. A
                    // reset or another sync in between makes this one fail with NOT_AVAILABLE.
                    if (terminal !== active)
                        throw ActivationFailure(ActivationError.NOT_AVAILABLE)
                    store.save(next)
                    terminal = replacement
                }
                info(replacement) to true
            }.recoverCatching {
                // Only NOT_SENT with one of the four listed reasons reads as REFUSED, and any
                // other gateway error reads as GATEWAY_UNAVAILABLE. Unlike activation, an
                // IllegalArgumentException here becomes INTERNAL.
                throw when (it) {
                    is ActivationFailure -> it
                    is GatewayException -> {
                        ActivationFailure(
                            if (it.kind == GatewayException.Kind.NOT_SENT &&
                                it.reason in setOf("BAD_SIGNATURE", "UNKNOWN_TERMINAL", "REFUSED", "TERMINAL_BLOCKED")
                            ) ActivationError.REFUSED else ActivationError.GATEWAY_UNAVAILABLE
                        )
                    }
                    is ParameterException -> ActivationFailure(
                        ActivationError.BAD_PARAMETERS
                    )
                    else -> ActivationFailure(ActivationError.INTERNAL)
                }
            }
            main.post {
                result.fold(
                    { listener.onParametersSynced(it.first, it.second) },
                    { listener.onParameterSyncFailed((it as ActivationFailure).error) }
                )
            }
        }
    }

    /**
     * Builds the public summary from stored state plus the signed set's version and always-PIN
     * flag.
     */
    private fun info(active: ActiveTerminal) = TerminalInfo(
        active.state.tenantId, active.state.merchantId, active.state.terminalId,
        active.set.version, active.set.alwaysPin
    )

    // The stored activation loader. A stored state that fails any check is
    // ignored, neither trusted nor fatal: activation can be repeated.
    private fun restore(state: TerminalState): ActiveTerminal? {
        val cfg = config ?: return null
        // Uses the device public key only if the identity key still exists. Otherwise the match
        // check below fails.
        val activePub = identity?.takeIf { it.exists }?.publicKeyDer()
        if (!matchesEnvironmentAndIdentity(state, cfg.environment, activePub)) {
            return null
        }
        if (state.tenantId != cfg.tenantId) {
            return null
        }
        if (cfg.tmsKeyPins.isNotEmpty() &&
            TmsKeys.spkiPin(state.tmsPublicKeyDer) !in cfg.tmsKeyPins) {
            return null
        }
        // A parse failure here propagates to the load-and-restore catch in initialization, which
        // leaves the terminal unactivated.
        val key = TmsKeys.parsePublicKey(state.tmsPublicKeyDer)
        val set = try {
            SignedParameterSet.verifyAndParse(
                state.parametersPayload, state.parametersSignature, key, state.terminalId, 0L,
                cfg.environment
            )
        } catch (_: ParameterException) {
            return null
        } catch (_: RuntimeException) {
            return null
        }
        // Even a validly signed set is dropped when its tenant or merchant differs from the stored
        // state.
        return if (set.tenantId != state.tenantId ||
            set.merchantId != state.merchantId) null
        else activeTerminal(state, set, key, restoring = true)
    }

    /**
     * Returns −1 when there is no context yet, when reading the setting throws SecurityException,
     * or when the setting is absent.
     */
    private fun bootCount(): Int {
        val resolver = appContext?.contentResolver ?: return -1
        return try {
            Settings.Global.getInt(resolver, Settings.Global.BOOT_COUNT, -1)
        } catch (_: SecurityException) {
            -1
        }
    }

    private fun activeTerminal(
        state: TerminalState, set: SignedParameterSet, tmsKey: PublicKey,
        restoring: Boolean
    ): ActiveTerminal {
        // Sets without a signed server time skip the reboot check. Those with one give up their
        // parameters when the clock cannot be restored.
        set.serverTimeEpochSeconds?.let { _ ->
            // A signed clock restored after a reboot cannot be trusted.
            val restorable = !restoring || SignedTerminalClock.canRestore(
                state.parametersBootCount,
                bootCount(),
                state.parametersReceivedElapsedMs,
                SystemClock.elapsedRealtime()
            )
            // The terminal stays activated but has null params. validParameters is then null,
            // payments get no parameters, and maybeAutoSync skips its expiry test.
            if (!restorable) return ActiveTerminal(state, set, null)
        }
        // The signed clock counts elapsed realtime from the stored origin. Without a signed time
        // the system clock is used.
        val clock: Clock = set.serverTimeEpochSeconds?.let { serverTime ->
            SignedTerminalClock(
                serverTime, state.parametersReceivedElapsedMs, SystemClock::elapsedRealtime
            )
        } ?: Clock.systemDefaultZone()
        val base = set.parameters()
        // The CAPK dates are checked against the same clock the parameters use.
        val params = base.copy(
            clock = clock,
            capks = capkStoreFromSet(
                set,
                tmsKey,
                clock,
                Environment.valueOf(state.environment)
            )
        )
        return ActiveTerminal(state, set, params)
    }

    /**
     * Example: same environment name and byte-equal, non-empty keys give true. An empty stored key
     * or a missing device key always gives false.
     */
    internal fun matchesEnvironmentAndIdentity(
        state: TerminalState,
        expectedEnvironment: Environment,
        activeDevicePublicKeyDer: ByteArray?
    ): Boolean = state.environment == expectedEnvironment.name &&
        activeDevicePublicKeyDer != null &&
        state.devicePublicKeyDer.isNotEmpty() &&
        activeDevicePublicKeyDer.contentEquals(state.devicePublicKeyDer)

    /**
     * No CAPK set, or one that fails ODA parsing, yields EMPTY rather than failing activation,
     * sync or restore.
     */
    private fun capkStoreFromSet(
        set: SignedParameterSet,
        tmsKey: PublicKey,
        clock: Clock,
        environment: Environment
    ): CapkStore = set.capkSet?.let { setBytes ->
        try {
            // Parsed with the TMS key and today's date taken from the terminal clock.
            val parsed = CapkSet.parseSigned(
                setBytes, tmsKey, LocalDate.now(clock)
            )
            // Outside debug SANDBOX builds the set is narrowed for production;
            // pilot test terminals are flagged to the narrowing.
            if (!BuildConfig.DEBUG || environment != Environment.SANDBOX) {
                // The flag is true only in PILOT for a terminal listed in the config's pilot test
                // ids.
                parsed.forProduction(
                    environment == Environment.PILOT &&
                        config?.pilotTestTerminalIds.orEmpty()
                            .contains(set.terminalId)
                )
            } else {
                parsed
            }
        } catch (_: OdaException) {
            CapkStore.EMPTY
        }
    } ?: CapkStore.EMPTY

    private fun deviceIdentity(app: Context, config: SoftPosConfig, environment: String) =
        DeviceIdentity(app, environment).also { id ->
            // SANDBOX creates the device key locally over a random challenge;
            // other environments create it during activation.
            if (!id.exists && config.environment == Environment.SANDBOX) {
                // 32 random bytes serve as the challenge for the local key.
                id.create(ByteArray(32).also(SecureRandom()::nextBytes))
            }
        }

    // Outside SANDBOX every pin list needs a distinct current and backup pin.
    internal fun validateConfig(config: SoftPosConfig) {
        listOf(config.certificatePins, config.tmsKeyPins).forEach { pins ->
            require(
                config.environment == Environment.SANDBOX ||
                    pins.distinct().size >= 2
            ) { "Two distinct current and backup SPKI pins are required outside SANDBOX" }
            // Each pin is "sha256/" followed by base64 that decodes to 32 bytes, which is 44
            // characters with one '='. Re-encoding must give back the same text, which rejects
            // other spellings.
            require(pins.all {
                val value = it.removePrefix("sha256/")
                val decoded = runCatching { Base64.getDecoder().decode(value) }.getOrNull()
                it.startsWith("sha256/") && decoded?.size == 32 &&
                    Base64.getEncoder().encodeToString(decoded) == value
            }) { "Pins must contain a base64 SHA-256 SPKI digest" }
        }
        // Outside SANDBOX the project number must be positive. Zero or a negative value throws.
        require(config.environment == Environment.SANDBOX || config.playIntegrityProjectNumber > 0) {
            "playIntegrityProjectNumber is required outside SANDBOX"
        }
        // Outside SANDBOX at least one APK signature digest is required.
        require(
            config.environment == Environment.SANDBOX ||
                config.expectedApkSignatureSha256Hex.isNotEmpty()
        ) { "expectedApkSignatureSha256Hex is required outside SANDBOX" }
        // Entries are trimmed and colons removed before matching. A colon-separated form of 32
        // byte pairs, 64 hex digits plus 31 colons, is therefore accepted.
        val sha256HexRegex = Regex("^[0-9a-fA-F]{64}$")
        require(config.expectedApkSignatureSha256Hex.all { digest ->
            sha256HexRegex.matches(digest.trim().replace(":", ""))
        }) { "expectedApkSignatureSha256Hex entries must be 64-character SHA-256 hex digests" }
    }

    /**
     * The activated terminal's id, or the sandbox default id in SANDBOX before activation, and
     * null otherwise.
     */
    private fun currentTerminalId(config: SoftPosConfig): String? =
        terminal?.state?.terminalId
            ?: config.takeIf { it.environment == Environment.SANDBOX }
                ?.let { TerminalParameters.sandboxDefaults().terminalId }

    private fun gateway(
        config: SoftPosConfig, id: DeviceIdentity, ticketsAreReal: Boolean
    ): GatewayClient = if (config.gatewayBaseUrl.isBlank()) {
        NotConfiguredGateway()
    } else {
        // Requests are signed with the device identity. Cleartext to loopback is allowed only in
        // SANDBOX, and terminal id, ticket and time are read through lambdas on each request.
        HttpGatewayClient(
            baseUrl = config.gatewayBaseUrl,
            certificatePins = config.certificatePins,
            allowCleartextForLoopback = config.environment == Environment.SANDBOX,
            signer = id::sign,
            readTimeoutMs = config.gatewayResponseTimeoutMs,
            tenantId = config.tenantId,
            terminalId = { currentTerminalId(config) },
            ticketProvider = {
                if (!ticketsAreReal) "sandbox-ticket" else ticketProvider?.ticket()
            },
            invalidateTicket = { ticketProvider?.invalidate() },
            nowEpochSeconds = { gatewayTimeMs() / 1_000 },
            pilotTestTerminalIds = if (config.environment == Environment.PILOT) {
                config.pilotTestTerminalIds
            } else {
                emptySet()
            }
        )
    }

    // Gateway time: the signed parameter-set clock once activated,
    // system time before that.
    internal fun gatewayTimeMs(): Long =
        terminal?.params?.clock?.millis() ?: System.currentTimeMillis()

    /**
     * Kept so completeShutdown can wipe the sandbox DUKPT terminal.
     */
    private var sandboxDukpt: DukptTerminal? = null

    /**
     * Builds this session's card-data encrypter: a sandbox DUKPT terminal
     * when the config supplies an initial key and its identifier, otherwise
     * the not-yet-implemented encrypter.
     */
    private fun cardDataCrypto(config: SoftPosConfig): CardDataCrypto {
        val initialKey = config.sandboxDukptInitialKey
        val initialKeyId = config.sandboxDukptInitialKeyId
        return if (initialKey != null && initialKeyId != null) {
            // A DUKPT initial key in any environment other than SANDBOX throws
            // IllegalStateException.
            check(config.environment == Environment.SANDBOX) {
                "A configured DUKPT initial key is allowed in SANDBOX only"
            }
            DukptTerminal.load(initialKey, initialKeyId).also {
                // The identifier is recorded as consumed, which blocks its reuse in this process.
                consumedSandboxKeyIds.add(Hex.encode(initialKeyId))
                sandboxDukpt = it
            }.let { injected ->
                // The card fingerprint key comes from the activated
                // terminal's signed parameters; null before activation.
                DukptCardDataCrypto(injected) {
                    // Read on each call, so the fingerprint key changes as the terminal is
                    // activated or synced.
                    terminal?.set?.cardFingerprintKey
                }
            }
        } else {
            NotYetImplementedCrypto()
        }
    }

    /**
     * CAPK set supplied through the config: accepted in SANDBOX only and
     * only when signed by the configured TMS key.
     */
    private fun capkStoreFromConfig(config: SoftPosConfig): CapkStore {
        // No config CAPK set gives EMPTY. A set without a TMS key throws IllegalStateException.
        val setBytes = config.capkSet ?: return CapkStore.EMPTY
        val tmsKeyDer = config.tmsPublicKeyDer
            ?: error("CAPK set given without a TMS public key")
        check(config.environment == Environment.SANDBOX) {
            "Config-supplied CAPK sets are allowed in SANDBOX only; activate the terminal"
        }
        val tmsKey = TmsKeys.parsePublicKey(tmsKeyDer)
        return try {
            // Dated with the system clock, since no signed clock exists before activation.
            val parsed = CapkSet.parseSigned(setBytes, tmsKey, LocalDate.now())
            if (BuildConfig.DEBUG) parsed else parsed.forProduction()
        } catch (e: OdaException) {
            // Unlike a signed-parameter CAPK set, a rejected config set fails initialize and names
            // the ODA error code.
            error("CAPK set rejected: ${e.code().name}")
        }
    }

    /** Starts a card transaction; the result goes to [listener]. */
    @Synchronized
    fun startTransaction(activity: Activity, request: TxnRequest, listener: TxnListener) {
        // During shutdown the listener gets BUSY. Before initialize this throws
        // IllegalStateException instead.
        if (closing) {
            main.post { listener.onResult(TxnResult.Error(request.reference, ErrorCode.BUSY)) }
            return
        }
        val active = orchestrator
            ?: throw IllegalStateException("Call SoftPos.initialize first")
        // May start a background sync before the transaction. The transaction itself does not wait
        // for it.
        maybeAutoSync()
        active.start(activity, request, listener)
    }

    /**
     * The flow's start and cancel are startTransaction and cancelTap for the listener that
     * transactionUpdates supplies.
     */
    fun transactionFlow(activity: Activity, request: TxnRequest): Flow<TransactionUpdate> =
        transactionUpdates(
            { listener -> startTransaction(activity, request, listener) },
            ::cancelTap
        )

    /** Uses the same terminal-busy and shutdown rules as [startTransaction]. */
    suspend fun awaitTransaction(activity: Activity, request: TxnRequest): TxnResult =
        transactionFlow(activity, request).last().let {
            (it as TransactionUpdate.Completed).result
        }

    /** Starts a pay-by-transfer intent under a fresh request id and returns that id. */
    fun startTransferPayment(request: TxnRequest, listener: TransferIntentListener): String =
        UUID.randomUUID().toString().also { startTransferPayment(request, it, listener) }

    /** Creates a pay-by-transfer intent for the active terminal. */
    fun startTransferPayment(
        request: TxnRequest,
        requestId: String,
        listener: TransferIntentListener
    ) {
        // Invalid requests are refused on the main thread without touching the gateway.
        if (!TransferWire.supportsCreate(request, requestId)) {
            main.post { listener.onResult(TransferIntentResult.Error(TransferErrorCode.INVALID_REQUEST)) }
            return
        }
        // Without current parameters the operation throws TERMINAL_NOT_ACTIVATED, which the
        // mapping below turns into REFUSED.
        runTransfer(listener) { gateway ->
            val parameters = currentParameters() ?: throw GatewayException(
                GatewayException.Kind.NOT_SENT, "TERMINAL_NOT_ACTIVATED"
            )
            gateway.createTransfer(
                requestId,
                parameters.merchantId,
                parameters.terminalId,
                request
            )
        }
    }

    /** Looks up a transfer intent by its id. */
    fun queryTransferStatus(intentId: String, listener: TransferIntentListener) {
        // Malformed intent ids never reach the gateway.
        if (!TransferWire.intentIdPattern.matches(intentId)) {
            main.post { listener.onResult(TransferIntentResult.Error(TransferErrorCode.INVALID_REQUEST)) }
            return
        }
        runTransfer(listener) { it.transferStatus(intentId) }
    }

    @Synchronized
    private fun runTransfer(
        listener: TransferIntentListener,
        operation: (GatewayClient) -> TransferIntent?
    ) {
        // The gate is checked under the lock. The gateway itself is read later on the background
        // thread.
        if (closing || orchestrator == null) {
            main.post { listener.onResult(TransferIntentResult.Error(TransferErrorCode.UNAVAILABLE)) }
            return
        }
        background.execute {
            val gateway = gatewayClient
            // Same fail-closed device-trust gate as card and QR payments.
            val result = try {
                if (gateway == null) {
                    TransferIntentResult.Error(TransferErrorCode.UNAVAILABLE)
                } else if (protection?.check()?.blocksTransaction != false) {
                    TransferIntentResult.Error(TransferErrorCode.REFUSED)
                } else {
                    // A null intent from the gateway reads as NOT_FOUND.
                    operation(gateway)?.let { TransferIntentResult.Success(it) }
                        ?: TransferIntentResult.Error(TransferErrorCode.NOT_FOUND)
                }
            } catch (e: GatewayException) {
                // Unlisted gateway reasons read as UNAVAILABLE.
                TransferIntentResult.Error(
                    when (e.reason) {
                        "INVALID_REQUEST" -> TransferErrorCode.INVALID_REQUEST
                        "TICKET_TERMINAL_MISMATCH" -> TransferErrorCode.REFUSED
                        "TERMINAL_NOT_ACTIVATED" -> TransferErrorCode.REFUSED
                        "TRANSFER_PROVIDER_UNCONFIGURED" -> TransferErrorCode.PROVIDER_UNCONFIGURED
                        "DEVICE_IDENTITY_MISSING" -> TransferErrorCode.REFUSED
                        "REFUSED" -> TransferErrorCode.REFUSED
                        else -> TransferErrorCode.UNAVAILABLE
                    }
                )
            } catch (_: Exception) {
                TransferIntentResult.Error(TransferErrorCode.UNAVAILABLE)
            }
            main.post { listener.onResult(result) }
        }
    }

    /**
     * Requests a QR payment for [request]; the result goes to [listener].
     */
    @Synchronized
    fun requestPayment(request: TxnRequest, listener: QrTxnListener) {
        // Uses the same closing and not-initialized rules as the card entry point.
        if (closing) {
            main.post { listener.onResult(TxnResult.Error(request.reference, ErrorCode.BUSY)) }
            return
        }
        val active = qrOrchestrator
            ?: throw IllegalStateException("Call SoftPos.initialize first")
        maybeAutoSync()
        active.start(request, listener)
    }

    @Synchronized
    fun requestToPay(
        request: TxnRequest,
        customerPhone: CharArray,
        listener: RtpTxnListener
    ) {
        // The phone digits are zeroed on each early exit. Otherwise the array is handed to the RTP
        // orchestrator.
        if (closing) {
            customerPhone.fill('\u0000')
            main.post { listener.onResult(TxnResult.Error(request.reference, ErrorCode.BUSY)) }
            return
        }
        val active = rtpOrchestrator ?: run {
            customerPhone.fill('\u0000')
            throw IllegalStateException("Call SoftPos.initialize first")
        }
        maybeAutoSync()
        active.start(request, customerPhone, listener)
    }

    /**
     * Not synchronized. It cancels whatever card, QR or RTP session is running.
     */
    fun cancel() {
        orchestrator?.cancel()
        qrOrchestrator?.cancel()
        rtpOrchestrator?.cancel()
    }

    /** Cancels the card transaction that was started with [listener]. */
    @Synchronized
    internal fun cancelTap(listener: TxnListener) {
        // Cancels only the card session tied to that listener.
        orchestrator?.cancel(listener)
    }

    @JvmStatic
    fun cardPromptCopy(): String =
        config?.theme?.cardPromptCopy ?: "Present your card"

    fun status(): TerminalStatus {
        // The terminal is read once. Parameter-based fields come from currentParameters, so an
        // activated terminal whose parameters are not current shows a null version.
        val active = terminal
        val params = currentParameters()
        // CAPK version and expiry appear only when the active store is a CapkSet instance.
        val capkSet = params?.capks as? CapkSet
        return TerminalStatus(
            initialized = orchestrator != null,
            activated = active != null,
            deviceTrusted = protection?.check()?.blocksTransaction == false,
            parametersVersion = params?.version,
            terminalId = active?.state?.terminalId ?: params?.terminalId,
            merchantId = active?.state?.merchantId ?: params?.merchantId,
            alwaysPin = active?.set?.alwaysPin ?: false,
            lastTicketRefusal = ticketProvider?.lastRefusal,
            // The device public key is not a secret.
            devicePublicKeyDer = identity?.publicKeyDer(),
            aidProfiles = params?.aids.orEmpty().map {
                AidDiagnostics(
                    aid = it.aidHex(),
                    kernel = it.kernelId().name,
                    cvmLimitMinor = it.cvmRequiredLimit(),
                    transactionLimitMinor = it.contactlessTransactionLimit(),
                    floorLimitMinor = it.contactlessFloorLimit()
                )
            },
            capkVersion = capkSet?.version(),
            capkEarliestExpiry = capkSet?.earliestExpiry()?.toString()
        )
    }

    // Diagnostic-only: available in debug builds and only in the SANDBOX
    // environment.
    fun isCardProbeAvailable(): Boolean =
        !closing && BuildConfig.DEBUG && config?.environment == Environment.SANDBOX

    /**
     * Runs a diagnostic-only contactless reachability probe.
     * Only available in debug builds in SANDBOX.
     */
    fun probeCardForDiagnostics(activity: Activity, callback: CardProbeListener) {
        // Posted to the main thread. Refusals reach the callback there too.
        main.post {
            // Taking the session slot is serialized with the other entry
            // points so a probe and a payment cannot both see it idle.
            val guardError = synchronized(SoftPos) {
                // Availability and device checks come first. The compareAndSet is last, so the
                // slot is taken only when the probe will actually start.
                when {
                    !isCardProbeAvailable() -> ErrorCode.DEVICE_NOT_TRUSTED
                    protection?.check()?.blocksTransaction != false -> ErrorCode.DEVICE_NOT_TRUSTED
                    !sessionBusy.compareAndSet(false, true) -> ErrorCode.BUSY
                    else -> null
                }
            }
            if (guardError != null) {
                callback.onProbeFailed(guardError)
                return@post
            }

            // Defaults to a 1,000 ms timeout without parameters. onTerminal releases the session
            // slot when the probe ends.
            ProbeSession.start(
                activity = activity,
                timeout = currentParameters()?.isoDepTimeoutMs ?: 1_000,
                callback = callback,
                authorized = { isCardProbeAvailable() && protection?.check()?.blocksTransaction == false },
                released = { sessionBusy.set(false) }
            )
        }
    }

    fun cancelCardProbe() {
        // Posted to the main looper, so it runs after a probe start posted earlier.
        main.post { ProbeSession.cancel() }
    }

    /**
     * Runs a gateway diagnostics echo; the result goes to [listener].
     */
    @Synchronized
    fun checkDiagnostics(listener: DiagnosticsEchoListener) {
        if (closing || orchestrator == null) {
            main.post { listener.onDiagnosticsFailed(ErrorCode.GATEWAY_UNAVAILABLE) }
            return
        }
        // The gateway is captured under the lock, so the background task uses the client current
        // at call time.
        val gateway = gatewayClient
        background.execute {
            val echo = try {
                if (gateway == null) throw GatewayException(
                    GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED"
                )
                // The device check runs on the background thread, and a block ends the task with
                // DEVICE_NOT_TRUSTED.
                if (protection?.check()?.blocksTransaction != false) {
                    main.post { listener.onDiagnosticsFailed(ErrorCode.DEVICE_NOT_TRUSTED) }
                    return@execute
                }
                gateway.diagnosticsEcho()
            } catch (e: GatewayException) {
                // Unlisted reasons, including GATEWAY_NOT_CONFIGURED, map to GATEWAY_UNAVAILABLE.
                val code = when (e.reason) {
                    "BAD_SIGNATURE" -> ErrorCode.GATEWAY_REFUSED
                    "TERMINAL_BLOCKED" -> ErrorCode.TERMINAL_BLOCKED
                    "TICKET_TERMINAL_MISMATCH" -> ErrorCode.GATEWAY_REFUSED
                    "TERMINAL_NOT_ACTIVATED" -> ErrorCode.TERMINAL_NOT_ACTIVATED
                    "DEVICE_IDENTITY_MISSING" -> ErrorCode.TERMINAL_NOT_ACTIVATED
                    "REFUSED" -> ErrorCode.GATEWAY_REFUSED
                    "BAD_TICKET" -> ErrorCode.GATEWAY_REFUSED
                    else -> ErrorCode.GATEWAY_UNAVAILABLE
                }
                main.post { listener.onDiagnosticsFailed(code) }
                return@execute
            } catch (_: Exception) {
                main.post { listener.onDiagnosticsFailed(ErrorCode.UNKNOWN) }
                return@execute
            }
            main.post { listener.onDiagnostics(echo) }
        }
    }

    /**
     * Tracks shutdown in progress and the listeners waiting for it. closing reads it.
     */
    private val shutdownGate = ShutdownGate()

    /** Snapshot of the durable reversal queue. */
    fun pendingReversals(): List<PendingReversalInfo> =
        reversalQueue?.pending()?.map {
            PendingReversalInfo(
                it.reference, it.enqueuedAtMs, it.attempts, it.requestId
            )
        } ?: emptyList()

    /** Looks up a card payment's status by its request id. */
    fun queryTransactionStatus(requestId: String, listener: OperationStatusListener) =
        queryTransactionStatus(requestId, PaymentRail.CARD, listener)

    fun queryTransactionStatus(
        requestId: String,
        rail: PaymentRail,
        listener: OperationStatusListener
    ) {
        runOperation(requestId, listener) {
            PaymentOperations(it).status(requestId, rail)
        }
    }

    fun cancelPaymentIntent(
        intentId: String,
        rail: PaymentRail,
        listener: OperationStatusListener
    ) {
        // The intent id passes the same identifier check in runOperation as a request id.
        runOperation(intentId, listener) {
            PaymentOperations(it).cancelIntent(intentId, rail)
        }
    }

    /** Retries a pending reversal right away through the reversal drainer. */
    fun retryPendingReversal(
        requestId: String,
        listener: OperationStatusListener
    ) = runOperation(requestId, listener) {
        OperationStatusResult(
            ReversalWorkerHost.drainer?.retryNow(requestId)
                ?: PaymentOperationState.UNAVAILABLE
        )
    }

    @Synchronized
    private fun runOperation(
        identifier: String,
        listener: OperationStatusListener,
        action: (GatewayClient) -> OperationStatusResult
    ) {
        if (closing || orchestrator == null) {
            main.post {
                listener.onResult(
                    OperationStatusResult(PaymentOperationState.UNAVAILABLE)
                )
            }
            return
        }
        background.execute {
            val gateway = gatewayClient
            val result = runCatching {
                // An identifier outside the void id pattern, a missing gateway or a blocking or
                // absent protection object all give UNAVAILABLE without a call.
                if (gateway == null || !isValidVoidRequestId(identifier) ||
                    protection?.check()?.blocksTransaction != false
                ) {
                    OperationStatusResult(PaymentOperationState.UNAVAILABLE)
                } else {
                    action(gateway)
                }
            }.getOrDefault(
                OperationStatusResult(PaymentOperationState.UNAVAILABLE)
            )
            main.post { listener.onResult(result) }
        }
    }

    /**
     * Voids a payment by its request id.
     *
     * Outcomes:
     * - REVERSED or DECLINED as reported by the gateway (a REFUSED status
     *   reads as DECLINED).
     * - PENDING while the payment is still APPROVED or its reversal is pending.
     * - GATEWAY_REFUSED for a refusal proven before sending, or when the
     *   device is blocked locally.
     * - NOT_FOUND for a malformed request id or an unknown payment.
     * - UNAVAILABLE for everything else.
     */
    @Synchronized
    fun voidTransaction(requestId: String, listener: VoidListener) {
        // Surrounding whitespace is removed: " abc " becomes "abc", and the listener receives the
        // trimmed id.
        val normalizedRequestId = requestId.trim()
        // The id check comes before the availability check, so a malformed id reads as NOT_FOUND
        // even during shutdown.
        if (!isValidVoidRequestId(normalizedRequestId)) {
            main.post { listener.onVoidResult(normalizedRequestId, VoidOutcome.NOT_FOUND) }
            return
        }
        val gw = gatewayClient
        if (closing || gw == null || orchestrator == null) {
            main.post { listener.onVoidResult(normalizedRequestId, VoidOutcome.UNAVAILABLE) }
            return
        }
        background.execute {
            // Checked on the background thread. A null protection object counts as blocked.
            val deviceBlocked = protection?.check()?.blocksTransaction != false
            val outcome = mapVoidCall(
                deviceBlocked,
                attestationIsOutage = { TicketProvider.isOutage(ticketProvider?.lastRefusal) }
            ) {
                gw.reverse(normalizedRequestId)
            }
            main.post {
                listener.onVoidResult(normalizedRequestId, outcome)
            }
        }
    }

    /**
     * One to 64 characters, each a letter, digit, underscore or hyphen.
     */
    private val VOID_REQUEST_ID_REGEX = Regex("^[A-Za-z0-9_-]{1,64}$")

    internal fun isValidVoidRequestId(requestId: String): Boolean =
        VOID_REQUEST_ID_REGEX.matches(requestId)

    /** The void result table as a total function: an unknown gateway status
     * or refusal code maps to UNAVAILABLE, never to a success. */
    internal fun mapVoidCall(
        deviceBlocked: Boolean,
        attestationIsOutage: () -> Boolean = { true },
        call: () -> GatewayStatus?
    ): VoidOutcome {
        // A blocked device returns before the gateway is called.
        if (deviceBlocked) return VoidOutcome.GATEWAY_REFUSED
        return try {
            // A null status means the gateway knows no such payment.
            val status = call() ?: return VoidOutcome.NOT_FOUND
            when (status.status) {
                "REVERSED" -> VoidOutcome.REVERSED
                "DECLINED" -> VoidOutcome.DECLINED
                "PENDING_REVERSAL" -> VoidOutcome.PENDING
                "REFUSED" -> VoidOutcome.DECLINED
                "APPROVED" -> VoidOutcome.PENDING
                else -> VoidOutcome.UNAVAILABLE
            }
        } catch (e: GatewayException) {
            when {
                e.kind == GatewayException.Kind.NOT_SENT &&
                    e.reason in VOID_REFUSAL_REASONS ->
                    VoidOutcome.GATEWAY_REFUSED
                // Missing attestation counts as a refusal unless it is an outage.
                e.kind == GatewayException.Kind.NOT_SENT &&
                    e.reason == "ATTESTATION_UNAVAILABLE" &&
                    !attestationIsOutage() ->
                    VoidOutcome.GATEWAY_REFUSED
                else -> VoidOutcome.UNAVAILABLE
            }
        } catch (_: Exception) {
            VoidOutcome.UNAVAILABLE
        }
    }

    // Refusal reasons proven before the void request was sent.
    private val VOID_REFUSAL_REASONS = setOf(
        "BAD_SIGNATURE", "BAD_TICKET", "UNKNOWN_TERMINAL",
        "TICKET_TERMINAL_MISMATCH", "TERMINAL_MERCHANT_MISMATCH",
        "TERMINAL_NOT_ACTIVATED",
        "DEVICE_IDENTITY_MISSING", "INVALID_REQUEST",
        "STALE_TIMESTAMP",
        "REFUSED"
    )

    /**
     * Binds stored state, the verified signed set and the derived parameters. params is null when
     * the signed clock could not be restored.
     */
    internal class ActiveTerminal(
        val state: TerminalState,
        val set: SignedParameterSet,
        val params: TerminalParameters?
    ) {
        // Null when params is absent or no longer current. Callers treat that as no usable
        // parameters.
        fun validParameters(): TerminalParameters? =
            params?.takeIf(TerminalParameters::isCurrent)
    }

    /**
     * Carries the public error through runCatching. The message is the enum name.
     */
    private class ActivationFailure(
        val error: ActivationError
    ) : Exception(error.name)

    @Synchronized fun setReversalListener(listener: ReversalListener?) {
        /**
         * Ignored while shutting down. A null listener only clears the registration.
         */
        if (closing) return
        this.reversalListener = listener
        if (listener == null) return
        // Capture the drainer and store before scheduling the task.
        val drainer = ReversalWorkerHost.drainer ?: return
        val store = reversalStore
        /**
         * The captured drainer and store are used even if shutdown clears the fields before the
         * task runs.
         */
        background.execute {
            // Hands outcomes resolved while no listener was registered to the new listener.
            // Failures are ignored.
            runCatching { drainer.deliverResolved() }
            // Reports an unreadable reversal store on the main thread when the store's flag is
            // set.
            if (store?.takeUnreadableFlag() == true) {
                main.post { listener.onReversalStoreUnreadable() }
            }
        }
    }
}
