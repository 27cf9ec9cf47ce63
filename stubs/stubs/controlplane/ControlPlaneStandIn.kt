/*
 * Stand-in for the merchant control plane, for runs and tests here. It serves, in memory, the
 * endpoints the merchant app's clients (MerchantAuthClient, MerchantWalletClient,
 * MerchantOperationsClient, MerchantCommerceClient) call under /sdk/v1/merchant/ and
 * /merchant/v1/onboarding/liveness/, working each answer out from what was sent and from the state
 * earlier calls left (ControlPlaneState). This file holds the router: it matches method and path,
 * checks the bearer token (401 UNAUTHORIZED when missing, unknown or expired), parses the JSON body
 * and turns a Refusal into {reason, detail, message} with its status (a mistyped field gives 400, a
 * stand-in fault 500). Mount `handler` on the stand-in host at each of PREFIXES. Hooks for tests
 * and other stand-ins: isSessionToken, lastOtp and lastOperatorLogin (the one-time codes and an
 * invited member's operator code and PIN are also printed to the log, as a mail stand-in),
 * recordCollection and recordGatewayCollection (wallet credits), partnerId and clock.
 */
package stubs.controlplane

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ControlPlaneStandIn(log: (String) -> Unit = { System.err.println("[control-plane stand-in] $it") }) {

    val state = ControlPlaneState(log)

    /** Milliseconds since the epoch as the stand-in sees them; tests may move it on. */
    var clock: () -> Long
        get() = state.clock
        set(value) { state.clock = value }

    private val routes: List<Route> = authRoutes(state) + moneyRoutes(state) + commerceRoutes(state) + inboxRoutes(state)

    val handler: HttpHandler = HttpHandler { exchange -> exchange.use { serve(it) } }

    /** True while [token] is a live session token of an active account. */
    fun isSessionToken(token: String): Boolean = synchronized(state) { state.sessionAccount(token) != null }

    /** The last one-time code mailed to [email], or null when none was. */
    fun lastOtp(email: String): String? = synchronized(state) { state.lastOtp(email) }

    /** The operator code and PIN last mailed to the invited member [email], or null when none were. */
    fun lastOperatorLogin(email: String): Pair<String, String>? = synchronized(state) { state.lastOperatorLogin(email) }

    /**
     * Records an approved card collection of [amountMinor] for the business of [email] (into the
     * sub-account [subAccountId] when given): the wallet is credited net of the card fee, and the
     * transaction can be requeried, verified or reversed. Returns the transaction's RRN.
     */
    fun recordCollection(email: String, amountMinor: Long, reference: String, subAccountId: String? = null): String =
        synchronized(state) { state.recordCollection(email, amountMinor, reference, subAccountId) }

    /**
     * The gateway settled a paid QR, RTP or TRANSFER collection ([rail]) of a terminal of merchant
     * [merchantId], the business's partnerId (as the transactions here name it): recorded for that
     * business as [recordCollection] does (no fee). False when no business has that id.
     */
    fun recordGatewayCollection(merchantId: String, rail: String, amountMinor: Long, reference: String): Boolean =
        synchronized(state) {
            val b = state.businesses[merchantId] ?: return false
            state.recordCollection(state.owner(b).email, amountMinor, reference, null, rail)
            true
        }

    /** The partnerId of [email]'s business (a terminal's merchantId for runs), or null. */
    fun partnerId(email: String): String? = synchronized(state) { state.account(email)?.partnerId }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val body = exchange.requestBody.readBytes()
        val reply = try {
            val segments = path.trim('/').split('/')
            val matches = routes.mapNotNull { r -> r.match(segments)?.let { r to it } }
            val (route, params) = matches.firstOrNull { it.first.method == exchange.requestMethod }
                ?: if (matches.isEmpty()) refuse(404, "NOT_FOUND", "No such endpoint: $path")
                else refuse(405, "METHOD_NOT_ALLOWED", "${exchange.requestMethod} is not served on $path")
            synchronized(state) {
                val token = exchange.requestHeaders.getFirst("Authorization")
                    ?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")?.trim()
                val account = token?.let { state.sessionAccount(it) }
                if (route.auth && account == null) refuse(401, "UNAUTHORIZED", "Session expired. Sign in again.")
                val call = Call(
                    exchange.requestMethod, params, query(exchange.requestURI.rawQuery), body,
                    exchange.requestHeaders.getFirst("Content-Type").orEmpty(), account, token,
                    "https://" + exchange.requestHeaders.getFirst("Host"),
                )
                route.fn(call)
            }
        } catch (r: Refusal) {
            failure(r.status, r.reason, r.detail)
        } catch (e: org.json.JSONException) {
            failure(400, "INVALID_REQUEST", "A field has the wrong type: ${e.message}")
        } catch (e: RuntimeException) {
            failure(500, "INTERNAL", "The stand-in failed: $e")
        }
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        if (reply.body.isNotEmpty()) exchange.responseBody.write(reply.body)
    }

    private fun failure(status: Int, reason: String, detail: String): Reply =
        json(JSONObject().put("reason", reason).put("detail", detail).put("message", detail), status)

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    companion object {
        /** The path prefixes to mount [handler] at. */
        val PREFIXES = listOf("/sdk/v1/merchant/", "/merchant/v1/onboarding/liveness/")
    }
}

/** One endpoint: [pattern] is a path whose `{name}` segments are captured. */
class Route(val method: String, pattern: String, val auth: Boolean = true, val fn: (Call) -> Reply) {
    private val parts = pattern.trim('/').split('/')

    fun match(segments: List<String>): Map<String, String>? {
        if (segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((p, s) in parts.zip(segments)) {
            if (p.startsWith("{")) params[p.trim('{', '}')] = URLDecoder.decode(s, "UTF-8") else if (p != s) return null
        }
        return params
    }
}

class Call(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val raw: ByteArray,
    val contentType: String,
    private val who: Account?,
    val token: String?,
    val origin: String,
) {
    val account: Account get() = who ?: refuse(401, "UNAUTHORIZED", "Session expired. Sign in again.")

    val body: JSONObject by lazy {
        if (raw.isEmpty()) JSONObject()
        else runCatching { JSONObject(String(raw, Charsets.UTF_8)) }.getOrNull()
            ?: refuse(400, "INVALID_REQUEST", "The body is not a JSON object.")
    }

    fun text(key: String): String = body.optString(key, "").trim()

    fun required(key: String): String = text(key).ifEmpty { refuse(400, "INVALID_REQUEST", "$key is required.") }

    /** Refuses with 403 unless the caller's role or custom permissions include [permission]. */
    fun need(permission: String) {
        if (permission !in account.permissions()) refuse(403, "FORBIDDEN", "Your role may not use $permission.")
    }
}

class Reply(val status: Int, val body: ByteArray, val type: String, val headers: Map<String, String> = emptyMap())

class Refusal(val status: Int, val reason: String, val detail: String) : RuntimeException(detail)

fun refuse(status: Int, reason: String, detail: String): Nothing = throw Refusal(status, reason, detail)

fun json(value: Any, status: Int = 200): Reply =
    Reply(status, value.toString().toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")

fun jsonArray(items: Iterable<Any>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
