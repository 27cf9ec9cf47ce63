/*
 * Builds the sender side of a hybrid key encapsulation: the constructor splits a recipient public
 * key bundle into a 32-byte X25519 key and an ML-KEM-768 key, and each encapsulate call runs an
 * ephemeral X25519 agreement plus an ML-KEM encapsulation against them. Both shared secrets go to
 * HybridMlKem768X25519Ops.deriveHybridDek to produce the DEK. The ephemeral public key and the KEM
 * ciphertext are packed with packBundle into the wrapped key that
 * HybridMlKem768X25519Ops.decapsulate takes apart. The parsed recipient keys are the only state
 * and are fixed after construction, so one instance can encapsulate repeatedly.
 */
package ng.com.gwabs.softpos.crypto

import java.security.SecureRandom

import ng.com.gwabs.softpos.kernel.util.Bytes

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMGenerator
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPublicKeyParameters

/**
 * Hybrid KEM encapsulation for ML-KEM-768 + X25519 (see [HybridMlKem768X25519KeyPair]).
 *
 * Composes ephemeral X25519 + [MLKEMGenerator], bundles the X25519 ephemeral public key with the
 * ML-KEM ciphertext as the wrapped key, and derives a single DEK via HKDF-SHA256(X25519_ss || KEM_ss).
 */
class HybridMlKem768X25519Encapsulator(
    publicKeyBundle: ByteArray,
) : KeyEncapsulator {

    override val algorithmId: String = ALGORITHM_ID

    private val recipientX25519Pub: X25519PublicKeyParameters
    private val recipientMlKemPub: MLKEMPublicKeyParameters
    private val recipientX25519PubBytes: ByteArray

    /**
     * Any parse failure surfaces as CryptoUnavailableException, so callers see one failure type: a
     * wrong version byte, a first component that is not exactly 32 bytes, or a key the library
     * rejects.
     */
    init {
        val bundle = try {
            HybridMlKem768X25519Ops.unpackBundle(
                publicKeyBundle,
                X25519_KEY_BYTES,
                "hybrid ML-KEM-768 + X25519 public key",
            )
        } catch (_: Exception) {
            throw CryptoUnavailableException("Invalid hybrid ML-KEM-768 + X25519 public key bundle")
        }
        // The raw recipient X25519 bytes are kept because they form the second half of the HKDF
        // salt, and decapsulate rebuilds the same 32 bytes from the private key.
        recipientX25519PubBytes = bundle.first
        recipientX25519Pub = try {
            X25519PublicKeyParameters(bundle.first)
        } catch (_: Exception) {
            throw CryptoUnavailableException("Invalid X25519 public key")
        }
        recipientMlKemPub = try {
            MLKEMPublicKeyParameters(MLKEMParameters.ml_kem_768, bundle.second)
        } catch (_: Exception) {
            throw CryptoUnavailableException("Invalid ML-KEM-768 public key")
        }
    }

    override fun encapsulate(random: SecureRandom): EncapsulatedKey {
        // These are declared outside the try so the finally block can reach them, and the X25519
        // agreement writes its 32-byte secret into this buffer.
        var x25519Shared = ByteArray(X25519_KEY_BYTES)
        var mlKemShared: ByteArray? = null
        var ephemX25519PrivBytes: ByteArray? = null
        return try {
            val xGen = X25519KeyPairGenerator().apply {
                init(X25519KeyGenerationParameters(random))
            }
            val ephemPair = xGen.generateKeyPair()
            val ephemPriv = ephemPair.private as X25519PrivateKeyParameters
            val ephemPub = ephemPair.public as X25519PublicKeyParameters
            val ephemX25519PubBytes = ephemPub.encoded
            ephemX25519PrivBytes = ephemPriv.encoded

            val agreement = X25519Agreement()
            agreement.init(ephemPriv)
            agreement.calculateAgreement(recipientX25519Pub, x25519Shared, 0)

            // The same SecureRandom feeds both the ephemeral X25519 key and the ML-KEM
            // encapsulation.
            val kemGen = MLKEMGenerator(random)
            val kemOut = kemGen.generateEncapsulated(recipientMlKemPub)
            mlKemShared = kemOut.secret
            val kemCt = kemOut.encapsulation

            val dek = HybridMlKem768X25519Ops.deriveHybridDek(
                x25519Shared = x25519Shared,
                mlKemShared = mlKemShared!!,
                ephemX25519Pub = ephemX25519PubBytes,
                recipientX25519Pub = recipientX25519PubBytes,
            )
            // For ML-KEM-768 the ciphertext is 1088 bytes, so the wrapped key is 1 + 2 + 32 + 1088
            // = 1123 bytes.
            val wrapped = HybridMlKem768X25519Ops.packBundle(ephemX25519PubBytes, kemCt)
            EncapsulatedKey(dek, wrapped)
        } catch (e: CryptoUnavailableException) {
            throw e
        } catch (_: Exception) {
            throw CryptoUnavailableException("Hybrid ML-KEM-768 + X25519 encapsulation failed")
        } finally {
            Bytes.wipe(x25519Shared)
            Bytes.wipe(mlKemShared)
            Bytes.wipe(ephemX25519PrivBytes)
        }
    }

    companion object {
        const val ALGORITHM_ID = "MLKEM768_X25519_HKDF_SHA256"

        const val BUNDLE_VERSION: Byte = 1
        const val X25519_KEY_BYTES = 32
        internal val HKDF_INFO = "gwabs-softpos-hybrid-mlkem768-x25519-v1".toByteArray(Charsets.US_ASCII)
    }
}
