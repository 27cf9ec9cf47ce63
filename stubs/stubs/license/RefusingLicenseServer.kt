/*
 * Stand-in for the SDK's licensing server, for runs and tests here. It serves the three POSTs
 * LicenseLeaseManager makes (verify-license, heartbeat, transaction telemetry) and refuses every
 * one of them: 403 {"reason":"DEVICE_REVOKED"}, the refusal that makes the client drop its lease.
 * It grants no licence, signs no lease and holds no key, so the product's licence check stays in
 * force. Other paths get 404, other methods 405. Listens on 127.0.0.1 only; port 0 = any free port.
 */
package stubs.license

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class RefusingLicenseServer(port: Int = 0) {

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val hits = ConcurrentHashMap<String, AtomicInteger>()

    init {
        server.createContext("/") { exchange -> exchange.use { refuse(it) } }
    }

    /** The same refusals, to be mounted on the stand-in host at each of the licensing paths. */
    val handler: HttpHandler = HttpHandler { exchange -> exchange.use { refuse(it) } }

    /** http://127.0.0.1:<port>, the licensingBaseUrl to configure. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): RefusingLicenseServer = apply { server.start() }

    fun stop() = server.stop(0)

    /** How many requests reached [path] (any method). */
    fun requestCount(path: String): Int = hits[path]?.get() ?: 0

    private fun refuse(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        hits.computeIfAbsent(path) { AtomicInteger() }.incrementAndGet()
        exchange.requestBody.readBytes()
        val (status, body) = when {
            path !in PATHS -> 404 to """{"reason":"NOT_FOUND"}"""
            exchange.requestMethod != "POST" -> 405 to """{"reason":"INVALID_REQUEST"}"""
            else -> 403 to """{"reason":"DEVICE_REVOKED"}"""
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        /** The licensing paths, for mounting [handler]. */
        val PATHS = setOf("/sdk/v1/verify-license", "/sdk/v1/heartbeat", "/sdk/v1/telemetry/transactions")
    }
}
