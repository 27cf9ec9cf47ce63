/*
 * Prepares the SoftPOS engine with a terminal profile and keys, then talks to a partner payment
 * switch by posting `{ apiKey, data }` JSON to echo, transaction, status and reversal endpoints.
 * Echo, status and reversal encrypt their inner JSON with encryptEnvelopeData, while a purchase
 * forwards the engine's card ciphertext unchanged. Every request goes through resolveEndpoint,
 * which refuses non-HTTPS targets. It then goes through postJson, which turns HTTP errors and I/O
 * failures into TeasyApiException via buildHttpException and transportFailure. Purchase handling
 * fails closed: any ambiguous answer, or any failure after the body may have been sent, becomes an
 * outcome-unknown error rather than an approval or decline.
 */
package ng.com.gwabs.merchant.tms

import android.os.Build
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.softpos.sdk.CardKeyInjection
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.PinKeyInjection
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalProfile
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Gives the trimmed text, or empty when the key is missing or null.
 */
private fun JSONObject.str(key: String): String =
    if (has(key) && !isNull(key)) optString(key, "").trim() else ""

/**
 * Reads [key] as an explicit boolean: a JSON boolean, a number (non-zero is true) or one of the
 * strings "true"/"false"/"1"/"0"; anything else, or a missing/null value, gives null.
 */
private fun JSONObject.explicitBoolean(key: String): Boolean? {
    if (!has(key) || isNull(key)) return null
    val raw = opt(key)
    // Numbers go through toInt first, so 0.5 reads as false.
    return when (raw) {
        is Boolean -> raw
        is Number -> raw.toInt() != 0
        is String -> when (raw.trim().lowercase()) {
            "true", "1" -> true
            "false", "0" -> false
            else -> null
        }
        else -> null
    }
}

/**
 * Partner ↔ Teasy Partner API (sample integration — PBKDF2 key derivation).
 *
 * - Envelope crypto: [encryptEnvelopeData] (Base64(salt16||iv12||ciphertext+tag16))
 * - Card key: [CardKeyInjection.Pbkdf2Passphrase] derived from the partner secret (never sent over the wire)
 * - PIN: optional clear TPK (32 or 48 hex chars)
 * - HTTP: POST /partner/api/echo, /transaction, /reversal,
 *   /status with `{ "apiKey", "data" }`. Echo + reversal + status encrypt `{ "nonce" }` / `{ "tid", "rrn", "reason" }` / `{ "tid", "rrn" }`.
 */
class TeasyPartnerSampleAdapter(
    private val httpTimeoutMs: Int = 25_000,
    private val purchaseReadTimeoutMs: Int = 60_000,
) {
    /**
     * Shared by echo (16-byte nonce) and encryptEnvelopeData (16-byte salt, 12-byte IV); every
     * call draws fresh bytes, so two envelopes of the same JSON differ.
     */
    private val random = SecureRandom()

    /**
     * Validates the Teasy credentials and, when [configureEngine] is set, configures the terminal and injects
     * the PBKDF2 card key and an optional clear TPK (hex). The caller's [partnerSecretUtf8] is zeroed.
     *
     * @param tpkHex when null/blank, no PIN key is injected (below-CVM / CDCVM only).
     */
    @Synchronized
    fun configureAndInject(
        terminalId: String,
        merchantId: String,
        apiKey: String,
        partnerSecretUtf8: ByteArray,
        tpkHex: String? = null,
        merchantName: String = "Teasy Partner SoftPOS",
        alwaysRequirePin: Boolean = tpkHex?.isNotBlank() == true,
        configureEngine: Boolean = true,
    ): TmsPrepResult {
        // Inputs are trimmed before validation, so a TID of "  T1 " is both checked and stored as
        // "T1".
        val cleanTid = terminalId.trim()
        val cleanKey = apiKey.trim()
        // A blank merchant ID falls back to "TEASY-" plus the cleaned TID, e.g. TID "2033AB12"
        // gives "TEASY-2033AB12"; a blank merchant name falls back the same way to the fixed
        // default.
        val cleanMid = merchantId.trim().ifBlank { "TEASY-$cleanTid" }
        val cleanMName = merchantName.trim().ifBlank { "Teasy Partner SoftPOS" }
        // A blank or whitespace-only TPK counts as absent, so no PIN key is injected;
        // alwaysRequirePin's default uses the same blank test on the untrimmed tpkHex.
        val cleanTpk = tpkHex?.trim()?.takeIf { it.isNotBlank() }

        // The caller's array is zeroed right after copying and before any require, so it is wiped
        // even when validation throws; from here on only secretCopy holds the secret, and the
        // finally block wipes that.
        val secretCopy = partnerSecretUtf8.copyOf()
        partnerSecretUtf8.fill(0)
        var tpkBytes: ByteArray? = null
        try {
            require(cleanTid.isNotEmpty()) { "Teasy Terminal ID is required" }
            require(cleanKey.isNotEmpty()) { "Teasy Partner API Key is required" }
            require(secretCopy.isNotEmpty()) { "Teasy Partner Secret is required" }
            if (cleanTpk != null) {
                // 32 hex characters decode to a 16-byte key and 48 to a 24-byte key; any other
                // length or a non-hex character throws IllegalArgumentException before the engine
                // is touched.
                require(cleanTpk.matches(Regex("^[0-9A-Fa-f]{32}$|^[0-9A-Fa-f]{48}$"))) {
                    "TPK hex must be 32 or 48 hexadecimal characters"
                }
                // Held in a var declared outside the try so the finally block can zero the decoded
                // key bytes on every exit path.
                tpkBytes = HexUtil.decode(cleanTpk)
            }

            // Validation-only mode leaves SoftPosEngine untouched and reports the API key as
            // cardKeyId, with a fixed scheme label and no KCV; the finally block still zeroes
            // secretCopy and tpkBytes on this return.
            if (!configureEngine) {
                return TmsPrepResult(
                    profileType = TmsProfileType.TEASY_PARTNER,
                    terminalId = cleanTid,
                    merchantId = cleanMid,
                    cardKeyId = cleanKey,
                    cardKeyScheme = "AES_256_GCM_PBKDF2",
                    pinKeyKcv = null,
                    summary = "Teasy PBKDF2 validated for TID=$cleanTid",
                )
            }

            // Existing keys are cleared before the new profile is set, so keys from an earlier
            // setup do not remain alongside it.
            SoftPosEngine.clearKeys()
            return try {
                val profile = TerminalProfile(
                    terminalId = cleanTid,
                    merchantId = cleanMid,
                    merchantName = cleanMName,
                    alwaysRequirePin = alwaysRequirePin,
                )
                // The profile is configured first; the card key is then derived by the engine from
                // secretCopy under keyId = the API key.
                SoftPosEngine.configureTerminal(profile)
                val cardRes = SoftPosEngine.injectCardKey(
                    CardKeyInjection.Pbkdf2Passphrase(
                        keyId = cleanKey,
                        passphraseUtf8 = secretCopy,
                    ),
                )
                // PIN injection runs only when a TPK was supplied; without one, pinRes and pinKcv
                // are null and the summary reports below-CVM / CDCVM.
                val pinRes = tpkBytes?.let {
                    SoftPosEngine.injectPinKey(PinKeyInjection.ClearTpk(it))
                }
                val pinKcv = pinRes?.kcvHex
                val pinNotes = if (pinKcv == null) "Below-CVM / CDCVM (no TPK)" else "PIN KCV=$pinKcv"
                // Unlike the validation-only result, the key ID and scheme reported here come from
                // the engine's injection result.
                TmsPrepResult(
                    profileType = TmsProfileType.TEASY_PARTNER,
                    terminalId = cleanTid,
                    merchantId = cleanMid,
                    cardKeyId = cardRes.keyId,
                    cardKeyScheme = cardRes.scheme,
                    pinKeyKcv = pinKcv,
                    summary = "Teasy PBKDF2 ready for TID=$cleanTid ($pinNotes)",
                )
            } catch (t: Throwable) {
                // Any failure after the initial clear rolls the engine back to no keys;
                // runCatching stops a failing clearKeys from hiding the original throwable, which
                // is rethrown.
                runCatching { SoftPosEngine.clearKeys() }
                throw t
            }
        } finally {
            // Runs on every exit, including the validation-only return and thrown exceptions.
            secretCopy.fill(0)
            tpkBytes?.fill(0)
        }
    }

    /** POST /partner/api/echo — AES-GCM encrypted `{ nonce }` envelope; verifies the nonce round trip. */
    fun echo(baseUrl: String, apiKey: String, partnerSecretUtf8: ByteArray): TeasyEchoResult {
        val cleanKey = apiKey.trim()
        require(cleanKey.isNotEmpty()) { "Teasy Partner API Key is required" }
        val url = resolveEndpoint(baseUrl, "/partner/api/echo")
        // Each of the 16 random bytes becomes two lowercase hex digits, giving a 32-character
        // nonce that the host must return exactly.
        val nonceBytes = ByteArray(16).also { random.nextBytes(it) }
        val nonce = nonceBytes.joinToString("") { "%02x".format(Locale.ROOT, it) }
        val innerJson = JSONObject().put("nonce", nonce).toString()
        // With a 32-character nonce, the inner JSON is 44 UTF-8 bytes, so data is Base64 of 16 +
        // 12 + 44 + 16 = 88 bytes, which is 120 characters. The caller's secret array is not
        // zeroed here.
        val data = encryptEnvelopeData(innerJson, partnerSecretUtf8)
        val envelopeJson = JSONObject().apply {
            put("apiKey", cleanKey)
            put("data", data)
        }.toString()

        // postJson already throws for non-2xx codes and transport failures, so only 2xx bodies
        // reach the parsing below.
        val (httpCode, respBody) = postJson(url, envelopeJson, TeasyCall.ECHO)
        // A 2xx body that is not a JSON object, such as an HTML portal page, is reported as
        // BAD_RESPONSE.
        val root = parseJsonObject(respBody)
            ?: throw TeasyApiException(
                httpCode = httpCode,
                apiErrorCode = "BAD_RESPONSE",
                serverMessage = null,
                category = TeasyErrorCategory.UNKNOWN,
                userMessage = UNEXPECTED_TEASY_RESPONSE,
            )
        val status = root.str("status")
        val returnedNonce = root.str("nonce")
        // A blank serverTime is reported as null rather than an empty string.
        val serverTime = root.str("serverTime").takeIf { it.isNotBlank() }
        // Both checks must pass: status "ok" in any letter case, and an exact match with the nonce
        // sent in this call; otherwise the call fails as ECHO_MISMATCH with the status as serverMessage.
        if (!status.equals("ok", ignoreCase = true) || returnedNonce != nonce) {
            throw TeasyApiException(
                httpCode = httpCode,
                apiErrorCode = "ECHO_MISMATCH",
                serverMessage = status.takeIf { it.isNotBlank() },
                category = TeasyErrorCategory.UNKNOWN,
                userMessage = "Teasy switch echo failed verification (nonce or status mismatch).",
            )
        }
        return TeasyEchoResult(
            ok = true,
            nonce = returnedNonce,
            serverTime = serverTime,
        )
    }

    /** POST /partner/api/transaction — wire-minimal `{ apiKey, data }`; `data` is the payload's card ciphertext as-is. */
    fun submitTransaction(
        baseUrl: String,
        apiKey: String,
        payload: EncryptedTransactionPayload,
    ): TmsTransactionResult {
        val cleanKey = apiKey.trim()
        // Unlike the other calls, a blank key raises TeasyApiException in category NOT_SENT rather
        // than IllegalArgumentException, telling callers that nothing reached the host.
        if (cleanKey.isEmpty()) {
            throw TeasyApiException(
                httpCode = null,
                apiErrorCode = "MISSING_API_KEY",
                serverMessage = null,
                category = TeasyErrorCategory.NOT_SENT,
                userMessage = "Teasy Partner API key is missing, so nothing was sent.",
            )
        }
        val url = resolveEndpoint(baseUrl, "/partner/api/transaction")
        val envelopeJson = JSONObject().apply {
            put("apiKey", cleanKey)
            // The engine's card ciphertext is forwarded as-is; encryptEnvelopeData is not applied,
            // and no TID, amount or RRN is added in clear.
            put("data", payload.encryptedCardData.ciphertextBase64)
        }.toString()

        // PURCHASE reads with purchaseReadTimeoutMs (60 s by default) instead of httpTimeoutMs.
        val (httpCode, respBody) = postJson(url, envelopeJson, TeasyCall.PURCHASE)
        // A 2xx body that is not JSON gives outcome unknown rather than a decline, because the
        // host may already have processed the purchase.
        val root = parseJsonObject(respBody)
            ?: throw outcomeUnknown("NON_JSON", httpCode)

        // Lowercased with Locale.ROOT, so the comparisons below ignore case and do not depend on
        // the device locale.
        val txnStatus = root.str("status").lowercase(Locale.ROOT)
        // A host-reported pending state is not a final answer, so it is surfaced as outcome
        // unknown with apiErrorCode HOST_PENDING.
        if (txnStatus == "pending") {
            throw outcomeUnknown("HOST_PENDING", httpCode)
        }
        // The camelCase key is read first, and the snake_case key only when that is blank.
        val rawRc = root.str("responseCode").ifBlank { root.str("response_code") }
        val normalizedRc = IsoResponseCodes.normalize(rawRc)
        // Codes that IsoResponseCodes.isApprovalVariant accepts are not settled here; each one
        // raises outcome unknown with apiErrorCode "RC_" plus the code.
        if (normalizedRc != null && IsoResponseCodes.isApprovalVariant(normalizedRc)) {
            throw outcomeUnknown("RC_$normalizedRc", httpCode)
        }

        // Fail closed on RC / status mismatch (never treat HTTP 200 ambiguity as approval).
        val approved = when {
            // RC "00" counts as approved unless the status says declined or error; e.g. RC "00"
            // with status "" or "approved" gives approved = true.
            normalizedRc == "00" -> {
                if (txnStatus == "declined" || txnStatus == "error") {
                    throw outcomeUnknown("RC_STATUS_MISMATCH", httpCode)
                }
                true
            }
            // Any other normalized code is a decline unless the status claims approval; e.g. RC
            // "05" with "declined" gives approved = false, while RC "05" with "approved" throws
            // RC_STATUS_MISMATCH.
            normalizedRc != null -> {
                if (txnStatus == "approved") {
                    throw outcomeUnknown("RC_STATUS_MISMATCH", httpCode)
                }
                false
            }
            else -> {
                // Without a usable code, only an explicit "declined" status is accepted as a
                // decline; "approved", "error" or an empty status all become NO_RESPONSE_CODE.
                if (txnStatus != "declined") {
                    throw outcomeUnknown("NO_RESPONSE_CODE", httpCode)
                }
                false
            }
        }

        // normalizedRc is null only on the code-less decline path, and there the result reports
        // "96".
        val responseCode = normalizedRc ?: "96"
        val authCode = root.str("authCode").ifBlank { root.str("auth_code") }.takeIf { it.isNotBlank() }
        // The host's RRN takes precedence, falling back to the payload's RRN; the STAN always
        // comes from the payload.
        val rrn = root.str("rrn").ifBlank { payload.rrn }
        val leg = root.str("leg").takeIf { it.isNotBlank() }
        // The text falls back from description to message to the IsoResponseCodes title for the
        // final response code.
        val description = root.str("description")
            .ifBlank { root.str("message") }
            .ifBlank { IsoResponseCodes.describe(responseCode).title }

        // The host's leg value is carried in switchLeg and repeated in rawSummary, shown as
        // "-" when absent.
        return TmsTransactionResult(
            approved = approved,
            responseCode = responseCode,
            approvalCode = authCode,
            rrn = rrn,
            stan = payload.stan,
            message = description,
            switchLeg = leg,
            rawSummary = "Teasy RC=$responseCode · RRN=$rrn · Leg=${leg ?: "-"} · $description",
        )
    }

    /**
     * POST /partner/api/status — encrypted `{ tid, rrn }`; returns the transaction state reported by Teasy.
     */
    fun queryTransactionStatus(
        baseUrl: String,
        apiKey: String,
        partnerSecretUtf8: ByteArray,
        terminalId: String,
        rrn: String,
    ): TeasyStatusResult {
        val cleanKey = apiKey.trim()
        // A blank key throws IllegalArgumentException here, not the NOT_SENT TeasyApiException
        // used by submitTransaction.
        require(cleanKey.isNotEmpty()) { "Teasy Partner API Key is required" }
        val url = resolveEndpoint(baseUrl, "/partner/api/status")
        // TID and RRN are trimmed before encryption; the caller's secret array is left unchanged.
        val innerJson = JSONObject().apply {
            put("tid", terminalId.trim())
            put("rrn", rrn.trim())
        }.toString()
        val data = encryptEnvelopeData(innerJson, partnerSecretUtf8)
        val envelopeJson = JSONObject().apply {
            put("apiKey", cleanKey)
            put("data", data)
        }.toString()

        // STATUS uses httpTimeoutMs for both connect and read; an HTTP 404 here maps to "no
        // attempt found".
        val (httpCode, respBody) = postJson(url, envelopeJson, TeasyCall.STATUS)
        val root = parseJsonObject(respBody)
            ?: throw TeasyApiException(
                httpCode = httpCode,
                apiErrorCode = "BAD_RESPONSE",
                serverMessage = null,
                category = TeasyErrorCategory.UNKNOWN,
                userMessage = UNEXPECTED_TEASY_RESPONSE,
            )

        // A blank status is reported as "pending", so a response without a status is not read as
        // final.
        val status = root.str("status").ifBlank { "pending" }
        val rawRc = root.str("responseCode").ifBlank { root.str("response_code") }
        // responseCode stays null when normalize gives null; it is not defaulted as in
        // submitTransaction.
        val responseCode = IsoResponseCodes.normalize(rawRc)
        val description = root.str("description").ifBlank { status }
        // The RRN falls back to the trimmed request RRN, and the terminal is read from terminalId
        // and then tid, becoming null when both are blank.
        val returnedRrn = root.str("rrn").ifBlank { rrn.trim() }
        val terminal = root.str("terminalId").ifBlank { root.str("tid") }.takeIf { it.isNotBlank() }
        val leg = root.str("leg").takeIf { it.isNotBlank() }
        val authCode = root.str("authCode").ifBlank { root.str("auth_code") }.takeIf { it.isNotBlank() }
        // Either a true "reversed" flag or a status of "reversed" in any case marks the
        // transaction reversed; optBoolean falls back to false when the key is absent.
        val reversed = root.optBoolean("reversed", false) ||
            status.equals("reversed", ignoreCase = true)

        return TeasyStatusResult(
            status = status,
            responseCode = responseCode,
            description = description,
            rrn = returnedRrn,
            terminalId = terminal,
            leg = leg,
            authCode = authCode,
            reversed = reversed,
        )
    }

    /**
     * POST /partner/api/reversal — encrypted `{ tid, rrn, reason }`.
     */
    fun reverseTransaction(
        baseUrl: String,
        apiKey: String,
        partnerSecretUtf8: ByteArray,
        terminalId: String,
        rrn: String,
        reason: String = "MERCHANT_VOID",
    ): TeasyReversalResult {
        val cleanKey = apiKey.trim()
        require(cleanKey.isNotEmpty()) { "Teasy Partner API Key is required" }
        val url = resolveEndpoint(baseUrl, "/partner/api/reversal")
        // A blank reason is replaced by "MERCHANT_VOID", the same value as the parameter default.
        val cleanReason = reason.trim().ifBlank { "MERCHANT_VOID" }
        val innerJson = JSONObject().apply {
            put("tid", terminalId.trim())
            put("rrn", rrn.trim())
            put("reason", cleanReason)
        }.toString()
        val data = encryptEnvelopeData(innerJson, partnerSecretUtf8)
        val envelopeJson = JSONObject().apply {
            put("apiKey", cleanKey)
            put("data", data)
        }.toString()

        // A REVERSAL that fails after sending is reported as a network error, not outcome unknown,
        // and its message points to a status check.
        val (httpCode, respBody) = postJson(url, envelopeJson, TeasyCall.REVERSAL)
        val root = parseJsonObject(respBody)
            ?: throw TeasyApiException(
                httpCode = httpCode,
                apiErrorCode = "BAD_RESPONSE",
                serverMessage = null,
                category = TeasyErrorCategory.UNKNOWN,
                userMessage = UNEXPECTED_TEASY_RESPONSE,
            )

        // Missing fields default exactly as in queryTransactionStatus.
        val status = root.str("status").ifBlank { "pending" }
        val rawRc = root.str("responseCode").ifBlank { root.str("response_code") }
        val responseCode = IsoResponseCodes.normalize(rawRc)
        val description = root.str("description").ifBlank { status }
        val returnedRrn = root.str("rrn").ifBlank { rrn.trim() }
        val terminal = root.str("terminalId").ifBlank { root.str("tid") }.takeIf { it.isNotBlank() }
        val leg = root.str("leg").takeIf { it.isNotBlank() }
        // An explicit flag overrides the status text, so status "reversed" with "reversed": false
        // yields false; the status decides only when the helper returns neither true nor false.
        val flagReversed = root.explicitBoolean("reversed")
        val reversed = when {
            flagReversed == true -> true
            flagReversed == false -> false
            else -> status.equals("reversed", ignoreCase = true)
        }

        return TeasyReversalResult(
            reversed = reversed,
            status = status,
            responseCode = responseCode,
            description = description,
            rrn = returnedRrn,
            terminalId = terminal,
            leg = leg,
        )
    }

    /**
     * Encrypts [plaintextJson] into Base64(salt16 ‖ iv12 ‖ ciphertext+tag16) using a key derived from
     * [partnerSecretUtf8]. Intermediate key material and the decoded PBE password chars
     * are zeroized after use.
     */
    internal fun encryptEnvelopeData(plaintextJson: String, partnerSecretUtf8: ByteArray): String {
        // An empty secret is rejected before any random bytes are drawn or any key is derived.
        require(partnerSecretUtf8.isNotEmpty()) { "Teasy Partner Secret must not be empty" }
        // A fresh salt and IV are drawn per call; both travel in the output so the receiver can
        // rederive the key and decrypt.
        val salt = ByteArray(PBKDF2_SALT_BYTES).also { random.nextBytes(it) }
        val iv = ByteArray(GCM_IV_BYTES).also { random.nextBytes(it) }
        val ptBytes = plaintextJson.toByteArray(Charsets.UTF_8)
        var charBuffer: CharBuffer? = null
        var pbePassword: CharArray? = null
        var derivedKey: ByteArray? = null
        var spec: PBEKeySpec? = null
        return try {
            // REPORT makes invalid UTF-8 in the secret throw a CharacterCodingException instead of
            // substituting replacement characters, which would silently derive a different key.
            val decoder = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val decoded = decoder.decode(ByteBuffer.wrap(partnerSecretUtf8))
            charBuffer = decoded
            // Copied into an exact-length CharArray because PBEKeySpec takes chars; both this
            // array and the decoder's buffer are wiped in finally.
            val chars = CharArray(decoded.remaining()).also { decoded.get(it) }
            pbePassword = chars
            // 65,536 iterations of PBKDF2-HMAC-SHA256 yield a 256-bit AES key that differs on
            // every call because the salt changes.
            spec = PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, AES_KEY_BITS)
            val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            derivedKey = factory.generateSecret(spec!!).encoded
            // GCM with a 128-bit tag: doFinal returns the ciphertext with the 16-byte tag
            // appended, so the output is 28 header bytes plus the plaintext length plus 16.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    SecretKeySpec(derivedKey, "AES"),
                    GCMParameterSpec(GCM_TAG_BITS, iv),
                )
            }
            val ciphertextWithTag = cipher.doFinal(ptBytes)
            Base64.getEncoder().encodeToString(salt + iv + ciphertextWithTag)
        } finally {
            // Runs on success and on failure; the null checks cover failures before each value
            // existed, and salt and iv are zeroed only after the Base64 string was built from
            // them.
            spec?.clearPassword()
            pbePassword?.fill('\u0000')
            // Only an array-backed buffer can be wiped this way; a buffer without an accessible
            // array is skipped.
            charBuffer?.let {
                if (it.hasArray()) {
                    it.array().fill('\u0000')
                }
            }
            derivedKey?.fill(0)
            ptBytes.fill(0)
            salt.fill(0)
            iv.fill(0)
        }
    }

    /**
     * Trims the configured base and drops trailing slashes before appending path, so a base ending
     * in "/v1/" gives "…/v1/partner/api/echo".
     */
    private fun resolveEndpoint(configured: String, path: String): String {
        val base = configured.trim().trimEnd('/')
        // URI.create throws on malformed syntax; that is caught and reported as INVALID_URL in
        // category NOT_SENT.
        val uri = runCatching { URI.create(base) }.getOrNull() ?: throw TeasyApiException(
            httpCode = null,
            apiErrorCode = "INVALID_URL",
            serverMessage = null,
            category = TeasyErrorCategory.NOT_SENT,
            userMessage = "Teasy switch URL is invalid, so nothing was sent.",
        )
        val host = uri.host.orEmpty()
        val localHttp = uri.scheme == "http" && when (host) {
            "localhost", "127.0.0.1" -> BuildConfig.DEBUG
            "10.0.2.2" -> runningOnEmulator()
            else -> false
        }
        // Any other scheme, and any URI without a host even under https, is refused before a
        // connection is opened.
        if ((uri.scheme != "https" || host.isEmpty()) && !localHttp) {
            throw TeasyApiException(
                httpCode = null,
                apiErrorCode = "INSECURE_URL",
                serverMessage = null,
                category = TeasyErrorCategory.NOT_SENT,
                userMessage = "Teasy Partner API requires https:// outside localhost sandbox, so nothing was sent.",
            )
        }
        return base + path
    }

    private fun runningOnEmulator(): Boolean = runCatching {
        val fp = Build.FINGERPRINT.orEmpty()
        val model = Build.MODEL.orEmpty()
        val hardware = Build.HARDWARE.orEmpty()
        fp.startsWith("generic") ||
            fp.contains("emulator", ignoreCase = true) ||
            model.contains("Emulator") ||
            model.contains("sdk_gphone") ||
            model.contains("Android SDK built for") ||
            hardware == "goldfish" ||
            hardware == "ranchu"
    }.getOrDefault(false)

    /**
     * Returns the status code and body only for 2xx; every other outcome leaves as
     * TeasyApiException.
     */
    private fun postJson(url: String, jsonBody: String, call: TeasyCall): Pair<Int, String> {
        val payloadBytes = jsonBody.toByteArray(Charsets.UTF_8)
        var sent = false
        var conn: HttpURLConnection? = null
        return try {
            conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = httpTimeoutMs
                // Only PURCHASE waits purchaseReadTimeoutMs for a reply; the connect timeout is
                // httpTimeoutMs for every call.
                readTimeout = when (call) {
                    TeasyCall.PURCHASE -> purchaseReadTimeoutMs
                    else -> httpTimeoutMs
                }
                doOutput = true
                // Redirects are not followed, so a 3xx reaches buildHttpException as an unexpected
                // response instead of the body being resent elsewhere.
                instanceFollowRedirects = false
                // Fixed-length streaming sends a Content-Length header for exactly
                // payloadBytes.size bytes.
                setFixedLengthStreamingMode(payloadBytes.size)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
            }
            conn.connect()
            // sent turns true as soon as the output stream opens, before the write; from then on a
            // failure counts as possibly delivered, which for PURCHASE means outcome unknown.
            conn.outputStream.use {
                sent = true
                it.write(payloadBytes)
            }

            val code = conn.responseCode
            // Non-2xx bodies are read from errorStream so the host's JSON error detail can still
            // feed buildHttpException.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = readBoundedResponseBody(stream)

            if (code !in 200..299) {
                // Only an integer Retry-After in seconds is kept; an HTTP-date or any other text
                // becomes null.
                throw buildHttpException(
                    httpCode = code,
                    body = body,
                    call = call,
                    retryAfterSeconds = conn.getHeaderField("Retry-After")?.trim()?.toIntOrNull(),
                )
            }
            code to body
        } catch (e: TeasyApiException) {
            // Rethrown unchanged so the catches below never recast errors already built by
            // buildHttpException.
            throw e
        } catch (e: IOException) {
            // I/O failures, and runtime ones such as a bad URL from URI.create, become transport
            // failures classified by whether the body may have been sent.
            throw transportFailure(call, sent, e)
        } catch (e: RuntimeException) {
            throw transportFailure(call, sent, e)
        } finally {
            // Runs on every exit; with "Connection: close" set, no connection is kept for reuse.
            conn?.disconnect()
        }
    }

    /**
     * If the body was never sent, the error is NETWORK_UNAVAILABLE with apiErrorCode CONNECT_TIMEOUT or
     * OFFLINE; otherwise the result depends on the call type.
     */
    private fun transportFailure(call: TeasyCall, sent: Boolean, cause: Exception): TeasyApiException {
        // Only SocketTimeoutException counts as a timeout; e.g. a read timeout on STATUS after the
        // body was written gives apiErrorCode TIMEOUT and category HOST_TIMEOUT.
        val timedOut = cause is SocketTimeoutException
        if (!sent) {
            return TeasyApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "CONNECT_TIMEOUT" else "OFFLINE",
                serverMessage = null,
                category = TeasyErrorCategory.NETWORK_UNAVAILABLE,
                userMessage = when (call) {
                    TeasyCall.PURCHASE ->
                        "Could not reach Teasy switch, so nothing was sent and nothing was charged. " +
                            "Check network connectivity, then try again."
                    TeasyCall.ECHO -> "Could not reach Teasy switch for echo verification. Check network connectivity."
                    TeasyCall.STATUS -> "Could not reach Teasy switch to check transaction status. Check connectivity and try again."
                    TeasyCall.REVERSAL -> "Could not reach Teasy switch to submit reversal. Check connectivity and try again."
                },
                cause = cause,
            )
        }
        return when (call) {
            // A purchase whose body was sent may have been processed, so it is reported as outcome
            // unknown and not as a plain network failure.
            TeasyCall.PURCHASE -> outcomeUnknown(
                reason = if (timedOut) "TIMEOUT" else "NETWORK_IO",
                cause = cause,
            )
            TeasyCall.ECHO -> TeasyApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "TIMEOUT" else "NETWORK_IO",
                serverMessage = null,
                category = if (timedOut) TeasyErrorCategory.HOST_TIMEOUT else TeasyErrorCategory.NETWORK_UNAVAILABLE,
                userMessage = "Teasy switch echo failed over the network. Verify connectivity and try again.",
                cause = cause,
            )
            TeasyCall.STATUS -> TeasyApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "TIMEOUT" else "NETWORK_IO",
                serverMessage = null,
                category = if (timedOut) TeasyErrorCategory.HOST_TIMEOUT else TeasyErrorCategory.NETWORK_UNAVAILABLE,
                userMessage = "Status check with Teasy timed out or dropped. Try Check Status (TSQ) again.",
                cause = cause,
            )
            TeasyCall.REVERSAL -> TeasyApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "TIMEOUT" else "NETWORK_IO",
                serverMessage = null,
                category = if (timedOut) TeasyErrorCategory.HOST_TIMEOUT else TeasyErrorCategory.NETWORK_UNAVAILABLE,
                userMessage = "Reversal confirmation did not arrive from Teasy. Check Status (TSQ) or retry reversal safely.",
                cause = cause,
            )
        }
    }

    /**
     * Every outcome-unknown path shares category OUTCOME_UNKNOWN and the do-not-retry message;
     * reason becomes the apiErrorCode for diagnostics.
     */
    private fun outcomeUnknown(
        reason: String,
        httpCode: Int? = null,
        cause: Throwable? = null,
    ): TeasyApiException = TeasyApiException(
        httpCode = httpCode,
        apiErrorCode = reason,
        serverMessage = null,
        category = TeasyErrorCategory.OUTCOME_UNKNOWN,
        userMessage = OUTCOME_UNKNOWN_MESSAGE,
        cause = cause,
    )

    private fun buildHttpException(
        httpCode: Int,
        body: String,
        call: TeasyCall,
        retryAfterSeconds: Int?,
    ): TeasyApiException {
        // The error body is parsed best-effort; a non-JSON body yields an empty status, a null leg
        // and no detail.
        val json = parseJsonObject(body)
        val txnStatus = json?.let { it.str("status") }?.lowercase(Locale.ROOT).orEmpty()
        val leg = json?.let { it.str("leg") }
        val rawDetail = json?.let { it.str("description").ifBlank { it.str("message") } }
        // Each run of CR, LF or tab becomes one space, then the text is trimmed and cut to 140
        // characters before being used as the message suffix.
        val detail = rawDetail
            ?.replace(Regex("[\\r\\n\\t]+"), " ")
            ?.trim()
            ?.take(140)
            ?.takeIf { it.isNotBlank() }
        val suffix = detail?.let { " ($it)" }.orEmpty()

        // Order matters: specific codes are matched for all calls first, then any other non-2xx on
        // PURCHASE becomes outcome unknown, and only then do the generic mappings apply. E.g. HTTP
        // 500 on PURCHASE gives outcome unknown, while on STATUS it gives HOST_UNAVAILABLE.
        val (category, userMessage) = when {
            httpCode == 400 || httpCode == 422 -> TeasyErrorCategory.VALIDATION_ERROR to
                "Teasy rejected the request format (HTTP $httpCode)$suffix."
            httpCode == 401 -> TeasyErrorCategory.AUTH_ERROR to
                "Teasy rejected the API key or encrypted envelope (HTTP 401)$suffix."
            httpCode == 403 -> TeasyErrorCategory.TERMINAL_BLOCKED to
                "Teasy denied terminal/IP access for this API key (HTTP 403)$suffix."
            httpCode == 404 -> TeasyErrorCategory.TERMINAL_NOT_FOUND to when (call) {
                TeasyCall.ECHO -> "Teasy switch /partner/api/echo returned HTTP 404$suffix."
                TeasyCall.STATUS -> "No attempt found on Teasy for this terminal/RRN (HTTP 404)$suffix."
                else -> "Terminal ID was not found on Teasy switch (HTTP 404)$suffix."
            }
            // A 409 on a purchase is outcome unknown only when the body says status pending;
            // otherwise it is treated as a terminal or RRN conflict.
            httpCode == 409 -> if (call == TeasyCall.PURCHASE && txnStatus == "pending") {
                TeasyErrorCategory.OUTCOME_UNKNOWN to OUTCOME_UNKNOWN_MESSAGE
            } else {
                TeasyErrorCategory.TERMINAL_BLOCKED to
                    "Teasy conflict: terminal inactive, unmapped scheme, or duplicate RRN (HTTP 409)$suffix."
            }
            // With Retry-After 30 the message reads "… (HTTP 429), retry after 30s. Nothing was
            // sent."; without a usable header the retry clause is omitted.
            httpCode == 429 -> TeasyErrorCategory.RATE_LIMITED to
                "Teasy rate limit exceeded (HTTP 429)${retryAfterSeconds?.let { ", retry after ${it}s" }.orEmpty()}. Nothing was sent."
            // A 503 on a purchase counts as not sent only when the body is JSON with status error
            // and no leg; any other purchase 503 is outcome unknown.
            httpCode == 503 -> when {
                call == TeasyCall.PURCHASE && json != null && txnStatus == "error" && leg.isNullOrBlank() ->
                    TeasyErrorCategory.HOST_UNAVAILABLE to
                        "Teasy partner API is busy or temporarily disabled (HTTP 503)$suffix. Nothing was sent."
                call == TeasyCall.PURCHASE ->
                    TeasyErrorCategory.OUTCOME_UNKNOWN to OUTCOME_UNKNOWN_MESSAGE
                else ->
                    TeasyErrorCategory.HOST_UNAVAILABLE to
                        "Teasy switch is temporarily unavailable (HTTP 503)$suffix."
            }
            call == TeasyCall.PURCHASE -> TeasyErrorCategory.OUTCOME_UNKNOWN to OUTCOME_UNKNOWN_MESSAGE
            httpCode == 408 || httpCode == 504 -> TeasyErrorCategory.HOST_TIMEOUT to
                "Teasy switch timed out (HTTP $httpCode)$suffix."
            httpCode in 500..599 -> TeasyErrorCategory.HOST_UNAVAILABLE to
                "Teasy switch is temporarily unavailable (HTTP $httpCode)$suffix."
            // 3xx codes arrive here because redirects are not followed.
            httpCode in 300..399 -> TeasyErrorCategory.UNKNOWN to
                UNEXPECTED_TEASY_RESPONSE
            else -> TeasyErrorCategory.UNKNOWN to
                "Teasy returned HTTP $httpCode$suffix."
        }

        // The body's status, when present, becomes the apiErrorCode; retryAfterSeconds is passed
        // through for every code, not only 429.
        return TeasyApiException(
            httpCode = httpCode,
            apiErrorCode = txnStatus.takeIf { it.isNotBlank() },
            serverMessage = detail,
            category = category,
            userMessage = userMessage,
            retryAfterSeconds = retryAfterSeconds,
        )
    }

    /**
     * Any parse failure, including an empty or non-object body, gives null.
     */
    private fun parseJsonObject(text: String): JSONObject? =
        runCatching { JSONObject(text) }.getOrNull()

    /**
     * Selects the read timeout, the message wording and how strictly a failure is classified.
     */
    private enum class TeasyCall { ECHO, PURCHASE, STATUS, REVERSAL }

    companion object {
        /**
         * The host rederives the key from the secret and the embedded salt, so iteration count and
         * key size have to agree with it; the salt and IV lengths fix their offsets at bytes 0–15
         * and 16–27 of the envelope.
         */
        private const val PBKDF2_ITERATIONS = 65_536
        private const val PBKDF2_SALT_BYTES = 16
        private const val AES_KEY_BITS = 256
        private const val GCM_IV_BYTES = 12
        private const val GCM_TAG_BITS = 128

        private const val UNEXPECTED_TEASY_RESPONSE =
            "The host did not answer as expected (check connectivity or captive portal)."

        /**
         * Shared by every outcome-unknown error: an ambiguous host answer, a lost connection after
         * sending, or an unclassified error status on a purchase.
         */
        private const val OUTCOME_UNKNOWN_MESSAGE =
            "Payment status unknown — do not retry. " +
                "Check Teasy status (TSQ) using the RRN before charging again."
    }
}
