/*
 * Keeps one TerminalState as versioned JSON, with the two DER keys as Base64, and passes the UTF-8
 * bytes to an EncryptedBlobFile built from the given file, key supplier and purpose. save writes
 * the whole record each time. load reverses it and treats any parse, version or decoding failure
 * as corruption: it deletes the blob and returns null.
 */
package ng.com.gwabs.softpos.sdk.internal.terminal

import java.io.File
import java.util.Base64

import javax.crypto.SecretKey

import ng.com.gwabs.softpos.sdk.internal.store.EncryptedBlobFile

import org.json.JSONException
import org.json.JSONObject

/**
 * The SDK's terminal-state store: the state is kept as JSON inside one encrypted blob file.
 */
public class TerminalStateStore(
    file: File,
    key: () -> SecretKey,
    purpose: String = DEFAULT_PURPOSE,
) {
    private val blob = EncryptedBlobFile(file, key, purpose)

    /** The persisted state, or `null` when absent or unreadable. A corrupt store is deleted. */
    fun load(): TerminalState? {
        val plain = blob.read() ?: return null
        return try {
            val o = JSONObject(String(plain, Charsets.UTF_8))
            // A record with any other version, e.g. v = 1, is rejected like corrupt data, so the
            // catch below deletes it rather than migrating it.
            if (o.getInt("v") != FORMAT_VERSION) throw JSONException("unknown state version")
            val devicePublicKeyDer = Base64.getDecoder().decode(o.getString("devicePublicKeyDer"))
            // An empty device key counts as corrupt, but the TMS key has no such check.
            if (devicePublicKeyDer.isEmpty()) throw JSONException("empty devicePublicKeyDer")
            TerminalState(
                environment = o.getString("environment"),
                tenantId = o.getString("tenantId"),
                merchantId = o.getString("merchantId"),
                terminalId = o.getString("terminalId"),
                devicePublicKeyDer = devicePublicKeyDer,
                tmsPublicKeyDer = Base64.getDecoder().decode(o.getString("tmsPublicKeyDer")),
                parametersPayload = o.getString("parametersPayload"),
                parametersSignature = o.getString("parametersSignature"),
                activatedAtMs = o.getLong("activatedAtMs"),
                // Optional fields: -1 when absent.
                parametersReceivedElapsedMs = o.optLong("parametersReceivedElapsedMs", -1L),
                parametersBootCount = o.optInt("parametersBootCount", -1),
            )
        } catch (e: Exception) {
            // Any exception ends up here, including a missing required key or invalid Base64, so a
            // bad record is dropped instead of failing every later load.
            blob.delete()
            null
        }
    }

    public fun save(state: TerminalState) {
        // The key names and the v tag must stay in step with load. The optional fields are always
        // written, so -1 round-trips as -1.
        val o = JSONObject()
            .put("v", FORMAT_VERSION)
            .put("environment", state.environment)
            .put("tenantId", state.tenantId)
            .put("merchantId", state.merchantId)
            .put("terminalId", state.terminalId)
            .put("devicePublicKeyDer", Base64.getEncoder().encodeToString(state.devicePublicKeyDer))
            .put("tmsPublicKeyDer", Base64.getEncoder().encodeToString(state.tmsPublicKeyDer))
            .put("parametersPayload", state.parametersPayload)
            .put("parametersSignature", state.parametersSignature)
            .put("activatedAtMs", state.activatedAtMs)
            .put("parametersReceivedElapsedMs", state.parametersReceivedElapsedMs)
            .put("parametersBootCount", state.parametersBootCount)
        blob.write(o.toString().toByteArray(Charsets.UTF_8))
    }

    public fun clear() {
        blob.delete()
    }

    /** Takes the underlying blob file's unreadable flag. */
    public fun takeUnreadableFlag(): Boolean = blob.takeUnreadableFlag()

    public companion object {
        // Changing this makes load reject and delete every record stored under the previous value.
        public const val FORMAT_VERSION: Int = 2

        /** The default purpose the state blob is sealed under. */
        public const val DEFAULT_PURPOSE: String = "gwabs.softpos.terminal-state.v2"

        /** The purpose for a named environment. */
        public fun purposeFor(environmentTag: String): String = "$DEFAULT_PURPOSE.$environmentTag"
    }
}
