/*
 * Implements the rest of the hybrid scheme: key pair generation, recipient-side decapsulation, the
 * versioned two-part bundle format and the HKDF step shared with HybridMlKem768X25519Encapsulator.
 * Public keys, private keys and wrapped keys all use packBundle with the 32-byte X25519 part
 * first, and unpackBundle insists on that length. Decapsulate mirrors encapsulate step for step.
 * The X25519 agreement, the ML-KEM secret, the IKM order and the salt order must stay identical on
 * both sides, or the two derived DEKs will differ.
 */
package ng.com.gwabs.softpos.crypto

import java.security.SecureRandom

import ng.com.gwabs.softpos.kernel.util.Bytes

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyGenerationParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMKeyPairGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/**
 * Hybrid ML-KEM-768 + X25519 KEM.
 *
 * The X25519 ephemeral public key and ML-KEM ciphertext are concatenated as the wrapped key. Both
 * shared secrets are fed into a single HKDF-SHA256 derivation.
 */
object HybridMlKem768X25519Ops {

    private const val BUNDLE_VERSION: Byte = 1
    private const val X25519_KEY_BYTES = 32

    /**
     * One SecureRandom seeds both generators, and the private bundle packs the 32-byte X25519
     * scalar first and the ML-KEM-768 private encoding second, matching what decapsulate unpacks.
     */
    fun generateKeyPair(random: SecureRandom = SecureRandom()): HybridMlKem768X25519KeyPair {
        val xGen = X25519KeyPairGenerator().apply {
            init(X25519KeyGenerationParameters(random))
        }
        val xPair = xGen.generateKeyPair()
        val xPub = (xPair.public as X25519PublicKeyParameters).encoded
        val xPriv = (xPair.private as X25519PrivateKeyParameters).encoded

        val kemGen = MLKEMKeyPairGenerator().apply {
            init(MLKEMKeyGenerationParameters(random, MLKEMParameters.ml_kem_768))
        }
        val kemPair = kemGen.generateKeyPair()
        val kemPub = (kemPair.public as MLKEMPublicKeyParameters).encoded
        val kemPriv = (kemPair.private as MLKEMPrivateKeyParameters).encoded

        val pub = packBundle(xPub, kemPub)
        val priv = packBundle(xPriv, kemPriv)
        // The raw private encodings are handed to Bytes.wipe only after packBundle has copied them
        // into the bundle.
        Bytes.wipe(xPriv)
        Bytes.wipe(kemPriv)
        return HybridMlKem768X25519KeyPair(publicKeyBytes = pub, privateKeyBytes = priv)
    }

    /**
     * Unlike the encapsulator, malformed bundles fail here with the IllegalArgumentException
     * thrown by require, and library errors propagate unmapped.
     */
    fun decapsulate(
        wrappedKey: ByteArray,
        privateKeyBundle: ByteArray,
    ): ByteArray {
        val priv = unpackBundle(privateKeyBundle, X25519_KEY_BYTES, "hybrid private key bundle")
        // These are copies made by copyOfRange, so wiping them in finally leaves the caller's
        // bundle intact.
        var xPrivBytes = priv.first
        var kemPrivBytes = priv.second

        val wrapped = unpackBundle(wrappedKey, X25519_KEY_BYTES, "hybrid wrapped key")
        val ephemXPubBytes = wrapped.first
        val kemCt = wrapped.second

        var x25519Shared = ByteArray(X25519_KEY_BYTES)
        var mlKemShared: ByteArray? = null
        try {
            val xPriv = X25519PrivateKeyParameters(xPrivBytes)
            // The recipient public key is recomputed from the private scalar, so the salt equals
            // the bytes the encapsulator parsed from the public bundle.
            val recipientXPubBytes = xPriv.generatePublicKey().encoded
            val ephemXPub = X25519PublicKeyParameters(ephemXPubBytes)
            val agreement = X25519Agreement()
            agreement.init(xPriv)
            agreement.calculateAgreement(ephemXPub, x25519Shared, 0)

            val kemPriv = MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, kemPrivBytes)
            mlKemShared = MLKEMExtractor(kemPriv).extractSecret(kemCt)

            return deriveHybridDek(
                x25519Shared = x25519Shared,
                mlKemShared = mlKemShared!!,
                ephemX25519Pub = ephemXPubBytes,
                recipientX25519Pub = recipientXPubBytes,
            )
        } finally {
            Bytes.wipe(xPrivBytes)
            Bytes.wipe(kemPrivBytes)
            Bytes.wipe(x25519Shared)
            Bytes.wipe(mlKemShared)
        }
    }

    /** Bundle layout: [version:1][firstLen:2 BE][first][second... ]. */
    internal fun packBundle(first: ByteArray, second: ByteArray): ByteArray {
        // The two-byte big-endian length caps the first part at 65535 bytes, and for a 32-byte
        // X25519 key the header is 0x01 0x00 0x20.
        require(first.size in 1..0xFFFF && second.isNotEmpty()) { "Invalid hybrid key bundle component sizes" }
        return ByteArray(1 + 2 + first.size + second.size).apply {
            var o = 0
            this[o++] = BUNDLE_VERSION
            this[o++] = ((first.size ushr 8) and 0xFF).toByte()
            this[o++] = (first.size and 0xFF).toByte()
            System.arraycopy(first, 0, this, o, first.size)
            o += first.size
            System.arraycopy(second, 0, this, o, second.size)
        }
    }

    internal fun unpackBundle(bundle: ByteArray, expectedFirstLen: Int, label: String): Pair<ByteArray, ByteArray> {
        // Checking that the size is above 3 before reading bytes 1 and 2 keeps short input from
        // indexing out of range.
        require(bundle.size > 3 && bundle[0] == BUNDLE_VERSION) { "Unsupported $label version" }
        val firstLen = ((bundle[1].toInt() and 0xFF) shl 8) or (bundle[2].toInt() and 0xFF)
        require(firstLen == expectedFirstLen) { "Invalid $label component length" }
        // The comparison is strictly greater, so the second component is never empty; for example,
        // a 35-byte bundle with firstLen 32 is rejected as truncated.
        require(bundle.size > 3 + firstLen) { "Truncated $label" }
        val first = bundle.copyOfRange(3, 3 + firstLen)
        val second = bundle.copyOfRange(3 + firstLen, bundle.size)
        return first to second
    }

    /**
     * Single-step HKDF over concatenated IKMs, bound to the ephemeral X25519 public key and
     * recipient X25519 public key (salt).
     */
    internal fun deriveHybridDek(
        x25519Shared: ByteArray,
        mlKemShared: ByteArray,
        ephemX25519Pub: ByteArray,
        recipientX25519Pub: ByteArray,
    ): ByteArray {
        // With 32-byte secrets from both X25519 and ML-KEM, the IKM is 64 bytes in
        // X25519-then-ML-KEM order, and the salt is the 64-byte pair of ephemeral then recipient
        // public keys.
        val ikm = ByteArray(x25519Shared.size + mlKemShared.size)
        val salt = ByteArray(ephemX25519Pub.size + recipientX25519Pub.size)
        try {
            System.arraycopy(x25519Shared, 0, ikm, 0, x25519Shared.size)
            System.arraycopy(mlKemShared, 0, ikm, x25519Shared.size, mlKemShared.size)
            System.arraycopy(ephemX25519Pub, 0, salt, 0, ephemX25519Pub.size)
            System.arraycopy(recipientX25519Pub, 0, salt, ephemX25519Pub.size, recipientX25519Pub.size)
            val hkdf = HKDFBytesGenerator(SHA256Digest()).apply {
                init(HKDFParameters(ikm, salt, HybridMlKem768X25519Encapsulator.HKDF_INFO))
            }
            // The DEK is always 32 bytes of HKDF-SHA256 output, with the encapsulator's HKDF_INFO
            // as the context.
            val out = ByteArray(32)
            hkdf.generateBytes(out, 0, out.size)
            return out
        } finally {
            // Only the local IKM and salt copies are wiped here, and callers wipe their own secret
            // inputs.
            Bytes.wipe(ikm)
            Bytes.wipe(salt)
        }
    }
}
