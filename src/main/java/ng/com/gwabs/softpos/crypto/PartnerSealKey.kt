/*
 * Key material for sealing partner payloads, with one subclass per kind of key, each carrying the
 * partner keyId.
 */
package ng.com.gwabs.softpos.crypto

/**
 * These are plain classes, not data classes, so equality is by reference, and each byte array is
 * held as passed in rather than copied.
 */
sealed class PartnerSealKey {
    /** Identifier of the partner key. */
    abstract val keyId: String

    /** DER X.509 SubjectPublicKeyInfo. */
    class RsaPublicKey(override val keyId: String, val spkiDer: ByteArray) : PartnerSealKey()
    /** ML-KEM-768 public key plus X25519 public key bundle. */
    class HybridMlKem768X25519PublicKey(override val keyId: String, val publicKeyBundle: ByteArray) : PartnerSealKey()
    /** UTF-8 passphrase bytes for PBKDF2 derivation. */
    class Pbkdf2Passphrase(override val keyId: String, val passphraseUtf8: ByteArray) : PartnerSealKey()
    /** AES-256 key bytes. */
    class Aes256Key(override val keyId: String, val keyBytes: ByteArray) : PartnerSealKey()
    /** AES DUKPT card-data crypto. */
    class AesDukpt(override val keyId: String, val dukpt: DukptCardDataCrypto) : PartnerSealKey()
}
