/*
 * 3DES key handling: the key check value (first 3 bytes of the key enciphering 8 zero bytes) and a
 * working key unwrapped under a TMK with its KCV checked, both against plain JCA DESede. A wrong
 * KCV, wrong key sizes and unaligned data are refused.
 */
package ng.com.gwabs.softpos.crypto

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Hex

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TripleDesKeyOpsTest {

    private val workingKey = Hex.decode("0123456789ABCDEFFEDCBA9876543210")
    private val tmk = Hex.decode("89ABCDEF0123456776543210FEDCBA980011223344556677")

    private fun jcaEncrypt(key24: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("DESede/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key24, "DESede"))
            doFinal(data)
        }

    @Test
    fun kcvAndUnwrapUnderTmk() {
        // JCA DESede with the double-length key as K1 K2 K1 (it gives 08D7B4 for this key).
        val kcv = Hex.encode(jcaEncrypt(workingKey + workingKey.copyOf(8), ByteArray(8)), 0, 3)
        assertEquals(kcv, TripleDesKeyOps.computeKcv(workingKey))
        val wrapped = jcaEncrypt(tmk, workingKey)
        // The expected KCV is matched regardless of case and surrounding blanks.
        assertArrayEquals(workingKey, TripleDesKeyOps.unwrapKeyUnderTmk(tmk, wrapped, " ${kcv.lowercase()} "))
    }

    @Test
    fun wrongKcvSizesAndUnalignedDataAreRefused() {
        val wrapped = jcaEncrypt(tmk, workingKey)
        val refused = listOf(
            Triple(tmk, wrapped, "000000"), // wrong KCV
            Triple(tmk.copyOf(8), wrapped, null), // single-length TMK
            Triple(tmk, wrapped.copyOf(8), null), // single-length wrapped key
        )
        for ((key, encrypted, kcv) in refused) {
            assertThrows(CryptoUnavailableException::class.java) {
                TripleDesKeyOps.unwrapKeyUnderTmk(key, encrypted, kcv)
            }
        }
        assertThrows(IllegalArgumentException::class.java) { TripleDesKeyOps.encryptEcb(workingKey, ByteArray(7)) }
        assertThrows(IllegalArgumentException::class.java) { TripleDesKeyOps.computeKcv(workingKey.copyOf(8)) }
    }
}
