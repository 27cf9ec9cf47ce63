/*
 * Derives AES-DUKPT keys by building a 16-byte derivation data block from key usage, derived key
 * type, the initial key ID and a transaction counter, then AES-ECB-encrypting it under a
 * derivation key once per 16-byte output block. deriveInitialKey applies this to the BDK.
 * hostDeriveWorkingKey starts from that initial key, chains one derivation per set counter bit and
 * ends with a derivation for the requested usage. ksn and counterOf pack and unpack the 12-byte
 * serial number, so a counter read from a received KSN can go straight into hostDeriveWorkingKey.
 * Intermediate arrays are passed to Bytes.wipe once used.
 */
package ng.com.gwabs.softpos.crypto.dukpt

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

import ng.com.gwabs.softpos.kernel.util.Bytes

/**
 * AES-DUKPT
 */

object AesDukpt {

    /** 96-bit Key Serial Number: 64-bit initial key ID + 32-bit transaction counter. */
    const val KSN_LENGTH = 12
    const val INITIAL_KEY_ID_LENGTH = 8
    /** The low 32 bits of the KSN form the transaction counter. */
    const val COUNTER_BITS = 32
    const val MAX_WORK = 16

    /** Key type for a derived key: algorithm + key size (Key Type field). */
    enum class KeyType(val code: Int, val bits: Int) {
        TDEA2(0x00, 128),    // two-key TDEA
        TDEA3(0x01, 192),    // three-key TDEA
        AES128(0x02, 128),
        AES192(0x03, 192),
        AES256(0x04, 256);

        /**
         * deriveKey truncates its output to this length, for example 24 for TDEA3 and 32 for
         * AES256.
         */
        val bytes: Int get() = bits / 8
    }

    /** Key usage (16-bit Key Usage field of the Derivation Data). */
    enum class KeyUsage(val code: Int) {
        KEY_ENCRYPTION_KEY(0x0002),
        PIN_ENCRYPTION(0x1000),
        MAC_GENERATION(0x2000),
        MAC_VERIFICATION(0x2001),
        MAC_BOTH_WAYS(0x2002),
        DATA_ENCRYPTION_ENCRYPT(0x3000),
        DATA_ENCRYPTION_DECRYPT(0x3001),
        DATA_ENCRYPTION_BOTH_WAYS(0x3002),
        KEY_DERIVATION(0x8000),
        KEY_DERIVATION_INITIAL_KEY(0x8001),
    }

    /**
     * Build the 16-byte derivation data block.
     *
     * Bytes 0-7 carry the header, key usage, key type and derived key length in
     * bits; bytes 8-15 carry either the full initial key ID (initial key
     * derivation) or its low 4 bytes followed by the 32-bit counter.
     */
    fun derivationData(
        initialKeyPurpose: Boolean,
        usage: KeyUsage,
        derived: KeyType,
        initialKeyId: ByteArray,
        counter: Int,
    ): ByteArray {
        require(initialKeyId.size == INITIAL_KEY_ID_LENGTH) { "Initial key ID must be 8 bytes" }
        val d = ByteArray(16)
        d[0] = 0x01
        d[1] = 0x01                                    // block counter, overwritten with i in deriveKey
        // The usage code is written big-endian, so PIN_ENCRYPTION 0x1000 gives d[2]=0x10 and
        // d[3]=0x00.
        d[2] = (usage.code shr 8).toByte()
        d[3] = (usage.code and 0xFF).toByte()
        d[4] = 0x00
        d[5] = (derived.code and 0xFF).toByte()
        d[6] = (derived.bits shr 8).toByte()           // derived key length in bits
        d[7] = (derived.bits and 0xFF).toByte()
        // Initial-key derivation uses all 8 ID bytes and ignores counter. Otherwise only ID bytes
        // 4-7 fit, because bytes 12-15 hold the counter big-endian (counter 5 gives 00 00 00 05).
        if (initialKeyPurpose) {
            initialKeyId.copyInto(d, 8, 0, 8)
        } else {
            initialKeyId.copyInto(d, 8, 4, 8)
            d[12] = (counter ushr 24).toByte()
            d[13] = (counter ushr 16).toByte()
            d[14] = (counter ushr 8).toByte()
            d[15] = counter.toByte()
        }
        return d
    }

    /** Counter-mode key derivation: AES-ECB encrypts the derivation data once per output block. */
    fun deriveKey(derivationKey: ByteArray, keyType: KeyType, derivationData: ByteArray): ByteArray {
        require(derivationData.size == 16) { "Derivation data must be 16 bytes" }
        val blocks = (keyType.bits + 127) / 128        // AES-256: two counter blocks
        // The block count rounds the bit length up to whole 128-bit AES blocks. AES128 needs 1
        // block, while TDEA3 and AES192 need 2 blocks (32 bytes) and are cut to 24 bytes at the
        // end.
        val out = ByteArray(16 * blocks)
        // The data is cloned because byte 1 is overwritten with the block index below, and the
        // caller's array must stay unchanged.
        val data = derivationData.clone()
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        val key = SecretKeySpec(derivationKey, "AES")
        return try {
            cipher.init(Cipher.ENCRYPT_MODE, key)
            for (i in 1..blocks) {
                // Only this counter byte changes between blocks, so each block encrypts a distinct
                // input.
                data[1] = i.toByte()
                val block = cipher.doFinal(data)
                block.copyInto(out, (i - 1) * 16)
                Bytes.wipe(block)
            }
            val result = out.copyOf(keyType.bytes)
            Bytes.wipe(out)
            result
        } finally {
            Bytes.wipe(data)
        }
    }

    /** Derive the initial key from the BDK and the initial key ID. */
    fun deriveInitialKey(bdk: ByteArray, keyType: KeyType, initialKeyId: ByteArray): ByteArray {
        val data = derivationData(true, KeyUsage.KEY_DERIVATION_INITIAL_KEY, keyType, initialKeyId, 0)
        return try {
            deriveKey(bdk, keyType, data)
        } finally {
            Bytes.wipe(data)
        }
    }

    /**
     * Derive the working key for transaction [counter].
     *
     * Walks the set bits of the counter from the most significant one, deriving
     * an intermediate key per set bit, then derives the working key with the
     * requested [usage]/[workingKeyType].
     */
    fun hostDeriveWorkingKey(
        initialKey: ByteArray,
        deriveKeyType: KeyType,
        usage: KeyUsage,
        workingKeyType: KeyType,
        initialKeyId: ByteArray,
        counter: Int,
    ): ByteArray {
        // The key is cloned so the chain can wipe each superseded key without wiping the caller's
        // initial key.
        var derivationKey = initialKey.clone()
        var workingCounter = 0
        // The mask starts at the top bit (Int.MIN_VALUE), and ushr shifts zeros in. The loop
        // therefore visits all 32 bits from highest to lowest and stops when the mask reaches
        // zero.
        var mask = 0x80000000.toInt()
        return try {
            while (mask != 0) {
                // Example: counter 5 (binary 101) derives once with workingCounter 4, then once
                // with 5 under the previous result. Counter 0 skips every step, and the working
                // key is derived straight from the initial key.
                if (counter and mask != 0) {
                    workingCounter = workingCounter or mask
                    val data = derivationData(
                        false, KeyUsage.KEY_DERIVATION, deriveKeyType, initialKeyId, workingCounter
                    )
                    val next = try {
                        deriveKey(derivationKey, deriveKeyType, data)
                    } finally {
                        Bytes.wipe(data)
                    }
                    // The previous key is wiped only after next is obtained, since next is derived
                    // from it.
                    Bytes.wipe(derivationKey)
                    derivationKey = next
                }
                mask = mask ushr 1
            }
            // The final step uses the full counter with the caller's usage and type, under the key
            // reached at the last set bit.
            val data = derivationData(false, usage, workingKeyType, initialKeyId, counter)
            try {
                deriveKey(derivationKey, workingKeyType, data)
            } finally {
                Bytes.wipe(data)
            }
        } finally {
            Bytes.wipe(derivationKey)
        }
    }

    /** KSN = 64-bit initial key ID (8 bytes) + 32-bit transaction counter. */
    fun ksn(initialKeyId: ByteArray, counter: Int): ByteArray {
        require(initialKeyId.size == INITIAL_KEY_ID_LENGTH)
        val k = ByteArray(KSN_LENGTH)
        initialKeyId.copyInto(k, 0, 0, INITIAL_KEY_ID_LENGTH)
        // Counter bytes are stored big-endian, matching derivationData; counterOf reverses this.
        k[8] = (counter ushr 24).toByte()
        k[9] = (counter ushr 16).toByte()
        k[10] = (counter ushr 8).toByte()
        k[11] = counter.toByte()
        return k
    }

    /** Extract the transaction counter (low 32 bits) from a 96-bit KSN. */
    fun counterOf(ksn: ByteArray): Int {
        require(ksn.size == KSN_LENGTH) { "KSN must be 12 bytes" }
        // Masking with 0xFF stops sign extension: a byte of 0x80 would otherwise become -128 and
        // set all upper bits. As a check, ksn(id, 5) reads back as 5.
        return ((ksn[8].toInt() and 0xFF) shl 24) or
                ((ksn[9].toInt() and 0xFF) shl 16) or
                ((ksn[10].toInt() and 0xFF) shl 8) or
                (ksn[11].toInt() and 0xFF)
    }
}
