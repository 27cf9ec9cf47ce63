/*
 * Produces two values for a ticket request: a signed preimage carrying an expiry, and a short hash
 * that binds the terminal ID to the nonce.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.security.MessageDigest
import java.util.Base64

/**
 * The exact bytes bound into the ticket:
 *
 *   v1\nTICKET\nterminalId\nnonceBase64\nexp(epoch-seconds)
 *
 * "v1" is a canonicalization version.
 */
internal object CanonicalTicketRequest {
    /**
     * The nonce uses standard Base64 with padding, so 16 bytes become 24 characters ending in ==.
     */
    fun of(terminalId: String, nonce: ByteArray, epochSeconds: Long): ByteArray =
        listOf(
            "v1",
            "TICKET",
            terminalId,
            Base64.getEncoder().encodeToString(nonce),
            epochSeconds.toString(),
        ).joinToString("\n").toByteArray(Charsets.UTF_8)

    /**
     * The binding hash:
     * `base64url-nopad(SHA-256("terminalId.base64Nonce"))`.
     */
    fun requestHash(terminalId: String, nonce: ByteArray): String {
        // The 32-byte SHA-256 digest encodes to 43 URL-safe characters without padding.
        val urlB64 = Base64.getUrlEncoder().withoutPadding()
        // A fresh MessageDigest per call keeps digest state from being shared between threads.
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = "$terminalId.${Base64.getEncoder().encodeToString(nonce)}".toByteArray(Charsets.UTF_8)
        return urlB64.encodeToString(digest.digest(bytes))
    }
}
