/*
 * Registers a payment terminal with a terminal management service, runs card purchases against it,
 * and reports their completion, all as JSON over HTTPS. prepDevice reads the terminal identity and
 * key material from the service and can load them into SoftPosEngine, together with an RSA key
 * that card data is sealed to. It pins the serial it used, and in debug builds an ephemeral RSA
 * private key, in volatile fields. Later submitTransaction and confirmTransaction calls reuse that
 * state, so prep must run first and hands back the session token they need. Every request goes
 * through postJson, which turns transport failures and non-2xx statuses into CradleApiException
 * categories. Any purchase whose request may have reached the host is reported as outcome unknown,
 * and only a plain "00" that no approved flag contradicts is credited as approved.
 */
package ng.com.gwabs.merchant.tms

import android.os.Build
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.softpos.sdk.CardKeyInjection
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.EncryptedPayloadEnvelope
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.PinKeyInjection
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TerminalProfile
import org.json.JSONObject

// ---------------------------------------------------------------------------
// JSON helpers
// ---------------------------------------------------------------------------

/** org.json returns the literal string "null" for JSON null values unless isNull() is checked. */
private fun JSONObject.str(name: String): String = if (isNull(name)) "" else optString(name)

/** Returns true/false only when the field is explicitly a JSON boolean; null otherwise. */
private fun JSONObject.explicitBoolean(name: String): Boolean? = opt(name) as? Boolean

/** True when the field is a JSON number with value 0. */
private fun JSONObject.statesZero(name: String): Boolean = (opt(name) as? Number)?.toInt() == 0

/**
 * Cradle prep + purchase using **hybrid RSA/AES** card data envelopes.
 *
 * With a partner RSA public key, card data is encrypted to that key. Debug builds without one
 * generate an ephemeral RSA keypair for sandbox testing.
 *
 * - Purchase POST: `transaction_type: "purchase"` with the encrypted envelope.
 * - [CradleErrorCategory.OUTCOME_UNKNOWN] when a card-bearing purchase may have reached host.
 */
class CradleTmsSampleAdapter(
    private val httpTimeoutMs: Int = 25_000,
    private val purchaseReadTimeoutMs: Int = 60_000,
) {
    /**
     * User-facing messages and validation patterns shared by prep, purchase parsing and the HTTP
     * error mapping below.
     */
    private companion object {
        /**
         * Used when a prep body is not a JSON object, and when a prep or confirm call gets a 3xx
         * status, which postJson never follows.
         */
        const val UNEXPECTED_TMS_RESPONSE =
            "Unexpected response from the TMS — check the network (captive portal?)"
        /**
         * Every OUTCOME_UNKNOWN exception carries this text, whatever its cause: a transport
         * failure after sending, an unexpected purchase HTTP status, or an unreadable or
         * self-contradicting purchase body.
         */
        const val OUTCOME_UNKNOWN_MESSAGE =
            "Payment status unknown - do not retry. Check with the bank/TMS before charging again."

        // ISO 4217 numeric currency codes are exactly 3 digits (566 = NGN); a TMS-returned
        // currency_code in any other form is replaced by the default.
        val NUMERIC_CURRENCY = Regex("[0-9]{3}")

        // Hex check for TMS-supplied PIN key check values.
        val HEX_DIGITS = Regex("[0-9A-Fa-f]+")
    }

    /**
     * Serial pinned by the last [prepDevice]. Purchases and confirms without an explicit serial
     * reuse it, so `X-Terminal-Serial` and the JSON `serial_number` match what was prepped.
     * Null until the first [prepDevice]; [submitTransaction] then falls back to
     * `payload.deviceSerial`.
     */
    @Volatile
    private var activeSerialOverride: String? = null

    /**
     * Debug/sandbox only: ephemeral RSA private key held for the current session (after prep).
     * Stays null when a partner key is supplied. Replaced on the next [prepDevice] call.
     */
    @Volatile
    private var debugEphemeralPrivateKey: PrivateKey? = null

    /**
     * Registers this device with the Cradle TMS (`POST /api/v1/terminal/prep-device`) and, once
     * keys are provisioned, optionally configures the engine with the terminal profile and the
     * card/PIN keys. [latitude]/[longitude] fall back to fixed coordinates when absent.
     */
    @Synchronized
    fun prepDevice(
        baseUrl: String,
        identity: DeviceIdentityInfo,
        appVersion: String = "1.05",
        partnerRsaPublicKeySpkiDer: ByteArray? = null,
        configureEngine: Boolean = true,
        serialOverride: String? = null,
        latitude: String? = null,
        longitude: String? = null,
    ): PrepResponse {
        // Outside debug builds a partner key is mandatory, so the ephemeral keypair branch further
        // down can only run in debug builds. A missing key fails with IllegalArgumentException
        // before any network call or state change.
        require(partnerRsaPublicKeySpkiDer != null || BuildConfig.DEBUG) {
            "partnerRsaPublicKeySpkiDer is required outside debug sandbox builds"
        }
        // Pin the exact serial this session will send (sticky for purchases + confirms that
        // follow). A null/blank override means "use the device's own serial", which replaces
        // any earlier override.
        val effectiveSerial = serialOverride?.trim()?.takeIf { it.isNotBlank() }
            ?: identity.deviceSerial
        // Assigned before the request goes out, so a prep that later fails (bad URL, network,
        // missing terminal_id) still leaves this serial pinned for later purchases and confirms.
        activeSerialOverride = effectiveSerial
        val url = resolveEndpoint(baseUrl, "/api/v1/terminal/prep-device")
        val reqJson = JSONObject().apply {
            put("serial_number", effectiveSerial)
            put("fcm_token", "")
            put("app_version", appVersion)
            // Fixed fallback coordinates when the caller has no location.
            put("latitude", latitude?.takeIf { it.isNotBlank() } ?: "6.52440")
            put("longitude", longitude?.takeIf { it.isNotBlank() } ?: "3.37921")
        }
        // Prep uses the shorter httpTimeoutMs read timeout and no session headers. Non-2xx
        // statuses and transport errors throw CradleApiException inside postJson, so only a 2xx
        // body reaches the parsing below.
        val (httpCode, respStr) = postJson(url, reqJson.toString(), emptyMap(), CradleCall.PREP)
        val root = parseJsonObject(respStr)
            ?: throw CradleApiException(
                httpCode,
                "BAD_RESPONSE",
                serverMessage = null,
                category = CradleErrorCategory.UNKNOWN,
                userMessage = UNEXPECTED_TMS_RESPONSE,
            )
        // Fields are read from a nested data object when there is one, otherwise from the root, so
        // wrapped and flat response shapes parse the same way.
        val data = root.optJSONObject("data") ?: root

        // HTTP 202 / PENDING: TMS is queuing key provisioning. Session token may exist
        // but NO usable key material yet — do NOT persist or enable a purchase session.
        // Caller retries prep shortly.
        val prepStatus = data.str("prep_status").ifBlank { "PREPED" }
        val terminalId = data.str("terminal_id")
        // A missing terminal_id is the one gap that aborts prep, and it throws
        // IllegalStateException rather than CradleApiException; every other field below has a
        // fallback.
        if (terminalId.isNullOrBlank()) throw IllegalStateException("Missing terminal_id in prep response")
        val sessionToken = data.str("session_token")?.takeIf { it.isNotBlank() }
        val keys = data.optJSONObject("keys")
        // The PIN key hex comes from a top-level enc_tpk first, then from keys.tpk. An empty
        // result means no PIN key, and that sends prep down the pending branch.
        val encTpkHex = data.str("enc_tpk")?.takeIf { it.isNotBlank() }
            ?: keys?.let { it.str("tpk") }
            ?: ""
        // Looked up in the same order as the PIN key. Whether a TMK is present decides below if
        // the PIN key is injected as wrapped or as clear.
        val tmkHex = data.str("tmk")?.takeIf { it.isNotBlank() }
            ?: keys?.let { it.str("tmk") }
            ?: ""
        val tp = data.optJSONObject("terminal_parameters")
        // When there is no card_acceptor_id, the id is derived from the terminal: terminal_id
        // "T100" with no terminal_parameters gives merchant id "CRADLE-T100".
        val merchantId = tp?.let { it.str("card_acceptor_id") }?.takeIf { it.isNotBlank() }
            ?: "CRADLE-$terminalId"
        // The merchant name falls back from terminal_parameters.merchant_name to business_name,
        // then to account_name.
        val merchantName = tp?.let { it.str("merchant_name") }?.takeIf { it.isNotBlank() }
            ?: data.str("business_name")?.takeIf { it.isNotBlank() }
            ?: data.str("account_name")
        // toIntOrNull turns absent or non-integer values such as "5999.0" into the 5999 default.
        val mcc = tp?.let { it.str("merchant_cat") }?.toIntOrNull() ?: 5999
        // Same rule as the category code: a missing or non-integer country_code becomes 566.
        val country = tp?.let { it.str("country_code") }?.toIntOrNull() ?: 566
        // The currency stays a string. "NGN", "0566" or an empty value all fail the three-digit
        // pattern and become "566".
        val currency = tp?.let { it.str("currency_code") }
            ?.takeIf { NUMERIC_CURRENCY.matches(it) } ?: "566"

        // The profile is built before the pending check so a pending prep still returns terminal
        // and merchant details.
        val profile = TerminalProfile(
            terminalId = terminalId,
            merchantId = merchantId,
            merchantName = merchantName,
            merchantCategoryCode = mcc,
            countryCode = country,
            currencyCode = currency,
        )

        // Either signal is enough: HTTP 202 with prep_status PREPED, or HTTP 200 with prep_status
        // "pending", both count as pending.
        val isPending = httpCode == 202 ||
            prepStatus.equals("PENDING", ignoreCase = true)
        // A blank PIN key is also treated as pending, even on HTTP 200 with PREPED. In that case
        // the engine is not touched, debugEphemeralPrivateKey keeps whatever the previous prep
        // set, and cardKeyId is reported as "pending".
        if (isPending || encTpkHex.isBlank()) {
            // No usable key yet — return session context only; caller skips engine config.
            return PrepResponse(
                prepResult = TmsPrepResult(
                    profileType = TmsProfileType.CRADLE_STAGING,
                    terminalId = terminalId,
                    merchantId = merchantId,
                    cardKeyId = "pending",
                    cardKeyScheme = "AES_256_GCM_HYBRID_RSA",
                    pinKeyKcv = null,
                    sessionToken = sessionToken,
                    summary = "Cradle prep $prepStatus for TID=$terminalId ($effectiveSerial) — tap Prep again in a few seconds",
                ),
                terminalProfile = profile,
                pinKeyInjection = null,
                ephemeralPublicKeySpkiDer = null,
            )
        }

        // PIN key from TMS: wrapped under the TMK when one is delivered, otherwise injected as-is.
        val expectedPinKcv = pinKeyCheckValue(data, keys)
        // The pending branch above has already returned whenever encTpkHex is blank, so only the
        // first two branches can run here. The else only keeps the when exhaustive, and
        // pinInjection is never null past this point.
        val pinInjection = when {
            // With a TMK, the TPK hex is passed to the engine as key material wrapped under that
            // TMK, together with the KCV the service sent, if there was one.
            tmkHex.isNotBlank() && encTpkHex.isNotBlank() ->
                PinKeyInjection.WrappedTpk(
                    tmkBytes = HexUtil.decode(tmkHex),
                    encryptedTpkBytes = HexUtil.decode(encTpkHex),
                    expectedKcvHex = expectedPinKcv,
                )
            // Without a TMK, the same hex is handed over as a clear TPK.
            encTpkHex.isNotBlank() ->
                PinKeyInjection.ClearTpk(
                    tpkBytes = HexUtil.decode(encTpkHex),
                    expectedKcvHex = expectedPinKcv,
                )
            else -> null
        }

        // Custom partner servers can inject their own key via prepDevice(); debug sandbox may
        // use the local ephemeral keypair. Production without a key is a caller programming error.
        val generatedPrivateKey: PrivateKey?
        val generatedPub: ByteArray?
        val pubDer: ByteArray
        // With a partner key no private key is kept, so buildPurchaseJson sends the encrypted
        // envelope until the next prep, and no ephemeral public key is returned.
        if (partnerRsaPublicKeySpkiDer != null) {
            generatedPrivateKey = null
            pubDer = partnerRsaPublicKeySpkiDer
            generatedPub = null
        } else {
            // A new 2048-bit keypair is generated on each debug prep without a partner key. Once
            // its private key replaces the field, envelopes sealed to an earlier prep's public key
            // can no longer be opened locally.
            val kpg = KeyPairGenerator.getInstance("RSA").apply {
                initialize(2048)
            }
            val kp = kpg.generateKeyPair()
            generatedPrivateKey = kp.private
            pubDer = kp.public.encoded
            generatedPub = pubDer
        }

        // Partner and ephemeral keys share this keyId, so the id on an envelope does not say which
        // of the two sealed it.
        val cardKey = CardKeyInjection.RsaPublicKey(
            keyId = "cradle-rsa-v1",
            publicKeySpkiDer = pubDer,
            includeTransactionFieldsInEnvelope = false,
        )

        var expectedKcv: String? = null
        if (configureEngine) {
            // Order matters: the profile is configured first, then the card key, then the PIN key,
            // and the private key is stored only after the card key was accepted.
            try {
                SoftPosEngine.configureTerminal(profile)
                SoftPosEngine.injectCardKey(cardKey)
                // The private key is published only after the matching public key has been
                // injected, so a failed injection never leaves it paired with a different card
                // key.
                debugEphemeralPrivateKey = generatedPrivateKey
                // The returned pinKeyKcv is the KCV the engine reports after injection, not
                // the one the service sent. Because pinInjection is non-null here, injectPinKey is
                // always called.
                expectedKcv = pinInjection?.let { SoftPosEngine.injectPinKey(it).kcvHex }
            } catch (t: Throwable) {
                // On any failure the private key is dropped and engine keys are cleared. Errors
                // from clearKeys are swallowed so the original Throwable is the one rethrown.
                debugEphemeralPrivateKey = null
                runCatching { SoftPosEngine.clearKeys() }
                throw t
            }
        } else {
            // With configureEngine false the engine is untouched and pinKeyKcv stays null,
            // but the private key is still stored. The caller gets pinKeyInjection back to apply
            // itself.
            debugEphemeralPrivateKey = generatedPrivateKey
        }

        val prepResult = TmsPrepResult(
            profileType = TmsProfileType.CRADLE_STAGING,
            terminalId = terminalId,
            merchantId = merchantId,
            cardKeyId = cardKey.keyId,
            cardKeyScheme = "AES_256_GCM_HYBRID_RSA",
            pinKeyKcv = expectedKcv,
            sessionToken = sessionToken,
            summary = "Cradle prepped TID=$terminalId ($effectiveSerial), status=$prepStatus",
        )
        // ephemeralPublicKeySpkiDer is non-null only when this prep generated its own keypair.
        return PrepResponse(
            prepResult = prepResult,
            terminalProfile = profile,
            pinKeyInjection = pinInjection,
            ephemeralPublicKeySpkiDer = generatedPub,
        )
    }

    /**
     * Purchase using hybrid RSA/AES envelope. Requires [sessionToken] from [prepDevice].
     * Does not reprep. On transport/parse failure after send, throws [CradleApiException] with
     * [CradleErrorCategory.OUTCOME_UNKNOWN].
     *
     * [serialOverride] wins over the serial pinned by [prepDevice]; [latitude]/[longitude] are
     * sent with the purchase, with fixed fallbacks when absent.
     */
    fun submitTransaction(
        baseUrl: String,
        sessionToken: String,
        payload: EncryptedTransactionPayload,
        serialOverride: String? = null,
        latitude: String? = null,
        longitude: String? = null,
    ): TmsTransactionResult {
        // Everything before sending is wrapped in this try: endpoint checks, JSON building and, in
        // debug builds, local decryption. Any exception here becomes NOT_SENT, because no bytes
        // have reached the network yet.
        val request = try {
            // An explicit caller override wins, then the serial prepDevice pinned for this
            // session, then whatever the payload was stamped with (a call before any prep).
            val effectiveSerial = serialOverride?.trim()?.takeIf { it.isNotBlank() }
                ?: activeSerialOverride
                ?: payload.deviceSerial
            val url = resolveEndpoint(baseUrl, "/api/v1/terminal/transaction")
            // The JSON serial_number and the X-Terminal-Serial header come from the same
            // effectiveSerial, so they always agree. The Triple carries the URL, body and headers
            // out of the try.
            Triple(url, buildPurchaseJson(payload, effectiveSerial, latitude, longitude).toString(), mapOf(
                "X-Terminal-ID" to payload.terminalId,
                "X-Terminal-Serial" to effectiveSerial,
                "X-Terminal-Token" to sessionToken,
            ))
        } catch (e: Exception) {
            throw CradleApiException(
                httpCode = null,
                apiErrorCode = "NOT_SENT",
                serverMessage = null,
                category = CradleErrorCategory.NOT_SENT,
                userMessage = "The payment request could not be prepared (${e::class.simpleName ?: "error"}), " +
                    "so nothing was sent and nothing was charged. Run Key Sync, then try again.",
            )
        }
        // The status code is ignored because postJson returns only on 2xx. Every other status
        // arrives as CradleApiException, with the longer purchase read timeout applied.
        val (_, respStr) = postJson(
            url = request.first,
            jsonBody = request.second,
            headers = request.third,
            call = CradleCall.PURCHASE,
        )
        return try {
            parsePurchaseResponse(respStr, payload)
        } catch (e: CradleApiException) {
            // Exceptions from parsing that already carry a category pass through unchanged.
            // Anything else means the host answered with something unreadable, so the outcome is
            // treated as unknown.
            throw e
        } catch (e: Exception) {
            // Parse failure after host may have responded — treat as outcome unknown.
            throw outcomeUnknown("BAD_RESPONSE")
        }
    }

    /**
     * Parses a purchase response (HTTP 2xx already checked by [postJson]) into a
     * [TmsTransactionResult]. A body with no readable ISO response code, or one that
     * contradicts itself, is treated as [CradleErrorCategory.OUTCOME_UNKNOWN] — never assumed
     * successful. A body without a code that explicitly states failure is reported with the
     * locally synthesized code `"96"`; no host sent that code.
     */
    private fun parsePurchaseResponse(
        respStr: String,
        payload: EncryptedTransactionPayload,
    ): TmsTransactionResult {
        // Unlike prep, where a non-object body is UNKNOWN, here it is OUTCOME_UNKNOWN because the
        // host accepted the request with HTTP 2xx.
        val root = parseJsonObject(respStr) ?: throw outcomeUnknown("BAD_RESPONSE")

        val nested = root.optJSONObject("data")
        // nested is kept separately so that, when there is no response code, the root envelope's
        // own fields can be checked apart from data.
        val data = nested ?: root
        // A null here means no readable ISO code and selects the envelope-status branch below.
        val rc = IsoResponseCodes.normalize(data.str("response_code"))
        // approvedFlag is tri-state. A null takes part in neither the success claims nor the
        // mismatch checks below.
        val approvedFlag = data.explicitBoolean("approved")
        val authCode = data.str("approval_code")?.takeIf { it.isNotBlank() }
            ?: data.str("auth_code")?.takeIf { it.isNotBlank() }
        // RRN and STAN fall back to the values sent in the payload, so the result always carries
        // both, even when the host leaves them out.
        val rrn = data.str("rrn")?.takeIf { it.isNotBlank() } ?: payload.rrn
        val stan = data.str("stan")?.takeIf { it.isNotBlank() } ?: payload.stan
        val hostMessage = data.str("message")?.takeIf { it.isNotBlank() }
            ?: data.str("response_message")?.takeIf { it.isNotBlank() }
            ?: root.str("message")

        // approved starts false and is set to true in one place only: the plain "00" branch.
        var approved = false
        if (rc == null) {
            // Compatibility for test TMS variants that use envelope status/success fields instead
            // of bank ISO response_code. Without a code only an explicit failure is trusted;
            // any claim of success is reported as outcome unknown.
            val envelopeClaimsSuccess = nested != null &&
                (root.explicitBoolean("approved") == true || root.optInt("status", 0) == 1)
            // Worked example: data {approved:false} gives claimsSuccess false and statesFailure
            // true, which yields a declined result with code "96". data {status:1} throws
            // NO_RESPONSE_CODE.
            val claimsSuccess = approvedFlag == true ||
                data.optInt("status", 0) == 1 ||
                envelopeClaimsSuccess
            // One explicit failure marker at either the data or the root level is enough. A body
            // with no markers at all, such as {}, leaves statesFailure false and is unknown.
            val statesFailure = approvedFlag == false ||
                data.statesZero("status") ||
                root.explicitBoolean("approved") == false ||
                root.statesZero("status") ||
                root.explicitBoolean("success") == false
            // A success claim outweighs a failure marker, so a body holding both is reported as
            // unknown, not as declined.
            if (claimsSuccess || !statesFailure) {
                throw outcomeUnknown("NO_RESPONSE_CODE")
            }
        } else {
            // Approval variants other than a plain "00" are not credited; their outcome is
            // reported as unknown.
            if (IsoResponseCodes.isApprovalVariant(rc)) throw outcomeUnknown("RC_$rc")
            if (rc == "00") {
                // rc "00" with approved:false throws RC_FLAG_MISMATCH. rc "00" with no flag, or
                // with approved:true, is approved.
                if (approvedFlag == false) throw outcomeUnknown("RC_FLAG_MISMATCH")
                approved = true
            } else if (approvedFlag == true) {
                throw outcomeUnknown("RC_FLAG_MISMATCH")
            }
        }
        // rc is null only on the explicit-failure path that got past the checks above, so "96" is
        // used only there.
        val effectiveRc = rc ?: "96"
        // A blank host message falls back to the title IsoResponseCodes gives for the code.
        val message = hostMessage?.takeIf { it.isNotBlank() }
            ?: IsoResponseCodes.describe(effectiveRc).title
        // rawSummary joins the key fields for display. Example: RC 51, RRN 123456789012, no auth code and
        // host message "Declined" give "Cradle RC=51 · RRN=123456789012 · Auth=- · Declined".
        return TmsTransactionResult(
            approved = approved,
            responseCode = effectiveRc,
            approvalCode = authCode,
            rrn = rrn,
            stan = stan,
            message = message,
            rawSummary = "Cradle RC=$effectiveRc · RRN=$rrn · Auth=${authCode ?: "-"} · $message",
        )
    }

    /**
     * Reports the completion status of a transaction to the host
     * (`POST /api/v1/terminal/transaction/confirm`, body `{rrn, stan, txn_status}`), using the
     * same session headers as a purchase. A blank [deviceSerial] falls back to the serial pinned
     * by [prepDevice]. [txnStatus]: 1 = success, 0 = fail. Returns true only for an HTTP 2xx.
     */
    fun confirmTransaction(
        baseUrl: String,
        sessionToken: String,
        terminalId: String,
        deviceSerial: String,
        rrn: String,
        stan: String,
        txnStatus: Int = 1,
    ): Boolean {
        // A blank deviceSerial before any prep leaves effectiveSerial empty, so X-Terminal-Serial
        // is sent as an empty string.
        val effectiveSerial = deviceSerial.trim().ifBlank { activeSerialOverride.orEmpty() }
        val url = resolveEndpoint(baseUrl, "/api/v1/terminal/transaction/confirm")
        val body = JSONObject().apply {
            put("rrn", rrn)
            put("stan", stan)
            put("txn_status", txnStatus)
        }
        // Confirm uses httpTimeoutMs for both timeouts. Its failures get the CONFIRM messages,
        // which tell the user the payment result is unchanged.
        val (httpCode, _) = postJson(
            url = url,
            jsonBody = body.toString(),
            headers = mapOf(
                "X-Terminal-ID" to terminalId,
                "X-Terminal-Serial" to effectiveSerial,
                "X-Terminal-Token" to sessionToken,
            ),
            call = CradleCall.CONFIRM,
        )
        // postJson throws on every non-2xx status, so this comparison is reached only with a 2xx
        // code. Failures arrive as CradleApiException rather than as false.
        return httpCode in 200..299
    }

    /**
     * The default serial follows the same chain as submitTransaction, minus the explicit override.
     * internal visibility lets module code build the body without sending it.
     */
    internal fun buildPurchaseJson(
        payload: EncryptedTransactionPayload,
        effectiveSerial: String = activeSerialOverride ?: payload.deviceSerial,
        latitude: String? = null,
        longitude: String? = null,
    ): JSONObject {
        // Computed once so the envelope path and the debug path, which prefers the sealed pan_sn,
        // share the payload's formatted fallback.
        val panSn = formatPanSn(payload.panSequenceNumber)
        val body = JSONObject().apply {
            put("transaction_type", "purchase")
            put("serial_number", effectiveSerial)
            put("tid", payload.terminalId)
            put("amount", payload.amountMinor)
            put("rrn", payload.rrn)
            put("stan", payload.stan)
            put("icc_data", payload.iccDataHex)
            // A missing PIN block is sent as an empty string, not left out of the body.
            put("pin_block", payload.encryptedPinBlock?.pinBlockHex ?: "")
            put("pan_sn", panSn)
            put("account_type", payload.accountType)
            put("entry_mode", payload.entryMode)
            put("pos_entry_mode", payload.posEntryMode)
            put("pos_data_code", payload.posDataCode)
            put("masked_pan", payload.maskedPan)
            // Forwarded verbatim from the caller; fixed fallbacks only when absent.
            put("latitude", latitude?.takeIf { it.isNotBlank() } ?: "6.52440")
            put("longitude", longitude?.takeIf { it.isNotBlank() } ?: "3.37921")
        }
        // Decrypted card fields are produced only in a debug build whose last prep generated an
        // ephemeral key. Release builds, or a prep with a partner key, always send the envelope.
        val debugKey = if (BuildConfig.DEBUG) debugEphemeralPrivateKey else null
        // In debug, envelopes with any other scheme still go out unchanged, because only the
        // hybrid RSA/AES layout can be opened here.
        if (debugKey != null &&
            payload.encryptedCardData.scheme == "AES_256_GCM_HYBRID_RSA"
        ) {
            // In this case the body carries pan, track2 and related fields instead of
            // encrypted_card_data. The two forms are never sent together.
            populateDebugStagingPlainFields(body, payload.encryptedCardData, debugKey, panSn)
        } else {
            body.put(
                "encrypted_card_data",
                JSONObject().apply {
                    put("scheme", payload.encryptedCardData.scheme)
                    put("key_id", payload.encryptedCardData.keyId)
                    put("ciphertext", payload.encryptedCardData.ciphertextBase64)
                    // Optional envelope parts are added only when present, so a missing IV,
                    // wrapped key or AAD is left out rather than sent as null.
                    payload.encryptedCardData.ivBase64?.let { put("iv", it) }
                    payload.encryptedCardData.wrappedKeyBase64?.let { put("wrapped_key", it) }
                    payload.encryptedCardData.aad?.let { put("aad", it) }
                },
            )
        }
        return body
    }

    /**
     * Reverses the hybrid envelope with the debug private key: RSA-OAEP with SHA-256 unwraps the
     * AES key, AES-GCM decrypts a JSON object, and its card fields are copied into target.
     */
    private fun populateDebugStagingPlainFields(
        target: JSONObject,
        envelope: EncryptedPayloadEnvelope,
        privateKey: PrivateKey,
        panSn: String,
    ) {
        // A missing wrapped key or IV throws IllegalStateException through error(), which
        // submitTransaction turns into NOT_SENT.
        val wrappedKey = Base64.getDecoder().decode(
            envelope.wrappedKeyBase64 ?: error("Missing wrappedKey in hybrid RSA envelope"),
        )
        val iv = Base64.getDecoder().decode(envelope.ivBase64 ?: error("Missing IV in hybrid RSA envelope"))
        val ciphertextAndTag = Base64.getDecoder().decode(envelope.ciphertextBase64)
        var dek: ByteArray? = null
        var plaintext: ByteArray? = null
        try {
            // Both the OAEP digest and the MGF1 digest are set to SHA-256 explicitly, because they
            // must match the sealing side exactly or the unwrap fails.
            val rsa = Cipher.getInstance("RSA/ECB/OAEPPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    privateKey,
                    OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
                )
            }
            dek = rsa.doFinal(wrappedKey)
            val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(
                    Cipher.DECRYPT_MODE,
                    SecretKeySpec(dek, "AES"),
                    GCMParameterSpec(128, iv),
                )
                // The AAD must be fed before doFinal. If it differs from what was sealed, GCM tag
                // verification fails and decryption throws.
                envelope.aad?.let { updateAAD(it.toByteArray(Charsets.UTF_8)) }
            }
            // The decoded ciphertext ends with the 128-bit tag, which Java's GCM cipher expects
            // appended and checks in doFinal.
            plaintext = gcm.doFinal(ciphertextAndTag)
            val sealed = JSONObject(String(plaintext, Charsets.UTF_8))
            // getString throws if exp_date, pan or track2 is missing from the sealed JSON. The
            // finally block still wipes the buffers.
            val expiry = sealed.getString("exp_date")
            target.put("pan", sealed.getString("pan"))
            target.put("track2", sealed.getString("track2"))
            target.put("exp_date", expiry)
            // The expiry is sent under both exp_date and expiry_date, with the same value.
            target.put("expiry_date", expiry)
            // A missing or blank service_code is sent as "101".
            target.put("service_code", sealed.optString("service_code", "101").ifBlank { "101" })
            // The sealed pan_sn wins over the payload's value. Either one is normalized: sealed
            // "7" becomes "007".
            target.put("pan_sn", formatPanSn(sealed.optString("pan_sn").ifBlank { panSn }))
            // cardholder_name is trimmed and sent as card_name only when something is left.
            sealed.optString("cardholder_name").trim().takeIf { it.isNotEmpty() }?.let {
                target.put("card_name", it)
            }
        } finally {
            // The byte buffers are zeroed whether decryption succeeded or threw. dek and plaintext
            // are null-checked because they stay unset if decryption fails early.
            wrappedKey.fill(0)
            iv.fill(0)
            ciphertextAndTag.fill(0)
            dek?.fill(0)
            plaintext?.fill(0)
        }
    }

    /**
     * Normalizes a PAN sequence number to exactly three characters.
     */
    private fun formatPanSn(raw: String): String {
        // Examples: "1" becomes "001", a blank value becomes "000", and "0012" is trimmed to its
        // last three characters, "012".
        val sequence = raw.trim().ifEmpty { "0" }.padStart(3, '0')
        return sequence.takeLast(3)
    }

    /**
     * Builds a Cradle TMS endpoint from [baseUrl].
     *
     * A trailing `/api/v1` on [baseUrl] is stripped before [path] (which carries it) is appended,
     * so both base URL shapes resolve to the same endpoint. Only https is accepted, except
     * cleartext to localhost in debug builds and to the emulator host alias on an emulator.
     */
    private fun resolveEndpoint(
        baseUrl: String,
        path: String,
    ): String {
        // One trailing "/api/v1" is removed, after any trailing slashes, so a base ending in
        // "/api/v1/" and one without the suffix both produce the same endpoint once path is
        // appended.
        val clean = baseUrl.trim().trimEnd('/').removeSuffix("/api/v1")
        // A malformed base URL throws IllegalArgumentException here. In submitTransaction that
        // becomes NOT_SENT, while prep and confirm propagate it unchanged.
        val uri = URI.create(clean)
        // A URI with no parsable host yields an empty string, which the https check below rejects.
        val host = uri.host.orEmpty()
        // Plain http is allowed only for loopback hosts in debug builds, or for the emulator host
        // alias on an emulator. Every other http URL is rejected.
        val localCleartextSandbox = uri.scheme == "http" && when (host) {
            // Local sandbox ports must never be reachable from production packages.
            "localhost", "127.0.0.1" -> BuildConfig.DEBUG
            "10.0.2.2" -> runningOnEmulator()
            else -> false
        }
        // https also needs a non-empty host, so an https URL without a host fails here.
        require((uri.scheme == "https" && host.isNotEmpty()) || localCleartextSandbox) {
            "Cradle TMS requires https:// outside localhost sandbox"
        }
        return "$clean$path"
    }

    /**
     * Heuristics over Build fields. If reading them throws, runCatching reports the device as not
     * an emulator.
     */
    private fun runningOnEmulator(): Boolean = runCatching {
        Build.FINGERPRINT.orEmpty().startsWith("generic") ||
            Build.FINGERPRINT.orEmpty().contains("emulator", ignoreCase = true) ||
            Build.MODEL.orEmpty().contains("Emulator") ||
            Build.MODEL.orEmpty().contains("sdk_gphone") ||
            Build.MODEL.orEmpty().contains("Android SDK built for") ||
            Build.HARDWARE == "goldfish" || Build.HARDWARE == "ranchu"
    }.getOrDefault(false)

    /**
     * Selects the read timeout and the user messages used for transport failures and HTTP errors.
     */
    private enum class CradleCall {
        PREP,
        PURCHASE,
        CONFIRM,
    }

    /**
     * Sends one POST and returns the status and body only for 2xx. Every other outcome becomes
     * CradleApiException, and requestSent tracks whether the request may have reached the host.
     */
    private fun postJson(
        url: String,
        jsonBody: String,
        headers: Map<String, String>,
        call: CradleCall,
    ): Pair<Int, String> {
        var conn: HttpURLConnection? = null
        val payloadBytes = jsonBody.toByteArray(Charsets.UTF_8)
        var requestSent = false
        try {
            conn = (URI.create(url).toURL().openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = httpTimeoutMs
                // Purchases wait purchaseReadTimeoutMs for a reply; prep and confirm use
                // httpTimeoutMs for both connecting and reading.
                readTimeout = if (call == CradleCall.PURCHASE) purchaseReadTimeoutMs else httpTimeoutMs
                doOutput = true
                // Redirects are not followed, so a 3xx reaches buildHttpException rather than
                // being sent on to another host.
                instanceFollowRedirects = false
                // Fixed-length streaming sends a Content-Length header and the body in one piece
                // instead of chunked.
                setFixedLengthStreamingMode(payloadBytes.size)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                // Caller headers are applied last, so they can replace the defaults set above.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            // A failure while connecting leaves requestSent false, so the error is reported as
            // NETWORK_UNAVAILABLE and nothing counts as sent.
            conn.connect()
            conn.outputStream.use {
                // Once the output stream is open, the request may reach the host.
                requestSent = true
                it.write(payloadBytes)
            }
            // A timeout or IO error while waiting for the status comes after sending, so for a
            // purchase it becomes OUTCOME_UNKNOWN.
            val code = conn.responseCode
            val stream = if (code in 200..299) {
                conn.inputStream
            } else {
                conn.errorStream
            }
            val body = readBoundedResponseBody(stream)
            if (code !in 200..299) {
                // Thrown inside the try and rethrown by the first catch, so an HTTP error is never
                // reclassified as a transport failure.
                throw buildHttpException(code, body, call)
            }
            return code to body
        } catch (e: CradleApiException) {
            throw e
        } catch (e: IOException) {
            throw transportFailure(call, requestSent, e)
        } catch (e: RuntimeException) {
            // Runtime errors count as transport failures too. A URL that URI.create rejects fails
            // before sending and is reported as OFFLINE.
            throw transportFailure(call, requestSent, e)
        } finally {
            // The connection is disconnected on every path, whether it returned or threw.
            conn?.disconnect()
        }
    }

    /**
     * Turns a transport exception into a categorized error, based on which call failed and whether
     * the request may already have reached the host.
     */
    private fun transportFailure(
        call: CradleCall,
        requestSent: Boolean,
        cause: Exception,
    ): CradleApiException {
        val timedOut = cause is SocketTimeoutException
        // Before sending, every call is NETWORK_UNAVAILABLE, with code CONNECT_TIMEOUT or OFFLINE.
        // Example: a connect timeout on a purchase gives CONNECT_TIMEOUT with the
        // nothing-was-charged message.
        if (!requestSent) {
            return CradleApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "CONNECT_TIMEOUT" else "OFFLINE",
                serverMessage = null,
                category = CradleErrorCategory.NETWORK_UNAVAILABLE,
                userMessage = when (call) {
                    CradleCall.PURCHASE ->
                        "Could not reach the payment host, so nothing was sent and nothing was charged. " +
                            "Check mobile data or Wi-Fi, then try again."
                    CradleCall.PREP ->
                        "Could not reach the TMS for key exchange. Check mobile data or Wi-Fi, then try again."
                    CradleCall.CONFIRM ->
                        "Could not reach the host to confirm completion. The payment result is unchanged " +
                            "- tap Retry COT."
                },
                cause = cause,
            )
        }
        return when (call) {
            // After sending, a purchase can no longer be called failed. Its reason is TIMEOUT or
            // NETWORK_IO, under OUTCOME_UNKNOWN.
            CradleCall.PURCHASE ->
                outcomeUnknown(reason = if (timedOut) "TIMEOUT" else "NETWORK_IO", cause = cause)
            // After sending, prep keeps a retryable category: HOST_TIMEOUT for a socket timeout,
            // NETWORK_UNAVAILABLE otherwise.
            CradleCall.PREP -> CradleApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "TIMEOUT" else "NETWORK_IO",
                serverMessage = null,
                category = if (timedOut) {
                    CradleErrorCategory.HOST_TIMEOUT
                } else {
                    CradleErrorCategory.NETWORK_UNAVAILABLE
                },
                userMessage = if (timedOut) {
                    "Key exchange with the TMS timed out. Check the network, then run Key Sync again."
                } else {
                    "Network error during key exchange with the TMS. Check connectivity, then run Key Sync again."
                },
                cause = cause,
            )
            // Confirm uses the same categories as prep, with a message that the payment result is
            // unchanged.
            CradleCall.CONFIRM -> CradleApiException(
                httpCode = null,
                apiErrorCode = if (timedOut) "TIMEOUT" else "NETWORK_IO",
                serverMessage = null,
                category = if (timedOut) {
                    CradleErrorCategory.HOST_TIMEOUT
                } else {
                    CradleErrorCategory.NETWORK_UNAVAILABLE
                },
                userMessage = "Completion confirmation (COT) did not get through. The payment result " +
                    "is unchanged - tap Retry COT.",
                cause = cause,
            )
        }
    }

    /**
     * The reason goes into the exception's apiErrorCode, so callers can tell TIMEOUT, BAD_RESPONSE,
     * RC_FLAG_MISMATCH and similar cases apart.
     */
    private fun outcomeUnknown(
        reason: String,
        httpCode: Int? = null,
        cause: Throwable? = null,
    ): CradleApiException = CradleApiException(
        httpCode = httpCode,
        apiErrorCode = reason,
        serverMessage = null,
        category = CradleErrorCategory.OUTCOME_UNKNOWN,
        userMessage = OUTCOME_UNKNOWN_MESSAGE,
        cause = cause,
    )

    /**
     * Maps a non-2xx status to a category and user message, adding a short detail from the body
     * where the message uses one.
     */
    private fun buildHttpException(
        httpCode: Int,
        body: String,
        call: CradleCall,
    ): CradleApiException {
        val (apiCode, serverMessage) = extractSafeErrorParts(body)
        // Example: code "E12" with message "bad tid" gives detail "E12: bad tid" and suffix "
        // (E12: bad tid)". A body with neither gives no suffix.
        val detail = listOfNotNull(apiCode, serverMessage).joinToString(": ").take(140)
        val suffix = if (detail.isNotBlank()) " ($detail)" else ""
        val (category, userMessage) = when (httpCode) {
            // A purchase 401 omits the server detail and says keys will refresh. Prep and confirm
            // 401s give separate recovery steps.
            401 -> CradleErrorCategory.SESSION_EXPIRED to when (call) {
                CradleCall.PURCHASE -> "Terminal session expired (HTTP 401). Keys will refresh automatically."
                CradleCall.PREP ->
                    "The TMS rejected this terminal's credentials (HTTP 401)$suffix. " +
                        "Run Activation again or contact Operations."
                CradleCall.CONFIRM -> "Terminal session expired (HTTP 401). " +
                    "Run Key Sync, then tap Retry COT."
            }
            403 -> CradleErrorCategory.TERMINAL_BLOCKED to
                "Terminal access denied or disabled by Cradle (HTTP 403)$suffix."
            404 -> CradleErrorCategory.DEVICE_NOT_PROFILED to
                "Device serial is not profiled on Cradle yet (HTTP 404)$suffix."
            422, 400 -> CradleErrorCategory.VALIDATION_ERROR to
                "Cradle rejected the request (HTTP $httpCode)$suffix."
            // Any other status on a purchase may mean the host already acted on it.
            else -> if (call == CradleCall.PURCHASE) {
                // A 502 on a purchase becomes OUTCOME_UNKNOWN, while the same 502 on prep or
                // confirm becomes HOST_UNAVAILABLE below.
                CradleErrorCategory.OUTCOME_UNKNOWN to OUTCOME_UNKNOWN_MESSAGE
            } else {
                when (httpCode) {
                    // PURCHASE never reaches this point, so the else branch only serves CONFIRM.
                    408, 504 -> CradleErrorCategory.HOST_TIMEOUT to when (call) {
                        CradleCall.PREP ->
                            "The TMS timed out during key exchange (HTTP $httpCode). " +
                                "Check the network, then run Key Sync again."
                        else ->
                            "The host timed out confirming completion (HTTP $httpCode). " +
                                "The payment result is unchanged - tap Retry COT."
                    }
                    in 500..599 -> CradleErrorCategory.HOST_UNAVAILABLE to
                        "Cradle TMS is temporarily unavailable (HTTP $httpCode)$suffix. Try again shortly."
                    in 300..399 -> CradleErrorCategory.UNKNOWN to UNEXPECTED_TMS_RESPONSE
                    else -> CradleErrorCategory.UNKNOWN to
                        "Cradle returned HTTP $httpCode$suffix."
                }
            }
        }
        // apiErrorCode is null when the body had no usable code. serverMessage keeps the cleaned server
        // text separately from userMessage.
        return CradleApiException(
            httpCode = httpCode,
            apiErrorCode = apiCode,
            category = category,
            userMessage = userMessage,
            serverMessage = serverMessage,
        )
    }

    /**
     * Reads the code and message from a nested error object first, then from the top level.
     * Anything that does not parse gives two nulls.
     */
    private fun extractSafeErrorParts(body: String): Pair<String?, String?> = runCatching {
        val o = JSONObject(body)
        val error = o.optJSONObject("error")
        val rawCode = error?.let { it.str("code") }.orEmpty()
            .ifBlank { o.str("code") }
        // Runs of CR, LF and tab become one space, then the value is trimmed and cut to 40
        // characters: "E\r\n12" becomes "E 12". A blank result becomes null.
        val code = rawCode.replace(Regex("[\\r\\n\\t]+"), " ").trim().take(40).ifBlank { null }
        val rawMessage = error?.let { it.str("message") }.orEmpty()
            .ifBlank { o.str("message") }
        // The message is cleaned the same way, but keeps up to 140 characters.
        val message = rawMessage.replace(Regex("[\\r\\n\\t]+"), " ").trim().take(140).ifBlank { null }
        code to message
    }.getOrDefault(null to null)

    /**
     * Only a top-level JSON object parses. An array, an empty string or invalid JSON gives null.
     */
    private fun parseJsonObject(text: String): JSONObject? = runCatching { JSONObject(text) }.getOrNull()

    /**
     * Takes the first non-empty candidate in this order: three top-level names, then two under
     * keys.
     */
    private fun pinKeyCheckValue(data: JSONObject, keys: JSONObject?): String? {
        val raw = listOf(
            data.str("tpk_kcv"),
            data.str("tpk_check_value"),
            data.str("pin_key_kcv"),
            keys?.let { it.str("tpk_kcv") },
            keys?.let { it.str("tpk_check_value") },
        ).firstNotNullOfOrNull { it?.trim()?.takeIf(String::isNotEmpty) } ?: return null
        // The expected KCV is the 3-byte (6-hex) check value; longer hex values are trimmed to
        // it. Anything that isn't a valid 6+ char hex KCV is treated as absent (skip the check)
        // rather than a guaranteed false mismatch.
        if (raw.length < 6 || !raw.matches(HEX_DIGITS)) return null
        // Examples: "a1b2c3d4" gives "A1B2C3", while "A1B2" (too short) and "zz1234" (not hex)
        // return null.
        return raw.take(6).uppercase()
    }

    /**
     * Kotlin's generated equals compares ephemeralPublicKeySpkiDer by array reference. Two
     * responses with equal key bytes compare equal only if they share the same array.
     */
    data class PrepResponse(
        val prepResult: TmsPrepResult,
        val terminalProfile: TerminalProfile,
        val pinKeyInjection: PinKeyInjection?,
        val ephemeralPublicKeySpkiDer: ByteArray? = null,
    )
}
