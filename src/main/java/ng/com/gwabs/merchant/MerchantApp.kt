/*
 * Starts the card SDK and its headless engine on the main thread when the process launches, then
 * gives one background task the slower follow-up work: printer set-up, a licence refresh, a
 * heartbeat, debug-only identity logging and opening the encrypted merchant store. Start-up
 * outcomes are kept in volatile properties that any thread can read. The warm-up task reads
 * sdkInitFailure, which onCreate sets before submitting the task, and it skips all engine calls
 * when start-up threw. The store is opened through obtainDomain, whose double-checked locking lets
 * the warm-up and any later caller share one domain service instance.
 */
package ng.com.gwabs.merchant

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.net.URI
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.SqlCipherMerchantStore
import ng.com.gwabs.merchant.output.BuiltInPosPrinterHub
import ng.com.gwabs.softpos.sdk.DeviceHeartbeatReport
import ng.com.gwabs.softpos.sdk.HeadlessConfig
import ng.com.gwabs.softpos.sdk.LicenseConfig
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine

/**
 * Application entry point: initializes the SoftPOS SDK at start-up and holds
 * process-wide state about that start-up (init failure, licence refresh
 * outcome, control-plane host) plus the shared merchant domain service.
 */
class MerchantApp : Application() {

    /**
     * Process-wide merchant domain service over the SQLCipher store, opened
     * once and shared by every caller. Creation of the shared instance is
     * serialized so that the Application warm-up and another caller of
     * [obtainDomain] never open the store twice.
     */
    @Volatile
    private var domainService: MerchantDomainService? = null
    /**
     * Guards only the slow path of obtainDomain; the fast path reads the volatile field without
     * taking this lock.
     */
    private val storeInitLock = Any()

    /**
     * Process-wide coroutine scope, not tied to any Activity, Fragment or
     * ViewModel.
     */
    val appScope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default,
    )

    override fun onCreate() {
        super.onCreate()
        try {
            // If either config builder throws, nothing below runs, licenseControlHost stays null,
            // and the catch records the failure.
            val cfg = merchantConfig()
            val licenseConfig = merchantLicenseConfig()
            // Record which host the licence refresh talks to, for display.
            licenseControlHost = controlHostOf(licenseConfig)
            // SoftPOS entrypoint: initialize before any card operation.
            SoftPos.initialize(this, cfg)
            // Headless engine with the on-device licence configuration.
            SoftPosEngine.initialize(
                context = this,
                config = HeadlessConfig(
                    environment = cfg.environment,
                    expectedApkSignatureSha256Hex = cfg.expectedApkSignatureSha256Hex,
                    theme = cfg.theme,
                    license = licenseConfig,
                ),
            )
        } catch (t: Throwable) {
            // Anonymous and local classes have an empty simpleName, so the fully qualified name is
            // used instead.
            sdkInitFailure = t.javaClass.simpleName.ifBlank { t.javaClass.name }
            Log.w("MerchantApp", "SoftPOS SDK initialisation failed: $sdkInitFailure")
        }
        // Printer connection, licence refresh, heartbeat and store opening
        // all run sequentially off the main thread.
        val debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        // A dedicated single thread keeps the steps in order: printer, licence, heartbeat,
        // logging, then the store.
        val warmup = Executors.newSingleThreadExecutor()
        warmup.execute {
            runCatching { BuiltInPosPrinterHub.initialize(this) }
            // The main thread writes this value before execute is called, so the warm-up thread
            // sees the final start-up outcome.
            if (sdkInitFailure == null) {
                refreshLicenseNow()
                // Best effort: a failed heartbeat is ignored here.
                runCatching { SoftPosEngine.sendHeartbeat(DeviceHeartbeatReport(appVersion = "0.2.11-sandbox")) }
                // Device identity is logged in debuggable builds only.
                if (debuggable) {
                    runCatching { SoftPosEngine.getDeviceIdentity() }
                        .getOrNull()?.let { id ->
                            Log.i(
                                "MerchantApp",
                                "SoftPOS identity: serial=${id.deviceSerial} model=${id.manufacturer} ${id.model}" +
                                    " android=${id.osVersion} hw=${id.isHardwareBacked}" +
                                    " keySha256=${id.keyFingerprintSha256}",
                            )
                        }
                }
                // The device public key is logged in debuggable builds only.
                if (debuggable) {
                    runCatching { SoftPos.status().devicePublicKeyDer }
                        .getOrNull()?.let { devicePubKeyDer ->
                            Log.i(
                                "MerchantApp",
                                "SoftPOS device public key (DER, base64): " +
                                    Base64.encodeToString(devicePubKeyDer, Base64.NO_WRAP),
                            )
                        }
                }
            }
            // Warm-up: open the store off the main thread so later callers
            // reuse the opened instance.
            try {
                // An open failure is swallowed here; domainService stays null, so the next
                // obtainDomain call tries to open the store again and receives the exception
                // itself.
                obtainDomain()
            } catch (e: Exception) {
            }
        }
        // shutdown lets the already submitted task finish, then lets the thread end and rejects
        // any further tasks.
        warmup.shutdown()
    }

    /**
     * One synchronous licence refresh, recording the human-readable outcome.
     * Blocking: call it off the main thread.
     */
    fun refreshLicenseNow() {
        // Any Throwable from the engine is captured rather than thrown, so every call records an
        // outcome.
        val outcome = runCatching { SoftPosEngine.refreshLicense() }
        val failure = outcome.exceptionOrNull()
        // Details are capped at 160 characters: a 300-character detail is stored as its first 160
        // characters after the "Not verified: " prefix.
        lastLicenseRefresh = System.currentTimeMillis() to if (failure == null) {
            val result = outcome.getOrThrow()
            if (result.verified) "Verified" else "Not verified: ${result.detail.take(160)}"
        } else {
            "Failed: ${(failure.message ?: failure.javaClass.simpleName).take(160)}"
        }
    }

    /** Host part of the configured licensing base URL, or null when absent or unparsable. */
    private fun controlHostOf(config: LicenseConfig?): String? =
        config?.licensingBaseUrl?.let { url ->
            runCatching { URI(url.trim()).host }.getOrNull()
        }

    /**
     * Process-wide domain service. On first call it opens the encrypted store.
     * Open failures are not caught here: callers decide how a failed open
     * degrades.
     */
    fun obtainDomain(): MerchantDomainService {
        // Fast path without locking; the volatile field guarantees that a fully built service is
        // seen.
        domainService?.let { return it }
        synchronized(storeInitLock) {
            // Checked again under the lock because another thread may have finished opening the
            // store while this one waited.
            domainService?.let { return it }
            val store = SqlCipherMerchantStore.open(this)
            // A store that had to be reset on open is reported to the domain
            // service as unreadable reversal data.
            return MerchantDomainService(store, elapsedRealtimeMs = SystemClock::elapsedRealtime).also {
                // The reset notice is given before the service is published, so no other caller
                // can obtain the service without that state.
                if (store.wasStoreResetOnOpen) it.onReversalStoreUnreadable()
                domainService = it
            }
        }
    }

    /**
     * Wall-clock time (System.currentTimeMillis) of the latest licence
     * refresh and its human-readable outcome. Written by the warm-up thread
     * or any caller of [refreshLicenseNow].
     */
    @Volatile
    var lastLicenseRefresh: Pair<Long, String>? = null
        private set

    /**
     * Host of the control plane the licence refresh talks to. Null when no
     * licence configuration is present or its URL cannot be parsed.
     */
    @Volatile
    var licenseControlHost: String? = null
        private set

    /**
     * Simple class name of the SDK start-up failure, if initialization threw.
     * Null when initialization succeeded.
     */
    @Volatile
    var sdkInitFailure: String? = null
        /**
         * Set only in onCreate's catch, before the warm-up task is submitted.
         */
        private set
}
