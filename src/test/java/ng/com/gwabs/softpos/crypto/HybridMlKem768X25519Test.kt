/*
 * Hybrid ML-KEM-768 + X25519 KEM: a generated key pair encapsulates and decapsulates to the same
 * 32-byte secret, which a recipient rebuilding the declared HKDF from the bundles also gets; the
 * wrapped key has the declared bundle layout. A tampered half of the wrapped key, or another
 * recipient's private key, yields another secret (ML-KEM's implicit rejection throws nothing), and
 * malformed bundles are refused.
 */
package ng.com.gwabs.softpos.crypto

import ng.com.gwabs.softpos.crypto.HybridMlKem768X25519Ops.decapsulate
import ng.com.gwabs.softpos.kernel.util.Hex

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMExtractor
import org.bouncycastle.pqc.crypto.mlkem.MLKEMParameters
import org.bouncycastle.pqc.crypto.mlkem.MLKEMPrivateKeyParameters

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

class HybridMlKem768X25519Test {

    private val pair = HybridMlKem768X25519Ops.generateKeyPair()
    private val key = HybridMlKem768X25519Encapsulator(pair.publicKeyBytes).encapsulate()

    @Test
    fun decapsulateRecoversTheEncapsulatedSecret() {
        assertEquals(32, key.sharedSecret.size)
        // version 1 | X25519 length 0x0020 | ephemeral X25519 key | 1088-byte ML-KEM-768 ciphertext
        assertEquals("010020", Hex.encode(key.wrappedKey, 0, 3))
        assertEquals(3 + 32 + 1088, key.wrappedKey.size)
        assertArrayEquals(key.sharedSecret, decapsulate(key.wrappedKey, pair.privateKeyBytes))
        // Property check of the declared construction, rebuilt from the bundles with BouncyCastle:
        // HKDF-SHA256(ikm = X25519 secret | ML-KEM secret, salt = ephemeral | recipient X25519 key).
        val priv = pair.privateKeyBytes
        val xShared = ByteArray(32)
        X25519Agreement().apply { init(X25519PrivateKeyParameters(priv, 3)) }
            .calculateAgreement(X25519PublicKeyParameters(key.wrappedKey, 3), xShared, 0)
        val kemPrivate = MLKEMPrivateKeyParameters(MLKEMParameters.ml_kem_768, priv.copyOfRange(35, priv.size))
        val kemShared = MLKEMExtractor(kemPrivate).extractSecret(key.wrappedKey.copyOfRange(35, key.wrappedKey.size))
        val salt = key.wrappedKey.copyOfRange(3, 35) + pair.publicKeyBytes.copyOfRange(3, 35)
        val dek = ByteArray(32)
        val info = HybridMlKem768X25519Encapsulator.HKDF_INFO
        HKDFBytesGenerator(SHA256Digest()).apply { init(HKDFParameters(xShared + kemShared, salt, info)) }
            .generateBytes(dek, 0, dek.size)
        assertArrayEquals(dek, key.sharedSecret)
    }

    @Test
    fun tamperingOrAnotherKeyGivesAnotherSecretAndMalformedBundlesAreRefused() {
        for (index in listOf(3, 3 + 32 + 100)) { // a byte of the X25519 key, then of the ML-KEM ciphertext
            val tampered = key.wrappedKey.copyOf().also { it[index] = (it[index].toInt() xor 1).toByte() }
            assertFalse(key.sharedSecret.contentEquals(decapsulate(tampered, pair.privateKeyBytes)))
        }
        val other = HybridMlKem768X25519Ops.generateKeyPair()
        assertFalse(key.sharedSecret.contentEquals(decapsulate(key.wrappedKey, other.privateKeyBytes)))

        val wrongVersion = key.wrappedKey.copyOf().also { it[0] = 2 }
        assertThrows(IllegalArgumentException::class.java) { decapsulate(wrongVersion, pair.privateKeyBytes) }
        val truncated = key.wrappedKey.copyOf(35) // no ML-KEM part
        assertThrows(IllegalArgumentException::class.java) { decapsulate(truncated, pair.privateKeyBytes) }
        val badPublic = pair.publicKeyBytes.copyOf().also { it[2] = 31 } // X25519 part declared 31 bytes
        assertThrows(CryptoUnavailableException::class.java) { HybridMlKem768X25519Encapsulator(badPublic) }
    }
}
