/*
 * Stands in for the card gateway and the TMS that HttpGatewayClient talks to, for tests and local
 * runs. It is a JDK HttpServer on 127.0.0.1 only, on the port given to the constructor
 * (default: system property stubs.gateway.port; 0 picks a free port); baseUrl names it. It serves
 * the client's paths under /v1/ and keeps all state in memory:
 *  - activation: issueActivationCode(terminalId, merchantId) returns a one-time code. The
 *    challenge call trades it for an activationId and a random challenge (5 minutes). The complete
 *    call needs an attestation chain whose leaf holds the device key and carries that challenge in
 *    its key-attestation extension, each certificate signed by the next. No root of trust is
 *    checked, as no real device signs here. The device key is then kept for the terminal.
 *  - parameters: a payload for SignedParameterSet (Visa, Mastercard, Verve with the experimental
 *    flag a debug SANDBOX build honours, and Afrigo AIDs), with a CAPK set from PublicCapks plus
 *    the CA keys of the contactless card stand-in (stubs/device/ContactlessCard), both signed with
 *    the stand-in's own P-256 TMS key (parameters valid 7 days).
 *  - every other call must carry a signature by the terminal's device key over its canonical
 *    preimage, a timestamp within 2 minutes of the stand-in's clock (authorizations have none;
 *    their ticket is their freshness), and a ticket the stand-in issued to that terminal, unexpired
 *    (5 minutes). Parameter and ticket requests need no ticket; a ticket request's integrity token
 *    must equal its request hash (CanonicalTicketRequest.requestHash), standing in for a Play
 *    Integrity verdict.
 *  - authorizations, by requestId: an amount ending in 51 kobo is DECLINED with "51"; any other
 *    is APPROVED with a random auth code and RRN and the next STAN. A repeat with the same signed
 *    content gets the recorded answer; different content is IDEMPOTENCY_MISMATCH. A reversal
 *    turns APPROVED into REVERSED.
 *  - QR, RTP and transfer intents stay PENDING until markPaid(intentId) (APPROVED or PAID) or
 *    their expiry (5 minutes for QR and RTP, 30 for transfers); a cancel of a pending QR or RTP
 *    intent makes it CANCELLED. onPaid hears of each paid intent (the gateway settling it to the
 *    terminal's merchant).
 * Refusals answer 4xx with {"reason": ...}. main() runs it alone (e.g. -Dstubs.gateway.port=8080)
 * and takes the SANDBOX client's fixed "sandbox-ticket" as a ticket; given a terminalId and
 * merchantId it prints an activation code for them.
 */
package stubs.gateway

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.util.Base64
import kotlin.math.abs
import ng.com.gwabs.softpos.kernel.oda.CapkSetWriter
import ng.com.gwabs.softpos.kernel.oda.PublicCapks
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalParameterRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalQrCreateRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalRtpCreateRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalTelemetryRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalTicketRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalTransactionOp
import ng.com.gwabs.softpos.sdk.internal.gateway.TransferWire
import ng.com.gwabs.softpos.sdk.internal.gateway.WireRequest
import org.bouncycastle.asn1.ASN1OctetString
import org.bouncycastle.asn1.ASN1Sequence
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import stubs.device.ContactlessCard

/**
 * The gateway and TMS stand-in; [nowEpochSeconds] is its clock. [sandboxTicket], when set, is the
 * fixed ticket a SANDBOX client without attestation sends, accepted from any terminal.
 */
class GatewayStandIn(
    port: Int = Integer.getInteger("stubs.gateway.port", 0),
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val sandboxTicket: String? = null,
) {
    private class Refusal(val status: Int, val reason: String) : Exception(reason)

    private class Activation(val code: String, val tenantId: String, val challenge: ByteArray, val expiresAt: Long)

    private class Terminal(val id: String, val tenantId: String, val merchantId: String, val deviceKey: PublicKey)

    private class Ticket(val terminalId: String, val expiresAt: Long)

    private class Authorization(val terminalId: String, val contentHash: String, var answer: JSONObject)

    private class Intent(
        val terminalId: String, val json: JSONObject, val expiresAt: Long, val transfer: Boolean,
        val rail: String, val amountMinor: Long, val reference: String,
    )

    private val random = SecureRandom()
    private val tms: KeyPair = KeyPairGenerator.getInstance("EC")
        .apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    /** Activation code → (terminalId, merchantId). */
    private val codes = HashMap<String, Pair<String, String>>()
    private val activations = HashMap<String, Activation>()
    private val terminals = HashMap<String, Terminal>()
    private val tickets = HashMap<String, Ticket>()
    private val authorizations = HashMap<String, Authorization>()
    /** QR, RTP and transfer intents by intentId. */
    private val intents = LinkedHashMap<String, Intent>()
    private var stan = 0

    /**
     * Told of each intent the payer pays (the terminal's merchantId, rail QR, RTP or TRANSFER, amount, the
     * app's reference or the transfer's), as the gateway settles it to that merchant; a run gives it to the
     * control plane's wallet.
     */
    var onPaid: (merchantId: String, rail: String, amountMinor: Long, reference: String) -> Unit = { _, _, _, _ -> }

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
            createContext("/") { exchange -> respond(exchange) }
        }

    /** The base URL HttpGatewayClient takes. */
    /** The same service, to be mounted at "/v1/" on the stand-in host. */
    val handler: HttpHandler = HttpHandler { exchange -> respond(exchange) }

    val baseUrl: String
        get() = URI("http", null, server.address.address.hostAddress, server.address.port, "/", null, null).toString()

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** A one-time activation code for [terminalId] (8 characters) of [merchantId]. */
    @Synchronized
    fun issueActivationCode(terminalId: String, merchantId: String): String {
        val code = (1..3).joinToString("-") { (1..4).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("") }
        codes[code] = terminalId to merchantId
        return code
    }

    /** The newest QR, RTP or transfer intent still pending, or null. */
    @Synchronized
    fun newestPending(): String? = intents.entries.lastOrNull { current(it.value).getString("status") == "PENDING" }?.key

    /** The payer paid pending intent [intentId]: a QR or RTP intent is APPROVED, a transfer PAID. */
    @Synchronized
    fun markPaid(intentId: String) {
        val intent = intents.getValue(intentId)
        check(current(intent).getString("status") == "PENDING") { "Intent is not pending" }
        if (intent.transfer) {
            intent.json.put("status", "PAID").put("paidAtEpochSeconds", nowEpochSeconds())
                .put("settledReference", "STL" + digits(12))
        } else {
            intent.json.put("status", "APPROVED").put("authCode", digits(6)).put("rrn", digits(12))
                .put("payerMaskedAccount", digits(3) + "****" + digits(3))
        }
        onPaid(terminal(intent.terminalId).merchantId, intent.rail, intent.amountMinor, intent.reference)
    }

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to route(exchange)
        } catch (r: Refusal) {
            r.status to JSONObject().put("reason", r.reason)
        } catch (e: JSONException) {
            400 to JSONObject().put("reason", "INVALID_REQUEST")
        } catch (e: IllegalArgumentException) {
            400 to JSONObject().put("reason", "INVALID_REQUEST")
        } catch (e: GeneralSecurityException) {
            400 to JSONObject().put("reason", "INVALID_REQUEST")
        }
        if (status != 200) println("gateway stand-in: ${exchange.requestMethod} ${exchange.requestURI.path} refused $status $body")
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun route(exchange: HttpExchange): JSONObject {
        val post = exchange.requestMethod == "POST"
        val path = exchange.requestURI.path.removePrefix("/v1/").split("/")
        val body = exchange.requestBody.readBytes()
        val json by lazy { JSONObject(String(body, Charsets.UTF_8)) }
        val id = path.getOrNull(1).orEmpty()
        return when {
            post && path == listOf("activation", "challenge") -> challenge(json)
            post && path == listOf("activation", "complete") -> complete(json)
            post && path == listOf("parameters") -> parameters(json)
            post && path == listOf("tickets") -> ticket(json)
            post && path == listOf("authorizations") -> authorize(json)
            !post && path.size == 2 && path[0] == "authorizations" -> authorization(exchange, id, reverse = false)
            post && path.size == 3 && path[0] == "authorizations" && path[2] == "reverse" ->
                authorization(exchange, id, reverse = true)
            !post && path.size == 2 && path[0] == "echo" -> notActivated { echo(exchange, id) }
            post && path == listOf("intents", "qr") -> createIntent(json, rtp = false)
            post && path == listOf("intents", "rtp") -> createIntent(json, rtp = true)
            !post && path.size == 2 && path[0] == "intents" -> intent(exchange, id, cancel = false)
            post && path.size == 3 && path[0] == "intents" && path[2] == "cancel" -> intent(exchange, id, cancel = true)
            post && path == listOf("transfers") -> notActivated { createTransfer(exchange, json) }
            !post && path.size == 2 && path[0] == "transfers" -> notActivated { transfer(exchange, id) }
            post && path == listOf("telemetry") -> telemetry(json)
            else -> throw Refusal(404, "NOT_FOUND")
        }
    }

    // --- Activation, parameters, tickets ---

    private fun challenge(o: JSONObject): JSONObject {
        val code = o.getString("activationCode")
        if (code !in codes) throw Refusal(403, "INVALID_ACTIVATION_CODE")
        val activationId = token()
        val challenge = ByteArray(32).also(random::nextBytes)
        val expiresAt = nowEpochSeconds() + ACTIVATION_TTL_SECONDS
        activations[activationId] = Activation(code, o.getString("tenantId"), challenge, expiresAt)
        return JSONObject().put("activationId", activationId).put("challenge", b64(challenge))
            .put("expiresAtEpochSeconds", expiresAt)
    }

    private fun complete(o: JSONObject): JSONObject {
        val activation = activations[o.getString("activationId")]
            ?.takeIf { it.expiresAt >= nowEpochSeconds() && it.code in codes }
            ?: throw Refusal(403, "ACTIVATION_EXPIRED")
        val deviceKey = KeyFactory.getInstance("EC")
            .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(o.getString("devicePublicKey"))))
        if (!attested(o.getJSONArray("attestationChain"), deviceKey, activation.challenge)) {
            throw Refusal(403, "ATTESTATION_FAILED")
        }
        val (terminalId, merchantId) = codes.remove(activation.code)!!
        activations.values.removeAll { it.code == activation.code }
        val terminal = Terminal(terminalId, activation.tenantId, merchantId, deviceKey)
        terminals[terminalId] = terminal
        val (payload, signature) = signedParameters(terminal)
        return JSONObject().put("tenantId", terminal.tenantId).put("merchantId", merchantId)
            .put("terminalId", terminalId).put("tmsPublicKey", b64(tms.public.encoded))
            .put("parametersPayload", payload).put("parametersSignature", signature)
    }

    /**
     * The leaf holds [deviceKey] and carries [challenge] as the attestationChallenge (fifth field)
     * of its key description; every certificate is signed by the next one.
     */
    private fun attested(chain: JSONArray, deviceKey: PublicKey, challenge: ByteArray): Boolean =
        try {
            val factory = CertificateFactory.getInstance("X.509")
            val certificates = (0 until chain.length()).map {
                factory.generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(chain.getString(it)))) as X509Certificate
            }
            certificates.zipWithNext().forEach { (certificate, issuer) -> certificate.verify(issuer.publicKey) }
            val leaf = certificates.first()
            val description = ASN1Sequence.getInstance(
                ASN1OctetString.getInstance(leaf.getExtensionValue(KEY_DESCRIPTION_OID)).octets
            )
            leaf.publicKey.encoded.contentEquals(deviceKey.encoded) &&
                ASN1OctetString.getInstance(description.getObjectAt(4)).octets.contentEquals(challenge)
        } catch (e: Exception) {
            false
        }

    private fun parameters(o: JSONObject): JSONObject {
        val terminalId = o.getString("terminalId")
        val timestamp = o.getLong("timestampEpochSeconds")
        val terminal = authenticate(terminalId, CanonicalParameterRequest.of(terminalId, timestamp), o.optString("signature"), timestamp)
        val (payload, signature) = signedParameters(terminal)
        return JSONObject().put("payload", payload).put("signature", signature)
    }

    /** The terminal's parameter payload, stamped now, and its TMS signature. */
    private fun signedParameters(terminal: Terminal): Pair<String, String> {
        val now = nowEpochSeconds()
        val today = LocalDate.ofEpochDay(now / 86_400)
        val writer = CapkSetWriter("si-$today", today, today.plusYears(1))
        val capks = PublicCapks.addTo(ContactlessCard.caKeys(writer, today.plusYears(1)), false, today)
            .sign(tms.private)
        val aids = JSONArray()
        AIDS.forEach { (aid, kernel) ->
            aids.put(JSONObject().put("aid", aid).put("kernel", kernel).put("partial", true)
                .put("txnLimit", 5_000_000L).put("floorLimit", 0L).put("cvmLimit", 1_500_000L))
        }
        val payload = JSONObject()
            .put("v", 1).put("version", "si-$now").put("tenantId", terminal.tenantId)
            .put("merchantId", terminal.merchantId).put("terminalId", terminal.id)
            .put("generatedAtEpochSeconds", now).put("serverTimeEpochSeconds", now)
            .put("notAfterEpochSeconds", now + PARAMETERS_TTL_SECONDS)
            .put("countryCode", 566).put("currency", "566").put("alwaysPin", false)
            .put("aids", aids).put("capkSet", b64(capks)).put("experimentalVerveEnabled", true)
            .toString()
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(tms.private)
            update(payload.toByteArray(Charsets.UTF_8))
            sign()
        }
        return payload to b64(signature)
    }

    private fun ticket(o: JSONObject): JSONObject {
        val terminalId = o.getString("terminalId")
        val nonce = Base64.getDecoder().decode(o.getString("nonce"))
        val timestamp = o.getLong("timestampEpochSeconds")
        authenticate(terminalId, CanonicalTicketRequest.of(terminalId, nonce, timestamp), o.optString("signature"), timestamp)
        if (o.optString("integrityToken") != CanonicalTicketRequest.requestHash(terminalId, nonce)) {
            throw Refusal(403, "INTEGRITY_FAILED")
        }
        val ticket = token()
        val expiresAt = nowEpochSeconds() + TICKET_TTL_SECONDS
        tickets[ticket] = Ticket(terminalId, expiresAt)
        return JSONObject().put("ticket", ticket).put("expiresAtEpochSeconds", expiresAt)
            .put("warnings", o.optJSONArray("signals") ?: JSONArray())
    }

    // --- Card authorizations ---

    private fun authorize(o: JSONObject): JSONObject {
        val card = o.getJSONObject("card")
        val pin = o.optJSONObject("pin")
        val pilot = o.optJSONObject("pilotClearCard")
        val wire = WireRequest(
            requestId = o.getString("requestId"), tenantId = o.getString("tenantId"),
            merchantId = o.getString("merchantId"), terminalId = o.getString("terminalId"),
            type = o.getString("type"), amountMinor = o.getLong("amountMinor"),
            currency = o.getString("currency"), localDateTime = o.getString("localDateTime"),
            posEntryMode = o.getString("posEntryMode"), cvm = o.getString("cvm"),
            maskedPan = card.getString("maskedPan"), encryptedData = card.optString("encryptedData", null),
            cardKsn = card.optString("ksn", null), aid = card.getString("aid"),
            pinFormat = pin?.getString("format"), pinBlock = pin?.getString("block"), pinKsn = pin?.getString("ksn"),
            emvData = o.getString("emvData"), attestationTicket = o.getString("attestationTicket"),
            pilotDigest = pilot?.let { sha256Hex(it.getString("pan") + "\n" + it.getString("expiryYyMm") + "\n\n") },
            splitRuleId = o.optString("splitRuleId", null),
        )
        val preimage = CanonicalRequest.of(wire)
        val terminal = authenticate(wire.terminalId, preimage, o.optString("signature"), null)
        if (wire.tenantId != terminal.tenantId || wire.merchantId != terminal.merchantId) {
            throw Refusal(403, "TERMINAL_MERCHANT_MISMATCH")
        }
        checkTicket(wire.attestationTicket, terminal.id)
        val contentHash = sha256Hex(String(preimage, Charsets.UTF_8))
        authorizations[wire.requestId]?.let {
            if (it.contentHash != contentHash) throw Refusal(409, "IDEMPOTENCY_MISMATCH")
            return it.answer
        }
        val answer = JSONObject().put("requestId", wire.requestId).put("rrn", digits(12))
            .put("aid", wire.aid).put("timestampEpochSeconds", nowEpochSeconds())
        SCHEMES.entries.firstOrNull { wire.aid.uppercase().startsWith(it.key) }?.let { answer.put("scheme", it.value) }
        if (wire.amountMinor % 100 == 51L) {
            answer.put("status", "DECLINED").put("responseCode", "51")
        } else {
            stan = stan % 999_999 + 1
            answer.put("status", "APPROVED").put("responseCode", "00").put("authCode", digits(6))
                .put("stan", stan.toString().padStart(6, '0'))
        }
        authorizations[wire.requestId] = Authorization(terminal.id, contentHash, answer)
        return answer
    }

    private fun authorization(exchange: HttpExchange, requestId: String, reverse: Boolean): JSONObject {
        val op = if (reverse) CanonicalTransactionOp.OP_REVERSE else CanonicalTransactionOp.OP_STATUS
        val terminal = headerAuth(exchange) { terminalId, now -> CanonicalTransactionOp.of(op, requestId, terminalId, now) }
        val authorization = authorizations[requestId]?.takeIf { it.terminalId == terminal.id }
            ?: throw Refusal(404, "NOT_FOUND")
        if (reverse && authorization.answer.getString("status") == "APPROVED") {
            authorization.answer = JSONObject(authorization.answer.toString()).put("status", "REVERSED")
        }
        return authorization.answer
    }

    private fun echo(exchange: HttpExchange, echoId: String): JSONObject {
        headerAuth(exchange) { terminalId, now -> CanonicalTransactionOp.of(CanonicalTransactionOp.OP_ECHO, echoId, terminalId, now) }
        return JSONObject().put("status", "OK").put("serverTimeEpochSeconds", nowEpochSeconds())
            .put("activeSwitchConnector", "STAND_IN").put("switchMode", "SANDBOX")
            .put("switchEchoOk", true).put("switchLatencyMs", 0)
            .put("capabilities", JSONArray(listOf("REFUND", "SPLIT_CARD")))
    }

    // --- QR and RTP intents ---

    private fun createIntent(o: JSONObject, rtp: Boolean): JSONObject {
        val requestId = o.getString("requestId")
        val tenantId = o.getString("tenantId")
        val merchantId = o.getString("merchantId")
        val terminalId = o.getString("terminalId")
        val amountMinor = o.getLong("amountMinor")
        val currency = o.getString("currency")
        val reference = o.getString("reference")
        val timestamp = o.getLong("timestampEpochSeconds")
        val ticket = o.getString("attestationTicket")
        val phone = if (rtp) o.getString("customerPhone") else ""
        val preimage = if (rtp) {
            CanonicalRtpCreateRequest.of(requestId, tenantId, merchantId, terminalId, amountMinor, currency, reference,
                sha256Hex(phone), timestamp, ticket)
        } else {
            CanonicalQrCreateRequest.of(requestId, tenantId, merchantId, terminalId, amountMinor, currency, reference,
                timestamp, ticket)
        }
        val terminal = authenticate(terminalId, preimage, o.optString("signature"), timestamp)
        if (tenantId != terminal.tenantId || merchantId != terminal.merchantId) {
            throw Refusal(403, "TERMINAL_MERCHANT_MISMATCH")
        }
        checkTicket(ticket, terminalId)
        if (amountMinor <= 0 || (rtp && !PHONE.matches(phone))) throw Refusal(400, "INVALID_REQUEST")
        val intentId = token()
        val expiresAt = nowEpochSeconds() + INTENT_TTL_SECONDS
        val json = JSONObject().put("intentId", intentId).put("requestId", requestId).put("status", "PENDING")
            .put("expiresAtEpochSeconds", expiresAt)
        if (rtp) {
            json.put("qrPayload", "").put("maskedPhone", phone.take(4) + "*".repeat(phone.length - 8) + phone.takeLast(4))
        } else {
            json.put("qrPayload", emvQr(intentId, merchantId, amountMinor, currency))
        }
        intents[intentId] = Intent(terminalId, json, expiresAt, transfer = false, if (rtp) "RTP" else "QR", amountMinor, reference)
        return json
    }

    private fun intent(exchange: HttpExchange, intentId: String, cancel: Boolean): JSONObject {
        val op = if (cancel) CanonicalTransactionOp.OP_QR_CANCEL else CanonicalTransactionOp.OP_QR_STATUS
        val terminal = headerAuth(exchange) { terminalId, now -> CanonicalTransactionOp.of(op, intentId, terminalId, now) }
        val intent = intents[intentId]?.takeIf { it.terminalId == terminal.id && !it.transfer }
            ?: throw Refusal(404, "NOT_FOUND")
        val json = current(intent)
        if (cancel && json.getString("status") == "PENDING") json.put("status", "CANCELLED")
        return json
    }

    /**
     * EMV merchant-presented QR: payload format, dynamic, the intent under merchant account
     * template 26, currency, amount, country, merchant name and city, then the CRC.
     */
    private fun emvQr(intentId: String, merchantId: String, amountMinor: Long, currency: String): String {
        fun tlv(tag: String, value: String) = tag + value.length.toString().padStart(2, '0') + value
        val body = tlv("00", "01") + tlv("01", "12") +
            tlv("26", tlv("00", "NG.STANDIN") + tlv("01", intentId)) + tlv("52", "0000") +
            tlv("53", currency) + tlv("54", BigDecimal.valueOf(amountMinor, 2).toPlainString()) +
            tlv("58", "NG") + tlv("59", merchantId.take(25)) + tlv("60", "LAGOS") + "6304"
        var crc = 0xFFFF
        for (b in body.toByteArray(Charsets.US_ASCII)) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = (if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1) and 0xFFFF }
        }
        return body + "%04X".format(crc)
    }

    // --- Transfers and telemetry ---

    private fun createTransfer(exchange: HttpExchange, o: JSONObject): JSONObject {
        val requestId = o.getString("requestId")
        val terminalId = o.getString("terminalId")
        val merchantId = o.getString("merchantId")
        val amountMinor = o.getLong("amountMinor")
        val currency = o.getString("currency")
        val timestamp = o.getLong("timestampEpochSeconds")
        val preimage = TransferWire.createBytes(requestId, o.getString("tenantId"), merchantId, terminalId,
            amountMinor, currency, timestamp)
        val terminal = authenticate(terminalId, preimage, o.optString("signature"), timestamp)
        if (o.getString("tenantId") != terminal.tenantId || merchantId != terminal.merchantId) {
            throw Refusal(403, "TERMINAL_MERCHANT_MISMATCH")
        }
        checkTicket(exchange.requestHeaders.getFirst("X-Ticket"), terminalId)
        if (!TransferWire.requestIdPattern.matches(requestId) || amountMinor <= 0) throw Refusal(400, "INVALID_REQUEST")
        // A repeated requestId gets the intent it created.
        intents.values.firstOrNull { it.transfer && it.json.getString("requestId") == requestId }?.let { return current(it) }
        val intentId = token()
        val expiresAt = nowEpochSeconds() + TRANSFER_TTL_SECONDS
        val json = JSONObject().put("intentId", intentId).put("requestId", requestId).put("status", "PENDING")
            .put("amountMinor", amountMinor).put("currency", currency).put("accountNumber", digits(10))
            .put("accountName", "$merchantId COLLECTIONS").put("bankName", "Stand-in Bank").put("bankCode", "999")
            .put("reference", "TRF" + digits(10)).put("expiresAtEpochSeconds", expiresAt)
        // A paid transfer settles under the app's reference for the sale, as QR and request-to-pay do.
        intents[intentId] = Intent(terminalId, json, expiresAt, transfer = true, "TRANSFER", amountMinor, o.getString("reference"))
        return json
    }

    private fun transfer(exchange: HttpExchange, intentId: String): JSONObject {
        val terminal = headerAuth(exchange) { terminalId, now ->
            TransferWire.statusBytes(intentId, terminal(terminalId).tenantId, terminalId, now)
        }
        val intent = intents[intentId]?.takeIf { it.terminalId == terminal.id && it.transfer }
            ?: throw Refusal(404, "NOT_FOUND")
        return current(intent)
    }

    private fun telemetry(o: JSONObject): JSONObject {
        val terminalId = o.getString("terminalId")
        val timestamp = o.getLong("timestampEpochSeconds")
        val ticket = o.getString("attestationTicket")
        val preimage = CanonicalTelemetryRequest.of(
            o.getString("eventId"), o.getString("tenantId"), o.getString("merchantId"), terminalId,
            o.getString("rail"), o.getString("amountBand"), o.getBoolean("pinStepReached"), o.getString("outcome"),
            o.optString("abandonedStage", null), o.getLong("durationMs"), timestamp, ticket,
        )
        authenticate(terminalId, preimage, o.optString("signature"), timestamp)
        checkTicket(ticket, terminalId)
        return JSONObject()
    }

    // --- Checks ---

    /** The terminal, once [signature] by its device key over [preimage] and [timestamp] hold. */
    private fun authenticate(terminalId: String, preimage: ByteArray, signature: String, timestamp: Long?): Terminal {
        val terminal = terminal(terminalId)
        val valid = try {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(terminal.deviceKey)
                update(preimage)
                verify(Base64.getDecoder().decode(signature))
            }
        } catch (e: Exception) {
            false
        }
        if (!valid) throw Refusal(401, "BAD_SIGNATURE")
        if (timestamp != null && abs(nowEpochSeconds() - timestamp) > MAX_SKEW_SECONDS) {
            throw Refusal(401, "STALE_TIMESTAMP")
        }
        return terminal
    }

    /** A bodiless call: X-Terminal-Id, X-Timestamp and X-Signature over [preimage], and X-Ticket. */
    private fun headerAuth(exchange: HttpExchange, preimage: (terminalId: String, now: Long) -> ByteArray): Terminal {
        val headers = exchange.requestHeaders
        val terminalId = headers.getFirst("X-Terminal-Id") ?: throw Refusal(400, "INVALID_REQUEST")
        val timestamp = headers.getFirst("X-Timestamp")?.toLongOrNull() ?: throw Refusal(400, "INVALID_REQUEST")
        val terminal = authenticate(terminalId, preimage(terminalId, timestamp), headers.getFirst("X-Signature").orEmpty(), timestamp)
        checkTicket(headers.getFirst("X-Ticket"), terminalId)
        return terminal
    }

    /** [route], whose caller knows a terminal never activated here as TERMINAL_NOT_ACTIVATED (the echo, transfers). */
    private fun <T> notActivated(route: () -> T): T = try {
        route()
    } catch (e: Refusal) {
        throw if (e.reason == "UNKNOWN_TERMINAL") Refusal(403, "TERMINAL_NOT_ACTIVATED") else e
    }

    private fun terminal(terminalId: String): Terminal =
        terminals[terminalId] ?: throw Refusal(403, "UNKNOWN_TERMINAL")

    private fun checkTicket(ticket: String?, terminalId: String) {
        if (sandboxTicket != null && ticket == sandboxTicket) return
        val issued = tickets[ticket]?.takeIf { it.expiresAt > nowEpochSeconds() } ?: throw Refusal(401, "BAD_TICKET")
        if (issued.terminalId != terminalId) throw Refusal(403, "TICKET_TERMINAL_MISMATCH")
    }

    /** The intent's JSON, a pending one past its expiry turned EXPIRED first. */
    private fun current(intent: Intent): JSONObject {
        if (intent.json.getString("status") == "PENDING" && nowEpochSeconds() > intent.expiresAt) {
            intent.json.put("status", "EXPIRED")
        }
        return intent.json
    }

    private fun digits(count: Int): String = (1..count).map { '0' + random.nextInt(10) }.joinToString("")

    private fun token(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(18).also(random::nextBytes))

    private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    private fun sha256Hex(text: String): String =
        Hex.encode(MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))).lowercase()

    companion object {
        private const val ACTIVATION_TTL_SECONDS = 300L
        private const val PARAMETERS_TTL_SECONDS = 7 * 86_400L
        private const val TICKET_TTL_SECONDS = 300L
        private const val INTENT_TTL_SECONDS = 300L
        private const val TRANSFER_TTL_SECONDS = 1_800L
        private const val MAX_SKEW_SECONDS = 120L
        private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        /** Android key attestation: the KeyDescription extension. */
        private const val KEY_DESCRIPTION_OID = "1.3.6.1.4.1.11129.2.1.17"
        private val PHONE = Regex("\\+?[0-9]{10,15}")
        private val AIDS = listOf(
            "A0000000031010" to "VISA", "A0000000041010" to "MASTERCARD", "A0000003710001" to "VERVE", "A0000008910001" to "AFRIGO",
        )
        private val SCHEMES = mapOf("A000000003" to "VISA", "A000000004" to "MASTERCARD", "A000000371" to "VERVE", "A000000891" to "AFRIGO")
    }
}

/** Runs the stand-in until killed; with arguments terminalId merchantId it prints a code for them. */
fun main(args: Array<String>) {
    val standIn = GatewayStandIn(sandboxTicket = "sandbox-ticket")
    standIn.start()
    println("Gateway stand-in at ${standIn.baseUrl}")
    if (args.size == 2) println("Activation code: ${standIn.issueActivationCode(args[0], args[1])}")
}
