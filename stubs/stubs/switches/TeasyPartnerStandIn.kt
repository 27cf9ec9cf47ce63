/*
 * Stands in for the Teasy partner API that TeasyPartnerSampleAdapter calls, for runs and tests
 * here; mount [handler] on the stand-in host at [prefixes]. [issueCredentials] gives a terminal an
 * apiKey and a partner secret (kept by the stand-in; a run gets them through the runner's
 * {teasy-key:TID} and {teasy-secret:TID}). Every call is
 * POST {apiKey, data}: an unknown apiKey, or data that does not open as Base64(salt16‖iv12‖
 * AES-256-GCM) under PBKDF2-HMAC-SHA256(that key's secret, salt, 65536, 256), is 401. Answers are
 * plain JSON, as the adapter reads them. State, in memory:
 *  - echo {nonce}: {status "ok", the nonce it decrypted, serverTime}.
 *  - transaction: data is the card ciphertext sealed under the same secret, carrying tid, amount,
 *    rrn and stan; tid must be the key's terminal (else 403). [ApprovalRule]: "51" declines,
 *    otherwise approved with a generated auth code. A repeat RRN with the same amount gets the
 *    recorded answer, with another amount 409. While [issuerOnline] is false the issuer leg is
 *    down after the switch took the request: 503 with leg "ISSUER", recorded as pending.
 *  - status {tid, rrn}: the recorded state (approved, declined, pending or reversed); unknown 404.
 *  - reversal {tid, rrn, reason}: approved becomes reversed (a repeat says so again); declined or
 *    pending ones are not reversed; unknown 404.
 * Errors are {status "error", description}.
 */
package stubs.switches

import com.sun.net.httpserver.HttpHandler
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class TeasyPartnerStandIn {

    val prefixes = listOf("/partner/api/")

    /** False while the issuer leg behind the switch is down. */
    @Volatile var issuerOnline = true

    /** What a partner is given for one terminal. */
    class Credentials(val terminalId: String, val apiKey: String, val partnerSecret: String)

    private class Attempt(val amountMinor: Long, val stan: String) {
        @Volatile var status = "pending"
        @Volatile var responseCode: String? = null
        @Volatile var authCode: String? = null
    }

    private val credentials = ConcurrentHashMap<String, Credentials>()
    private val attempts = ConcurrentHashMap<String, Attempt>()

    fun issueCredentials(terminalId: String): Credentials =
        Credentials(terminalId, "tk_" + SwitchKit.token(), SwitchKit.token()).also { credentials[it.apiKey] = it }

    val handler: HttpHandler = HttpHandler { exchange ->
        SwitchKit.serve(exchange, { JSONObject().put("status", "error").put("description", it.message) }) {
            SwitchKit.requirePost(exchange)
            val body = SwitchKit.body(exchange)
            val key = credentials[body.optString("apiKey")] ?: throw Refusal(401, "AUTH", "Unknown API key.")
            val inner = SwitchKit.openPbkdf2(key.partnerSecret.toByteArray(Charsets.UTF_8), body.optString("data"))
                ?: throw Refusal(401, "AUTH", "Envelope does not open under this API key's secret.")
            when (exchange.requestURI.path.removeSuffix("/")) {
                "/partner/api/echo" -> 200 to JSONObject().put("status", "ok").put("nonce", inner.optString("nonce"))
                    .put("serverTime", Instant.now().toString())
                "/partner/api/transaction" -> transaction(key, inner)
                "/partner/api/status" -> 200 to describe(key, inner.optString("rrn"), attempt(key, inner))
                "/partner/api/reversal" -> 200 to reversal(key, inner)
                else -> throw Refusal(404, "NOT_FOUND", "No such path.")
            }
        }
    }

    private fun transaction(key: Credentials, card: JSONObject): Pair<Int, JSONObject> {
        if (card.optString("tid") != key.terminalId) throw Refusal(403, "TERMINAL", "Terminal is not mapped to this API key.")
        val rrn = card.optString("rrn").ifBlank { throw Refusal(400, "RRN", "rrn is required.") }
        val amount = card.optString("amount").toLongOrNull()?.takeIf { it > 0 } ?: throw Refusal(400, "AMOUNT", "amount is required.")
        if (card.optString("pan").isBlank()) throw Refusal(400, "CARD", "Card data is missing.")
        val id = "${key.terminalId}|$rrn"
        attempts[id]?.let { prior ->
            if (prior.amountMinor != amount) throw Refusal(409, "DUPLICATE", "RRN $rrn was used for another amount.")
            if (prior.status == "pending") return 503 to issuerDown()
            return 200 to describe(key, rrn, prior)
        }
        val attempt = Attempt(amount, card.optString("stan")).also { attempts[id] = it }
        if (!issuerOnline) return 503 to issuerDown()
        val rc = ApprovalRule.responseCode(amount)
        attempt.responseCode = rc
        attempt.authCode = if (rc == "00") SwitchKit.digits(6) else null
        attempt.status = if (rc == "00") "approved" else "declined"
        return 200 to describe(key, rrn, attempt)
    }

    private fun issuerDown() = JSONObject().put("status", "error").put("leg", "ISSUER").put("description", "Issuer leg timed out; outcome pending.")

    private fun attempt(key: Credentials, inner: JSONObject): Attempt {
        if (inner.optString("tid") != key.terminalId) throw Refusal(403, "TERMINAL", "Terminal is not mapped to this API key.")
        return attempts["${key.terminalId}|${inner.optString("rrn")}"] ?: throw Refusal(404, "NOT_FOUND", "No attempt for this terminal and RRN.")
    }

    private fun reversal(key: Credentials, inner: JSONObject): JSONObject {
        val attempt = attempt(key, inner)
        synchronized(attempt) {
            if (attempt.status == "approved") attempt.status = "reversed"
        }
        return describe(key, inner.optString("rrn"), attempt).put("reason", inner.optString("reason"))
    }

    private fun describe(key: Credentials, rrn: String, a: Attempt) = JSONObject()
        .put("status", a.status).put("responseCode", a.responseCode ?: "").put("authCode", a.authCode ?: "")
        .put("rrn", rrn).put("stan", a.stan).put("terminalId", key.terminalId).put("leg", "ISSUER")
        .put("reversed", a.status == "reversed")
        .put("description", when (a.status) {
            "approved" -> "Approved"
            "declined" -> "Insufficient funds"
            "reversed" -> "Reversed"
            else -> "Awaiting issuer"
        })
}
