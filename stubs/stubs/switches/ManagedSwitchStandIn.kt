/*
 * Stands in for the managed payment switch that GwabsManagedSwitchAdapter calls, for runs and
 * tests here; mount [handler] on the stand-in host at each of [prefixes]. Every call needs a
 * bearer session token that [sessionValid] accepts (the control plane's stand-in supplies it),
 * else 401. State, in memory:
 *  - terminal-bootstrap: the bearer's session stands for one terminal; its first bootstrap makes
 *    the profile (internal TID, serial, merchant, AES-DUKPT initial key and id) and a 2048-bit RSA
 *    card-encryption key pair, and later ones return the same profile and public key.
 *  - card/authorize, by reference per terminal: the sealed card payload must be under that
 *    terminal's key id, open with its private key, and its AAD (tid|serial|rrn|amount) must name
 *    this terminal, RRN and amount, else 400. Then [ApprovalRule]: "51" declines, otherwise
 *    approved with a generated auth code, RRN and STAN; a repeat reference with the same amount
 *    gets the recorded answer, with another amount 409. While [processorOnline] is false the
 *    switch cannot reach its processor: 504, nothing recorded.
 *  - card/reverse: an approved reference becomes reversed ("00"; a repeat says so again); a
 *    declined one has nothing to reverse ("12"); an unknown one (or other RRN) is "25".
 *  - terminal/relocation-request: recorded against the terminal, answered with its TID.
 * Errors are {code, message}.
 */
package stubs.switches

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class ManagedSwitchStandIn(private val sessionValid: (String) -> Boolean) {

    val prefixes = listOf(
        "/sdk/v1/merchant/terminal-bootstrap",
        "/sdk/v1/merchant/card/",
        "/sdk/v1/merchant/terminal/relocation-request",
    )

    /** False while the switch's link to its processor is down. */
    @Volatile var processorOnline = true

    private class Terminal(val internalTid: String, val serial: String, val merchantId: String, val keyId: String, val keys: KeyPair, val ikHex: String, val ikIdHex: String) {
        val authorizations = ConcurrentHashMap<String, Authorization>()
        val relocations = mutableListOf<JSONObject>()
    }

    private class Authorization(val amountMinor: Long, val reply: JSONObject) {
        @Volatile var reversed = false
    }

    private val terminals = ConcurrentHashMap<String, Terminal>()

    val handler: HttpHandler = HttpHandler { exchange ->
        SwitchKit.serve(exchange, { JSONObject().put("code", it.code).put("message", it.message) }) { route(exchange) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        if (token.isEmpty() || !sessionValid(token)) throw Refusal(401, "UNAUTHORIZED", "Session token is not valid.")
        val path = exchange.requestURI.path
        if (path == "/sdk/v1/merchant/terminal-bootstrap") {
            if (exchange.requestMethod != "GET") throw Refusal(405, "METHOD_NOT_ALLOWED", "Use GET.")
            return 200 to bootstrap(terminals.computeIfAbsent(token) { newTerminal() })
        }
        SwitchKit.requirePost(exchange)
        val terminal = terminals[token] ?: throw Refusal(409, "NOT_BOOTSTRAPPED", "Terminal has not been bootstrapped.")
        val body = SwitchKit.body(exchange)
        return when (path) {
            "/sdk/v1/merchant/card/authorize" -> authorize(terminal, body)
            "/sdk/v1/merchant/card/reverse" -> 200 to reverse(terminal, body)
            "/sdk/v1/merchant/terminal/relocation-request" -> 200 to relocate(terminal, body)
            else -> throw Refusal(404, "NOT_FOUND", "No such path.")
        }
    }

    private fun newTerminal() = Terminal(
        internalTid = "2GWS" + SwitchKit.digits(4),
        serial = "LS-" + SwitchKit.digits(10),
        merchantId = "GWM" + SwitchKit.digits(12),
        keyId = "card-rsa-" + SwitchKit.digits(6),
        keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair(),
        ikHex = SwitchKit.hex(16),
        ikIdHex = SwitchKit.hex(8),
    )

    private fun bootstrap(t: Terminal) = JSONObject()
        .put("internalTid", t.internalTid).put("logicalSerial", t.serial).put("preferredConnectorId", CONNECTOR)
        .put("transactionMode", "CONTACTLESS_PURCHASE").put("keyExchangeStatus", "COMPLETED").put("ready", true)
        .put("merchantId", t.merchantId).put("merchantName", "STAND-IN STORE").put("mcc", "5411").put("currencyCode", "566")
        .put("cardEncryptionKeyId", t.keyId)
        .put("cardPublicKeySpkiB64", Base64.getEncoder().encodeToString(t.keys.public.encoded))
        .put("pinKeyScheme", "AES_DUKPT").put("pinDukptInitialKeyHex", t.ikHex).put("pinDukptInitialKeyIdHex", t.ikIdHex)
        .put("geofenceEnabled", false).put("geoRelocationPending", synchronized(t.relocations) { t.relocations.isNotEmpty() })

    private fun authorize(t: Terminal, o: JSONObject): Pair<Int, JSONObject> {
        val reference = o.optString("reference").ifBlank { throw Refusal(400, "REFERENCE_REQUIRED", "reference is required.") }
        val amount = o.optLong("amountMinor", -1).takeIf { it > 0 } ?: throw Refusal(400, "INVALID_AMOUNT", "amountMinor must be positive.")
        t.authorizations[reference]?.let { prior ->
            if (prior.amountMinor != amount) throw Refusal(409, "DUPLICATE_REFERENCE", "Reference $reference was used for another amount.")
            return 200 to prior.reply
        }
        val sealed = o.optJSONObject("sealedCardPayload") ?: throw Refusal(400, "CARD_DATA_REQUIRED", "sealedCardPayload is required.")
        if (sealed.optString("keyId") != t.keyId) throw Refusal(400, "UNKNOWN_CARD_KEY", "Card data is not under this terminal's key.")
        val aad = sealed.optString("aad").takeIf { sealed.has("aad") }
        val card = SwitchKit.openHybridRsa(
            t.keys.private, sealed.optString("wrappedKeyBase64"), sealed.optString("ivBase64"), sealed.optString("ciphertextBase64"), aad,
        ) ?: throw Refusal(400, "CARD_DATA_UNREADABLE", "Sealed card data does not open.")
        val bound = aad?.split('|')
        if (card.optString("pan").isBlank() || bound == null || bound.size != 4 ||
            bound[0] != t.internalTid || bound[2] != o.optString("rrn") || bound[3] != amount.toString()
        ) throw Refusal(400, "CARD_DATA_MISMATCH", "Sealed card data is not bound to this terminal, RRN and amount.")
        if (!processorOnline) throw Refusal(504, "PROCESSOR_TIMEOUT", "Processor did not answer in time.")
        val rc = ApprovalRule.responseCode(amount)
        val approved = rc == "00"
        val fee = if (approved) amount / 200 else 0L
        val reply = JSONObject()
            .put("approved", approved).put("outcomeUnknown", false).put("responseCode", rc)
            .put("responseMessage", if (approved) "Approved" else "Insufficient funds")
            .put("authCode", if (approved) SwitchKit.digits(6) else "")
            .put("rrn", SwitchKit.digits(12)).put("stan", SwitchKit.digits(6)).put("reference", reference)
            .put("internalTid", t.internalTid).put("logicalSerial", t.serial).put("connectorId", CONNECTOR)
            .put("maskedPan", o.optString("maskedPan")).put("transactionType", o.optString("transactionType").ifBlank { "PURCHASE" })
            .put("partnerFeeMinor", fee).put("netCreditedMinor", if (approved) amount - fee else 0L)
        t.authorizations[reference] = Authorization(amount, reply)
        return 200 to reply
    }

    private fun reverse(t: Terminal, o: JSONObject): JSONObject {
        val reference = o.optString("reference")
        val auth = t.authorizations[reference]?.takeIf { !o.has("rrn") || o.optString("rrn") == it.reply.optString("rrn") }
        val (reversed, rc, message) = when {
            auth == null -> Triple(false, "25", "No original transaction for this reference.")
            !auth.reply.optBoolean("approved") -> Triple(false, "12", "Original was declined; nothing to reverse.")
            auth.reversed -> Triple(true, "00", "Already reversed.")
            else -> Triple(true, "00", "Reversed.").also { auth.reversed = true }
        }
        return JSONObject().put("reversed", reversed).put("responseCode", rc).put("message", message)
            .put("reference", reference).put("rrn", auth?.reply?.optString("rrn") ?: "").put("connectorId", CONNECTOR)
    }

    private fun relocate(t: Terminal, o: JSONObject): JSONObject {
        if (!o.has("latitude") || !o.has("longitude")) throw Refusal(400, "LOCATION_REQUIRED", "latitude and longitude are required.")
        synchronized(t.relocations) { t.relocations += o }
        return JSONObject().put("internalTid", t.internalTid).put("status", "PENDING_REVIEW")
    }

    private companion object {
        const val CONNECTOR = "STANDIN-PROCESSOR"
    }
}
