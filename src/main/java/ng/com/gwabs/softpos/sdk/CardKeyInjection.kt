package ng.com.gwabs.softpos.sdk

/**
 * Key material injected for a card session, one variant per key scheme.
 */
sealed class CardKeyInjection {
    /** Identifier for the injected key. */
    abstract val keyId: String

    /** Hybrid ML-KEM-768 + X25519 public key bundle. */
    class HybridMlKem768X25519PublicKey @JvmOverloads constructor(
        override val keyId: String,
        val publicKeyBundle: ByteArray,
        val includeTransactionFieldsInEnvelope: Boolean = false,
    ) : CardKeyInjection()

    /** RSA public key (DER-encoded SubjectPublicKeyInfo). */
    class RsaPublicKey(
        override val keyId: String,
        val publicKeySpkiDer: ByteArray,
        val includeTransactionFieldsInEnvelope: Boolean = false,
    ) : CardKeyInjection()

    /** AES-256 direct key. */
    class Aes256Direct(
        override val keyId: String,
        val keyBytes: ByteArray,
        val includeTransactionFieldsInEnvelope: Boolean = false,
    ) : CardKeyInjection()

    /** Key derived from a UTF-8 passphrase with PBKDF2. */
    class Pbkdf2Passphrase(
        override val keyId: String,
        val passphraseUtf8: ByteArray,
        val includeTransactionFieldsInEnvelope: Boolean = true,
    ) : CardKeyInjection()

    /** AES-DUKPT initial key and its identifier. */
    class AesDukpt(
        override val keyId: String,
        val initialKey: ByteArray,
        val initialKeyId: ByteArray,
    ) : CardKeyInjection()
}
