package ng.com.gwabs.softpos.sdk

/**
 * Opaque encrypted payload envelope.
 */
data class EncryptedPayloadEnvelope(
    val scheme: String,
    val keyId: String,
    val ciphertextBase64: String,
    val ivBase64: String? = null,
    val wrappedKeyBase64: String? = null,
    val ksn: String? = null,
    val aad: String? = null
) {
    /**
     * Prints a summary (ciphertext length and field presence) instead of the raw field values.
     */
    override fun toString(): String =
        "EncryptedPayloadEnvelope(scheme=$scheme, keyId=$keyId, ciphertext=${ciphertextBase64.length} b64 chars, " +
            "iv=${presence(ivBase64)}, wrappedKey=${presence(wrappedKeyBase64)}, " +
            "ksn=${presence(ksn)}, aad=${presence(aad)})"
}
