/*
 * Turns the EMV card data in a CardDataRecord into an encrypted payload for a partner, along with
 * display fields (masked PAN, PAN sequence number, optional card fingerprint) that travel in the
 * clear. seal() first resolves the PAN digits. For a DUKPT key it hands the whole record to that
 * key's session. For every other key it pulls Track 2, expiry, service code, name and optionally
 * the sensitive TLVs as ASCII byte arrays, writes them into a JSON object inside a self-wiping
 * buffer, and then encrypts that JSON with AES-256-GCM under a key that is encapsulated, derived
 * from a passphrase or supplied directly. Each intermediate byte or char array is wiped in a
 * finally block once it has been consumed.
 */
package ng.com.gwabs.softpos.crypto

import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.tlv.TlvEncoder
import ng.com.gwabs.softpos.kernel.tlv.TlvSearch
import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.kernel.util.Hex

/**
 * Assembles the plaintext JSON from [CardDataRecord] and seals it using one of
 * this class's schemes:
 * - [PartnerCipherScheme.AES_DUKPT] — the record is encrypted by the key's DUKPT session.
 * - [PartnerCipherScheme.AES_256_GCM_HYBRID_RSA] — RSA-OAEP key encapsulation.
 * - [PartnerCipherScheme.AES_256_GCM_HYBRID_MLKEM768_X25519] — ML-KEM-768 + X25519
 *   key encapsulation (see [HybridMlKem768X25519Encapsulator]).
 * - [PartnerCipherScheme.AES_256_GCM_PBKDF2] — PBKDF2-HMAC-SHA256 → AES-256-GCM
 *   with a per-message random salt and nonce.
 * - [PartnerCipherScheme.AES_256_GCM_DIRECT] — AES-256-GCM with a pre-shared
 *   symmetric key supplied by the partner.
 */
object PartnerPayloadCipher {
    /**
     * GCM settings shared by every AES branch: a 12-byte random nonce, drawn fresh on each seal,
     * and a 128-bit tag that doFinal appends to the ciphertext.
     */
    private const val GCM_IV_LENGTH = 12
    private const val GCM_TAG_BITS = 128
    private const val AES_KEY_BITS = 256
    /**
     * PBKDF2 settings: a 16-byte random salt per message and the iteration count. The receiver
     * needs both to derive the same 256-bit key.
     */
    private const val PBKDF2_SALT_LENGTH = 16
    private const val PBKDF2_ITERATIONS = 65536

    /**
     * Default randomness source for nonces, salts and encapsulation. seal() takes its own
     * SecureRandom parameter, so callers can pass another one.
     */
    private val RANDOM = SecureRandom()
    /**
     * Uppercase hex table indexed by nibble value, so hexAscii writes 0x9F as the bytes '9','F'.
     */
    private val HEX_DIGITS = "0123456789ABCDEF".toByteArray(StandardCharsets.US_ASCII)

    /**
     * Encrypts the EMV-derived fields from [record] into a [SealedPartnerPayload]
     * under [sealKey].
     */
    fun seal(
        record: CardDataRecord,
        sealKey: PartnerSealKey,
        extraEnvelopeFields: Map<String, Any?> = emptyMap(),
        aad: String? = null,
        includeSensitiveTlv: Boolean = true,
        fingerprintKey: ByteArray? = null,
        random: SecureRandom = RANDOM,
    ): SealedPartnerPayload {
        // Resolved before the try block. If no 12–19 digit PAN exists, nothing has been allocated
        // yet and nothing needs wiping.
        val panDigits = extractPanDigits(record) ?: throw CryptoUnavailableException("No valid PAN in card record")
        // Declared outside try as nullable so that the shared finally block can wipe only what was
        // actually built before an exception or an early return.
        var panAscii: ByteArray? = null
        var track2Ascii: ByteArray? = null
        var expiryAscii: ByteArray? = null
        var serviceAscii: ByteArray? = null
        var nameAscii: ByteArray? = null
        var sensitiveTlvAscii: ByteArray? = null
        var plaintext: ByteArray? = null
        try {
            // Resolved before the scheme split because every payload, the DUKPT one included,
            // carries the three-digit sequence number.
            val panSn = extractPanSequenceNumber(record)
            // Masking keeps the first six and last four digits visible. maskFromDigits applies the
            // same 12–19 length rule as extractPanDigits, so this throw is a second guard.
            val maskedPan = maskFromDigits(panDigits) ?: throw CryptoUnavailableException("Invalid PAN length in card record")
            // A fingerprint is computed only when the caller passes a fingerprintKey; otherwise
            // the field stays null.
            val cardFingerprint = fingerprintKey?.let { CardFingerprint.of(panDigits, it) }

            // AES-DUKPT encrypts the record itself, so the JSON fields built
            // below are only needed for the other schemes. `panDigits` is
            // wiped via the outer finally.
            if (sealKey is PartnerSealKey.AesDukpt) {
                // The DUKPT branch skips JSON building entirely, so Track 2, expiry, name, aad,
                // extraEnvelopeFields and includeSensitiveTlv have no effect on it. A fingerprint
                // from the DUKPT result takes priority over the locally computed one.
                val dukptFields = sealKey.dukpt.encryptCardData(record)
                return SealedPartnerPayload(
                    scheme = PartnerCipherScheme.AES_DUKPT,
                    keyId = sealKey.keyId,
                    ciphertextBase64 = Base64.getEncoder().encodeToString(dukptFields.ciphertext),
                    ksn = dukptFields.ksn,
                    maskedPan = dukptFields.maskedPan,
                    panSequenceNumber = panSn,
                    cardFingerprint = dukptFields.cardFingerprint ?: cardFingerprint,
                )
            }

            // Converts digit values 0–9 to ASCII by adding '0', so the value 4 becomes 0x34. This
            // is a separate array from panDigits, and each one is wiped on its own.
            panAscii = ByteArray(panDigits.size) { (panDigits[it] + '0'.code).toByte() }
            // For non-DUKPT keys, a missing or malformed Track 2 or expiry is fatal. The service
            // code and name have fallbacks instead.
            track2Ascii = extractTrack2Ascii(record) ?: throw CryptoUnavailableException("No valid Track 2 in card record")
            expiryAscii = extractExpiryAscii(record, track2Ascii) ?: throw CryptoUnavailableException("No valid card expiry in card record")
            serviceAscii = extractServiceCodeAscii(track2Ascii)
            nameAscii = extractCardholderNameAscii(record)
            // The binary TLV encoding is turned into uppercase hex ASCII for the JSON, and the
            // binary copy is wiped at once so that only the hex form stays alive until the outer
            // finally block.
            sensitiveTlvAscii = if (includeSensitiveTlv) {
                val rawTlv = TlvEncoder.encodeAll(record.sensitive())
                try {
                    hexAscii(rawTlv)
                } finally {
                    Bytes.wipe(rawTlv)
                }
            } else {
                null
            }
            // The plaintext JSON is only alive between here and the finally block. Each seal
            // helper encrypts it but leaves wiping it to this method.
            plaintext = buildCanonicalJson(
                panAscii, track2Ascii, expiryAscii, serviceAscii, panSn, nameAscii, sensitiveTlvAscii, extraEnvelopeFields,
            )

            // Picks the sealing helper by key type. The two hybrid schemes share one helper and
            // differ only in the encapsulator and the failure message they pass.
            return when (sealKey) {
                is PartnerSealKey.RsaPublicKey -> sealHybridWithEncapsulator(
                    scheme = PartnerCipherScheme.AES_256_GCM_HYBRID_RSA,
                    keyId = sealKey.keyId,
                    encapsulator = RsaOaepKeyEncapsulator(sealKey.spkiDer),
                    plaintext = plaintext,
                    aad = aad,
                    maskedPan = maskedPan,
                    panSequenceNumber = panSn,
                    cardFingerprint = cardFingerprint,
                    random = random,
                    encapsulationFailureMessage = "Hybrid RSA card encryption failed",
                )
                is PartnerSealKey.HybridMlKem768X25519PublicKey -> sealHybridWithEncapsulator(
                    scheme = PartnerCipherScheme.AES_256_GCM_HYBRID_MLKEM768_X25519,
                    keyId = sealKey.keyId,
                    encapsulator = HybridMlKem768X25519Encapsulator(sealKey.publicKeyBundle),
                    plaintext = plaintext,
                    aad = aad,
                    maskedPan = maskedPan,
                    panSequenceNumber = panSn,
                    cardFingerprint = cardFingerprint,
                    random = random,
                    encapsulationFailureMessage = "Hybrid ML-KEM-768 + X25519 card encryption failed",
                )
                is PartnerSealKey.Pbkdf2Passphrase -> sealPbkdf2(
                    sealKey.keyId,
                    sealKey.passphraseUtf8,
                    plaintext,
                    maskedPan,
                    panSn,
                    cardFingerprint,
                    random,
                )
                is PartnerSealKey.Aes256Key -> sealAesDirect(
                    sealKey.keyId,
                    sealKey.keyBytes,
                    plaintext,
                    aad,
                    maskedPan,
                    panSn,
                    cardFingerprint,
                    random,
                )
                is PartnerSealKey.AesDukpt -> {
                    // Unreachable: short-circuited above. Kept for `when` exhaustiveness.
                    error("Handled above")
                }
            }
        } finally {
            // Runs on success, on any exception and on the DUKPT early return alike. Wiping
            // plaintext here is safe because every helper has already produced its Base64
            // ciphertext.
            Bytes.wipe(panDigits)
            panAscii?.let { Bytes.wipe(it) }
            track2Ascii?.let { Bytes.wipe(it) }
            expiryAscii?.let { Bytes.wipe(it) }
            serviceAscii?.let { Bytes.wipe(it) }
            nameAscii?.let { Bytes.wipe(it) }
            sensitiveTlvAscii?.let { Bytes.wipe(it) }
            plaintext?.let { Bytes.wipe(it) }
        }
    }

    /**
     * Builds an ISO 9564 Format 0 PIN block and encrypts it under [tpk].
     * [pinDigits] is wiped when the record has no valid PAN.
     */
    fun encryptIso0Pin(record: CardDataRecord, pinDigits: ByteArray, tpk: ByteArray): ByteArray {
        // The PIN digits are wiped here only on the no-PAN path. On the normal path both arrays go
        // unchanged to Iso9564Format0.encrypt, which builds the PIN block from PAN and PIN.
        val panDigits = extractPanDigits(record) ?: run {
            Bytes.wipe(pinDigits)
            throw CryptoUnavailableException("No valid PAN in card record")
        }
        return Iso9564Format0.encrypt(pinDigits, panDigits, tpk)
    }

    /**
     * Shared hybrid (RSA or ML-KEM-768 + X25519) GCM seal tail.
     *
     * Asks [encapsulator] for a shared secret plus its wrapped form, and
     * AES-GCM-encrypts [plaintext] (with optional [aad]) under the shared
     * secret with a fresh random nonce. The two concrete hybrid branches
     * differ only in which [KeyEncapsulator] implementation they pass.
     *
     * Wipes the encapsulated key material and the nonce once done. The
     * caller owns the lifetime of [plaintext] and is responsible for wiping it.
     *
     * @param encapsulationFailureMessage Message of the
     *   [CryptoUnavailableException] thrown when the GCM encryption fails.
     */
    private fun sealHybridWithEncapsulator(
        scheme: PartnerCipherScheme,
        keyId: String,
        encapsulator: KeyEncapsulator,
        plaintext: ByteArray,
        aad: String?,
        maskedPan: String,
        panSequenceNumber: String,
        cardFingerprint: String?,
        random: SecureRandom,
        encapsulationFailureMessage: String,
    ): SealedPartnerPayload {
        // Encapsulation happens outside the try block, so its own exceptions escape unchanged
        // rather than being rewrapped. Only failures after this point get
        // encapsulationFailureMessage.
        val encapsulated = encapsulator.encapsulate(random)
        val nonce = ByteArray(GCM_IV_LENGTH)
        // A fresh nonce per call keeps the (key, nonce) pair unique even if an encapsulator were
        // to return a repeated shared secret.
        random.nextBytes(nonce)
        try {
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(encapsulated.sharedSecret, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, nonce),
            )
            // The AAD is authenticated but not encrypted. It is also returned in the clear in the
            // payload so that the receiver can feed the same bytes to its GCM decrypt.
            if (aad != null) {
                gcm.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
            }
            // doFinal returns the ciphertext followed by the 16-byte tag. A 200-byte JSON
            // therefore yields 216 bytes before Base64.
            val ciphertext = gcm.doFinal(plaintext)
            return SealedPartnerPayload(
                scheme = scheme,
                keyId = keyId,
                ciphertextBase64 = Base64.getEncoder().encodeToString(ciphertext),
                ivBase64 = Base64.getEncoder().encodeToString(nonce),
                wrappedKeyBase64 = Base64.getEncoder().encodeToString(encapsulated.wrappedKey),
                aad = aad,
                maskedPan = maskedPan,
                panSequenceNumber = panSequenceNumber,
                cardFingerprint = cardFingerprint,
            )
        } catch (e: Exception) {
            // Every failure from cipher setup or encryption is collapsed into a single
            // CryptoUnavailableException without the original cause.
            throw CryptoUnavailableException(encapsulationFailureMessage)
        } finally {
            // The nonce is wiped only after it has been Base64-encoded into the payload. The
            // shared secret and wrapped key are wiped whether or not the encryption succeeded.
            encapsulated.wipe()
            Bytes.wipe(nonce)
        }
    }

    /**
     * PBKDF2-HMAC-SHA256 → AES-256-GCM. Output bytes are packed as
     * `salt (16) || nonce (12) || ciphertext || gcmTag (16)`.
     */
    private fun sealPbkdf2(
        keyId: String,
        passphraseUtf8: ByteArray,
        plaintext: ByteArray,
        maskedPan: String,
        panSequenceNumber: String,
        cardFingerprint: String?,
        random: SecureRandom,
    ): SealedPartnerPayload {
        // An empty passphrase is rejected before any salt or nonce is drawn.
        if (passphraseUtf8.isEmpty()) {
            throw CryptoUnavailableException("PBKDF2 passphrase must not be empty")
        }
        // Salt and nonce are drawn before the try block so that the finally block can wipe them
        // unconditionally. This scheme does not use the aad argument.
        val salt = ByteArray(PBKDF2_SALT_LENGTH).also { random.nextBytes(it) }
        val nonce = ByteArray(GCM_IV_LENGTH).also { random.nextBytes(it) }
        var charBuffer: CharBuffer? = null
        var chars: CharArray? = null
        var derived: ByteArray? = null
        var pbeSpec: PBEKeySpec? = null
        try {
            // A strict decoder makes malformed UTF-8 in the passphrase throw, and that exception
            // becomes the generic failure below. Lenient decoding would instead replace bad bytes
            // silently and derive a different key.
            val decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
            val decoded = decoder.decode(ByteBuffer.wrap(passphraseUtf8))
            charBuffer = decoded
            // The passphrase is copied into a char array that PBEKeySpec can take and that can
            // later be zero-filled.
            chars = CharArray(decoded.remaining()).also { decoded.get(it) }
            pbeSpec = PBEKeySpec(chars, salt, PBKDF2_ITERATIONS, AES_KEY_BITS)
            val skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            // Derives 256 bits (AES_KEY_BITS) via HMAC-SHA256 over the salt, so the same
            // passphrase gives a different AES key on every message.
            derived = skf.generateSecret(pbeSpec).encoded
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(Cipher.ENCRYPT_MODE, SecretKeySpec(derived, "AES"), GCMParameterSpec(GCM_TAG_BITS, nonce))
            val ct = gcm.doFinal(plaintext)
            // Packs salt, nonce and ciphertext-with-tag into one blob, for example 16 + 12 + 216 =
            // 244 bytes for a 200-byte plaintext. The payload therefore sets no separate nonce or
            // encryptedKey field.
            val packed = ByteArray(salt.size + nonce.size + ct.size)
            salt.copyInto(packed, 0)
            nonce.copyInto(packed, salt.size)
            ct.copyInto(packed, salt.size + nonce.size)
            return SealedPartnerPayload(
                scheme = PartnerCipherScheme.AES_256_GCM_PBKDF2,
                keyId = keyId,
                ciphertextBase64 = Base64.getEncoder().encodeToString(packed),
                maskedPan = maskedPan,
                panSequenceNumber = panSequenceNumber,
                cardFingerprint = cardFingerprint,
            )
        } catch (e: Exception) {
            throw CryptoUnavailableException("PBKDF2 card encryption failed")
        } finally {
            // Clears the spec's internal password copy, the char array and the decoder's backing
            // array, because all three hold the passphrase as chars.
            pbeSpec?.clearPassword()
            chars?.fill('\u0000')
            charBuffer?.let { if (it.hasArray()) it.array().fill('\u0000') }
            derived?.let(Bytes::wipe)
            Bytes.wipe(salt)
            Bytes.wipe(nonce)
        }
    }

    /**
     * AES-256-GCM with a pre-shared 32-byte symmetric key. A fresh random
     * 12-byte nonce is drawn on every call and returned alongside the
     * ciphertext; there is no `encryptedKey`.
     */
    private fun sealAesDirect(
        keyId: String,
        keyBytes: ByteArray,
        plaintext: ByteArray,
        aad: String?,
        maskedPan: String,
        panSequenceNumber: String,
        cardFingerprint: String?,
        random: SecureRandom,
    ): SealedPartnerPayload {
        // Requires exactly 32 bytes (AES_KEY_BITS / 8). Any other length is rejected before a
        // nonce is drawn, so AES-128 or AES-192 keys are never accepted.
        if (keyBytes.size != AES_KEY_BITS / 8) {
            throw CryptoUnavailableException("AES direct key must be 32 bytes (256-bit)")
        }
        val nonce = ByteArray(GCM_IV_LENGTH)
        random.nextBytes(nonce)
        try {
            val gcm = Cipher.getInstance("AES/GCM/NoPadding")
            gcm.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(keyBytes, "AES"),
                GCMParameterSpec(GCM_TAG_BITS, nonce),
            )
            // AAD handling matches the hybrid path, so the receiver needs both the nonce and the
            // aad string from the payload.
            if (aad != null) {
                gcm.updateAAD(aad.toByteArray(StandardCharsets.UTF_8))
            }
            val ciphertext = gcm.doFinal(plaintext)
            return SealedPartnerPayload(
                scheme = PartnerCipherScheme.AES_256_GCM_DIRECT,
                keyId = keyId,
                ciphertextBase64 = Base64.getEncoder().encodeToString(ciphertext),
                ivBase64 = Base64.getEncoder().encodeToString(nonce),
                aad = aad,
                maskedPan = maskedPan,
                panSequenceNumber = panSequenceNumber,
                cardFingerprint = cardFingerprint,
            )
        } catch (e: Exception) {
            // Cipher setup or encryption failures are reported under one message. The key bytes
            // belong to the caller and are not wiped here.
            throw CryptoUnavailableException("AES-256-GCM card encryption failed")
        } finally {
            Bytes.wipe(nonce)
        }
    }

    /**
     * Resolves the PAN as 12–19 digit values (0–9) from TLV 0x5A (packed BCD,
     * F-padded) or from Track 2 (TLV 0x57, else 0x9F6B).
     * Caller wipes the returned array.
     */
    private fun extractPanDigits(record: CardDataRecord): ByteArray? {
        // Tag 0x5A is tried first. If its digits fall outside 12–19, they are wiped and the lookup
        // falls through to Track 2.
        val sensitive = record.sensitive()
        TlvSearch.first(sensitive, 0x5A).orElse(null)?.value()?.let { packed ->
            val digits = unpackBcdDigits(packed)
            if (digits != null && digits.size in 12..19) return digits
            if (digits != null) Bytes.wipe(digits)
        }
        // When 0x57 is missing, 0x9F6B is read in the same Track 2 nibble format. If neither
        // exists, there is no PAN.
        val tag57 = TlvSearch.first(sensitive, 0x57).orElse(null)?.value()
            ?: TlvSearch.first(sensitive, 0x9F6B).orElse(null)?.value() ?: return null
        // The fixed 19-slot buffer caps the PAN length, so a run of more than 19 digits before a
        // separator returns null rather than overflowing.
        val buf = ByteArray(19)
        return try {
            var add = 0
            for (b in tag57) {
                // Each byte yields its high nibble and then its low nibble, in card order.
                for (nib in intArrayOf((b.toInt() ushr 4) and 0x0F, b.toInt() and 0x0F)) {
                    when (nib) {
                        // D (the Track 2 field separator) or F (padding) ends the PAN. For
                        // example, nibbles 4,7,6,1,… (16 digits) followed by D give a 16-digit
                        // result, while 11 digits followed by D give null.
                        0xD, 0xF -> return if (add in 12..19) buf.copyOf(add) else null
                        in 0x0..0x9 -> {
                            if (add == buf.size) return null
                            buf[add++] = nib.toByte()
                        }
                        else -> return null
                    }
                }
            }
            // Reached only when the data ends without a separator or padding. The same 12–19 bound
            // applies.
            if (add in 12..19) buf.copyOf(add) else null
        } finally {
            // Wipes both the tag bytes read from the record and the scratch buffer. The caller
            // gets only the trimmed copy.
            Bytes.wipe(tag57)
            Bytes.wipe(buf)
        }
    }

    /**
     * Unpacks BCD nibbles up to the first F. For example, 0x25 0x12 0x31 gives the digits
     * 2,5,1,2,3,1. Any nibble A–E, or an F that comes before any digit, gives null. The raw input
     * is wiped in every case.
     */
    private fun unpackBcdDigits(raw: ByteArray): ByteArray? {
        // Two digits per byte is the maximum possible, so the index never overruns. Unlike the
        // Track 2 readers, this function has no length cap.
        val buf = ByteArray(raw.size * 2)
        return try {
            var add = 0
            for (b in raw) {
                for (nib in intArrayOf((b.toInt() ushr 4) and 0x0F, b.toInt() and 0x0F)) {
                    when {
                        nib == 0xF -> return if (add > 0) buf.copyOf(add) else null
                        nib > 0x9 -> return null
                        else -> {
                            buf[add++] = nib.toByte()
                        }
                    }
                }
            }
            if (add > 0) buf.copyOf(add) else null
        } finally {
            Bytes.wipe(raw)
            Bytes.wipe(buf)
        }
    }

    /**
     * Reconstructs Track 2 ASCII from TLV 0x57 (or 0x9F6B). Caller wipes the result.
     */
    private fun extractTrack2Ascii(record: CardDataRecord): ByteArray? {
        // Reads the same 0x57 then 0x9F6B source as the PAN fallback, but keeps the whole track as
        // ASCII text.
        val sensitive = record.sensitive()
        val tag57 = TlvSearch.first(sensitive, 0x57).orElse(null)?.value()
            ?: TlvSearch.first(sensitive, 0x9F6B).orElse(null)?.value() ?: return null
        val out = ByteArray(tag57.size * 2)
        return try {
            var add = 0
            for (b in tag57) {
                for (nib in intArrayOf((b.toInt() ushr 4) and 0x0F, b.toInt() and 0x0F)) {
                    when {
                        // Digits become ASCII and D becomes '=', so bytes 0x12 0xD3 produce
                        // "12=3". An F nibble ends the track, and nibbles A, B, C or E reject it.
                        nib in 0..9 -> out[add++] = (nib + '0'.code).toByte()
                        nib == 0xD -> out[add++] = '='.code.toByte()
                        nib == 0xF -> return if (add > 0) out.copyOf(add) else null
                        else -> return null
                    }
                }
            }
            if (add > 0) out.copyOf(add) else null
        } finally {
            Bytes.wipe(tag57)
            Bytes.wipe(out)
        }
    }

    /**
     * When TLV 0x5F24 is present with at least 4 BCD digits, returns its first
     * four digits (`YYMM`) as ASCII. Otherwise takes the 4 characters following
     * `=` in Track 2 (YYMM); if they are missing or not all digits, returns null
     * so `seal()` throws `CryptoUnavailableException`. Caller wipes the result.
     */
    private fun extractExpiryAscii(record: CardDataRecord, track2Ascii: ByteArray): ByteArray? {
        // The 0x5F24 expiry is normally YYMMDD, so 0x25 0x12 0x31 gives "2512". If the tag is
        // present but has fewer than four digits, the Track 2 fallback below is used.
        val expBytes = TlvSearch.first(record.sensitive(), 0x5F24).orElse(null)?.value()
        if (expBytes != null) {
            val digits = unpackBcdDigits(expBytes)
            if (digits != null) {
                try {
                    if (digits.size >= 4) {
                        // unpackBcdDigits wipes expBytes; only digits still live — freshly allocated, safe.
                        return ByteArray(4) { (digits[it] + '0'.code).toByte() } // YYMM
                    }
                } finally {
                    Bytes.wipe(digits)
                }
            }
        }

        val eq = track2Ascii.indexOf('='.code.toByte())
        // Requires at least four characters after '='. With "…=2512201…", the characters at eq+1
        // to eq+4 are "2512".
        if (eq >= 0 && eq + 4 < track2Ascii.size) {
            val yymm = track2Ascii.copyOfRange(eq + 1, eq + 5) // YYMM
            if (yymm.all { it in '0'.code.toByte()..'9'.code.toByte() }) return yymm
            Bytes.wipe(yymm)
        }
        return null
    }

    /**
     * Extracts the 3-char service code (3 digits immediately after the
     * 4-digit exp-date YYMM in Track 2) from [track2Ascii]. Falls back to
     * `"101"` when absent or not all digits.
     *
     * Track 2 layout: `PAN '=' YYMM SVC(3) ...`.
     */
    private fun extractServiceCodeAscii(track2Ascii: ByteArray): ByteArray {
        val eq = track2Ascii.indexOf('='.code.toByte())
        // eq + 7 < size guarantees that positions eq+5 to eq+7 exist. With "…=2512201…", the code
        // is "201". A short or non-numeric code yields the fallback "101".
        if (eq >= 0 && eq + 7 < track2Ascii.size) {
            val svc = track2Ascii.copyOfRange(eq + 5, eq + 8)
            if (svc.all { it in '0'.code.toByte()..'9'.code.toByte() }) return svc
            Bytes.wipe(svc)
        }
        // The fallback is a fresh array on every call, so the caller's wipe cannot corrupt a
        // shared constant.
        return "101".toByteArray(StandardCharsets.US_ASCII)
    }

    /**
     * Reads tag `5F34` PAN sequence number (BCD / hex digits) and zero-pads to 3.
     */
    private fun extractPanSequenceNumber(record: CardDataRecord): String {
        // The ICC data is checked before the sensitive data, and the first 0x5F34 found wins.
        // Without either, the result is "000".
        val raw = TlvSearch.first(record.iccData(), 0x5F34).orElse(null)?.value()
            ?: TlvSearch.first(record.sensitive(), 0x5F34).orElse(null)?.value()
            ?: return "000"
        return try {
            // The text from Hex.encode is parsed as a decimal integer. Unparsable text becomes 0,
            // and the value is clamped to 0–999 and zero-padded, so the result is always three
            // digits.
            val n = Hex.encode(raw).toIntOrNull() ?: 0
            "%03d".format(n.coerceIn(0, 999))
        } finally {
            Bytes.wipe(raw)
        }
    }

    /**
     * Cardholder name from EMV tag `5F20` (or `9F0B`). Encoded as ASCII bytes;
     * non-printable bytes are replaced with spaces.
     * Returns null when the tag is missing or blank.
     */
    private fun extractCardholderNameAscii(record: CardDataRecord): ByteArray? {
        // Tag 5F20 is used when present, and 9F0B only if 5F20 is absent.
        val raw = TlvSearch.first(record.sensitive(), 0x5F20).orElse(null)?.value()
            ?: TlvSearch.first(record.sensitive(), 0x9F0B).orElse(null)?.value()
            ?: return null
        return try {
            // Trim leading/trailing 0x20 padding.
            var start = 0
            var end = raw.size
            // Strips 0x20 padding from both ends. If the name is all spaces, start meets end and
            // null is returned, so the JSON then has no cardholder_name key.
            while (start < end && raw[start].toInt() == 0x20) start += 1
            while (end > start && raw[end - 1].toInt() == 0x20) end -= 1
            if (end <= start) return null
            val out = raw.copyOfRange(start, end)
            // Ensure printable ASCII for JSON string safety (spaces preserved).
            for (i in out.indices) {
                // Bytes outside 0x20–0x7E, including UTF-8 lead bytes, become spaces. Every name
                // byte that reaches the JSON is therefore printable ASCII and needs at most quote
                // or backslash escaping.
                val b = out[i].toInt() and 0xFF
                if (b < 0x20 || b > 0x7E) out[i] = 0x20
            }
            out
        } finally {
            Bytes.wipe(raw)
        }
    }

    /**
     * For 16 digits, positions 6 to 11 become '*', so 4761739001010119 becomes 476173******0119.
     * Lengths outside 12–19 give null.
     */
    private fun maskFromDigits(digits: ByteArray): String? {
        if (digits.size !in 12..19) return null
        val sb = StringBuilder(digits.size)
        for (i in digits.indices) {
            sb.append(if (i in 6 until digits.size - 4) '*' else (digits[i] + '0'.code).toChar())
        }
        return sb.toString()
    }

    /**
     * Builds the partner-payload JSON object:
     *
     * ```
     * {
     *   "pan": "...",
     *   "track2": "...",
     *   "exp_date": "YYMM",
     *   "service_code": "101",
     *   "pan_sn": "001",
     *   "cardholder_name": "...",
     *   "emv_sensitive_tlv": "hex sensitive TLVs"
     * }
     * ```
     *
     * `cardholder_name` and `emv_sensitive_tlv` are only present when available.
     * Extra envelope fields supplied by the caller are appended as additional
     * top-level keys.
     */
    private fun buildCanonicalJson(
        panAscii: ByteArray,
        track2Ascii: ByteArray,
        expiryAscii: ByteArray,
        serviceCodeAscii: ByteArray,
        panSequenceNumber: String,
        nameAscii: ByteArray?,
        sensitiveTlvAscii: ByteArray?,
        extraEnvelopeFields: Map<String, Any?>,
    ): ByteArray {
        // The buffer starts at 512 bytes and grows as needed. The finally block wipes it even when
        // writing throws, and a second wipe after toByteArrayAndWipe does no harm.
        val out = WipingBuffer(512)
        try {
            writeCanonicalJson(
                out,
                panAscii,
                track2Ascii,
                expiryAscii,
                serviceCodeAscii,
                panSequenceNumber,
                nameAscii,
                sensitiveTlvAscii,
                extraEnvelopeFields,
            )
            return out.toByteArrayAndWipe()
        } finally {
            out.wipe()
        }
    }

    private fun writeCanonicalJson(
        out: WipingBuffer,
        panAscii: ByteArray,
        track2Ascii: ByteArray,
        expiryAscii: ByteArray,
        serviceCodeAscii: ByteArray,
        panSequenceNumber: String,
        nameAscii: ByteArray?,
        sensitiveTlvAscii: ByteArray?,
        extraEnvelopeFields: Map<String, Any?>,
    ) {
        // A one-element array acts as a mutable flag shared with this local function, so a comma
        // is written before every key except the first.
        fun writeKey(key: String, firstRef: BooleanArray) {
            val buf = out
            if (!firstRef[0]) buf.write(','.code)
            firstRef[0] = false
            val keyBytes = key.toByteArray(StandardCharsets.UTF_8)
            buf.writeJsonString(keyBytes)
            buf.write(':'.code)
        }

        val firstRef = booleanArrayOf(true)
        out.write('{'.code)
        // Keys written below; extra envelope fields may not shadow them.
        val reservedKeys = buildSet {
            add("pan"); add("track2"); add("exp_date"); add("service_code"); add("pan_sn")
            if (nameAscii != null) add("cardholder_name")
            if (sensitiveTlvAscii != null) add("emv_sensitive_tlv")
        }
        // Keys are emitted in a fixed order, followed by the extra fields in the map's iteration
        // order, so the byte layout depends on the map implementation that is passed in.
        writeKey("pan", firstRef); out.writeJsonString(panAscii)
        writeKey("track2", firstRef); out.writeJsonString(track2Ascii)
        writeKey("exp_date", firstRef); out.writeJsonString(expiryAscii)
        writeKey("service_code", firstRef); out.writeJsonString(serviceCodeAscii)
        // The sequence number is written as a quoted string such as "001" rather than a number,
        // which keeps its leading zeros.
        writeKey("pan_sn", firstRef); out.writeJsonString(panSequenceNumber.toByteArray(StandardCharsets.UTF_8))
        if (nameAscii != null) {
            writeKey("cardholder_name", firstRef); out.writeJsonString(nameAscii)
        }
        if (sensitiveTlvAscii != null) {
            writeKey("emv_sensitive_tlv", firstRef); out.writeJsonString(sensitiveTlvAscii)
        }

        // Caller-supplied envelope fields ride at the top level. Keys that
        // collide with the fields above are skipped and null values are dropped.
        for ((k, v) in extraEnvelopeFields) {
            // A colliding key or a null value is skipped before writeKey runs, so no dangling
            // comma or key is ever written.
            if (k in reservedKeys) continue
            if (v == null) continue
            writeKey(k, firstRef)
            // Only Boolean, Int and Long are written as bare JSON literals. Every other type,
            // Double included, goes through toString into a quoted string, so 1.5 appears as
            // "1.5".
            when (v) {
                is Boolean -> out.write((if (v) "true" else "false").toByteArray(StandardCharsets.US_ASCII))
                is Int, is Long -> out.write(v.toString().toByteArray(StandardCharsets.US_ASCII))
                else -> out.writeJsonString(v.toString().toByteArray(StandardCharsets.UTF_8))
            }
        }
        out.write('}'.code)
    }

    /**
     * Writes each byte as two uppercase ASCII hex characters, high nibble first, so the output is
     * twice the input length.
     */
    private fun hexAscii(bytes: ByteArray): ByteArray {
        val out = ByteArray(bytes.size * 2)
        for (i in bytes.indices) {
            val b = bytes[i].toInt() and 0xFF
            out[i * 2] = HEX_DIGITS[b ushr 4]
            out[i * 2 + 1] = HEX_DIGITS[b and 0x0F]
        }
        return out
    }

    /**
     * Escapes quote, backslash and control characters as JSON requires. Bytes 0x80 and above are
     * copied raw, so valid UTF-8 input stays valid UTF-8 output.
     */
    private fun WipingBuffer.writeJsonString(utf8: ByteArray) {
        write('"'.code)
        for (b in utf8) {
            val c = b.toInt() and 0xFF
            when (c) {
                '"'.code -> write("\\\"".toByteArray(StandardCharsets.US_ASCII))
                '\\'.code -> write("\\\\".toByteArray(StandardCharsets.US_ASCII))
                '\b'.code -> write("\\b".toByteArray(StandardCharsets.US_ASCII))
                '\u000C'.code -> write("\\f".toByteArray(StandardCharsets.US_ASCII))
                '\n'.code -> write("\\n".toByteArray(StandardCharsets.US_ASCII))
                '\r'.code -> write("\\r".toByteArray(StandardCharsets.US_ASCII))
                '\t'.code -> write("\\t".toByteArray(StandardCharsets.US_ASCII))
                else -> if (c in 0..0x1F) {
                    write(String.format("\\u%04X", c).toByteArray(StandardCharsets.US_ASCII))
                } else {
                    write(c)
                }
            }
        }
        write('"'.code)
    }

    /**
     * An append-only byte buffer for the JSON that wipes every backing array it gives up, so no
     * partial copy of the plaintext stays in memory.
     */
    private class WipingBuffer(initialCapacity: Int) {
        private var buf = ByteArray(initialCapacity)
        private var count = 0

        fun write(b: Int) {
            ensure(1)
            buf[count++] = b.toByte()
        }

        fun write(bytes: ByteArray) {
            ensure(bytes.size)
            System.arraycopy(bytes, 0, buf, count, bytes.size)
            count += bytes.size
        }

        private fun ensure(extra: Int) {
            if (count + extra <= buf.size) return
            // Grows to at least double the current size, or to the exact need if that is larger.
            // The old array is wiped after its contents have been copied across.
            val grown = ByteArray(maxOf(buf.size * 2, count + extra))
            System.arraycopy(buf, 0, grown, 0, count)
            Bytes.wipe(buf)
            buf = grown
        }

        /**
         * Returns a copy trimmed to the written length and wipes the backing array. The caller
         * then owns the only remaining copy.
         */
        fun toByteArrayAndWipe(): ByteArray {
            val out = buf.copyOf(count)
            wipe()
            return out
        }

        /**
         * Resetting count lets the same buffer be written again. The capacity is kept but its
         * contents are zeroed.
         */
        fun wipe() {
            Bytes.wipe(buf)
            count = 0
        }
    }
}
