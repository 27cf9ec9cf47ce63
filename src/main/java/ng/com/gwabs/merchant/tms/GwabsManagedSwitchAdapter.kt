/*
 * Talks to a payment switch over HTTPS using JSON calls authorized with a bearer token. It fetches
 * a terminal bootstrap profile and loads it and its keys into SoftPosEngine, submits card
 * authorizations and reversals, and files relocation requests. Every public call builds a JSON
 * body and sends it through requestJson, which requires HTTPS, sets timeouts and caps the reply
 * size. The reply is then mapped with org.json opt getters, so missing fields fall back to
 * defaults or to values taken from the request. Only bootstrapAndInject touches SoftPosEngine;
 * failures surface as ManagedSwitchApiException, whose uncertain flag marks authorizations
 * that may have reached the switch.
 */
package ng.com.gwabs.merchant.tms

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale

import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.softpos.sdk.CardKeyInjection
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.PinKeyInjection
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalProfile

import org.json.JSONObject

/**
 * Upper bound on reply bytes read by readBoundedResponseBody, 65,536 bytes; anything past it is never
 * read.
 */
private const val RESPONSE_MAX_BYTES = 64 * 1024
/**
 * Connect timeout shared by every call; read timeouts are chosen per call.
 */
private const val CONNECT_TIMEOUT_MS = 15_000
private const val READ_TIMEOUT_MS = 30_000
/**
 * Authorization gets the longest read wait of all calls, because a timeout after the body is sent
 * leaves the result unknown.
 */
private const val AUTHORIZE_READ_TIMEOUT_MS = 40_000

/**
 * Stateless: each call opens, uses and disconnects its own connection, so one instance can serve
 * calls from several threads.
 */
class GwabsManagedSwitchAdapter {

    fun bootstrapAndInject(
        baseUrl: String,
        sessionToken: String,
    ): ManagedTerminalBootstrapResult {
        // The session token doubles as the bearer credential; bootstrap has no body and uses a 25
        // second read timeout.
        val raw = requestJson(
            method = "GET",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/terminal-bootstrap",
            bearerToken = sessionToken,
            jsonBody = null,
            readTimeoutMs = 25_000,
        )
        val result = parseBootstrapResponse(raw)
        // A profile without a terminal or merchant id is rejected before anything reaches the
        // engine, preferring the switch's own message when it sent one.
        if (result.internalTid.isBlank() || result.merchantId.isBlank()) {
            throw ManagedSwitchApiException(
                httpCode = null,
                code = "INVALID_BOOTSTRAP",
                userMessage = result.message.ifBlank { "Terminal bootstrap returned an incomplete profile." },
            )
        }
        // The terminal is configured before any key is injected. An MCC that isn't an integer in
        // 1..9999 falls back to 5999: "5411" gives 5411, while "abc" and "0" both give 5999.
        SoftPosEngine.configureTerminal(
            TerminalProfile(
                terminalId = result.internalTid,
                merchantId = result.merchantId,
                merchantName = result.merchantName,
                merchantCategoryCode = result.mcc.toIntOrNull()?.takeIf { it in 1..9999 } ?: 5999,
                countryCode = 566,
                currencyCode = result.currencyCode,
            ),
        )
        // The card key is injected only when both the SPKI and its key id are present; if either
        // is blank, this step is skipped without error.
        if (result.cardPublicKeySpkiB64.isNotBlank() && result.cardEncryptionKeyId.isNotBlank()) {
            SoftPosEngine.injectCardKey(
                CardKeyInjection.RsaPublicKey(
                    keyId = result.cardEncryptionKeyId,
                    publicKeySpkiDer = Base64.getDecoder().decode(result.cardPublicKeySpkiB64),
                    includeTransactionFieldsInEnvelope = false,
                ),
            )
        }
        // A DUKPT initial key takes precedence; a clear TPK is only injected in debug builds.
        val ikHex = result.pinDukptInitialKeyHex
        // Both DUKPT values are null rather than blank when absent, because parseBootstrapResponse
        // maps blank to null.
        val ikidHex = result.pinDukptInitialKeyIdHex
        if (!ikHex.isNullOrBlank() && !ikidHex.isNullOrBlank()) {
            val ik = HexUtil.decode(ikHex)
            val ikid = HexUtil.decode(ikidHex)
            // The decoded key arrays are zeroed in finally, so this heap copy is wiped even if
            // injection throws.
            try {
                SoftPosEngine.injectPinKey(
                    PinKeyInjection.AesDukpt(initialKey = ik, initialKeyId = ikid),
                )
            } finally {
                ik.fill(0)
                ikid.fill(0)
            }
            // Returning here means a DUKPT key always wins: the clear TPK branch below is never
            // reached once DUKPT was injected, even in a debug build.
            return result
        }
        // In release builds no PIN key is injected when DUKPT fields are missing, even if a
        // transport key was sent.
        if (BuildConfig.DEBUG && result.pinTransportKeyHex.isNotBlank()) {
            val tpk = HexUtil.decode(result.pinTransportKeyHex)
            try {
                SoftPosEngine.injectPinKey(PinKeyInjection.ClearTpk(tpk))
            } finally {
                // Zeroed in finally for the same reason as the DUKPT arrays.
                tpk.fill(0)
            }
        }
        return result
    }

    /**
     * Maps the reply field by field with opt getters, so missing keys never throw. Only malformed
     * JSON makes JSONObject throw. Strings are trimmed, and blank values become either a default
     * or null, as each field requires.
     */
    internal fun parseBootstrapResponse(raw: String): ManagedTerminalBootstrapResult {
        val json = JSONObject(raw)
        return ManagedTerminalBootstrapResult(
            internalTid = json.optString("internalTid").trim(),
            logicalSerial = json.optString("logicalSerial").trim(),
            preferredConnectorId = json.optString("preferredConnectorId").trim(),
            processorTid = json.optString("processorTid").trim().ifBlank { null },
            transactionMode = json.optString("transactionMode").trim().ifBlank { "CONTACTLESS_PURCHASE" },
            keyExchangeStatus = json.optString("keyExchangeStatus").trim().ifBlank { "PENDING" },
            ready = json.optBoolean("ready", false),
            merchantId = json.optString("merchantId").trim(),
            merchantName = json.optString("merchantName").trim().ifBlank { "GWABS MERCHANT" },
            mcc = json.optString("mcc").trim().ifBlank { "5999" },
            currencyCode = json.optString("currencyCode").trim().ifBlank { "566" },
            cardEncryptionKeyId = json.optString("cardEncryptionKeyId").trim(),
            cardPublicKeySpkiB64 = json.optString("cardPublicKeySpkiB64").trim(),
            pinTransportKeyHex = json.optString("pinTransportKeyHex").trim(),
            message = json.optString("message").trim(),
            pinKeyScheme = json.optString("pinKeyScheme").trim().ifBlank { "AES_DUKPT" },
            pinDukptInitialKeyHex = json.optString("pinDukptInitialKeyHex").trim().takeIf { it.isNotBlank() },
            pinDukptInitialKeyIdHex = json.optString("pinDukptInitialKeyIdHex").trim().takeIf { it.isNotBlank() },
            geofenceEnabled = json.optBoolean("geofenceEnabled", true),
            geofenceEnforceStrict = json.optBoolean("geofenceEnforceStrict", false),
            geofenceRegistered = json.optBoolean("geofenceRegistered", false),
            geofenceRadiusMeters = json.optInt("geofenceRadiusMeters", 70),
            registeredLatitude = if (json.isNull("registeredLatitude") || !json.has("registeredLatitude")) {
                // Missing and explicit JSON null both become null here; a value that is present
                // but not numeric comes back from optDouble as NaN.
                null
            } else {
                json.optDouble("registeredLatitude")
            },
            registeredLongitude = if (json.isNull("registeredLongitude") || !json.has("registeredLongitude")) {
                null
            } else {
                json.optDouble("registeredLongitude")
            },
            registeredAddress = json.optString("registeredAddress").trim().ifBlank { null },
            geoRelocationPending = json.optBoolean("geoRelocationPending", false),
        )
    }

    /**
     * Builds the authorize body without sending it, which lets it be checked on its own. Optional
     * values are added only when present, so absent ones are left out of the JSON rather than sent
     * as null.
     */
    internal fun buildAuthorizeRequestJson(
        payload: EncryptedTransactionPayload,
        accountType: String,
        operatorId: String,
        operatorName: String,
        location: CapturedGeoFix? = null,
        transactionType: String? = null,
    ): JSONObject {
        // The sealed card data is nested as its own object; IV, wrapped key and AAD are included
        // only when the payload carries them.
        val sealed = JSONObject().apply {
            put("scheme", payload.encryptedCardData.scheme)
            put("keyId", payload.encryptedCardData.keyId)
            put("ciphertextBase64", payload.encryptedCardData.ciphertextBase64)
            payload.encryptedCardData.ivBase64?.let { put("ivBase64", it) }
            payload.encryptedCardData.wrappedKeyBase64?.let { put("wrappedKeyBase64", it) }
            payload.encryptedCardData.aad?.let { put("aad", it) }
        }

        val body = JSONObject().apply {
            put("reference", payload.reference)
            put("amountMinor", payload.amountMinor)
            put("accountType", accountType)
            put("stan", payload.stan)
            put("rrn", payload.rrn)
            put("cardScheme", payload.cardScheme)
            put("aid", payload.aid)
            put("maskedPan", payload.maskedPan)
            put("panSequenceNumber", payload.panSequenceNumber)
            put("iccDataHex", payload.iccDataHex)
            // PIN fields are sent only for a PIN transaction. Block, KSN and format are each
            // checked on their own, so a blank KSN is left out while the block is still sent.
            payload.encryptedPinBlock?.let { pb ->
                if (pb.pinBlockHex.isNotBlank()) {
                    put("encryptedPinBlockHex", pb.pinBlockHex)
                }
                pb.ksn?.takeIf { it.isNotBlank() }?.let { put("pinKsn", it) }
                if (pb.format.isNotBlank()) put("pinFormat", pb.format)
            }
            put("operatorId", operatorId)
            put("operatorName", operatorName)
            put("posEntryMode", payload.posEntryMode)
            put("posDataCode", payload.posDataCode)
            // This flag is always sent as true; nothing in this method sets it to false.
            put("cotConfirmed", true)
            // A null or blank transaction type is left out, leaving the switch to decide the type.
            if (!transactionType.isNullOrBlank()) {
                put("transactionType", transactionType)
            }
            put("sealedCardPayload", sealed)
            location?.let { put("location", it.toJson()) }
        }

        return body
    }

    fun authorize(
        baseUrl: String,
        sessionToken: String,
        payload: EncryptedTransactionPayload,
        accountType: String,
        operatorId: String,
        operatorName: String,
        location: CapturedGeoFix? = null,
        transactionType: String? = null,
    ): ManagedCardAuthResult {
        val body = buildAuthorizeRequestJson(
            payload = payload,
            accountType = accountType,
            operatorId = operatorId,
            operatorName = operatorName,
            location = location,
            transactionType = transactionType,
        ).toString()

        val raw = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/card/authorize",
            bearerToken = sessionToken,
            jsonBody = body,
            readTimeoutMs = AUTHORIZE_READ_TIMEOUT_MS,
        )
        val json = JSONObject(raw)
        // Reply fields the switch leaves blank fall back to the request's own values, so RRN,
        // STAN, reference, terminal id and masked PAN always have something. A blank response code
        // becomes "96" and approved defaults to false.
        return ManagedCardAuthResult(
            approved = json.optBoolean("approved", false),
            outcomeUnknown = json.optBoolean("outcomeUnknown", false),
            responseCode = json.optString("responseCode").trim().ifBlank { "96" },
            responseMessage = json.optString("responseMessage").trim().ifBlank { "Host response received" },
            authCode = json.optString("authCode").trim().ifBlank { null },
            rrn = json.optString("rrn").trim().ifBlank { payload.rrn },
            stan = json.optString("stan").trim().ifBlank { payload.stan },
            reference = json.optString("reference").trim().ifBlank { payload.reference },
            internalTid = json.optString("internalTid").trim().ifBlank { payload.terminalId },
            logicalSerial = json.optString("logicalSerial").trim(),
            connectorId = json.optString("connectorId").trim(),
            processorTid = json.optString("processorTid").trim().ifBlank { null },
            maskedPan = json.optString("maskedPan").trim().ifBlank { payload.maskedPan },
            netCreditedMinor = json.optLong("netCreditedMinor", 0L),
            partnerFeeMinor = json.optLong("partnerFeeMinor", 0L),
            transactionType = json.optString("transactionType", "PURCHASE").ifBlank { "PURCHASE" },
            cardAvailableBalanceMinor = if (json.isNull("cardAvailableBalanceMinor") || !json.has("cardAvailableBalanceMinor")) {
                // Balances stay null when the switch omits them, so they can be told apart from a
                // real zero balance.
                null
            } else {
                json.optLong("cardAvailableBalanceMinor")
            },
            cardLedgerBalanceMinor = if (json.isNull("cardLedgerBalanceMinor") || !json.has("cardLedgerBalanceMinor")) {
                null
            } else {
                json.optLong("cardLedgerBalanceMinor")
            },
            geoStatus = json.optString("geoStatus").trim().ifBlank { null },
            geoDistanceMeters = if (json.isNull("geoDistanceMeters") || !json.has("geoDistanceMeters")) {
                null
            } else {
                json.optDouble("geoDistanceMeters")
            },
            geofenceRadiusMeters = if (json.isNull("geofenceRadiusMeters") || !json.has("geofenceRadiusMeters")) {
                null
            } else {
                json.optInt("geofenceRadiusMeters")
            },
        )
    }

    /**
     * Submits a terminal relocation request for GWABS compliance approval and returns a status message.
     */
    fun requestRelocation(
        baseUrl: String,
        sessionToken: String,
        latitude: Double,
        longitude: Double,
        reason: String,
    ): String {
        // Coordinates are sent as JSON numbers and the reason as free text; the reply is used only
        // to pick the status wording.
        val body = JSONObject().apply {
            put("latitude", latitude)
            put("longitude", longitude)
            put("reason", reason)
        }.toString()
        val raw = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/terminal/relocation-request",
            bearerToken = sessionToken,
            jsonBody = body,
            readTimeoutMs = 20_000,
        )
        val json = JSONObject(raw)
        val internalTid = json.optString("internalTid").trim()
        // The terminal id is named in the message only when the reply includes one.
        return if (internalTid.isNotBlank()) {
            "Relocation request submitted for terminal $internalTid. Awaiting GWABS compliance approval."
        } else {
            "Relocation request submitted for GWABS compliance approval."
        }
    }

    /**
     * Reverses an earlier transaction by its reference. The RRN is optional and reasonCode
     * defaults to "4000".
     */
    fun reverse(
        baseUrl: String,
        sessionToken: String,
        reference: String,
        rrn: String?,
        reasonCode: String = "4000",
    ): ManagedCardReverseResult {
        val body = JSONObject().apply {
            put("reference", reference)
            // A blank or null RRN is left out of the body.
            if (!rrn.isNullOrBlank()) put("rrn", rrn)
            put("reasonCode", reasonCode)
        }.toString()
        val raw = requestJson(
            method = "POST",
            baseUrl = baseUrl,
            path = "/sdk/v1/merchant/card/reverse",
            bearerToken = sessionToken,
            jsonBody = body,
            readTimeoutMs = READ_TIMEOUT_MS,
        )
        val json = JSONObject(raw)
        // The reference and RRN fall back to the arguments when the reply omits them, so rrn can
        // still be null. reversed defaults to false.
        return ManagedCardReverseResult(
            reversed = json.optBoolean("reversed", false),
            responseCode = json.optString("responseCode").trim().ifBlank { "96" },
            message = json.optString("message").trim(),
            reference = json.optString("reference").trim().ifBlank { reference },
            rrn = json.optString("rrn").trim().ifBlank { rrn },
            connectorId = json.optString("connectorId").trim().ifBlank { null },
        )
    }

    /**
     * Single HTTP path for every call. It returns the raw body only for a 2xx status and turns
     * every other outcome into ManagedSwitchApiException.
     */
    private fun requestJson(
        method: String,
        baseUrl: String,
        path: String,
        bearerToken: String,
        jsonBody: String?,
        readTimeoutMs: Int,
    ): String {
        val clean = baseUrl.trim().trimEnd('/')
        if (clean.isBlank()) {
            throw ManagedSwitchApiException(
                httpCode = null,
                code = "CONFIG",
                userMessage = "Control server URL is not configured.",
                uncertain = false,
            )
        }
        val uri = URI.create("$clean$path")
        val scheme = uri.scheme?.lowercase(Locale.US).orEmpty()
        if (scheme != "https") {
            throw ManagedSwitchApiException(
                httpCode = null,
                code = "TLS_REQUIRED",
                userMessage = "HTTPS is required for switch communication.",
                uncertain = false,
            )
        }

        // Encoded once so the fixed streaming length matches the exact UTF-8 byte count, which can
        // exceed the character count.
        val payload = jsonBody?.toByteArray(StandardCharsets.UTF_8)
        var connection: HttpURLConnection? = null
        // Tracks whether the body was fully sent. Only then can the switch have acted on an
        // authorization, which is what uncertain depends on.
        var wroteRequest = false
        return try {
            val opened = (uri.toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = CONNECT_TIMEOUT_MS
                this.readTimeout = readTimeoutMs
                doInput = true
                useCaches = false
                // Redirects are disabled for calls that carry a body, so a 3xx reply to a POST
                // comes back as a non-2xx status and ends as an exception.
                if (!method.equals("GET", ignoreCase = true) && !method.equals("HEAD", ignoreCase = true)) {
                    instanceFollowRedirects = false
                }
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                setRequestProperty("Authorization", "Bearer $bearerToken")
                if (payload != null) {
                    doOutput = true
                    // Fixed-length mode sends a Content-Length header and streams the body without
                    // buffering it.
                    setFixedLengthStreamingMode(payload.size)
                    setRequestProperty("Content-Type", "application/json")
                }
            }
            // Assigned only after setup succeeds, so finally disconnects only a connection that
            // actually exists.
            connection = opened
            if (payload != null) {
                opened.outputStream.use { it.write(payload) }
                // Set only after the stream closes cleanly; a timeout during the write leaves it
                // false, so such a failure is never reported as outcome unknown.
                wroteRequest = true
            }
            val code = opened.responseCode
            // The error stream can be null on failure statuses, in which case readBoundedBody
            // returns an empty string.
            val body = readBoundedResponseBody(
                if (code in 200..299) opened.inputStream else opened.errorStream,
            )
            if (code in 200..299) {
                body
            } else {
                // A non-JSON error body yields null here. The code then stays null and the message
                // becomes "Switch returned HTTP 503", for example.
                val json = runCatching { JSONObject(body) }.getOrNull()
                throw ManagedSwitchApiException(
                    httpCode = code,
                    code = json?.optString("code")?.takeIf { it.isNotBlank() }
                        ?: json?.optString("error")?.takeIf { it.isNotBlank() },
                    userMessage = json?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Switch returned HTTP $code",
                    uncertain = wroteRequest && path.endsWith("/card/authorize") && code in listOf(502, 503, 504),
                )
            }
        } catch (e: ManagedSwitchApiException) {
            // Re-thrown unchanged so the status code and flags built above are kept rather than
            // rewrapped by the handlers below.
            throw e
        } catch (e: SocketTimeoutException) {
            throw ManagedSwitchApiException(
                httpCode = null,
                code = "TIMEOUT",
                userMessage = if (wroteRequest && path.endsWith("/card/authorize")) {
                    "Switch request timed out waiting for confirmation."
                } else {
                    "Request timed out (${e.message ?: "timeout"})."
                },
                uncertain = wroteRequest && path.endsWith("/card/authorize"),
            )
        } catch (e: IOException) {
            // Any other I/O failure, including TLS errors, is reported as NETWORK, with only the
            // exception class name in the message.
            throw ManagedSwitchApiException(
                httpCode = null,
                code = "NETWORK",
                userMessage = "Switch unreachable (${e.javaClass.simpleName}).",
                uncertain = wroteRequest && path.endsWith("/card/authorize"),
            )
        } finally {
            // Always disconnects, whatever the outcome; this pairs with the Connection: close
            // header so no socket is reused.
            connection?.disconnect()
        }
    }
}

/**
 * Reads at most RESPONSE_MAX_BYTES and decodes them as UTF-8. A null stream gives "", and the
 * stream is closed by use. Shared by the merchant clients.
 */
internal fun readBoundedResponseBody(stream: InputStream?): String {
    stream ?: return ""
    stream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var total = 0
        while (total < RESPONSE_MAX_BYTES) {
            // Each read asks only for what is left under the cap, so the total never passes
            // it: after 63,488 bytes the next read asks for at most 2,048.
            val read = input.read(buffer, 0, minOf(buffer.size, RESPONSE_MAX_BYTES - total))
            // End of stream (-1) or a zero-length read stops the loop; bytes beyond the cap
            // are left unread, so a longer reply arrives cut short and would fail JSON
            // parsing.
            if (read <= 0) break
            output.write(buffer, 0, read)
            total += read
        }
        return output.toByteArray().toString(StandardCharsets.UTF_8)
    }
}

@JvmName("readBoundedResponseBodyOf")
internal fun InputStream?.readBoundedResponseBody(): String = readBoundedResponseBody(this)
