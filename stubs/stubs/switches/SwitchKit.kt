/*
 * Shared helper of the payment back-end stand-ins in this package (managed switch, Cradle TMS,
 * Teasy partner API), for runs and tests here: the one approval rule they all decide by, reading
 * and answering JSON over an HttpExchange, refusals as exceptions that each stand-in renders in
 * its back-end's error shape, and opening the two card/data envelopes they receive
 * (RSA-OAEP-SHA256 wrapped AES-256-GCM; PBKDF2-HMAC-SHA256 salt16‖iv12‖AES-256-GCM).
 */
package stubs.switches

import com.sun.net.httpserver.HttpExchange
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/** A request the stand-in refuses: [status] with the back-end's error [code] and [message]. */
class Refusal(val status: Int, val code: String, override val message: String) : Exception(message)

/** The decision every stand-in makes: an amount ending in 51 kobo declines with "51", any other approves. */
object ApprovalRule {
    fun responseCode(amountMinor: Long): String = if (amountMinor % 100 == 51L) "51" else "00"
}

internal object SwitchKit {
    private val random = SecureRandom()

    fun digits(count: Int): String = (1..count).map { '0' + random.nextInt(10) }.joinToString("")

    fun hex(bytes: Int): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02X".format(it) }

    fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also { random.nextBytes(it) })

    /** Runs [route] and writes its answer; a [Refusal] is written through [refusalBody], anything else as 500. */
    fun serve(exchange: HttpExchange, refusalBody: (Refusal) -> JSONObject, route: () -> Pair<Int, JSONObject>) {
        exchange.use {
            val (status, body) = try {
                route()
            } catch (r: Refusal) {
                r.status to refusalBody(r)
            } catch (e: Exception) {
                500 to refusalBody(Refusal(500, "INTERNAL", e.javaClass.simpleName))
            }
            val bytes = body.toString().toByteArray(Charsets.UTF_8)
            it.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            it.sendResponseHeaders(status, bytes.size.toLong())
            it.responseBody.write(bytes)
        }
    }

    /** The request body as a JSON object; anything else is refused with 400. */
    fun body(exchange: HttpExchange): JSONObject {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return runCatching { JSONObject(text) }.getOrNull() ?: throw Refusal(400, "BAD_JSON", "Body is not a JSON object.")
    }

    fun requirePost(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") throw Refusal(405, "METHOD_NOT_ALLOWED", "Use POST.")
    }

    /** Opens an RSA-OAEP(SHA-256) wrapped AES-256-GCM envelope; null when it does not open. */
    fun openHybridRsa(key: PrivateKey, wrappedKeyB64: String, ivB64: String, ciphertextB64: String, aad: String?): JSONObject? =
        runCatching {
            val dek = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
                init(Cipher.DECRYPT_MODE, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
                doFinal(b64(wrappedKeyB64))
            }
            val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(dek, "AES"), GCMParameterSpec(128, b64(ivB64)))
                aad?.let { updateAAD(it.toByteArray(Charsets.UTF_8)) }
            }
            JSONObject(gcm.doFinal(b64(ciphertextB64)).toString(Charsets.UTF_8))
        }.getOrNull()

    /** Opens Base64(salt16‖iv12‖AES-256-GCM) under PBKDF2-HMAC-SHA256(secret, salt, 65536, 256); null when it does not open. */
    fun openPbkdf2(secretUtf8: ByteArray, dataB64: String): JSONObject? = runCatching {
        val packed = b64(dataB64)
        val salt = packed.copyOfRange(0, 16)
        val spec = PBEKeySpec(secretUtf8.toString(Charsets.UTF_8).toCharArray(), salt, 65_536, 256)
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        val gcm = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, packed.copyOfRange(16, 28)))
        }
        JSONObject(gcm.doFinal(packed.copyOfRange(28, packed.size)).toString(Charsets.UTF_8))
    }.getOrNull()

    private fun b64(text: String): ByteArray = Base64.getDecoder().decode(text)
}
