/*
 * Partner payload sealing for the non-DUKPT schemes (RSA-OAEP and ML-KEM-768 + X25519 hybrids,
 * PBKDF2 passphrase, pre-shared AES-256): each payload is opened here from its declared fields with
 * plain JCA (and the hybrid KEM's decapsulate) and holds the card's JSON. A tampered ciphertext or
 * AAD fails the GCM tag; a record without PAN or Track 2 and unusable keys are refused.
 */
package ng.com.gwabs.softpos.crypto

import java.security.KeyPairGenerator
import java.security.spec.MGF1ParameterSpec
import java.util.Base64

import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.tlv.Tlv
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Seals one card record under each non-DUKPT key type, then opens every payload using only its
 * declared fields and standard JCA.
 */
class PartnerPayloadCipherTest {

    /**
     * Besides PAN and Track 2, the record has a cardholder name padded with blanks and a PAN
     * sequence number, so the name trimming and the pan_sn field are both checked.
     */
    private val record = CardDataRecord(
        listOf(
            Tlv.primitive(0x5A, Hex.decode("4761739001010119")),
            Tlv.primitive(0x57, Hex.decode("4761739001010119D2512201123456789F")),
            Tlv.primitive(0x5F24, Hex.decode("251231")),
            Tlv.primitive(0x5F20, "DOE/JANE  ".toByteArray(Charsets.US_ASCII)),
            Tlv.primitive(0x5F34, Hex.decode("01")),
            Tlv.primitive(0x9F02, Hex.decode("000000001000")),
        ),
    )
    // "pan" collides with a card field and is dropped; "terminal" rides along.
    private val extra = mapOf("pan" to "0000", "terminal" to "T1")
    /**
     * The exact expected plaintext, traced from the record: Track 2 with D written as = and the F
     * pad dropped. exp_date 2512 is taken from 251231, service_code 201 follows the expiry in
     * Track 2, and pan_sn 001 comes from 01. The name is trimmed, the sensitive TLV is in hex, and
     * terminal comes from extra.
     */
    private val json = "{\"pan\":\"4761739001010119\",\"track2\":\"4761739001010119=2512201123456789\"," +
        "\"exp_date\":\"2512\",\"service_code\":\"201\",\"pan_sn\":\"001\",\"cardholder_name\":\"DOE/JANE\"," +
        "\"emv_sensitive_tlv\":\"${Hex.encode(TlvEncoder.encodeAll(record.sensitive()))}\",\"terminal\":\"T1\"}"
    /**
     * 32 bytes, the AES-256 key size; the refused list below shows a 16-byte key is not accepted.
     */
    private val aesKey = ByteArray(32) { it.toByte() }

    /**
     * The !! makes a missing field fail the test at once instead of decoding nothing.
     */
    private fun b64(s: String?) = Base64.getDecoder().decode(s!!)

    /**
     * Decrypts AES-GCM with a 128-bit tag. AAD is added only when given, so a payload sealed with
     * AAD opens only with that same AAD. doFinal throws AEADBadTagException on any mismatch.
     */
    private fun open(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, aad: String?): String {
        val gcm = Cipher.getInstance("AES/GCM/NoPadding")
        gcm.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        aad?.let { gcm.updateAAD(it.toByteArray(Charsets.UTF_8)) }
        return String(gcm.doFinal(ciphertext), Charsets.UTF_8)
    }

    @Test
    fun hybridPayloadsOpenWithTheRecipientsPrivateKey() {
        val rsa = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val rsaKey = PartnerSealKey.RsaPublicKey("rsa-1", rsa.public.encoded)
        // The AAD is carried back in sealed.aad, and the opener uses that field instead of the
        // literal.
        val sealed = PartnerPayloadCipher.seal(record, rsaKey, extra, aad = "order-42")
        assertEquals(PartnerCipherScheme.AES_256_GCM_HYBRID_RSA, sealed.scheme)
        assertEquals("476173******0119", sealed.maskedPan)
        assertEquals("001", sealed.panSequenceNumber)
        // OAEP with SHA-256 for both the digest and MGF1. The RSA seal's wrapped key must unwrap
        // with exactly these parameters.
        val oaep = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT)
        val rsaDek = Cipher.getInstance("RSA/ECB/OAEPPadding").apply { init(Cipher.DECRYPT_MODE, rsa.private, oaep) }
            .doFinal(b64(sealed.wrappedKeyBase64))
        assertEquals(json, open(rsaDek, b64(sealed.ivBase64), b64(sealed.ciphertextBase64), sealed.aad))

        val kem = HybridMlKem768X25519Ops.generateKeyPair()
        val kemSealed = PartnerPayloadCipher.seal(
            record, PartnerSealKey.HybridMlKem768X25519PublicKey("kem-1", kem.publicKeyBytes), extra, aad = "order-42",
        )
        assertEquals(PartnerCipherScheme.AES_256_GCM_HYBRID_MLKEM768_X25519, kemSealed.scheme)
        // The hybrid KEM's decapsulate returns the data key directly, with no separate unwrap
        // step.
        val kemDek = HybridMlKem768X25519Ops.decapsulate(b64(kemSealed.wrappedKeyBase64), kem.privateKeyBytes)
        assertEquals(json, open(kemDek, b64(kemSealed.ivBase64), b64(kemSealed.ciphertextBase64), kemSealed.aad))
    }

    @Test
    fun passphraseAndDirectKeyPayloadsOpenWithTheSharedSecret() {
        val passphrase = "correct horse battery"
        val pbkdf2Key = PartnerSealKey.Pbkdf2Passphrase("pw-1", passphrase.toByteArray())
        val pbkdf2 = PartnerPayloadCipher.seal(record, pbkdf2Key, extra)
        assertEquals(PartnerCipherScheme.AES_256_GCM_PBKDF2, pbkdf2.scheme)
        // The PBKDF2 payload has no separate IV; salt and nonce travel inside the ciphertext
        // field.
        assertNull(pbkdf2.ivBase64)
        val packed = b64(pbkdf2.ciphertextBase64) // salt (16) | nonce (12) | ciphertext and tag
        // The test fixes PBKDF2-HMAC-SHA256 with 65536 iterations and a 256-bit output, using the
        // first 16 packed bytes as salt.
        val spec = PBEKeySpec(passphrase.toCharArray(), packed.copyOf(16), 65536, 256)
        val derived = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Bytes 16 to 28 are the 12-byte nonce and the rest is ciphertext and tag. No AAD is
        // passed, because this seal call gave none.
        assertEquals(json, open(derived, packed.copyOfRange(16, 28), packed.copyOfRange(28, packed.size), null))

        // The fourth positional argument is the AAD.
        val direct = PartnerPayloadCipher.seal(record, PartnerSealKey.Aes256Key("aes-1", aesKey), extra, "order-42")
        assertEquals(PartnerCipherScheme.AES_256_GCM_DIRECT, direct.scheme)
        assertEquals(json, open(aesKey, b64(direct.ivBase64), b64(direct.ciphertextBase64), direct.aad))
    }

    @Test
    fun tamperingFailsTheTagAndUnusableInputIsRefused() {
        // No extra map is passed, so only the tag checks below matter here.
        val sealed = PartnerPayloadCipher.seal(record, PartnerSealKey.Aes256Key("aes-1", aesKey), aad = "order-42")
        val iv = b64(sealed.ivBase64)
        // Flipping one bit of the first ciphertext byte is enough to fail the tag.
        val flipped = b64(sealed.ciphertextBase64).also { it[0] = (it[0].toInt() xor 1).toByte() }
        assertThrows(AEADBadTagException::class.java) { open(aesKey, iv, flipped, "order-42") }
        // The untouched ciphertext with order-43 instead of order-42 also fails, because the AAD
        // is covered by the tag.
        assertThrows(AEADBadTagException::class.java) { open(aesKey, iv, b64(sealed.ciphertextBase64), "order-43") }

        val noPan = CardDataRecord(listOf(Tlv.primitive(0x5F24, Hex.decode("251231"))))
        val noTrack2 = CardDataRecord(listOf(Tlv.primitive(0x5A, Hex.decode("4761739001010119"))))
        // Refused inputs: no PAN, a PAN without Track 2, a 16-byte key where AES-256 needs 32, and
        // an empty passphrase.
        val refused = listOf(
            noPan to PartnerSealKey.Aes256Key("aes-1", aesKey),
            noTrack2 to PartnerSealKey.Aes256Key("aes-1", aesKey),
            record to PartnerSealKey.Aes256Key("aes-1", ByteArray(16)),
            record to PartnerSealKey.Pbkdf2Passphrase("pw-1", ByteArray(0)),
        )
        for ((card, key) in refused) {
            assertThrows(CryptoUnavailableException::class.java) { PartnerPayloadCipher.seal(card, key) }
        }
    }
}
