/*
 * RSA-OAEP-SHA256 key encapsulation: the wrapped key opens with the recipient's private key (plain
 * JCA, SHA-256 with MGF1-SHA256) to the shared secret; sub-2048-bit and malformed keys are refused.
 */
package ng.com.gwabs.softpos.crypto

import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec

import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Checks that the encapsulator's wrapped key opens with standard JCA. It also checks that unusable
 * public keys are refused when the encapsulator is built.
 */
class RsaOaepKeyEncapsulatorTest {

    /**
     * Generates a new key pair for each call, so each test uses its own keys.
     */
    private fun rsa(bits: Int) = KeyPairGenerator.getInstance("RSA").apply { initialize(bits) }.generateKeyPair()

    @Test
    fun wrappedKeyOpensToTheSharedSecret() {
        val pair = rsa(2048)
        val key = RsaOaepKeyEncapsulator(pair.public.encoded).encapsulate()
        val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        val cipher = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, pair.private, oaep) }
        // The shared secret is 32 bytes, and decrypting the wrapped key with the private key must
        // give exactly those bytes.
        assertEquals(32, key.sharedSecret.size)
        assertArrayEquals(key.sharedSecret, cipher.doFinal(key.wrappedKey))
    }

    @Test
    fun weakOrMalformedKeysAreRefused() {
        // A 1024-bit key is refused when the encapsulator is built, before encapsulate is ever
        // called.
        assertThrows(CryptoUnavailableException::class.java) { RsaOaepKeyEncapsulator(rsa(1024).public.encoded) }
        // 64 bytes of 0x30 do not parse as an encoded public key, so construction fails.
        assertThrows(CryptoUnavailableException::class.java) { RsaOaepKeyEncapsulator(ByteArray(64) { 0x30 }) }
    }
}
