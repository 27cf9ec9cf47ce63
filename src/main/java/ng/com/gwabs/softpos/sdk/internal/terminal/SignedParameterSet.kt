/*
 * Checks a detached ECDSA signature over a terminal parameter payload and only then turns that
 * JSON into an immutable set. It rejects the whole payload with a single ParameterRejection
 * reason. verifyAndParse is the only public way in: it verifies first and then hands the same
 * payload to parse. parse reads the header, the expiry and the per-AID limits, then builds Visa
 * and Mastercard kernel configs through the hex helpers. The result wraps a TerminalParameters,
 * and it keeps the raw payload, the signature and the fields that TerminalParameters does not
 * carry.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

import java.security.GeneralSecurityException
import java.security.PublicKey
import java.security.Signature
import java.util.Base64

import ng.com.gwabs.softpos.kernel.api.AidConfig
import ng.com.gwabs.softpos.kernel.api.KernelId
import ng.com.gwabs.softpos.kernel.mastercard.MastercardConfig
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.kernel.visa.VisaConfig
import ng.com.gwabs.softpos.sdk.BuildConfig
import ng.com.gwabs.softpos.sdk.Environment
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters

import org.json.JSONException
import org.json.JSONObject

/**
 * A signed terminal parameter payload: verified against the TMS key ([verifyAndParse]) and then parsed
 * all or nothing — any invalid field rejects the whole set, nothing is clamped into range.
 *
 * [alwaysPin] is an input rather than a [TerminalParameters] field: when set, every AID gets cvmLimit 0.
 */
internal class SignedParameterSet private constructor(
    /** The exact signed payload (UTF-8). */
    val payload: String,
    /** Base64 ECDSA (SHA-256) signature over [payload]. */
    val signature: String,
    val version: String,
    val tenantId: String,
    val merchantId: String,
    val terminalId: String,
    val alwaysPin: Boolean,
    /** Decoded `capkSet`, or null when absent. */
    val capkSet: ByteArray?,
    /** 16..64 bytes when present. */
    val cardFingerprintKey: ByteArray?,
    /** Shape-validated package names; empty when the key is absent. */
    val allowedAccessibilityPackages: Set<String>,
    /** Signed expiry (epoch seconds). */
    val notAfterEpochSeconds: Long,
    /** Signed server time (epoch seconds), within [generatedAt, notAfter] when present. */
    val serverTimeEpochSeconds: Long?,
    private val base: TerminalParameters,
) {

    /**
     * Returns the TerminalParameters built once in parse, so each call gives back the same
     * instance.
     */
    fun parameters(): TerminalParameters = base

    /**
     * The version to report for sync, or null when the clock is not usable or the set expires within
     * [renewalWindowSeconds] of [now].
     */
    fun versionForSync(
        now: Long,
        renewalWindowSeconds: Long,
        usableClock: Boolean,
    ): String? {
        // The margin must be strictly greater than the window; for example, notAfter 10000 and now
        // 9000 leave 1000, so a window of 600 returns the version while a window of 1000 returns
        // null.
        return version.takeIf { usableClock && notAfterEpochSeconds - now > renewalWindowSeconds }
    }

    companion object {
        /**
         * The payload's "v" must equal this exactly, or parse rejects the set as
         * UNSUPPORTED_VERSION.
         */
        const val FORMAT_VERSION = 1

        /**
         * The aids array must hold between 1 and this many entries; an empty array is rejected as
         * well.
         */
        const val MAX_AIDS = 64
        /**
         * The allowlist array may hold at most this many entries, counted before duplicates
         * collapse.
         */
        const val MAX_ALLOWED_ACCESSIBILITY_PACKAGES = 32
        /**
         * This is the upper bound for txnLimit, cvmLimit and pilotBelowCvmMaxMinor, all of which
         * are minor currency units.
         */
        private const val MAX_MINOR = 999_999_999_999L

        /**
         * Verify the detached signature over EXACTLY [payload], THEN parse. There is no path that parses
         * an unverified payload.
         *
         * @param expectedTerminalId when non-null, a set stamped for another terminalId is TERMINAL_MISMATCH.
         * @param nowEpochSeconds a set whose notAfter lies before this is EXPIRED.
         * @throws ParameterException with the reason the whole set is rejected.
         */
        fun verifyAndParse(
            payload: String,
            signatureBase64: String,
            tmsKey: PublicKey,
            expectedTerminalId: String?,
            nowEpochSeconds: Long,
            environment: Environment = Environment.PRODUCTION,
        ): SignedParameterSet {
            // Verify covers UTF-8(payload).
            val signatureBytes = try {
                // Bad Base64 reports BAD_SIGNATURE, the same reason as a failed check, so callers
                // cannot tell the two apart.
                Base64.getDecoder().decode(signatureBase64)
            } catch (malformed: IllegalArgumentException) {
                throw ParameterException(ParameterRejection.BAD_SIGNATURE)
            }
            val verified = try {
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(tmsKey)
                    // Verification runs over the exact UTF-8 bytes of the string as received, so
                    // any re-serialisation of the JSON before this point would break the check.
                    update(payload.toByteArray(Charsets.UTF_8))
                    verify(signatureBytes)
                }
            } catch (failure: GeneralSecurityException) {
                // Key or signature-encoding errors count as not verified, so they end as
                // BAD_SIGNATURE and not as an escaping exception.
                false
            }
            if (!verified) throw ParameterException(ParameterRejection.BAD_SIGNATURE)

            // The Base64 text, not the decoded bytes, is stored as the set's signature, so the
            // payload and the signature can be kept together as received.
            return parse(payload, signatureBase64, expectedTerminalId, nowEpochSeconds, environment)
        }

        /**
         * Strict parse — all or nothing. Every rejection is the WHOLE set's.
         */
        private fun parse(
            payload: String,
            signature: String,
            expectedTerminalId: String?,
            now: Long,
            environment: Environment,
        ): SignedParameterSet {
            // Text that is not a JSON object fails here and is reported as MALFORMED.
            val json = try {
                JSONObject(payload)
            } catch (malformed: JSONException) {
                throw ParameterException(ParameterRejection.MALFORMED)
            }
            // Missing or wrongly typed fields throw JSONException, and bad Base64 in
            // cardFingerprintKey throws IllegalArgumentException; the catches at the end map both
            // to MALFORMED.
            try {
                if (json.getInt("v") != FORMAT_VERSION) {
                    throw ParameterException(ParameterRejection.UNSUPPORTED_VERSION)
                }
                val version = code(json.getString("version"), 64)
                val tenantId = code(json.getString("tenantId"), 64)
                val merchantId = code(json.getString("merchantId"), 64)
                // terminalId is capped at 8 characters, while the other identifiers may run to 64.
                val terminalId = code(json.getString("terminalId"), 8)
                // A null expectedTerminalId skips this check, so any terminalId is accepted.
                if (expectedTerminalId != null && terminalId != expectedTerminalId) {
                    throw ParameterException(ParameterRejection.TERMINAL_MISMATCH)
                }

                val notAfter = json.getLong("notAfterEpochSeconds")
                val generatedAt = json.getLong("generatedAtEpochSeconds")
                // notAfter equal to generatedAt is rejected too, because the validity window must
                // be non-empty.
                if (notAfter <= generatedAt) throw ParameterException(ParameterRejection.MALFORMED)
                // The comparison is strict, so a set whose notAfter equals now is still accepted.
                if (notAfter < now) throw ParameterException(ParameterRejection.EXPIRED)
                val serverTime = optionalLong(json, "serverTimeEpochSeconds", 1..253_402_300_799L)
                // For example, with generatedAt 1000 and notAfter 5000, a serverTime of 999 or
                // 5001 is OUT_OF_RANGE, while 1000 and 5000 are both accepted.
                if (serverTime != null && serverTime !in generatedAt..notAfter) {
                    throw ParameterException(ParameterRejection.OUT_OF_RANGE)
                }

                // This local require shadows the standard one, so failed checks report
                // OUT_OF_RANGE instead of an IllegalArgumentException that would become MALFORMED.
                fun require(condition: Boolean) {
                    if (!condition) throw ParameterException(ParameterRejection.OUT_OF_RANGE)
                }
                // When the field is absent the timeout is 1000 ms; when present it must lie in
                // 1..60000.
                val isoTimeout = optionalLong(json, "isoDepTimeoutMs", 1..60_000L)?.toInt() ?: 1000
                // A value above MAX_MINOR is rejected, while a value in range but above 500000 is
                // lowered to 500000; for example, 750000 becomes 500000, and an absent field also
                // gives 500000.
                val floor = optionalLong(json, "pilotBelowCvmMaxMinor", 0..MAX_MINOR)?.coerceAtMost(500_000L)
                    ?: 500_000L
                // experimentalVerveEnabled is honoured only in a debug build with the SANDBOX
                // environment; anywhere else it is forced to false.
                val experimental =
                    BuildConfig.DEBUG && environment == Environment.SANDBOX && json.optBoolean("experimentalVerveEnabled", false)
                val country = json.getInt("countryCode")
                require(country in 1..999)
                // The currency must be exactly three ASCII digits; it is checked here but not
                // stored.
                require(Regex("[0-9]{3}").matches(json.getString("currency")))
                val alwaysPin = json.getBoolean("alwaysPin")
                val rawAids = json.getJSONArray("aids")
                // The bound is checked before the loop, so the ArrayList capacity below never
                // exceeds MAX_AIDS.
                require(rawAids.length() in 1..MAX_AIDS)
                val aids = ArrayList<AidConfig>(rawAids.length())
                // Both maps are keyed by the position the AID will take in aids, and insertion
                // order follows the array.
                val visa = LinkedHashMap<Int, VisaConfig>()
                val mastercard = LinkedHashMap<Int, MastercardConfig>()
                for (index in 0 until rawAids.length()) {
                    val aid = rawAids.getJSONObject(index)
                    val aidHex = aid.getString("aid")
                    // Only even-length hex is accepted, covering 5 to 16 bytes of AID.
                    require(Regex("(?:[0-9A-Fa-f]{2}){5,16}").matches(aidHex))
                    val kernel = try {
                        // valueOf needs the exact, case-sensitive enum name; an unknown kernel is
                        // OUT_OF_RANGE.
                        KernelId.valueOf(aid.getString("kernel"))
                    } catch (unknown: IllegalArgumentException) {
                        throw ParameterException(ParameterRejection.OUT_OF_RANGE)
                    }
                    val transaction = aid.getLong("txnLimit")
                    val floorLimit = aid.getLong("floorLimit")
                    // Always-PIN sets cvmLimit 0 on every AID; cvmLimit is read only otherwise.
                    val cvm = if (alwaysPin) 0L else aid.getLong("cvmLimit")
                    require(transaction in 1..MAX_MINOR)
                    // The floor limit may not exceed txnLimit or the largest unsigned 32-bit
                    // value; for example, a txnLimit of 100000 with floorLimit 150000 is
                    // OUT_OF_RANGE.
                    require(floorLimit in 0..minOf(transaction, 4_294_967_295L))
                    require(cvm in 0..MAX_MINOR)
                    // This index is taken before the append. Visa and Mastercard AIDs are always
                    // appended, so the key matches their position even after earlier Verve AIDs
                    // were dropped.
                    val aidIndex = aids.size
                    when (kernel) {
                        KernelId.VISA -> visa[aidIndex] = visaConfig(aid)
                        KernelId.MASTERCARD -> mastercard[aidIndex] = mastercardConfig(aid)
                        // No kernel config for the rest; an explicit avn is still shape-checked.
                        else -> if (!aid.isNull("avn")) hex(aid, "avn", "0000")
                    }
                    // Verve AIDs are kept only when experimental Verve is enabled.
                    if (kernel != KernelId.VERVE || experimental) {
                        // "partial" is required on every kept AID; a missing field makes the whole
                        // set MALFORMED.
                        aids += AidConfig(
                            Hex.decode(aidHex),
                            kernel,
                            aid.getBoolean("partial"),
                            transaction,
                            floorLimit,
                            cvm,
                        )
                    }
                }

                // An absent key and a JSON null both give null; text that is not Base64 is
                // MALFORMED.
                val capkSet = if (json.isNull("capkSet") || !json.has("capkSet")) null
                else try {
                    Base64.getDecoder().decode(json.getString("capkSet"))
                } catch (malformed: IllegalArgumentException) {
                    throw ParameterException(ParameterRejection.MALFORMED)
                }
                val cardFingerprintKey =
                    if (json.has("cardFingerprintKey") && !json.isNull("cardFingerprintKey")) {
                        // A decoded key shorter than 16 or longer than 64 bytes is OUT_OF_RANGE,
                        // while undecodable text fails as MALFORMED through the outer catch.
                        Base64.getDecoder().decode(json.getString("cardFingerprintKey")).also {
                            require(it.size in 16..64)
                        }
                    } else {
                        null
                    }
                // Accessibility allowlist: shape-validated here (package name shape, count, length) and
                // carried out as-is; an absent key gives an empty set.
                val allowedAccessibilityPackages: Set<String> =
                    if (json.has("allowedAccessibilityPackages") && !json.isNull("allowedAccessibilityPackages")) {
                        val rawPackages = json.getJSONArray("allowedAccessibilityPackages")
                        require(rawPackages.length() <= MAX_ALLOWED_ACCESSIBILITY_PACKAGES)
                        LinkedHashSet<String>(rawPackages.length()).also { packages ->
                            for (i in 0 until rawPackages.length()) {
                                // Entries are read untyped so that a number or an object is caught
                                // and reported as MALFORMED rather than converted to text.
                                val pkg = rawPackages.get(i)
                                if (pkg !is String) throw ParameterException(ParameterRejection.MALFORMED)
                                // Each name is capped at 128 characters and must have at least two
                                // dot-separated segments that start with letters.
                                require(pkg.length <= 128 && PACKAGE_REGEX.matches(pkg))
                                // The LinkedHashSet drops duplicate names silently and keeps the
                                // first-seen order.
                                packages += pkg
                            }
                        }
                    } else {
                        emptySet()
                    }
                // The merchant category code is optional; when given, it must lie in 0..9999.
                val merchantCategoryCode = optionalLong(json, "merchantCategoryCode", 0L..9999L)?.toInt()

                // tenantId, alwaysPin, capkSet, the fingerprint key, the allowlist and serverTime
                // are not passed here; they are reachable only from the outer set.
                val base = TerminalParameters(
                    version = version,
                    merchantId = merchantId,
                    terminalId = terminalId,
                    countryCode = country,
                    aids = aids,
                    isoDepTimeoutMs = isoTimeout,
                    pilotBelowCvmMaxMinor = floor,
                    visaConfigs = visa,
                    mastercardConfigs = mastercard,
                    merchantCategoryCode = merchantCategoryCode,
                    notAfterEpochSeconds = notAfter,
                    experimentalVerveEnabled = experimental,
                )
                return SignedParameterSet(
                    payload = payload,
                    signature = signature,
                    version = version,
                    tenantId = tenantId,
                    merchantId = merchantId,
                    terminalId = terminalId,
                    alwaysPin = alwaysPin,
                    capkSet = capkSet,
                    cardFingerprintKey = cardFingerprintKey,
                    allowedAccessibilityPackages = allowedAccessibilityPackages,
                    notAfterEpochSeconds = notAfter,
                    serverTimeEpochSeconds = serverTime,
                    base = base,
                )
            } catch (invalid: JSONException) {
                // These catches do not touch ParameterException thrown inside the try, so specific
                // reasons reach the caller unchanged.
                throw ParameterException(ParameterRejection.MALFORMED)
            } catch (invalid: IllegalArgumentException) {
                throw ParameterException(ParameterRejection.MALFORMED)
            }
        }

        /**
         * For example, with the default TTQ 25004000 the third byte is 0x40; onDeviceCvmSupported
         * false turns it into 0x00, while true leaves it at 0x40.
         */
        private fun visaConfig(aid: JSONObject): VisaConfig {
            // onDeviceCvmSupported, when given, sets or clears bit 0x40 of the third TTQ byte.
            val ttq = hex(aid, "ttqBase", "25004000")
            if (!aid.isNull("onDeviceCvmSupported")) {
                ttq[2] = if (aid.getBoolean("onDeviceCvmSupported")) {
                    (ttq[2].toInt() or 0x40).toByte()
                } else {
                    (ttq[2].toInt() and 0x40.inv()).toByte()
                }
            }
            // alwaysOnline defaults to true when absent; a value that is present but not
            // boolean-like fails as MALFORMED.
            return VisaConfig(
                ttq,
                hex(aid, "terminalCapabilities", "0048C8"),
                terminalType(aid),
                hex(aid, "avn", "008C"),
                null,
                aid.optBoolean("alwaysOnline", true),
                hex(aid, "additionalTerminalCapabilities", "6000F0F000"),
            )
        }

        /**
         * With the default capabilities 0048C8, byte 1 (0x48) has 0x40 set and byte 2 (0xC8) has
         * 0x08 set, so magstripe mode and on-device NFC verification both come out true.
         */
        private fun mastercardConfig(aid: JSONObject): MastercardConfig {
            // Unsigned fields fall back to the sandbox defaults.
            val terminalCapabilities = hex(aid, "terminalCapabilities", "0048C8")
            // The hex-encoded sandbox default serves as the fallback and also fixes the exact
            // length a supplied trmd must have.
            val trmd = hex(aid, "trmd", Hex.encode(MastercardConfig.sandboxDefaults().terminalRiskManagementData()))
            val onDeviceCvmSupported = aid.optBoolean("onDeviceCvmSupported", true)
            return MastercardConfig(
                terminalCapabilities,
                hex(aid, "additionalTerminalCapabilities", "6000F0F000"),
                terminalType(aid),
                hex(aid, "avn", Hex.encode(MastercardConfig.sandboxDefaults().applicationVersion())),
                trmd,
                null,
                hex(aid, "tacDenial", "0000000000"),
                hex(aid, "tacOnline", "FFFFFFFFFF"),
                hex(aid, "tacDefault", "FFFFFFFFFF"),
                // Derived from the terminal capability bits: online PIN, signature, on-device
                // CVM, CDA.
                (terminalCapabilities[1].toInt() and 0x40) != 0,
                false,
                onDeviceCvmSupported,
                (terminalCapabilities[2].toInt() and 0x08) != 0,
            )
        }

        /** Terminal type byte; defaults to 0x21. */
        private fun terminalType(aid: JSONObject): Int = hex(aid, "terminalType", "21")[0].toInt() and 0xFF

        /**
         * isNull is true for both a missing key and a JSON null. Numbers and numeric strings are
         * accepted through toString, but a decimal such as 1.5 or 1.0 fails to parse and is
         * OUT_OF_RANGE.
         */
        private fun optionalLong(json: JSONObject, name: String, range: LongRange): Long? {
            if (json.isNull(name)) return null
            val value = json.get(name).toString().toLongOrNull()
            if (value == null || value !in range) throw ParameterException(ParameterRejection.OUT_OF_RANGE)
            return value
        }

        private fun hex(aid: JSONObject, name: String, fallback: String): ByteArray {
            // A present value that is not a string becomes null and is rejected below.
            val raw = if (aid.isNull(name)) fallback else aid.get(name) as? String
            // The fallback's length fixes how many hex digits the field must have; for example, a
            // Visa avn must be exactly four digits, like 008C.
            if (raw == null || raw.length != fallback.length || !Regex("[0-9A-Fa-f]+").matches(raw)) {
                throw ParameterException(ParameterRejection.OUT_OF_RANGE)
            }
            return Hex.decode(raw)
        }

        private fun code(value: String, maxLength: Int): String {
            // Any Unicode letter or digit passes the check, plus the five punctuation characters
            // listed; an empty value is MALFORMED.
            if (value.isEmpty() || value.length > maxLength || value.any {
                    !it.isLetterOrDigit() && it !in "-_.:#"
                }
            ) {
                throw ParameterException(ParameterRejection.MALFORMED)
            }
            return value
        }

        // Reverse-DNS, at least two segments — one segment is not a package identifier, leading/trailing
        // dots are not even shaped like one.
        private val PACKAGE_REGEX = Regex("^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+$")
    }
}
