/*
 * Carries the encoded output of a partner seal together with masked card identifiers; optional
 * fields stay null for schemes that do not use them.
 */
package ng.com.gwabs.softpos.crypto

/** Partner-facing envelope; scheme-specific fields are optional. */
data class SealedPartnerPayload(
    val scheme: PartnerCipherScheme,
    val keyId: String,
    val ciphertextBase64: String,
    val ivBase64: String? = null,
    val wrappedKeyBase64: String? = null,
    val ksn: String? = null,
    val aad: String? = null,
    val maskedPan: String,
    val panSequenceNumber: String,
    val cardFingerprint: String? = null
) {
    /**
     * Prints only the ciphertext length and whether each optional field is set, treating an empty
     * string like null; maskedPan and panSequenceNumber print as they are.
     */
    override fun toString(): String =
        "SealedPartnerPayload(scheme=$scheme, keyId=$keyId, ciphertext=${ciphertextBase64.length} b64 chars, " +
            "iv=${ivBase64.present()}, wrappedKey=${wrappedKeyBase64.present()}, ksn=${ksn.present()}, aad=${aad.present()}, " +
            "maskedPan=$maskedPan, panSequenceNumber=$panSequenceNumber, cardFingerprint=${cardFingerprint.present()})"
    private fun String?.present() = if (isNullOrEmpty()) "none" else "present"
}
