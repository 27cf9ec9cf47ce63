/*
 * Wraps a random 32-byte key, made fresh on each call, with RSA-OAEP under a partner public key
 * that is parsed once at construction. The constructor checks the SPKI and the minimum modulus
 * size, so every later encapsulate call works with a validated RSAPublicKey. The result carries
 * both the clear DEK and its wrapped form in an EncapsulatedKey.
 */
package ng.com.gwabs.softpos.crypto

import java.security.KeyFactory
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import ng.com.gwabs.softpos.kernel.util.Bytes

/**
 * [KeyEncapsulator] using RSA-OAEP-SHA256. Generates a fresh
 * 32-byte DEK and wraps it for the partner recipient whose public
 * material was supplied as a DER X.509 SubjectPublicKeyInfo blob.
 *
 *  - The DEK is freshly random per call and is wiped if wrapping fails.
 *  - `RSA/ECB/OAEPPadding` alone defaults to SHA-1; SHA-256 with
 *    MGF1-SHA256 is requested explicitly via [OAEPParameterSpec].
 *  - Key material and algorithm failures surface as
 *    [CryptoUnavailableException].
 *
 * Construction throws [CryptoUnavailableException] if the SPKI bytes
 * do not parse as a 2048-bit-or-stronger RSA public key.
 */
class RsaOaepKeyEncapsulator @Throws(CryptoUnavailableException::class) constructor(spkiDer: ByteArray) :
    KeyEncapsulator {
    override val algorithmId: String = "RSA_OAEP_SHA256"

    private val publicKey: RSAPublicKey = run {
        val parsed = try {
            val factory = KeyFactory.getInstance("RSA")
            factory.generatePublic(X509EncodedKeySpec(spkiDer))
        } catch (e: Exception) {
            throw CryptoUnavailableException("Invalid RSA SPKI key material")
        }
        val rsa = parsed as? RSAPublicKey
            ?: throw CryptoUnavailableException("Invalid RSA public key")
        // Example: a 1024-bit modulus is rejected here, while a 2048-bit or 4096-bit one passes.
        if (rsa.modulus.bitLength() < 2048) {
            throw CryptoUnavailableException("RSA public key must be at least 2048 bits")
        }
        rsa
    }

    @Throws(CryptoUnavailableException::class)
    override fun encapsulate(random: SecureRandom): EncapsulatedKey {
        // The key's strength depends wholly on the supplied random source.
        val dek = ByteArray(32).also { random.nextBytes(it) }
        return try {
            // A new Cipher is created on each call, so concurrent encapsulate calls share only the
            // immutable public key.
            val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                publicKey,
                OAEPParameterSpec(
                    "SHA-256",
                    "MGF1",
                    MGF1ParameterSpec.SHA256,
                    PSource.PSpecified.DEFAULT
                )
            )
            // On success the clear DEK goes to the caller inside EncapsulatedKey and is not wiped
            // here; the caller owns it.
            EncapsulatedKey(sharedSecret = dek, wrappedKey = cipher.doFinal(dek))
        } catch (e: Exception) {
            Bytes.wipe(dek)
            throw CryptoUnavailableException("Hybrid RSA card encryption failed")
        }
    }
}
