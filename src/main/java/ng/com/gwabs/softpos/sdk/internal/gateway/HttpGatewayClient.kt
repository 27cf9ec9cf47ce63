/*
 * Talks to the gateway and the TMS over OkHttp as both GatewayClient and ActivationApi. Every path
 * sits under "<baseUrl>/v1/". A POST with a JSON body carries the fields of its canonical preimage
 * and "signature", the device's Base64 ECDSA signature over that preimage. A call without a body
 * (status, echo, intent status and cancel, reversal, transfer status) names its subject in the
 * path and sends X-Terminal-Id, X-Timestamp and X-Signature over its CanonicalTransactionOp or
 * TransferWire preimage instead. X-Ticket carries the attestation ticket wherever the preimage
 * does not bind one. A failure before the request went out is NOT_SENT; once its headers started
 * going out, and on a 5xx or unreadable answer, the outcome is unknown. A 4xx answer is a NOT_SENT
 * refusal with the body's reason, and a BAD_TICKET refusal drops the cached ticket.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import ng.com.gwabs.softpos.sdk.TransferIntent
import ng.com.gwabs.softpos.sdk.TxnRequest
import okhttp3.Call
import okhttp3.CertificatePinner
import okhttp3.EventListener
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * HTTP client of the gateway and the TMS. Requests are signed with [signer]; [terminalId],
 * [ticketProvider] and [nowEpochSeconds] are read on every call. The base URL must be HTTPS,
 * or cleartext to a loopback host when [allowCleartextForLoopback] is set. With
 * [certificatePins] the gateway's certificate chain must match one of them.
 */
internal class HttpGatewayClient(
    baseUrl: String,
    certificatePins: List<String>,
    allowCleartextForLoopback: Boolean,
    private val signer: DeviceSigner,
    readTimeoutMs: Long,
    private val tenantId: String,
    private val terminalId: () -> String?,
    private val ticketProvider: () -> String?,
    private val invalidateTicket: () -> Unit,
    private val nowEpochSeconds: () -> Long,
    /** Terminals allowed to send a pilot clear-card payload. */
    private val pilotTestTerminalIds: Set<String>,
) : GatewayClient, ActivationApi {

    private val base: HttpUrl = baseUrl.toHttpUrl().also {
        require(it.isHttps || (allowCleartextForLoopback && isLoopback(it.host))) {
            "The gateway URL must be HTTPS"
        }
    }

    /**
     * Redirects are not followed, so no request leaves the pinned or loopback host. The listener
     * marks a call as possibly received once its request headers start going out.
     */
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .eventListener(object : EventListener() {
                override fun requestHeadersStart(call: Call) {
                    call.request().tag(AtomicBoolean::class.java)?.set(true)
                }
            })
            .apply {
                if (certificatePins.isNotEmpty()) {
                    certificatePinner(
                        CertificatePinner.Builder().add(base.host, *certificatePins.toTypedArray()).build()
                    )
                }
            }
            .build()

    /** Stops the dispatcher threads and closes the pooled connections. */
    fun closeTransport() {
        http.dispatcher.executorService.shutdown()
        http.connectionPool.evictAll()
    }

    // --- Activation, parameters and tickets (TMS) ---

    /**
     * The code is spliced into the body as bytes, and the body is zeroed after the call, so no
     * String holds it.
     */
    override fun activationChallenge(
        activationCode: CharArray,
        tenantId: String,
        device: ActivationApi.DeviceInfo,
    ): ActivationApi.Challenge {
        val deviceJson = JSONObject()
            .put("model", device.model)
            .put("osVersion", device.osVersion)
            .put("appId", device.appId)
        val body = withChars(
            JSONObject().put("tenantId", tenantId).put("device", deviceJson).toString(),
            "activationCode",
            activationCode,
        )
        return try {
            post(body, "activation", "challenge") {
                val o = JSONObject(it)
                ActivationApi.Challenge(
                    GatewayJson.codeField(o, "activationId", 64),
                    Base64.getDecoder().decode(GatewayJson.base64Field(o, "challenge", 128)),
                    o.getLong("expiresAtEpochSeconds"),
                )
            }
        } finally {
            body.fill(0)
        }
    }

    override fun activationComplete(
        activationId: String,
        devicePublicKeyDer: ByteArray,
        attestationChainDer: List<ByteArray>,
    ): ActivationApi.Activated {
        val body = JSONObject()
            .put("activationId", activationId)
            .put("devicePublicKey", b64(devicePublicKeyDer))
            .put("attestationChain", JSONArray(attestationChainDer.map(::b64)))
        return post(body.toString().toByteArray(), "activation", "complete") {
            val o = JSONObject(it)
            ActivationApi.Activated(
                GatewayJson.codeField(o, "tenantId", 64),
                GatewayJson.codeField(o, "merchantId", 64),
                GatewayJson.codeField(o, "terminalId", 64),
                Base64.getDecoder().decode(GatewayJson.base64Field(o, "tmsPublicKey", 1024)),
                o.getString("parametersPayload"),
                GatewayJson.base64Field(o, "parametersSignature", 256),
            )
        }
    }

    override fun parameters(terminalId: String, sinceVersion: String, nowEpochSeconds: Long): ActivationApi.Parameters {
        val body = JSONObject()
            .put("terminalId", terminalId)
            .put("sinceVersion", sinceVersion)
            .put("timestampEpochSeconds", nowEpochSeconds)
            .put("signature", sign(CanonicalParameterRequest.of(terminalId, nowEpochSeconds)))
        return post(body.toString().toByteArray(), "parameters") {
            val o = JSONObject(it)
            ActivationApi.Parameters(o.getString("payload"), GatewayJson.base64Field(o, "signature", 256))
        }
    }

    override fun ticket(
        terminalId: String,
        nonce: ByteArray,
        nowEpochSeconds: Long,
        integrityToken: String,
        signals: List<String>,
    ): ActivationApi.TicketAnswer {
        val body = JSONObject()
            .put("terminalId", terminalId)
            .put("nonce", b64(nonce))
            .put("timestampEpochSeconds", nowEpochSeconds)
            .put("integrityToken", integrityToken)
            .put("signals", JSONArray(signals))
            .put("signature", sign(CanonicalTicketRequest.of(terminalId, nonce, nowEpochSeconds)))
        return post(body.toString().toByteArray(), "tickets") {
            val o = JSONObject(it)
            val warnings = o.optJSONArray("warnings")
            ActivationApi.TicketAnswer(
                GatewayJson.codeField(o, "ticket", 512),
                o.getLong("expiresAtEpochSeconds"),
                (0 until (warnings?.length() ?: 0)).map { i -> warnings!!.getString(i) },
            )
        }
    }

    // --- Card authorizations ---

    /**
     * A pilot clear-card payload leaves only for a pilot test terminal. An answer other than
     * APPROVED, DECLINED or REFUSED is an ERROR whose reason says whether it was sent.
     */
    override fun authorize(request: AuthorizationRequest): AuthorizationResponse {
        if (request.pilotClearCard != null && request.terminalId !in pilotTestTerminalIds) {
            throw GatewayException(GatewayException.Kind.NOT_SENT, "INVALID_REQUEST")
        }
        val wire = WireRequest.from(request)
        val body = authorizationBody(
            GatewayJson.requestBody(wire, sign(CanonicalRequest.of(wire))),
            request.pilotClearCard,
        )
        return try {
            post(body, "authorizations") {
                val outcome = GatewayJson.parseOutcome(it)
                when (outcome.status) {
                    GatewayStatus.APPROVED -> AuthorizationResponse.Approved(
                        outcome.authCode ?: throw JSONException("missing authCode"),
                        outcome.rrn ?: throw JSONException("missing rrn"),
                        outcome.stan ?: throw JSONException("missing stan"),
                        outcome.details,
                    )
                    GatewayStatus.DECLINED -> AuthorizationResponse.Declined(
                        outcome.responseCode ?: throw JSONException("missing responseCode"),
                        outcome.rrn,
                        outcome.details,
                    )
                    GatewayStatus.REFUSED -> AuthorizationResponse.Refused(outcome.reason ?: "REFUSED")
                    else -> throw GatewayException(
                        if (isNotSentStatusReason(outcome.reason)) GatewayException.Kind.NOT_SENT
                        else GatewayException.Kind.OUTCOME_UNKNOWN,
                        outcome.reason ?: "BAD_RESPONSE",
                    )
                }
            }
        } finally {
            body.fill(0)
        }
    }

    override fun status(requestId: String): GatewayStatus? = nullIfNotFound {
        opCall("GET", CanonicalTransactionOp.OP_STATUS, requestId, "authorizations", requestId, read = ::gatewayStatus)
    }

    override fun reverse(requestId: String): GatewayStatus? = nullIfNotFound {
        opCall(
            "POST", CanonicalTransactionOp.OP_REVERSE, requestId, "authorizations", requestId, "reverse",
            read = ::gatewayStatus,
        )
    }

    /** The echo's subject is a fresh random id. */
    override fun diagnosticsEcho(): DiagnosticsEcho {
        val echoId = UUID.randomUUID().toString()
        return opCall("GET", CanonicalTransactionOp.OP_ECHO, echoId, "echo", echoId) {
            GatewayJson.parseEcho(JSONObject(it))
        }
    }

    // --- QR and request-to-pay intents; both are read and cancelled as intents ---

    override fun createQrIntent(request: QrIntentCreateRequest): QrCreateOutcome {
        val now = nowEpochSeconds()
        val r = request
        val body = JSONObject()
            .put("requestId", r.requestId).put("tenantId", r.tenantId).put("merchantId", r.merchantId)
            .put("terminalId", r.terminalId).put("amountMinor", r.amountMinor).put("currency", r.currency)
            .put("reference", r.reference).put("timestampEpochSeconds", now)
            .put("attestationTicket", r.attestationTicket)
            .put("signature", sign(CanonicalQrCreateRequest.of(
                r.requestId, r.tenantId, r.merchantId, r.terminalId, r.amountMinor, r.currency,
                r.reference, now, r.attestationTicket,
            )))
        return post(body.toString().toByteArray(), "intents", "qr") {
            val o = JSONObject(it)
            if (o.optString("status") == GatewayStatus.REFUSED) {
                QrCreateOutcome.Refused(GatewayJson.codeField(o, "reason", 40))
            } else {
                QrCreateOutcome.Created(intentSnapshot(o))
            }
        }
    }

    /**
     * The phone travels in the body and its SHA-256 hex (lowercase, over the entered text) in the
     * preimage. The caller keeps and wipes [RtpIntentCreateRequest.customerPhone]; the copies made
     * here are zeroed.
     */
    override fun createRtpIntent(request: RtpIntentCreateRequest): RtpCreateOutcome {
        val now = nowEpochSeconds()
        val r = request
        val base = JSONObject()
            .put("requestId", r.requestId).put("tenantId", r.tenantId).put("merchantId", r.merchantId)
            .put("terminalId", r.terminalId).put("amountMinor", r.amountMinor).put("currency", r.currency)
            .put("reference", r.reference).put("timestampEpochSeconds", now)
            .put("attestationTicket", r.attestationTicket)
        val phone = ByteArray(r.customerPhone.size) { r.customerPhone[it].code.toByte() }
        val phoneHash = try {
            Hex.encode(MessageDigest.getInstance("SHA-256").digest(phone)).lowercase()
        } finally {
            phone.fill(0)
        }
        base.put("signature", sign(CanonicalRtpCreateRequest.of(
            r.requestId, r.tenantId, r.merchantId, r.terminalId, r.amountMinor, r.currency,
            r.reference, phoneHash, now, r.attestationTicket,
        )))
        val body = withChars(base.toString(), "customerPhone", r.customerPhone)
        return try {
            post(body, "intents", "rtp") {
                val o = JSONObject(it)
                if (o.optString("status") == GatewayStatus.REFUSED) {
                    RtpCreateOutcome.Refused(GatewayJson.codeField(o, "reason", 40))
                } else {
                    RtpCreateOutcome.Created(
                        RtpIntentCreatedSnapshot(
                            intentId = GatewayJson.codeField(o, "intentId", 64),
                            requestId = GatewayJson.codeField(o, "requestId", 64),
                            status = GatewayJson.codeField(o, "status", 16),
                            maskedPhone = GatewayJson.codeField(o, "maskedPhone", 32),
                            expiresAtEpochSeconds = o.getLong("expiresAtEpochSeconds"),
                            authCode = optCode(o, "authCode", 12),
                            rrn = optCode(o, "rrn", 12),
                            payerMaskedAccount = optCode(o, "payerMaskedAccount", 32),
                            responseCode = optCode(o, "responseCode", 8),
                        )
                    )
                }
            }
        } finally {
            body.fill(0)
        }
    }

    override fun qrStatus(intentId: String): QrIntentStatusSnapshot? = nullIfNotFound {
        opCall("GET", CanonicalTransactionOp.OP_QR_STATUS, intentId, "intents", intentId) {
            intentSnapshot(JSONObject(it))
        }
    }

    override fun qrCancel(intentId: String): QrIntentStatusSnapshot? = nullIfNotFound {
        opCall("POST", CanonicalTransactionOp.OP_QR_CANCEL, intentId, "intents", intentId, "cancel") {
            intentSnapshot(JSONObject(it))
        }
    }

    // --- Transfers and telemetry ---

    /** The gateway issues the account details and the reference the payer quotes. */
    override fun createTransfer(
        requestId: String,
        merchantId: String,
        expectedTerminalId: String,
        request: TxnRequest,
    ): TransferIntent {
        val now = nowEpochSeconds()
        val body = JSONObject()
            .put("requestId", requestId).put("tenantId", tenantId).put("merchantId", merchantId)
            .put("terminalId", expectedTerminalId).put("amountMinor", request.amountMinor)
            .put("currency", request.currency).put("reference", request.reference).put("timestampEpochSeconds", now)
            .put("signature", sign(TransferWire.createBytes(
                requestId, tenantId, merchantId, expectedTerminalId, request.amountMinor, request.currency, now,
            )))
        return post(body.toString().toByteArray(), "transfers", ticket = ticket()) {
            TransferWire.parse(JSONObject(it))
        }
    }

    override fun transferStatus(intentId: String): TransferIntent? = nullIfNotFound {
        signedCall("GET", { t, now -> TransferWire.statusBytes(intentId, tenantId, t, now) },
            "transfers", intentId) { TransferWire.parse(JSONObject(it)) }
    }

    override fun submitTelemetry(event: TelemetryWireEvent) {
        val now = nowEpochSeconds()
        val ticket = ticket()
        val e = event
        val body = JSONObject()
            .put("eventId", e.eventId).put("tenantId", e.tenantId).put("merchantId", e.merchantId)
            .put("terminalId", e.terminalId).put("rail", e.rail).put("amountBand", e.amountBand)
            .put("pinStepReached", e.pinStepReached).put("outcome", e.outcome)
            .put("abandonedStage", e.abandonedStage).put("durationMs", e.durationMs)
            .put("timestampEpochSeconds", now).put("attestationTicket", ticket)
            .put("signature", sign(CanonicalTelemetryRequest.of(
                e.eventId, e.tenantId, e.merchantId, e.terminalId, e.rail, e.amountBand,
                e.pinStepReached, e.outcome, e.abandonedStage, e.durationMs, now, ticket,
            )))
        post(body.toString().toByteArray(), "telemetry") { }
    }

    // --- Wire ---

    /** POSTs [body] once, as a one-shot body, to /v1/[path]. */
    private fun <T> post(body: ByteArray, vararg path: String, ticket: String? = null, read: (String) -> T): T =
        exchange(
            Request.Builder().url(url(*path))
                .apply { if (ticket != null) header("X-Ticket", ticket) }
                .post(SingleAttemptRequestBody(body))
                .build(),
            read,
        )

    /**
     * A call without a body, signed over [preimage] of the current terminal and time, with the
     * current ticket.
     */
    private fun <T> signedCall(
        method: String,
        preimage: (terminalId: String, now: Long) -> ByteArray,
        vararg path: String,
        read: (String) -> T,
    ): T {
        val terminal = terminalId()
            ?: throw GatewayException(GatewayException.Kind.NOT_SENT, "TERMINAL_NOT_ACTIVATED")
        val ticket = ticket()
        val now = nowEpochSeconds()
        val request = Request.Builder().url(url(*path))
            .header("X-Terminal-Id", terminal)
            .header("X-Timestamp", now.toString())
            .header("X-Ticket", ticket)
            .header("X-Signature", sign(preimage(terminal, now)))
            .method(method, if (method == "POST") SingleAttemptRequestBody(ByteArray(0)) else null)
            .build()
        return exchange(request, read)
    }

    /** The gateway has no record of the id: null, which its callers read as not found. */
    private inline fun <T> nullIfNotFound(call: () -> T): T? =
        try {
            call()
        } catch (e: GatewayException) {
            if (e.reason == "NOT_FOUND") null else throw e
        }

    /** A call without a body about [subject], signed over its CanonicalTransactionOp preimage. */
    private fun <T> opCall(method: String, op: String, subject: String, vararg path: String, read: (String) -> T): T =
        signedCall(method, { t, now -> CanonicalTransactionOp.of(op, subject, t, now) }, *path, read = read)

    /**
     * Runs one call and hands a 2xx body to [read]. A body [read] cannot take (JSONException,
     * IllegalArgumentException) means the call's outcome is unknown.
     */
    private fun <T> exchange(request: Request, read: (String) -> T): T {
        val sent = AtomicBoolean(false)
        val response = try {
            http.newCall(request.newBuilder().tag(AtomicBoolean::class.java, sent).build()).execute()
        } catch (e: IOException) {
            throw GatewayException(
                if (sent.get()) GatewayException.Kind.OUTCOME_UNKNOWN else GatewayException.Kind.NOT_SENT,
                when {
                    sent.get() -> "IO_ERROR"
                    e is UnknownHostException -> "NO_ROUTE"
                    e is SSLException -> "TLS_FAILED"
                    else -> "CONNECT_FAILED"
                },
                e,
            )
        }
        val text = response.use {
            val bytes = try {
                it.peekBody(MAX_BODY_BYTES + 1).bytes()
            } catch (e: IOException) {
                throw GatewayException(GatewayException.Kind.OUTCOME_UNKNOWN, "IO_ERROR", e)
            }
            if (bytes.size > MAX_BODY_BYTES) {
                throw GatewayException(GatewayException.Kind.OUTCOME_UNKNOWN, "BODY_TOO_LARGE")
            }
            String(bytes, Charsets.UTF_8)
        }
        if (!response.isSuccessful) {
            val serverError = response.code >= 500
            val reason = GatewayJson.errorReason(text)
                ?: if (serverError) "UPSTREAM_ERROR" else "HTTP_${response.code}"
            if (reason == "BAD_TICKET") invalidateTicket()
            throw GatewayException(
                if (serverError) GatewayException.Kind.OUTCOME_UNKNOWN else GatewayException.Kind.NOT_SENT,
                reason,
            )
        }
        return try {
            if (!GatewayJson.nestingWithin(text, MAX_DEPTH)) throw JSONException("Response nested too deep")
            read(text)
        } catch (e: JSONException) {
            throw GatewayException(GatewayException.Kind.OUTCOME_UNKNOWN, "BAD_RESPONSE", e)
        } catch (e: IllegalArgumentException) {
            throw GatewayException(GatewayException.Kind.OUTCOME_UNKNOWN, "BAD_RESPONSE", e)
        }
    }

    private fun url(vararg path: String): HttpUrl =
        base.newBuilder().addPathSegment("v1").apply { path.forEach { addPathSegment(it) } }.build()

    private fun sign(preimage: ByteArray): String =
        try {
            b64(signer.sign(preimage))
        } catch (e: Exception) {
            throw GatewayException(GatewayException.Kind.NOT_SENT, "DEVICE_IDENTITY_MISSING", e)
        }

    private fun ticket(): String =
        ticketProvider() ?: throw GatewayException(GatewayException.Kind.NOT_SENT, "ATTESTATION_UNAVAILABLE")

    private fun gatewayStatus(text: String): GatewayStatus =
        GatewayJson.parseOutcome(text).let {
            GatewayStatus(it.status, it.rrn, it.stan, it.authCode, it.responseCode, it.reason, it.details)
        }

    /** A QR or RTP intent; an RTP intent has an empty qrPayload. */
    private fun intentSnapshot(o: JSONObject): QrIntentStatusSnapshot =
        QrIntentStatusSnapshot(
            intentId = GatewayJson.codeField(o, "intentId", 64),
            requestId = GatewayJson.codeField(o, "requestId", 64),
            status = GatewayJson.codeField(o, "status", 16),
            qrPayload = o.optString("qrPayload"),
            expiresAtEpochSeconds = o.getLong("expiresAtEpochSeconds"),
            authCode = optCode(o, "authCode", 12),
            rrn = optCode(o, "rrn", 12),
            payerMaskedAccount = optCode(o, "payerMaskedAccount", 32),
            responseCode = optCode(o, "responseCode", 8),
        )

    private fun optCode(o: JSONObject, name: String, max: Int): String? =
        if (o.isNull(name)) null else GatewayJson.codeField(o, name, max)

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /**
     * [json] with `"name":"chars"` added as its last member, built as bytes so [chars] never
     * becomes a String. [chars] must be printable ASCII without a quote or backslash.
     */
    private fun withChars(json: String, name: String, chars: CharArray): ByteArray {
        if (chars.any { it !in ' '..'~' || it == '"' || it == '\\' }) {
            throw GatewayException(GatewayException.Kind.NOT_SENT, "INVALID_REQUEST")
        }
        val head = (json.dropLast(1) + ",\"$name\":\"").toByteArray(Charsets.UTF_8)
        val out = ByteArray(head.size + chars.size + 2)
        head.copyInto(out)
        chars.forEachIndexed { i, c -> out[head.size + i] = c.code.toByte() }
        out[out.size - 2] = '"'.code.toByte()
        out[out.size - 1] = '}'.code.toByte()
        return out
    }

    companion object {
        val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

        private const val MAX_BODY_BYTES = 64L * 1024
        private const val MAX_DEPTH = 8

        /** "localhost" or a loopback IP literal; a host name is never resolved here. */
        private fun isLoopback(host: String): Boolean =
            host == "localhost" ||
                ((host.contains(':') || host.all { it.isDigit() || it == '.' }) &&
                    InetAddress.getByName(host).isLoopbackAddress)
    }
}
