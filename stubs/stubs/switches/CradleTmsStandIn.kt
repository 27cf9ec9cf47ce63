/*
 * Stands in for the Cradle terminal management service that CradleTmsSampleAdapter calls, for
 * runs and tests here; mount [handler] on the stand-in host at [prefixes]. It holds one RSA-2048
 * card-data key pair, whose public half ([cardPublicKeySpki]) reaches the partner out of band, as
 * the adapter's partnerRsaPublicKeySpkiDer. State, in memory:
 *  - prep-device: a terminal per serial_number (its terminal id is kept across preps) with a
 *    double-length TMK and TPK; every prep issues a new session token (the previous one stops
 *    working) and returns {data: {prep_status, terminal_id, session_token, keys {tmk, tpk = TPK
 *    under the TMK (3DES-ECB), tpk_kcv}, terminal_parameters, business_name}}.
 *  - transaction and transaction/confirm need X-Terminal-ID, X-Terminal-Serial and X-Terminal-Token
 *    naming a prepped terminal and its current token, else 401. A purchase's encrypted_card_data
 *    must be under "cradle-rsa-v1", open with the private key and carry the AAD
 *    tid|serial|rrn|amount of this request (the debug form with a plain pan is taken as is); then
 *    [ApprovalRule]: "51" declines, otherwise "00" with a generated approval code. A repeat RRN
 *    with the same amount gets the recorded answer, with another amount 409. While [hostOnline] is
 *    false the acquirer host is unreachable: 502, nothing recorded.
 *  - confirm {rrn, stan, txn_status} marks a recorded purchase confirmed; an unknown one is 404.
 * Errors are {error: {code, message}}.
 */
package stubs.switches

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.KeyPairGenerator
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

class CradleTmsStandIn {

    val prefixes = listOf("/api/v1/terminal/")

    /** False while the acquirer host behind the TMS is unreachable. */
    @Volatile var hostOnline = true

    private val cardKeys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    /** The RSA public key (SPKI DER) that card data is sealed to. */
    val cardPublicKeySpki: ByteArray get() = cardKeys.public.encoded

    private class Terminal(val serial: String, val terminalId: String, val tmk: ByteArray, val tpk: ByteArray) {
        @Volatile var sessionToken = ""
        val purchases = ConcurrentHashMap<String, Purchase>()
    }

    private class Purchase(val amountMinor: Long, val reply: JSONObject) {
        @Volatile var confirmedStatus: Int? = null
    }

    private val bySerial = ConcurrentHashMap<String, Terminal>()
    private val byId = ConcurrentHashMap<String, Terminal>()

    val handler: HttpHandler = HttpHandler { exchange ->
        SwitchKit.serve(exchange, { JSONObject().put("error", JSONObject().put("code", it.code).put("message", it.message)) }) {
            SwitchKit.requirePost(exchange)
            val body = SwitchKit.body(exchange)
            when (exchange.requestURI.path.removeSuffix("/")) {
                "/api/v1/terminal/prep-device" -> 200 to prep(body)
                "/api/v1/terminal/transaction" -> 200 to purchase(session(exchange), body)
                "/api/v1/terminal/transaction/confirm" -> 200 to confirm(session(exchange), body)
                else -> throw Refusal(404, "NOT_FOUND", "No such path.")
            }
        }
    }

    private fun prep(o: JSONObject): JSONObject {
        val serial = o.optString("serial_number").trim().ifBlank { throw Refusal(422, "SERIAL_REQUIRED", "serial_number is required.") }
        val t = bySerial.computeIfAbsent(serial) {
            Terminal(serial, "2CRD" + SwitchKit.digits(4), SwitchKit.hex(16).decodeHex(), SwitchKit.hex(16).decodeHex())
                .also { byId[it.terminalId] = it }
        }
        t.sessionToken = SwitchKit.token()
        val keys = JSONObject().put("tmk", t.tmk.toHex()).put("tpk", tdes(t.tmk, t.tpk).toHex())
            .put("tpk_kcv", tdes(t.tpk, ByteArray(8)).toHex().take(6))
        val parameters = JSONObject().put("card_acceptor_id", "CRD" + t.terminalId.takeLast(4).padStart(12, '0'))
            .put("merchant_name", "STAND-IN CRADLE MERCHANT").put("merchant_cat", "5411").put("country_code", "566").put("currency_code", "566")
        return JSONObject().put("success", true).put(
            "data",
            JSONObject().put("prep_status", "PREPED").put("terminal_id", t.terminalId).put("session_token", t.sessionToken)
                .put("keys", keys).put("terminal_parameters", parameters).put("business_name", "Stand-in Cradle Merchant"),
        )
    }

    private fun session(exchange: HttpExchange): Terminal {
        val h = exchange.requestHeaders
        val t = byId[h.getFirst("X-Terminal-ID").orEmpty()]
        if (t == null || t.serial != h.getFirst("X-Terminal-Serial") || t.sessionToken != h.getFirst("X-Terminal-Token")) {
            throw Refusal(401, "INVALID_SESSION", "Terminal session is not valid; prep the device again.")
        }
        return t
    }

    private fun purchase(t: Terminal, o: JSONObject): JSONObject {
        val rrn = o.optString("rrn").ifBlank { throw Refusal(422, "RRN_REQUIRED", "rrn is required.") }
        val amount = o.optLong("amount", -1).takeIf { it > 0 } ?: throw Refusal(422, "INVALID_AMOUNT", "amount must be positive.")
        if (o.optString("tid") != t.terminalId) throw Refusal(422, "TID_MISMATCH", "tid does not match X-Terminal-ID.")
        t.purchases[rrn]?.let { prior ->
            if (prior.amountMinor != amount) throw Refusal(409, "DUPLICATE_RRN", "RRN $rrn was used for another amount.")
            return prior.reply
        }
        checkCard(t, o, rrn, amount)
        if (!hostOnline) throw Refusal(502, "HOST_UNREACHABLE", "Acquirer host unreachable.")
        val rc = ApprovalRule.responseCode(amount)
        val data = JSONObject().put("response_code", rc).put("approved", rc == "00")
            .put("message", if (rc == "00") "Approved" else "Insufficient funds")
            .put("rrn", rrn).put("stan", o.optString("stan"))
        if (rc == "00") data.put("approval_code", SwitchKit.digits(6))
        val reply = JSONObject().put("success", true).put("data", data)
        t.purchases[rrn] = Purchase(amount, reply)
        return reply
    }

    private fun checkCard(t: Terminal, o: JSONObject, rrn: String, amount: Long) {
        val sealed = o.optJSONObject("encrypted_card_data")
        if (sealed == null) {
            if (o.optString("pan").isBlank()) throw Refusal(422, "CARD_DATA_REQUIRED", "encrypted_card_data is required.")
            return
        }
        if (sealed.optString("key_id") != "cradle-rsa-v1") throw Refusal(422, "UNKNOWN_CARD_KEY", "Card data is not under cradle-rsa-v1.")
        val aad = sealed.optString("aad").takeIf { sealed.has("aad") }
        val card = SwitchKit.openHybridRsa(cardKeys.private, sealed.optString("wrapped_key"), sealed.optString("iv"), sealed.optString("ciphertext"), aad)
            ?: throw Refusal(422, "CARD_DATA_UNREADABLE", "Card data does not open.")
        if (card.optString("pan").isBlank() || aad != "${t.terminalId}|${t.serial}|$rrn|$amount") {
            throw Refusal(422, "CARD_DATA_MISMATCH", "Card data is not bound to this terminal, RRN and amount.")
        }
    }

    private fun confirm(t: Terminal, o: JSONObject): JSONObject {
        val rrn = o.optString("rrn")
        val purchase = t.purchases[rrn]?.takeIf { it.reply.getJSONObject("data").optString("stan") == o.optString("stan") }
            ?: throw Refusal(404, "TXN_NOT_FOUND", "No purchase with RRN $rrn and this STAN.")
        purchase.confirmedStatus = o.optInt("txn_status", 1)
        return JSONObject().put("success", true).put("data", JSONObject().put("rrn", rrn).put("confirmed", true).put("txn_status", purchase.confirmedStatus))
    }

    private fun tdes(key16: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key16 + key16.copyOfRange(0, 8), "DESede"))
            doFinal(data)
        }

    private fun ByteArray.toHex() = joinToString("") { "%02X".format(it) }

    private fun String.decodeHex() = chunked(2).map { it.toInt(16).toByte() }.toByteArray()
}
