/*
 * Runs a headless card-reading engine as a process-wide singleton. initialize() validates the
 * config and builds runtime protection, the device identity, the encrypted partner key vault and
 * the licence lease manager. It then hands them to a HeadlessTransactionOrchestrator, which pulls
 * terminal parameters through a lambda on every read. configureTerminal() turns a TerminalProfile
 * into those parameters, keeping only the AIDs and CAPK sources the licence and build allow. Every
 * call except the status and entitlement getters needs initialize() first. shutdown() waits
 * through a ShutdownGate until no session is busy, then clears every field so initialize() can run
 * again.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper

import java.io.File
import java.time.Clock
import java.time.LocalDate
import java.util.Base64
import java.util.Optional
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.last

import ng.com.gwabs.softpos.kernel.afrigo.AfrigoReferenceCapks
import ng.com.gwabs.softpos.kernel.api.AidConfig
import ng.com.gwabs.softpos.kernel.api.KernelId
import ng.com.gwabs.softpos.kernel.oda.Capk
import ng.com.gwabs.softpos.kernel.oda.CapkSet
import ng.com.gwabs.softpos.kernel.oda.CapkStore
import ng.com.gwabs.softpos.kernel.oda.PublicCapks
import ng.com.gwabs.softpos.kernel.oda.RsaPublicKey
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.kernel.verve.VerveReferenceCapks
import ng.com.gwabs.softpos.sdk.internal.ShutdownGate
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters
import ng.com.gwabs.softpos.sdk.internal.TmsKeys
import ng.com.gwabs.softpos.sdk.internal.headless.HeadlessTransactionOrchestrator
import ng.com.gwabs.softpos.sdk.internal.headless.PartnerKeyVault
import ng.com.gwabs.softpos.sdk.internal.license.LicenseLeaseManager
import ng.com.gwabs.softpos.sdk.internal.store.EncryptedBlobFile
import ng.com.gwabs.softpos.sdk.internal.store.KeystoreAesKey
import ng.com.gwabs.softpos.security.DeviceSerialResolver
import ng.com.gwabs.softpos.security.ResolvedDeviceIdentity
import ng.com.gwabs.softpos.security.RuntimeProtection

object SoftPosEngine {

    /**
     * Lazy, so the main Looper is only touched on the first post. Error, shutdown and
     * not-initialized callbacks are posted here so listeners always receive them on the main
     * thread.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val shutdownGate = ShutdownGate()
    /**
     * True between shutdownGate.begin and shutdownGate.finish. During that window initialize() and
     * configureTerminal() throw, and readCard() reports BUSY.
     */
    private val closing: Boolean get() = shutdownGate.closing

    /**
     * Each of these is null before initialize() and is set back to null by completeShutdown(). A
     * non-null orchestrator is what marks the engine as initialized.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var config: HeadlessConfig? = null
    @Volatile private var orchestrator: HeadlessTransactionOrchestrator? = null
    @Volatile private var keyVault: PartnerKeyVault? = null
    @Volatile private var protection: RuntimeProtection? = null
    @Volatile private var resolvedIdentity: ResolvedDeviceIdentity? = null
    @Volatile private var terminalParams: TerminalParameters? = null
    /**
     * A private copy of the profile's card fingerprint key. It is zero-filled before it is
     * replaced or dropped, and the orchestrator reads it through fingerprintKeyProvider at the
     * moment of use.
     */
    @Volatile private var fingerprintKeyBytes: ByteArray? = null
    @Volatile private var leaseManager: LicenseLeaseManager? = null
    /**
     * Changed only by setServiceEntitlements(). Like serviceEntitlements, it survives shutdown().
     */
    @Volatile var partnershipType: SoftPosPartnershipType = SoftPosPartnershipType.HYBRID_MERCHANT_AGENT
        private set
    @Volatile private var serviceEntitlements: Set<SoftPosServiceCapability> =
        SoftPosPartnershipType.HYBRID_MERCHANT_AGENT.defaultCapabilities()

    /**
     * A single thread, so shutdown polling and completion run in order. Because completeShutdown()
     * shuts it down, initialize() creates a fresh one before the engine can be reused.
     */
    private var background: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    @JvmOverloads
    @Synchronized
    fun initialize(context: Context, config: HeadlessConfig = HeadlessConfig()) {
        // The closing check comes before the early return, so calling initialize() while shutdown
        // is in progress throws instead of silently doing nothing.
        check(!closing) { "SoftPOS headless engine shutdown in progress" }
        // Idempotent: once an engine is running, later calls are ignored, including any with a
        // different config, until shutdown() completes.
        if (orchestrator != null) return
        val app = context.applicationContext
        // Validation runs before anything is built or stored, so a rejected config leaves the
        // engine uninitialized.
        validateConfig(app, config)
        if (background.isShutdown) background = Executors.newSingleThreadScheduledExecutor()

        // The accessibility allow-list is passed as a lambda, so RuntimeProtection reads it from
        // config whenever it needs it.
        val prot = RuntimeProtection(app, config.expectedApkSignatureSha256Hex, {
            config.allowedAccessibilityPackages
        })
        // For example, Environment.SANDBOX becomes "sandbox". That tag separates the serial, the
        // keystore purpose and the vault file per environment, for instance
        // softpos-partner-keys-sandbox.bin.
        val envTag = config.environment.name.lowercase()
        val identity = DeviceSerialResolver.resolve(app, envTag, config.customSerialOverride)

        val purpose = PartnerKeyVault.purposeFor(envTag)
        // The vault file is stored under noBackupFilesDir, which Android excludes from automatic
        // backup. Key injection is allowed only in a debug build running in SANDBOX.
        val vault = PartnerKeyVault(
            EncryptedBlobFile(
                File(app.noBackupFilesDir, "softpos-partner-keys-$envTag.bin"),
                KeystoreAesKey(purpose)::get,
                purpose,
            ),
            clearKeyMaterialAllowed = BuildConfig.DEBUG && config.environment == Environment.SANDBOX,
        )

        // The lease is tied to the resolved device serial, so licence checks follow the same
        // identity that getDeviceIdentity() reports.
        val leaseManager = LicenseLeaseManager.create(
            appContext = app,
            envTag = envTag,
            environment = config.environment,
            licenseConfig = config.license,
            deviceSerial = identity.deviceSerial,
        )

        // Fields are published only after every component has been built, so an exception above
        // leaves all of them null.
        appContext = app
        this.config = config
        protection = prot
        resolvedIdentity = identity
        keyVault = vault
        this.leaseManager = leaseManager

        // Every collaborator is passed as a provider instead of a value. A later
        // configureTerminal() or a fingerprint key swap therefore reaches the orchestrator without
        // rebuilding it.
        orchestrator = HeadlessTransactionOrchestrator(
            appContext = app,
            parameters = { currentParameters(config) },
            deviceSerial = { identity.deviceSerial },
            keyVault = vault,
            protection = prot,
            attestationTicket = { config.attestationTicketProvider?.invoke() },
            fingerprintKey = { fingerprintKeyBytes },
            pinTheme = config.theme,
            busy = SoftPos.sessionBusy,
            licenseRefusalReason = leaseManager::refusalReason,
        )
    }

    /**
     * Throws IllegalStateException before initialize(). getDeviceIdentity() fails the same way.
     */
    fun refreshLicense(sdkVersion: String = "1.0.0"): LicenseStatus {
        val manager = leaseManager ?: error("Call SoftPosEngine.initialize first")
        return manager.refreshOnline(getDeviceIdentity(), sdkVersion)
    }

    /** Current lease status, or a placeholder status when the engine is not initialized. */
    fun licenseStatus(): LicenseStatus =
        leaseManager?.status()
            ?: LicenseStatus(false, null, null, emptySet(), null, false, "SoftPosEngine not initialized")

    /**
     * Sends a telemetry heartbeat through [LicenseLeaseManager]. Returns false if the
     * engine has not been initialized or the device identity cannot be read.
     *
     * The SDK fills [DeviceHeartbeatReport.batteryPercent] and
     * [DeviceHeartbeatReport.networkType] from the Android platform when the
     * caller leaves those fields null.
     */
    fun sendHeartbeat(report: DeviceHeartbeatReport = DeviceHeartbeatReport(), sdkVersion: String = "1.0.0"): Boolean {
        // Each missing piece returns false instead of throwing, so heartbeats can be fired without
        // checking whether the engine is initialized.
        val ctx = appContext ?: return false
        val manager = leaseManager ?: return false
        val identity = runCatching { getDeviceIdentity() }.getOrNull() ?: return false
        // Only null fields are filled. Values the caller supplied are kept as they are.
        val enriched = report.copy(
            batteryPercent = report.batteryPercent ?: readBatteryPercent(ctx),
            networkType = report.networkType ?: readNetworkTransport(ctx),
        )
        return manager.sendHeartbeat(identity, enriched, sdkVersion)
    }

    /**
     * Heartbeat with a default [DeviceHeartbeatReport]. The SDK fills
     * [DeviceHeartbeatReport.batteryPercent] and [DeviceHeartbeatReport.networkType]
     * from the Android platform.
     */
    fun sendHeartbeat(): Boolean =
        sendHeartbeat(DeviceHeartbeatReport(), "1.0.0")

    /** Overload with an explicit [report] and the default SDK version. */
    fun sendHeartbeat(report: DeviceHeartbeatReport): Boolean =
        sendHeartbeat(report, "1.0.0")

    /**
     * Read the current battery level 0..100 from the Android system service.
     * Returns null if the BatteryManager is unavailable, the lookup fails or the
     * value is outside 0..100.
     */
    private fun readBatteryPercent(context: Context): Int? = runCatching {
        // A missing service, a thrown exception or any reading outside 0..100 all end up as null.
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as? BatteryManager
        val level = bm?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        if (level != null && level in 0..100) level else null
    }.getOrNull()

    /**
     * Read the current active-network transport via [ConnectivityManager]. Returns
     * one of "WIFI", "CELLULAR", "ETHERNET" or "OFFLINE"; other transports map
     * to "ONLINE" and a failed lookup to "UNKNOWN".
     */
    private fun readNetworkTransport(context: Context): String = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service, no active network or no capabilities all give caps == null and
        // therefore "OFFLINE". WIFI is tested first, so a network that reports both Wi-Fi and
        // cellular is reported as "WIFI".
        val caps = cm?.activeNetwork?.let { cm.getNetworkCapabilities(it) }
        when {
            caps == null -> "OFFLINE"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELLULAR"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "ONLINE"
        }
    }.getOrElse { "UNKNOWN" }

    /**
     * Returns false when the engine is not initialized.
     */
    fun reportTransactionOutcome(report: TransactionTelemetryReport): Boolean =
        leaseManager?.reportTransactionOutcome(report) ?: false

    /**
     * Throws IllegalStateException before initialize() or after shutdown completes.
     */
    fun getDeviceIdentity(): DeviceIdentityInfo {
        val app = appContext ?: error("Call SoftPosEngine.initialize first")
        val identity = resolvedIdentity ?: error("Call SoftPosEngine.initialize first")
        // No NFC hardware, or an exception, gives a null adapter, which makes both hasNfc and
        // nfcEnabled false.
        val nfcAdapter = runCatching { NfcAdapter.getDefaultAdapter(app) }.getOrNull()
        return DeviceIdentityInfo(
            deviceSerial = identity.deviceSerial,
            keyFingerprintSha256 = identity.keyFingerprintSha256,
            publicKeySpkiBase64 = Base64.getEncoder().encodeToString(identity.publicKeySpkiDer),
            model = Build.MODEL.orEmpty(),
            manufacturer = Build.MANUFACTURER.orEmpty(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            isHardwareBacked = identity.isHardwareBacked,
            nfcAvailable = nfcAdapter != null,
            nfcEnabled = nfcAdapter?.isEnabled == true,
        )
    }

    /**
     * The config check comes first, so an uninitialized engine fails with the initialize message
     * even while shutdown is in progress.
     */
    @Synchronized
    fun configureTerminal(profile: TerminalProfile) {
        val cfg = checkNotNull(config) { "Call SoftPosEngine.initialize first" }
        check(!closing) { "SoftPOS headless engine shutdown in progress" }
        // With a licence, each card scheme needs its licensed feature. Without one,
        // every scheme except Verve is allowed; Verve only in debug SANDBOX builds.
        val features = leaseManager?.enabledFeatures().orEmpty()
        // Example: with a licence whose features are {VISA}, only VISA is allowed. Without a
        // licence in a release build, VISA, MASTERCARD and AFRIGO are allowed and VERVE is not.
        val white = cfg.license != null
        val allowVisa = !white || features.contains(LicensedFeature.VISA)
        val allowMc = !white || features.contains(LicensedFeature.MASTERCARD)
        val allowAfrigo = !white || features.contains(LicensedFeature.AFRIGO)
        val allowVerve = if (white) features.contains(LicensedFeature.VERVE)
            else BuildConfig.DEBUG && cfg.environment == Environment.SANDBOX
        // The default list leaves out Verve and Afrigo AIDs through its flags. The filter then
        // drops unlicensed schemes and any other kernel.
        val aids = if (profile.aids.isEmpty()) {
            defaultAids(profile.alwaysRequirePin, allowVerve, allowAfrigo).filter {
                when (it.kernelId()) {
                    KernelId.VISA -> allowVisa
                    KernelId.MASTERCARD -> allowMc
                    KernelId.AFRIGO -> allowAfrigo
                    KernelId.VERVE -> allowVerve
                    else -> false
                }
            }
        } else {
            profile.aids.mapNotNull { aid ->
                val kernelId = KernelId.valueOf(aid.scheme.trim().uppercase())
                val permitted = when (kernelId) {
                    KernelId.VISA -> allowVisa
                    KernelId.MASTERCARD -> allowMc
                    KernelId.AFRIGO -> allowAfrigo
                    KernelId.VERVE -> allowVerve
                    else -> false
                }
                // Schemes that are not permitted are dropped silently. The call only fails if no
                // AID at all is left.
                if (!permitted) return@mapNotNull null
                AidConfig(
                    Hex.decode(aid.aidHex),
                    kernelId,
                    aid.partialSelection,
                    aid.contactlessTransactionLimitMinor,
                    aid.contactlessFloorLimitMinor,
                    if (profile.alwaysRequirePin) 0L else aid.cvmRequiredLimitMinor,
                )
            }
        }
        // The message depends on whether a licence is present. The check runs before any state is
        // touched, so the previous terminal parameters stay in force.
        require(aids.isNotEmpty()) {
            if (white) "No card scheme in the terminal profile is enabled by the current licence - refresh the licence or contact Acme Payments"
            else "At least one active AID profile is required"
        }
        // The CAPK store is built before the fingerprint key and parameters are swapped. An
        // exception from checksum, signature or expiry checks therefore leaves the old
        // configuration in place.
        val capkStore = buildCapkStore(cfg, profile, allowVerve, allowAfrigo)
        fingerprintKeyBytes?.fill(0)
        // copyOf, so later changes to the caller's array do not reach the engine.
        fingerprintKeyBytes = profile.cardFingerprintKey?.copyOf()
        // A single volatile write replaces the whole parameter set. The orchestrator's
        // paramsProvider sees either the old set or the new one, never a mixture.
        terminalParams = TerminalParameters(
            "partner-1",
            profile.merchantId,
            profile.terminalId,
            profile.countryCode,
            aids,
            cfg.isoDepTimeoutMs,
            0L,
            Clock.systemDefaultZone(),
            capkStore,
            emptyMap(),
            emptyMap(),
            profile.merchantCategoryCode,
            Long.MAX_VALUE,
            allowVerve,
        )
    }

    /**
     * Synchronized with completeShutdown(), so an injection cannot run against a vault that is
     * being dropped. It throws before initialize().
     */
    @Synchronized
    fun injectCardKey(key: CardKeyInjection): KeyInjectionResult =
        (keyVault ?: error("Call SoftPosEngine.initialize first")).injectCardKey(key)

    @Synchronized
    fun injectPinKey(key: PinKeyInjection): KeyInjectionResult =
        (keyVault ?: error("Call SoftPosEngine.initialize first")).injectPinKey(key)

    @Synchronized
    fun clearKeys() {
        keyVault?.clearKeys()
    }

    @Synchronized
    fun readCard(activity: Activity, request: CardReadRequest, listener: CardReadListener) {
        // While closing, the caller gets a BUSY result on the main thread instead of an exception.
        // Once shutdown has completed, orchestrator is null and checkNotNull throws instead.
        if (closing) {
            mainHandler.post { listener.onResult(CardReadResult.Error(request.reference, ErrorCode.BUSY)) }
            return
        }
        val running = checkNotNull(orchestrator) { "Call SoftPosEngine.initialize first" }
        running.start(activity, request, listener)
    }

    /**
     * Bridges the listener into a Flow. Each event becomes an Event update, the result becomes a
     * Completed update, and close() ends the flow right after the result.
     */
    fun readCardFlow(activity: Activity, request: CardReadRequest): Flow<CardReadUpdate> = callbackFlow {
        val listener = object : CardReadListener {
            override fun onEvent(event: CardReadEvent) {
                trySend(CardReadUpdate.Event(event))
            }

            override fun onResult(result: CardReadResult) {
                trySend(CardReadUpdate.Completed(result))
                close()
            }
        }
        // If readCard() throws, for example before initialize(), the exception propagates from the
        // callbackFlow block and fails the flow.
        readCard(activity, request, listener)
        // awaitClose runs both after a normal close and when the collector cancels. In either case
        // only this listener's read is cancelled.
        awaitClose { orchestrator?.cancel(listener) }
    }.buffer(32, BufferOverflow.DROP_OLDEST)

    /**
     * Collects the whole flow and returns the result carried by its final Completed update.
     */
    suspend fun awaitCardRead(activity: Activity, request: CardReadRequest): CardReadResult =
        readCardFlow(activity, request).last().let { (it as CardReadUpdate.Completed).result }

    /** Cancels the running card read, if any. */
    fun cancel() {
        // Does nothing when no engine or no read is running.
        orchestrator?.cancel()
    }

    @JvmOverloads
    @Synchronized
    fun setServiceEntitlements(
        type: SoftPosPartnershipType,
        enabledServices: Set<SoftPosServiceCapability>? = null,
    ) {
        partnershipType = type
        // null means the type's default capabilities. An explicit set replaces them entirely, so
        // emptySet() leaves every service disabled.
        serviceEntitlements = enabledServices ?: type.defaultCapabilities()
    }

    fun getEnabledServices(): Set<SoftPosServiceCapability> = serviceEntitlements

    fun isServiceEnabled(capability: SoftPosServiceCapability): Boolean =
        serviceEntitlements.contains(capability)

    fun status(): HeadlessStatus {
        // An uninitialized engine reports a default VaultMetadata. Each volatile field is read
        // once, so every part of the status comes from the same snapshot.
        val vaultMetadata = keyVault?.metadata() ?: PartnerKeyVault.VaultMetadata()
        val prot = protection
        val identity = resolvedIdentity
        val params = terminalParams
        return HeadlessStatus(
            orchestrator != null,
            params != null,
            vaultMetadata.cardKeyLoaded,
            vaultMetadata.pinKeyLoaded,
            vaultMetadata.cardKeyScheme,
            vaultMetadata.pinKeyScheme,
            vaultMetadata.pinKeyKcv,
            prot != null && !prot.check().blocksTransaction,
            identity?.deviceSerial,
            params?.terminalId,
            params?.merchantId,
        )
    }

    @JvmOverloads
    @Synchronized
    fun shutdown(listener: ShutdownListener? = null) {
        // When there is nothing to shut down, the listener is still called back with true on the
        // main thread.
        if (orchestrator == null && config == null) {
            listener?.let { callback -> mainHandler.post { callback.onShutdown(true) } }
            return
        }
        // When the gate's begin returns false, nothing further is scheduled from this call.
        if (!shutdownGate.begin(listener)) return
        // The active read is cancelled first, so the idle wait below can end.
        cancel()
        // Waiting happens on the background thread, so shutdown() returns immediately.
        background.execute { finishShutdownWhenIdle() }
    }

    private fun finishShutdownWhenIdle() {
        // Re-checks every 100 ms for as long as SoftPos.sessionBusy stays set.
        if (SoftPos.sessionBusy.get()) {
            background.schedule(::finishShutdownWhenIdle, 100, TimeUnit.MILLISECONDS)
            return
        }
        // The orchestrator's worker is closed before the state is cleared.
        orchestrator?.closeWorker()
        completeShutdown()
    }

    /**
     * Synchronized so that clearing cannot interleave with initialize(), configureTerminal() or
     * key injection.
     */
    @Synchronized
    private fun completeShutdown() {
        // The key bytes are zeroed before the reference is dropped.
        fingerprintKeyBytes?.fill(0)
        fingerprintKeyBytes = null
        terminalParams = null
        orchestrator = null
        keyVault = null
        leaseManager = null
        protection = null
        resolvedIdentity = null
        config = null
        appContext = null
        // This runs on the background thread itself; shutdown() lets the current task finish.
        // initialize() creates a new executor for the next start.
        background.shutdown()
        // Every listener collected by the gate is told true on the main thread.
        shutdownGate.finish().forEach { listener ->
            mainHandler.post { listener.onShutdown(true) }
        }
    }

    /**
     * Configured parameters always win. Without them, the result is null outside SANDBOX, and in
     * SANDBOX sandbox defaults are built again on every call.
     */
    private fun currentParameters(cfg: HeadlessConfig): TerminalParameters? {
        terminalParams?.let { return it }
        if (cfg.environment != Environment.SANDBOX) return null
        val debugVerve = BuildConfig.DEBUG
        // Verve AIDs appear only in debug builds. buildCapkStore() is called with its default
        // allowVerve false, so the Verve reference store is not consulted on this path.
        return TerminalParameters.sandboxDefaults().copy(
            aids = defaultAids(false, debugVerve),
            isoDepTimeoutMs = cfg.isoDepTimeoutMs,
            capks = buildCapkStore(cfg, TerminalProfile("SBX00001", "SANDBOX-MERCHANT")),
            experimentalVerveEnabled = debugVerve,
        )
    }

    private fun validateConfig(app: Context, cfg: HeadlessConfig) {
        // Outside SANDBOX, the APK must not carry FLAG_DEBUGGABLE and at least one signing digest
        // must be given.
        require(
            cfg.environment == Environment.SANDBOX ||
                (app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0,
        ) { "Debuggable APK is refused outside SANDBOX" }
        require(cfg.environment == Environment.SANDBOX || cfg.expectedApkSignatureSha256Hex.isNotEmpty()) {
            "expectedApkSignatureSha256Hex is required outside SANDBOX"
        }
        // Each entry is trimmed and stripped of colons before matching, so colon-separated digests
        // with 64 hex digits pass. An empty list passes this check, which only SANDBOX allows.
        require(cfg.expectedApkSignatureSha256Hex.all {
            it.trim().replace(":", "").matches(Regex("^[0-9a-fA-F]{64}$"))
        }) {
            "expectedApkSignatureSha256Hex entries must be 64-character SHA-256 hex digests"
        }
    }

    private fun defaultAids(
        alwaysPin: Boolean,
        includeExperimentalVerve: Boolean = false,
        includeAfrigo: Boolean = true,
    ): List<AidConfig> {
        // Example: alwaysPin true gives a limit of 0. Otherwise every AID gets a limit of
        // 1,500,000 minor units.
        val limit = if (alwaysPin) 0L else 15_000_00L // 15,000.00 in minor units
        // Only the CVM limit changes from the sandbox defaults. Afrigo AIDs are dropped when
        // includeAfrigo is false.
        val result = TerminalParameters.sandboxDefaults().aids
            .filterNot { it.kernelId() == KernelId.AFRIGO && !includeAfrigo }
            .map { AidConfig(it.aid(), it.kernelId(), it.partialSelection(), it.contactlessTransactionLimit(), it.contactlessFloorLimit(), limit) }
            .toMutableList()
        if (includeExperimentalVerve) {
            // Verve AIDs are added only when explicitly requested.
            result += AidConfig(Hex.decode("A0000003710001"), KernelId.VERVE, false, 50_000_00L, 0L, limit)
            result += AidConfig(Hex.decode("A0000003710002"), KernelId.VERVE, false, 50_000_00L, 0L, limit)
        }
        return result
    }

    /**
     * Picks exactly one key source, in this order: a signed CAPK set, explicit profile keys, then
     * debug SANDBOX keys. Otherwise it returns an empty store.
     */
    private fun buildCapkStore(
        cfg: HeadlessConfig,
        profile: TerminalProfile,
        allowVerve: Boolean = false,
        allowAfrigo: Boolean = true,
    ): CapkStore {
        // Bundled Afrigo reference CAPKs, consulted after the partner-supplied keys.
        val afrigoStore = AfrigoReferenceCapks.asStore()
        // Verve reference CAPKs, consulted only in debug SANDBOX builds with Verve allowed.
        val verveStore = VerveReferenceCapks.asStore()
        // The Verve reference keys are used only when Verve is allowed, the environment is SANDBOX
        // and the build is debug.
        val allowSandboxVerveRef = allowVerve && cfg.environment == Environment.SANDBOX && BuildConfig.DEBUG
        // A signed blob takes precedence over profile.capks. The store is returned without the
        // Afrigo or Verve reference fallbacks.
        if (profile.signedCapkSetBlob != null) {
            val der = requireNotNull(profile.tmsPublicKeyDer) { "signedCapkSetBlob requires tmsPublicKeyDer" }
            // The set is parsed against tmsPublicKeyDer and today's date. A parse failure
            // propagates out of configureTerminal().
            val signed = CapkSet.parseSigned(profile.signedCapkSetBlob, TmsKeys.parsePublicKey(der), LocalDate.now())
            // Debug SANDBOX builds use the signed set unchanged. Every other case goes through
            // forProduction with Verve gated by allowVerve.
            return if (BuildConfig.DEBUG && cfg.environment == Environment.SANDBOX) signed
                else signed.forProduction(false, allowVerve)
        }
        if (profile.capks.isNotEmpty()) {
            val today = LocalDate.now()
            val partnerMap = HashMap<String, Capk>()
            profile.capks.forEach { entry ->
                if (cfg.environment != Environment.SANDBOX && entry.isTestKey) return@forEach
                val rid = Hex.decode(entry.ridHex)
                // Outside SANDBOX, keys with this RID are dropped unless Verve is allowed.
                if (cfg.environment != Environment.SANDBOX && Hex.encode(rid) == "A000000371" && !allowVerve) return@forEach
                // The checksum is computed from the entry's own fields, so it always matches. The
                // checks that can reject a key are verifyUsable and the hex and date parsing, and
                // any failure aborts configureTerminal().
                val capk = Capk(
                    rid,
                    entry.index,
                    RsaPublicKey(Hex.decode(entry.modulusHex), Hex.decode(entry.exponentHex)),
                    LocalDate.parse(entry.expiryIsoDate),
                    Capk.checksumOf(rid, entry.index, RsaPublicKey(Hex.decode(entry.modulusHex), Hex.decode(entry.exponentHex))),
                )
                capk.verifyUsable(today)
                // Example: RID A000000003 with index 7 is stored under "A000000003/07". A later
                // duplicate replaces the earlier entry.
                partnerMap["${Hex.encode(rid)}/%02X".format(entry.index)] = capk
            }
            // Lookup order: partner-supplied entries first, then the Verve
            // reference keys (debug SANDBOX only), then bundled Afrigo reference keys.
            return object : CapkStore {
                /**
                 * The date-less lookup uses today.
                 */
                override fun find(rid: ByteArray, index: Int): Optional<Capk> = find(rid, index, LocalDate.now())

                override fun find(rid: ByteArray, index: Int, lookupDate: LocalDate): Optional<Capk> {
                    // Partner keys were checked at build time and are returned without a date
                    // check here. Only the reference stores receive lookupDate.
                    val found = Optional.ofNullable(partnerMap["${Hex.encode(rid)}/%02X".format(index)])
                    if (found.isPresent) return found
                    if (allowSandboxVerveRef) {
                        val verve = verveStore.find(rid, index, lookupDate)
                        if (verve.isPresent) return verve
                    }
                    return if (allowAfrigo) afrigoStore.find(rid, index, lookupDate) else Optional.empty()
                }
            }
        }
        if (cfg.environment == Environment.SANDBOX && BuildConfig.DEBUG) {
            val today = LocalDate.now()
            val byKey = HashMap<String, Capk>()
            // Expired PublicCapks entries are skipped and entries without an expiry are kept. A
            // later duplicate key replaces an earlier one.
            PublicCapks.load().forEach { entry ->
                if (entry.expiry != null && today.isAfter(entry.expiry)) return@forEach
                val capk = entry.capk
                byKey["${Hex.encode(capk.rid())}/%02X".format(capk.index())] = capk
            }
            // Debug fallback CAPKs, added only where PublicCapks has no entry for the key.
            addDebugSandboxCapk(
                byKey,
                ridHex = "A000000003",
                index = 0x07,
                expHex = "03",
                modHex = "A89F25A56FA6DA258C8CA8B40427D927B4A1EB4D7EA326BBB12F97DED70AE5E4480FC9C5E8A972177110A1CC318D06D2F8F5C4844AC5FA79A4DC470BB11ED635699C17081B90F1B984F12E92C1C529276D8AF8EC7F28492097D8CD5BECEA16FE4088F6CFAB4A1B42328A1B996F9278B0B7E3311CA5EF856C2F888474B83612A82E4E00D0CD4069A6783140433D50725F",
                expectedChecksum = "B4BC56CC4E88324932CBC643D6898F6FE593B172",
            )
            // Every fallback key's checksum is verified. A mismatch throws and aborts the build of
            // the store.
            addDebugSandboxCapk(
                byKey,
                ridHex = "A000000003",
                index = 0x08,
                expHex = "03",
                modHex = "D9FD6ED75D51D0E30664BD157023EAA1FFA871E4DA65672B863D255E81E137A51DE4F72BCC9E44ACE12127F87E263D3AF9DD9CF35CA4A7B01E907000BA85D24954C2FCA3074825DDD4C0C8F186CB020F683E02F2DEAD3969133F06F7845166ACEB57CA0FC2603445469811D293BFEFBAFAB57631B3DD91E796BF850A25012F1AE38F05AA5C4D6D03B1DC2E568612785938BBC9B3CD3A910C1DA55A5A9218ACE0F7A21287752682F15832A678D6E1ED0B",
                expectedChecksum = "20D213126955DE205ADC2FD2822BD22DE21CF9A8",
            )
            addDebugSandboxCapk(
                byKey,
                ridHex = "A000000003",
                index = 0x92,
                expHex = "03",
                modHex = "996AF56F569187D09293C14810450ED8EE3357397B18A2458EFAA92DA3B6DF6514EC060195318FD43BE9B8F0CC669E3F844057CBDDF8BDA191BB64473BC8DC9A730DB8F6B4EDE3924186FFD9B8C7735789C23A36BA0B8AF65372EB57EA5D89E7D14E9C7B6B557460F10885DA16AC923F15AF3758F0F03EBD3C5C2C949CBA306DB44E6A2C076C5F67E281D7EF56785DC4D75945E491F01918800A9E2DC66F60080566CE0DAF8D17EAD46AD8E30A247C9F",
                expectedChecksum = "429C954A3859CEF91295F663C963E582ED6EB253",
            )
            addDebugSandboxCapk(
                byKey,
                ridHex = "A000000004",
                index = 0x04,
                expHex = "03",
                modHex = "A6DA428387A502D7DDFB7A74D3F412BE762627197B25435B7A81716A700157DDD06F7CC99D6CA28C2470527E2C03616B9C59217357C2674F583B3BA5C7DCF2838692D023E3562420B4615C439CA97C44DC9A249CFCE7B3BFB22F68228C3AF13329AA4A613CF8DD853502373D62E49AB256D2BC17120E54AEDCED6D96A4287ACC5C04677D4A5A320DB8BEE2F775E5FEC5",
                expectedChecksum = "381A035DA58B482EE2AF75F4C3F2CA469BA4AA6C",
            )
            // Verve reference keys are only consulted when allowSandboxVerveRef is set.
            return object : CapkStore {
                override fun find(rid: ByteArray, index: Int): Optional<Capk> = find(rid, index, LocalDate.now())

                // Uses the same lookup order as the partner store, starting from the public and
                // fallback map.
                override fun find(rid: ByteArray, index: Int, lookupDate: LocalDate): Optional<Capk> {
                    val found = Optional.ofNullable(byKey["${Hex.encode(rid)}/%02X".format(index)])
                    if (found.isPresent) return found
                    if (allowSandboxVerveRef) {
                        val verve = verveStore.find(rid, index, lookupDate)
                        if (verve.isPresent) return verve
                    }
                    return if (allowAfrigo) afrigoStore.find(rid, index, lookupDate) else Optional.empty()
                }
            }
        }
        // Reached outside debug SANDBOX when the profile supplies neither a signed set nor keys.
        return CapkStore.EMPTY
    }

    private fun addDebugSandboxCapk(
        target: MutableMap<String, Capk>,
        ridHex: String,
        index: Int,
        expHex: String,
        modHex: String,
        expectedChecksum: String,
    ) {
        // Uses the same "RID/two-hex-digit index" format as the lookups, for example
        // "A000000004/04".
        val key = "$ridHex/${"%02X".format(index)}"
        // An existing entry wins, so PublicCapks keys are never overwritten by a fallback.
        if (target.containsKey(key)) return
        val rid = Hex.decode(ridHex)
        val rsa = RsaPublicKey(Hex.decode(modHex), Hex.decode(expHex))
        val checksum = Capk.checksumOf(rid, index, rsa)
        check(Hex.encode(checksum) == expectedChecksum) { "CAPK checksum mismatch for $key" }
        // Stored with a fixed expiry and the checksum already verified above.
        target[key] = Capk(rid, index, rsa, LocalDate.of(2036, 12, 31), checksum)
    }
}
