/*
 * Carries what encryptCardData returns. The card can be matched afterwards through maskedPan, ksn
 * and the optional fingerprint.
 */
package ng.com.gwabs.softpos.crypto

/**
 * Encrypted TLVs for one transaction. Outside the [ciphertext], the card is
 * represented only by [maskedPan] and [cardFingerprint] (a keyed HMAC).
 */
class EncryptedCardData(
    /** AES/CBC/PKCS5 ciphertext of the sensitive TLVs. IV is all-zero. */
    val ciphertext: ByteArray,
    /** Key Serial Number of the transaction, as hex. */
    val ksn: String,
    /** Masked PAN, always present. */
    val maskedPan: String,
    /**
     * Stable, keyed fingerprint of the card (HMAC-SHA256 → 32-char lowercase
     * hex) derived from the full PAN plus a secret key. Computed only when a
     * fingerprint key is supplied (see [DukptCardDataCrypto]); null otherwise.
     */
    val cardFingerprint: String? = null,
) {
    /**
     * The ciphertext length is printed but not its bytes. The fingerprint is left out entirely.
     */
    override fun toString(): String = "EncryptedCardData(maskedPan=$maskedPan, ksn=$ksn, bytes=${ciphertext.size})"
}
