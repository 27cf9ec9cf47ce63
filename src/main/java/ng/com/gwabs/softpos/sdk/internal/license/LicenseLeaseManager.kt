package ng.com.gwabs.softpos.sdk.internal.license

import android.content.Context
import java.io.File
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Clock
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlin.math.max
import ng.com.gwabs.softpos.sdk.BuildConfig
import ng.com.gwabs.softpos.sdk.DeviceHeartbeatReport
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.Environment
import ng.com.gwabs.softpos.sdk.LicenseConfig
import ng.com.gwabs.softpos.sdk.LicenseStatus
import ng.com.gwabs.softpos.sdk.LicensedFeature
import ng.com.gwabs.softpos.sdk.PanMasking
import ng.com.gwabs.softpos.sdk.TransactionTelemetryReport
import ng.com.gwabs.softpos.sdk.internal.store.EncryptedBlobFile
import ng.com.gwabs.softpos.sdk.internal.store.KeystoreAesKey
import ng.com.gwabs.softpos.security.NativeIntegrityBridge
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.bouncycastle.pqc.crypto.mldsa.MLDSAParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSAPublicKeyParameters
import org.bouncycastle.pqc.crypto.mldsa.MLDSASigner
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Verifies server-signed SDK license leases against a pinned public key.
 * Hybrid leases also carry an ML-DSA-65 signature.
 */
public class LicenseLeaseManager(
    private val licenseConfig: LicenseConfig?,
    private val environment: Environment,
    private val deviceSerial: String,
    private val packageName: String,
    private val actualSignerSha256: String,
    private val readPersistedLease: () -> ByteArray?,
    private val writePersistedLease: (ByteArray) -> Unit,
    private val deletePersistedLease: () -> Unit,
    private val hostBindingVerifier: (packageName: String, signerSha256: String) -> Boolean,
    private val clock: Clock = Clock.systemUTC(),
    private val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        // Redirects are never followed; a 3xx response is treated as a failure.
        .followRedirects(false)
        .followSslRedirects(false)
        .build(),
) {
    @Volatile
    private var cachedLease: VerifiedLease? = null

    /**
     * The server-signed lease and the keys that verified it, kept so the
     * envelope can be re-persisted when the trusted time mark advances.
     */
    private var envelopeLease: String? = null
    private var envelopeSpkiB64: String? = null
    private var envelopeMlDsaPubB64: String? = null

    /**
     * High-water mark of the latest device time observed. A device clock more
     * than [CLOCK_SKEW_SECONDS] behind it is refused. It is persisted with the
     * lease envelope and restored from it.
     */
    @Volatile
    private var trustedTimeMark: Long = 0L

    /** Value of [trustedTimeMark] at the last envelope write. */
    private var persistedTimeMark: Long = 0L

    /**
     * Set once the server has revoked/refused this device's lease, so the
     * restore path does not bring back the stored lease. Cleared only by a
     * fresh server outcome. Guarded by `leaseLock`.
     */
    private var revokedByServer: Boolean = false

    /** Serialises lease-envelope writes and revocation against refresh/heartbeat writers. */
    private val leaseLock = Any()

    init {
        if (licenseConfig != null) {
            restoreCachedLease()
        }
    }

    val isLicensingRequired: Boolean
        get() = licenseConfig != null

    fun enabledFeatures(): Set<LicensedFeature> {
        val config = licenseConfig
            ?: return defaultUnlicensedFeatures()
        val verified = currentVerifiedLease()
            ?: return if (environment == Environment.SANDBOX && !config.enforceBeforeTap) {
                defaultUnlicensedFeatures()
            } else {
                emptySet()
            }
        return verified.features
    }

    fun refusalReason(): String? {
        val config = licenseConfig
            ?: return null
        // The lease held before the lookup below still decides the clock-behind
        // message if the lookup clears it.
        val refusedLeasePresent = cachedLease
        val verified = currentVerifiedLease()
            ?: return if (environment == Environment.SANDBOX && !config.enforceBeforeTap) {
                null
            } else {
                val outsideTrustedTime = (cachedLease ?: refusedLeasePresent)
                    ?.let { clockIsBehind(it, clock.instant().epochSecond) }
                    ?: false
                when {
                    outsideTrustedTime ->
                        "Device clock is behind the last trusted licence time. Correct the device date and time."
                    else -> "Valid SDK license lease required. Call SoftPosEngine.refreshLicense()."
                }
            }
        if (!hostBindingVerifier(verified.packageName, verified.signerSha256)) {
            return "Native package/signer binding check failed for licensed app."
        }
        val now = clock.instant().epochSecond
        if (clockIsBehind(verified, now)) {
            return "Device clock is behind the last trusted licence time. Correct the device date and time."
        }
        if (now > verified.expiresAt) {
            return "SDK license lease expired at ${verified.expiresAt}."
        }
        if (now - verified.issuedAt > config.offlineGraceSeconds) {
            return "Offline license grace period exceeded. Refresh online."
        }
        return null
    }

    fun status(): LicenseStatus {
        val config = licenseConfig
        if (config == null) {
            return LicenseStatus(
                false,
                null,
                if (environment == Environment.SANDBOX) "SANDBOX_EVAL" else "UNLICENSED",
                defaultUnlicensedFeatures(),
                null,
                false,
                if (environment == Environment.SANDBOX) {
                    "Sandbox evaluation mode (no commercial license attached)"
                } else {
                    "No license configured"
                },
            )
        }
        val refusal = refusalReason()
        val verified = currentVerifiedLease()
        // Without a usable lease, the cached one still supplies partner, model
        // and expiry for the status.
        val entitlementLease = verified ?: cachedLease
        return if (refusal == null && verified != null) {
            LicenseStatus(
                true,
                verified.partnerId,
                verified.licenseModel,
                verified.features,
                verified.expiresAt,
                true,
                "Licensed lease active until ${verified.expiresAt}",
                environment == Environment.SANDBOX && verified.allowDemoScreenCapture,
            )
        } else {
            LicenseStatus(
                false,
                entitlementLease?.partnerId,
                entitlementLease?.licenseModel,
                emptySet(),
                entitlementLease?.expiresAt,
                false,
                refusal ?: "Unverified license lease",
            )
        }
    }

    /**
     * Ingests the JSON body of a verify-license response. The signed lease is
     * verified against the pinned keys (or, in SANDBOX only, keys supplied in
     * the response), then cached and persisted to the encrypted envelope.
     *
     * Throws if the response is malformed or the lease is not currently usable
     * for this device/package. With [freshFromServer] = `true` a prior
     * revocation is cleared and the trusted time mark may be re-based.
     */
    fun applyServerOutcomeJson(
        jsonBody: String,
        freshFromServer: Boolean = false,
    ): LicenseStatus {
        val config = licenseConfig
            ?: throw IllegalArgumentException("LicenseConfig is not configured")
        val parsed = try {
            JSONObject(jsonBody)
        } catch (_: JSONException) {
            // The raw body is not included in the message.
            throw IllegalStateException("Malformed verify-license response")
        }
        val publicKey = config.leasePublicKeySpkiDer ?: run {
            // PRODUCTION requires a pinned key; SANDBOX may take it from the
            // response.
            require(environment == Environment.SANDBOX) {
                "LicenseConfig.leasePublicKeySpkiDer must be pinned in PRODUCTION"
            }
            parsed.optString("leasePublicKeySpkiBase64").takeIf { it.isNotBlank() }
                ?.let { Base64.getDecoder().decode(it) }
                ?: throw IllegalStateException("Missing leasePublicKeySpkiBase64")
        }
        // A pinned ML-DSA-65 key demands a hybrid lease. Without a pin, SANDBOX
        // may take the ML-DSA-65 key from the response.
        val pinnedMlDsa = config.leaseMlDsa65PublicKeyBytes
        val effectiveMlDsa = pinnedMlDsa ?: if (environment == Environment.SANDBOX) {
            parsed.optString("").takeIf { it.isNotBlank() }?.let { Base64.getDecoder().decode(it) }
        } else {
            null
        }
        val hybridLease = parsed.optString("hybridLicenseLease").takeIf { it.isNotBlank() }
        val legacyLease = parsed.optString("licenseLease").takeIf { it.isNotBlank() }
        val leaseJson = when {
            // Pinned key present: demand v3, refuse v2 entirely.
            pinnedMlDsa != null -> {
                hybridLease
                    ?: throw IllegalStateException("Missing hybridLicenseLease required by pinned ML-DSA-65 key")
            }
            // With an ML-DSA-65 key, prefer the hybrid lease.
            effectiveMlDsa != null -> hybridLease ?: legacyLease
            else -> legacyLease
        } ?: throw IllegalStateException("Missing licenseLease in verify-license response")
        val trustMlDsa =
            (leaseJson.startsWith("") || pinnedMlDsa != null) && effectiveMlDsa != null
        val now = clock.instant().epochSecond
        val verified =
            verifySignedLease(
                rawLease = leaseJson,
                publicKeySpkiDer = publicKey,
                expectedSerial = deviceSerial,
                expectedPackage = packageName,
                expectedSignerSha256 = actualSignerSha256,
                offlineGraceSeconds = config.offlineGraceSeconds,
                nowEpochSeconds = now,
                sdkEnvironment = environment,
                // The ML-DSA-65 key is only used for a hybrid lease, or whenever
                // one is pinned.
                mlDsa65PublicKeyBytes = if (trustMlDsa) effectiveMlDsa else null,
            )
        // Atomic with revocation so a concurrent drop/delete cannot interleave
        // between the state update and the encrypted write.
        synchronized(leaseLock) {
            cachedLease = verified
            envelopeLease = leaseJson
            envelopeSpkiB64 = Base64.getEncoder().encodeToString(publicKey)
            envelopeMlDsaPubB64 =
                if (trustMlDsa) Base64.getEncoder().encodeToString(effectiveMlDsa!!) else null
            if (freshFromServer) {
                revokedByServer = false
            }
            // The lease's issuedAt only re-bases the mark when it is within the
            // permitted skew of the device's own time.
            val issuedNearNow = abs(now - verified.issuedAt) <= CLOCK_SKEW_SECONDS
            trustedTimeMark = if (freshFromServer && issuedNearNow) {
                // Fresh lease at an agreeing clock: the mark may move either way.
                max(verified.issuedAt, now)
            } else {
                // Otherwise the mark never moves down.
                max(trustedTimeMark, max(verified.issuedAt, now))
            }
            persistLeaseEnvelope()
        }
        return status()
    }

    fun refreshOnline(
        identity: DeviceIdentityInfo,
        sdkVersion: String = "1.0.0",
    ): LicenseStatus {
        val config = licenseConfig
            ?: return status()
        val endpoint = config.licensingBaseUrl.trim()
            .trimEnd('/') + "/sdk/v1/verify-license"
        // Outside SANDBOX the licensing endpoint must be HTTPS.
        require(environment == Environment.SANDBOX || endpoint.startsWith("https://")) {
            "Licensing endpoint must use https:// outside SANDBOX"
        }
        val request = try {
            val body = JSONObject().apply {
                put("deviceSerial", deviceSerial)
                put("packageName", packageName)
                put("apkSignerSha256", actualSignerSha256)
                put("sdkVersion", sdkVersion)
                put("model", identity.model)
                put("osVersion", identity.osVersion)
                put("isHardwareBacked", identity.isHardwareBacked)
                put("publicKeySpkiBase64", identity.publicKeySpkiBase64)
            }.toString()
            licensingRequest(endpoint, config, body)
        } catch (e: Exception) {
            throw IllegalStateException("License verification request could not be built")
        }
        return httpClient.newCall(request).execute().use { response ->
            val responseBody = readBodyCapped(response)
            if (!response.isSuccessful) {
                val reason = dropLeaseIfRefused(response.code, responseBody)
                error(
                    "License verification failed (${response.code}: $reason)",
                )
            }
            val raw = responseBody
                ?: throw IllegalStateException("License verification response too large")
            applyServerOutcomeJson(raw, freshFromServer = true)
        }
    }

    fun sendHeartbeat(
        identity: DeviceIdentityInfo,
        report: DeviceHeartbeatReport,
        sdkVersion: String = "1.0.0",
    ): Boolean {
        val config = licenseConfig
            ?: return false
        val endpoint = config.licensingBaseUrl.trim()
            .trimEnd('/') + "/sdk/v1/heartbeat"
        if (environment != Environment.SANDBOX && !endpoint.startsWith("https://")) {
            return false
        }
        return runCatching {
            val body = JSONObject().apply {
                put("deviceSerial", deviceSerial)
                put("packageName", packageName)
                put("sdkVersion", sdkVersion)
                put("model", identity.model)
                put("osVersion", identity.osVersion)
                report.terminalId?.let { put("terminalId", it) }
                report.merchantName?.let { put("merchantName", it) }
                report.operatorId?.let { put("operatorId", it) }
                report.operatorName?.let { put("operatorName", it) }
                report.appVersion?.let { put("appVersion", it) }
                report.batteryPercent?.let { put("batteryPercent", it.coerceIn(0, 100)) }
                report.networkType?.let { put("networkType", it) }
                put("nfcEnabled", identity.nfcEnabled)
            }.toString()
            httpClient.newCall(licensingRequest(endpoint, config, body)).execute().use { response ->
                // A non-2xx response is never parsed as an ack; it may only drop
                // the lease on a refusal.
                val responseBody = readBodyCapped(response)
                if (!response.isSuccessful) {
                    dropLeaseIfRefused(response.code, responseBody)
                    false
                } else if (responseBody != null) {
                    val ack = JSONObject(responseBody)
                    val revoked = ack.optBoolean("revoked", false)
                    if (revoked) {
                        dropLease()
                    }
                    ack.optBoolean("", false) && !revoked
                } else {
                    false
                }
            }
        }.getOrDefault(false)
    }

    /**
     * Uploads a transaction telemetry report. Returns whether the server
     * accepted it; a refusal may drop the local lease.
     */
    fun reportTransactionOutcome(report: TransactionTelemetryReport): Boolean {
        val config = licenseConfig
            ?: return false
        val endpoint = config.licensingBaseUrl.trim()
            .trimEnd('/') + "/sdk/v1/telemetry/transactions"
        if (environment != Environment.SANDBOX && !endpoint.startsWith("https://")) {
            return false
        }
        return runCatching {
            val body = buildTransactionTelemetryJson(deviceSerial, report)
            httpClient.newCall(licensingRequest(endpoint, config, body)).execute().use { response ->
                // A refusal drops the local lease before the result is returned.
                if (!response.isSuccessful) {
                    val code = response.code
                    val body = runCatching { readBodyCapped(response) }.getOrNull()
                    dropLeaseIfRefused(code, body)
                }
                response.isSuccessful
            }
        }.getOrDefault(false)
    }

    /**
     * Builds a licensing POST that carries the license key in the
     * `X-Gwabs-License-Key` header rather than in the URL.
     */
    private fun licensingRequest(
        endpoint: String,
        config: LicenseConfig,
        body: String,
    ): Request =
        Request.Builder()
            .url(endpoint)
            .addHeader("X-Gwabs-License-Key", config.licenseKey.trim())
            .post(body.toRequestBody(JSON_MEDIA))
            .build()

    /**
     * Maps a refused response to a known machine reason (anything else becomes
     * [UNKNOWN_REASON]) and, for a 402/403 with a lease-revoking reason, drops
     * the in-memory and persisted lease.
     */
    private fun dropLeaseIfRefused(httpCode: Int, body: String?): String {
        val reason = runCatching { JSONObject(body ?: "").optString("reason") }
            .getOrNull()
            ?.takeIf { it in KNOWN_REASONS }
            ?: UNKNOWN_REASON
        // Only a 402/403 entitlement denial revokes the lease; other statuses
        // leave a still-valid lease usable through offline grace.
        if (httpCode == 402 || httpCode == 403) {
            if (reason in LEASE_REVOKING_REASONS) {
                dropLease()
            }
        }
        return reason
    }

    /** Reads a bounded response body; null when it exceeds [MAX_RESPONSE_BYTES]. */
    private fun readBodyCapped(response: Response): String? {
        val bytes = response.peekBody(MAX_RESPONSE_BYTES + 1).bytes()
        return if (bytes.size.toLong() > MAX_RESPONSE_BYTES) {
            null
        } else {
            String(bytes, Charsets.UTF_8)
        }
    }

    private fun currentVerifiedLease(): VerifiedLease? {
        val config = licenseConfig
            ?: return null
        val nowSeconds = clock.instant().epochSecond
        cachedLease?.let {
            if (isUsableAt(it, nowSeconds, config.offlineGraceSeconds)) {
                noteTrustedTime(nowSeconds)
                return it
            }
        }
        restoreCachedLease()
        val restored = cachedLease
        val result = if (restored != null && isUsableAt(restored, nowSeconds, config.offlineGraceSeconds)) {
            restored
        } else {
            null
        }
        noteTrustedTime(nowSeconds)
        return result
    }

    private fun isUsableAt(
        lease: VerifiedLease,
        nowSeconds: Long,
        offlineGraceSeconds: Long,
    ): Boolean =
        nowSeconds <= lease.expiresAt &&
            nowSeconds - lease.issuedAt <= offlineGraceSeconds &&
            !clockIsBehind(lease, nowSeconds)

    private fun clockIsBehind(lease: VerifiedLease, nowSeconds: Long): Boolean =
        nowSeconds < lease.issuedAt - CLOCK_SKEW_SECONDS ||
            nowSeconds < trustedTimeMark - CLOCK_SKEW_SECONDS

    private fun noteTrustedTime(nowSeconds: Long) {
        if (nowSeconds <= trustedTimeMark) return
        synchronized(leaseLock) {
            if (nowSeconds > trustedTimeMark) {
                trustedTimeMark = nowSeconds
            }
            // Re-persist only once the mark has moved far enough since the last write.
            if (trustedTimeMark - persistedTimeMark >= MARK_PERSIST_STEP_SECONDS) {
                persistLeaseEnvelope()
            }
        }
    }

    private fun restoreCachedLease() {
        synchronized(leaseLock) {
            val config = licenseConfig
                ?: return
            // Fail closed if a prior revocation was observed this process even if the
            // encrypted blob delete was unconfirmed.
            if (revokedByServer) return
            val bytes = runCatching { readPersistedLease() }.getOrNull()
                ?: return
            val envelope = runCatching {
                JSONObject(String(bytes, Charsets.UTF_8))
            }.getOrNull()
                ?: return
            val persistedMark = runCatching { envelope.optLong("seen", 0L) }.getOrDefault(0L)
            // Keep the durable write baseline even when the blob below is malformed,
            // downgraded, revoked, or otherwise not restorable.
            persistedTimeMark = max(persistedTimeMark, persistedMark)
            trustedTimeMark = max(trustedTimeMark, persistedMark)
            val leaseJson = envelope.optString("lease").takeIf { it.isNotBlank() } ?: return
            // Without a pinned key, SANDBOX re-verifies with the key stored
            // alongside the lease; PRODUCTION does not restore.
            val persistedSpkiB64 = envelope.optString("").takeIf { it.isNotBlank() } ?: return
            val persistedMlDsaB64 = envelope.optString("").takeIf { it.isNotBlank() }
            envelopeLease = leaseJson
            envelopeSpkiB64 = persistedSpkiB64
            envelopeMlDsaPubB64 = persistedMlDsaB64
            val publicKey = config.leasePublicKeySpkiDer
                ?: if (environment == Environment.SANDBOX) {
                    Base64.getDecoder().decode(persistedSpkiB64)
                } else {
                    return
                }
            // A pinned ML-DSA-65 key makes a stored v2 lease fail verification.
            val restoredMlDsa = (config.leaseMlDsa65PublicKeyBytes ?: when {
                environment == Environment.SANDBOX && persistedMlDsaB64 != null ->
                    Base64.getDecoder().decode(persistedMlDsaB64)
                else -> null
            })
            cachedLease = runCatching {
                verifySignedLease(
                    rawLease = leaseJson,
                    publicKeySpkiDer = publicKey,
                    expectedSerial = deviceSerial,
                    expectedPackage = packageName,
                    expectedSignerSha256 = actualSignerSha256,
                    offlineGraceSeconds = config.offlineGraceSeconds,
                    nowEpochSeconds = clock.instant().epochSecond,
                    sdkEnvironment = environment,
                    mlDsa65PublicKeyBytes = restoredMlDsa,
                )
            }.getOrNull()
        }
    }

    /** Persists the last server-signed lease blob as an encrypted envelope. */
    private fun persistLeaseEnvelope() {
        val leaseJson = envelopeLease ?: return
        val spkiB64 = envelopeSpkiB64 ?: return
        persistedTimeMark = trustedTimeMark
        runCatching {
            writePersistedLease(
                JSONObject().apply {
                    put("lease", leaseJson)
                    put("", spkiB64)
                    envelopeMlDsaPubB64?.let { put("", it) }
                    put("seen", trustedTimeMark)
                }.toString().toByteArray(Charsets.UTF_8),
            )
        }
    }

    /**
     * Drops the cached + persisted lease and sets the sticky revocation flag.
     * The stored envelope is deleted; if the delete throws, it is overwritten
     * with one that holds only the trusted time mark.
     */
    private fun dropLease() {
        // Same lock as every envelope writer, so the revocation cannot be
        // interleaved with a concurrent envelope write.
        synchronized(leaseLock) {
            cachedLease = null
            envelopeLease = null
            envelopeSpkiB64 = null
            envelopeMlDsaPubB64 = null
            revokedByServer = true
            try {
                deletePersistedLease()
            } catch (_: Exception) {
                // Best-effort delete failed — overwrite with an inert blob so a
                // stale lease is not left intact.
                runCatching {
                    writePersistedLease(
                        JSONObject().apply {
                            put("seen", trustedTimeMark)
                        }.toString().toByteArray(Charsets.UTF_8),
                    )
                }
            }
        }
    }

    private fun defaultUnlicensedFeatures(): Set<LicensedFeature> =
        buildSet {
            add(LicensedFeature.VISA)
            add(LicensedFeature.MASTERCARD)
            add(LicensedFeature.AFRIGO)
            add(LicensedFeature.BLUETOOTH_PRINTER)
            add(LicensedFeature.CUSTOM_BRANDING)
            // VERVE is only granted by default to debug SANDBOX builds.
            if (environment == Environment.SANDBOX && BuildConfig.DEBUG) {
                add(LicensedFeature.VERVE)
            }
        }

    public companion object {
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /** Response bodies are machine-parsed; >64 KiB is rejected pre-parse. */
        private const val MAX_RESPONSE_BYTES = 64 * 1024L

        /** Unknown server reasons collapse to this token; the raw body is never surfaced. */
        private const val UNKNOWN_REASON = "UNKNOWN_REASON"

        /**
         * Fixed vocabulary of server reasons. Anything else maps to
         * [UNKNOWN_REASON] before it reaches [IllegalStateException] messages.
         */
        private val KNOWN_REASONS: Set<String> = setOf(
            "DEVICE_REVOKED",
            "PARTNER_SUSPENDED",
            "LICENSE_EXPIRED",
            "PAYMENT_REQUIRED",
            "APP_NOT_AUTHORIZED",
            "INVALID_LICENSE_KEY",
            "LICENSE_QUOTA_EXCEEDED",
            "INVALID_DEVICE_SERIAL",
            "INVALID_PACKAGE_NAME",
            "INVALID_APK_SIGNER",
            "DEVICE_NOT_ENROLLED",
            "PARTNER_NOT_FOUND",
            "KYB_REQUIRED",
            "DEVICE_PARTNER_MISMATCH",
            "SDK_VERSION_UNSUPPORTED",
            "INVALID_REQUEST",
            "UNAUTHORIZED",
            "FORBIDDEN",
            "INTERNAL_ERROR",
        )

        /**
         * Refusal reasons that mean the server has withdrawn this device's
         * entitlement and therefore drop the cached lease.
         */
        private val LEASE_REVOKING_REASONS: Set<String> = setOf(
            "DEVICE_REVOKED",
            "PARTNER_SUSPENDED",
            "LICENSE_EXPIRED",
            "PAYMENT_REQUIRED",
            "APP_NOT_AUTHORIZED",
            "DEVICE_PARTNER_MISMATCH",
        )

        private val SERIAL_CLAIM = Regex("")
        private const val MAX_PACKAGE_CLAIM_LENGTH = 128
        private val PACKAGE_CLAIM = Regex("")
        private const val MISSING_CLAIM = "License lease is missing a required claim"

        private const val HYBRID_LEASE_ALG = ""

        /**
         * Permitted device-clock skew each way (15 min) — one constant for both
         * the lease-not-yet-issued check and the high-water-mark rollback
         * guard.
         */
        private const val CLOCK_SKEW_SECONDS = 15 * 60L

        /** Minimum advance of the trusted time mark before the envelope is re-written. */
        private const val MARK_PERSIST_STEP_SECONDS = 300L

        internal fun verifySignedLease(
            rawLease: String,
            publicKeySpkiDer: ByteArray,
            expectedSerial: String,
            expectedPackage: String,
            expectedSignerSha256: String,
            offlineGraceSeconds: Long,
            nowEpochSeconds: Long,
            sdkEnvironment: Environment = Environment.PRODUCTION,
            mlDsa65PublicKeyBytes: ByteArray? = null,
        ): VerifiedLease {
            val urlDecoder = Base64.getUrlDecoder()
            val publicKey = KeyFactory.getInstance("")
                .generatePublic(X509EncodedKeySpec(publicKeySpkiDer))

            val canonicalBytes: ByteArray
            if (rawLease.startsWith("")) {
                // ---- Hybrid v3 path ----
                val pqKeyBytes = mlDsa65PublicKeyBytes
                    ?: throw IllegalArgumentException("Hybrid v3 license lease requires ML-DSA-65 public key")
                val parts = rawLease.split('.')
                require(parts.size == 4 && parts[0] == "") { "Malformed hybrid license lease format" }
                val headerJson = try {
                    JSONObject(String(urlDecoder.decode(parts[1]), Charsets.UTF_8))
                } catch (_: JSONException) {
                    throw IllegalArgumentException("Malformed hybrid license lease header")
                }
                // The header must name the expected algorithm and version 3.
                require(
                    headerJson.optString("") == "" &&
                        headerJson.optInt("", -1) == 3,
                ) { "Unsupported hybrid license lease header" }
                val sigJson = try {
                    JSONObject(String(urlDecoder.decode(parts[3]), Charsets.UTF_8))
                } catch (_: JSONException) {
                    throw IllegalArgumentException("Malformed hybrid license lease signature")
                }
                val ecSigB64 = sigJson.optString("").takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("Missing ECDSA signature in hybrid lease")
                val pqSigB64 = sigJson.optString("").takeIf { it.isNotEmpty() }
                    ?: throw IllegalArgumentException("Missing ML-DSA-65 signature in hybrid lease")

                // Both signatures cover the header and payload segments.
                val signingInput = ("" + parts[1] + "." + parts[2]).toByteArray(Charsets.UTF_8)
                // Verify the ECDSA signature
                val ecVerifier = Signature.getInstance("")
                ecVerifier.initVerify(publicKey)
                ecVerifier.update(signingInput)
                require(ecVerifier.verify(urlDecoder.decode(ecSigB64))) {
                    "Invalid hybrid license lease ECDSA signature"
                }
                // Verify ML-DSA-65
                val mlDsaPub = MLDSAPublicKeyParameters(MLDSAParameters.ml_dsa_65, pqKeyBytes)
                val pqSigner = MLDSASigner().also { it.init(false, mlDsaPub) }
                pqSigner.update(signingInput, 0, signingInput.size)
                require(pqSigner.verifySignature(urlDecoder.decode(pqSigB64))) {
                    "Invalid hybrid license lease ML-DSA-65 signature"
                }

                canonicalBytes = urlDecoder.decode(parts[2])
            } else {
                // ---- Legacy v2 (classical ECDSA) path ----
                // A v2 token is rejected whenever an ML-DSA-65 key is supplied.
                require(mlDsa65PublicKeyBytes == null) {
                    "Classical v2 lease rejected because ML-DSA-65 verification is required"
                }
                val parts = rawLease.split('.')
                require(parts.size == 3 && parts[0] == "") {
                    "Malformed license lease format"
                }
                canonicalBytes = urlDecoder.decode(parts[1])
                val signatureBytes = urlDecoder.decode(parts[2])
                val verifier = Signature.getInstance("")
                verifier.initVerify(publicKey)
                verifier.update(canonicalBytes)
                require(verifier.verify(signatureBytes)) {
                    "Invalid license lease ECDSA signature"
                }
            }

            val payload = try {
                JSONObject(String(canonicalBytes, Charsets.UTF_8))
            } catch (_: JSONException) {
                throw IllegalArgumentException("Malformed license lease payload")
            }
            val partnerId = payload.requiredStringClaim("pid")
            val deviceSerial = payload.requiredStringClaim("")
            val packageName = payload.requiredStringClaim("pkg")
            val signer = payload.optString("")
                .lowercase(Locale.ROOT)
                .replace(":", "")
            val env = payload.requiredStringClaim("env")
            val model = payload.optString("model")
            val issuedAt = payload.requiredEpochClaim("")
            val expiresAt = payload.requiredEpochClaim("exp")
            require(SERIAL_CLAIM.matches(deviceSerial)) { "Malformed lease device serial" }
            require(
                packageName.length <= MAX_PACKAGE_CLAIM_LENGTH &&
                    PACKAGE_CLAIM.matches(packageName),
            ) { "Malformed lease packageName" }
            require(deviceSerial == expectedSerial) { "Lease device serial mismatch" }
            require(packageName == expectedPackage) { "Lease packageName mismatch" }
            if (signer.isNotEmpty() && expectedSignerSha256.isNotEmpty()) {
                require(signer == expectedSignerSha256.lowercase(Locale.ROOT)) { "Lease APK signer mismatch" }
            }
            require(
                env == "PRODUCTION" ||
                    (env == "SANDBOX" && sdkEnvironment == Environment.SANDBOX),
            ) { "Lease environment mismatch" }
            require(issuedAt >= 0 && expiresAt >= issuedAt) { "Malformed lease validity window" }
            require(issuedAt <= nowEpochSeconds + CLOCK_SKEW_SECONDS) {
                "Device clock is behind the licence issue time"
            }
            require(nowEpochSeconds <= expiresAt) { "License lease expired" }
            require(nowEpochSeconds - issuedAt <= offlineGraceSeconds) { "Offline grace window elapsed" }

            val features = payload.optJSONArray("features")
                ?: JSONArray()
            val resolved = buildSet<LicensedFeature> {
                for (index in 0 until features.length()) {
                    val name = features.optString(index)
                    LicensedFeature.entries.firstOrNull { it.name == name }?.let { add(it) }
                }
            }
            return VerifiedLease(
                rawLease,
                partnerId,
                deviceSerial,
                packageName,
                signer,
                env,
                model,
                resolved,
                issuedAt,
                expiresAt,
                // Only a sandbox build honours the demo allowance, and only when
                // the server asserted it on this SANDBOX lease.
                sdkEnvironment == Environment.SANDBOX &&
                    env == "SANDBOX" &&
                    payload.optBoolean("demoCapture", false),
            )
        }

        private fun JSONObject.requiredStringClaim(name: String): String {
            val value = opt(name)
            require(value is String && value.isNotEmpty()) { MISSING_CLAIM }
            return value
        }

        private fun JSONObject.requiredEpochClaim(name: String): Long =
            when (val value = opt(name)) {
                is Int -> value.toLong()
                is Long -> value
                else -> throw IllegalArgumentException(MISSING_CLAIM)
            }

        /**
         * Builds the transaction telemetry body. The reference and free-text
         * fields are redacted, the masked PAN and response message are
         * sanitised, and `rrn`/`stan` are cut to 12 and 6 characters.
         */
        internal fun buildTransactionTelemetryJson(
            deviceSerial: String,
            report: TransactionTelemetryReport,
        ): String = JSONObject().apply {
            put("deviceSerial", deviceSerial)
            put("reference", PanMasking.redactReference(report.reference))
            report.rrn?.let { put("", it.take(12)) }
            report.stan?.let { put("stan", it.take(6)) }
            report.terminalId?.let { put("terminalId", it) }
            report.merchantId?.let { put("merchantId", it) }
            report.merchantName?.let { put("merchantName", PanMasking.redactPanRuns(it)) }
            put("operatorId", report.operatorId)
            put("operatorName", PanMasking.redactPanRuns(report.operatorName))
            put("amountMinor", report.amountMinor)
            put("currency", report.currency)
            put("cardScheme", report.cardScheme)
            put("accountType", report.accountType)
            TransactionTelemetryReport.sanitizeMaskedPan(report.maskedPan)
                ?.let { put("maskedPan", it) }
            put("status", report.status.name)
            report.responseCode?.let { put("responseCode", it) }
            TransactionTelemetryReport.sanitizeNonPci(report.responseMessage)
                ?.let { put("responseMessage", it) }
            report.latencyMs?.let { put("latencyMs", it) }
            report.cotConfirmed?.let { put("cotConfirmed", it) }
            report.timestampEpochSeconds?.let { put("timestampEpochSeconds", it) }
        }.toString()

        /**
         * Builds a lease manager that persists signed lease blobs in a file
         * encrypted with an Android Keystore key.
         */
        public fun create(
            appContext: Context,
            envTag: String,
            environment: Environment,
            licenseConfig: LicenseConfig?,
            deviceSerial: String,
        ): LicenseLeaseManager {
            val alias = "gwabs.softpos.license-lease." + envTag + ""
            val keyManager = KeystoreAesKey(alias)
            val blobFile = EncryptedBlobFile(
                File(appContext.noBackupFilesDir, "softpos-license-$envTag.bin"),
                keyManager::get,
                alias,
            )
            return LicenseLeaseManager(
                licenseConfig = licenseConfig,
                environment = environment,
                deviceSerial = deviceSerial,
                packageName = appContext.packageName ?: "",
                actualSignerSha256 = NativeIntegrityBridge.currentSignerSha256Hex(appContext) ?: "",
                readPersistedLease = blobFile::read,
                writePersistedLease = blobFile::write,
                deletePersistedLease = blobFile::delete,
                hostBindingVerifier = { expectedPackage, expectedSigner ->
                    NativeIntegrityBridge.verifyHostBinding(
                        appContext,
                        expectedPackage,
                        expectedSigner,
                    )
                },
            )
        }
    }
}
