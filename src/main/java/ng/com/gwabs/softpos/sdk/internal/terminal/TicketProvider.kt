/*
 * Supplies a terminal ticket for the current TID, serving a cached copy while it is still fresh
 * and otherwise minting a new one. A mint first gets an integrity token bound to a random nonce,
 * then calls the gateway, and caches the result with the TID and generation it was minted under.
 * invalidate bumps a shared atomic generation, so both cached and in-flight tickets stop being
 * accepted. Every failure returns null and records a reason in lastRefusal, which isOutage
 * classifies.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import ng.com.gwabs.softpos.sdk.internal.gateway.ActivationApi
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalTicketRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayException
import ng.com.gwabs.softpos.security.AttestationClient
import ng.com.gwabs.softpos.security.AttestationException
import ng.com.gwabs.softpos.security.RiskReport

/**
 * Mints and reuses the opaque terminal ticket. A cached ticket is served
 * until it is within [RENEW_AHEAD_S] seconds of its server-given expiry.
 *
 * One ticket per TID: the cache is scoped by terminal ID and generation,
 * so a ticket minted for one terminal is never handed out for another.
 *
 * A fresh random nonce is sent to the gateway and is also bound into the
 * integrity token through the canonical request hash.
 */
internal class TicketProvider(
    private val api: ActivationApi,
    private val attestation: () -> AttestationClient?,
    private val terminalId: () -> String?,
    private val risk: () -> RiskReport,
    private val clock: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    private class CachedTicket(
        val terminalId: String,
        val generation: Long,
        val value: String,
        val expires: Long,
    )

    /**
     * Volatile so that a ticket stored by one thread's mint or invalidate is seen by others;
     * ticket reads it once per check through let.
     */
    @Volatile
    private var cached: CachedTicket? = null

    /**
     * Each ticket remembers the value it was minted under and is accepted only while that value
     * still matches.
     */
    private val generation = AtomicLong()

    /** The reason sessions refuse when no ticket could be obtained. */
    @Volatile
    var lastRefusal: String? = null
        private set

    fun ticket(): String? {
        // Seconds, to compare with the server's expiresAtEpochSeconds.
        val nowS = clock() / 1000
        // Captured before any work so that an invalidate during the mint can be detected
        // afterwards.
        val initialGeneration = generation.get()
        val tid = terminalId() ?: return null
        cached?.let { c ->
            if (c.generation == initialGeneration && c.terminalId == tid && c.expires - nowS > RENEW_AHEAD_S) {
                return c.value
            }
        }
        val client = attestation() ?: return null
        // Thirty-two fresh bytes per mint; the same nonce goes into both the request hash and the
        // gateway call, so both refer to one request.
        val nonce = ByteArray(32).also(random::nextBytes)
        // The integrity token request is bounded by a timeout; a timeout is
        // reported as its own refusal reason.
        val token: String
        try {
            token =
                runBlocking {
                    // runBlocking blocks the calling thread for up to 15 seconds while the token
                    // is fetched.
                    withTimeout(INTEGRITY_TIMEOUT_MS) {
                        client.integrityToken(CanonicalTicketRequest.requestHash(tid, nonce))
                    }
                }
        } catch (e: TimeoutCancellationException) {
            lastRefusal = "INTEGRITY_TOKEN_TIMEOUT"
            return null
        } catch (e: AttestationException) {
            lastRefusal = "INTEGRITY_TOKEN_FAILED"
            return null
        } catch (e: Exception) {
            // Any other exception from the token request is also reported as
            // INTEGRITY_TOKEN_FAILED.
            lastRefusal = "INTEGRITY_TOKEN_FAILED"
            return null
        }
        return try {
            val a = api.ticket(tid, nonce, nowS, token, risk().signals.map { it.name })
            // Do not cache or return a ticket if the generation or terminal
            // changed during the network call.
            if (generation.get() != initialGeneration || terminalId() != tid) {
                // lastRefusal is left unchanged here, so the previous reason stands.
                return null
            }
            // Never cache or hand back a ticket the server itself calls
            // expired; an unverifiable lifetime is a bad response.
            if (a.expiresAtEpochSeconds <= clock() / 1000) {
                lastRefusal = "BAD_RESPONSE"
                return null
            }
            // Stored under initialGeneration, so a later invalidate turns this entry into a cache
            // miss.
            cached =
                CachedTicket(tid, initialGeneration, a.ticket, a.expiresAtEpochSeconds)
            lastRefusal = null
            a.ticket
        } catch (e: GatewayException) {
            lastRefusal = e.reason
            null
        } catch (e: Exception) {
            // Any non-gateway exception, from the call or from risk(), is reported as
            // ATTESTATION_UNAVAILABLE.
            lastRefusal = "ATTESTATION_UNAVAILABLE"
            null
        }
    }

    /** Drop the cached ticket and discard any mint still in flight. */
    fun invalidate() {
        // Any mint that checks the generation after this increment discards its result.
        generation.incrementAndGet()
        cached = null
    }

    companion object {
        private const val RENEW_AHEAD_S = 60L
        private const val INTEGRITY_TIMEOUT_MS = 15_000L

        /**
         * Whether a refusal reason may clear on its own (transport,
         * attestation or backend availability). A null reason and any
         * `HTTP_` status reason also count as outages.
         */
        fun isOutage(reason: String?): Boolean =
            reason == null || reason in OUTAGE_REASONS || reason.startsWith("HTTP_")

        /**
         * Reasons that isOutage treats as transient; any other non-null reason that does not start
         * with HTTP_ counts as a lasting refusal.
         */
        private val OUTAGE_REASONS =
            setOf(
                "ATTESTATION_UNAVAILABLE",
                "TMS_UNAVAILABLE",
                "INTEGRITY_UNAVAILABLE",
                "INTEGRITY_TOKEN_FAILED",
                "INTEGRITY_TOKEN_TIMEOUT",
                "NO_ROUTE",
                "CONNECT_FAILED",
                "TLS_FAILED",
                "IO_ERROR",
                "BAD_RESPONSE",
                "BODY_TOO_LARGE",
                "UPSTREAM_ERROR",
            )
    }
}
