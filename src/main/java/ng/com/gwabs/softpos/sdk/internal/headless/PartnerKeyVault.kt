/*
 * Holds the partner's card-data and PIN encryption keys, and uses them to seal one card
 * transaction plus an optional PIN block. The inject methods check incoming key material, then
 * record the scheme and Base64 material in a small JSON document. That document is written to the
 * encrypted store, or kept in memory when there is no store. AES DUKPT terminals are never
 * persisted, so they exist only while this instance is alive. sealTransaction reloads that
 * document on every call and picks a path from the stored card and PIN schemes. Every public
 * method runs under one lock, so injection, clearing and sealing never interleave.
 */
package ng.com.gwabs.softpos.sdk.internal.headless

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import ng.com.gwabs.softpos.crypto.CryptoUnavailableException
import ng.com.gwabs.softpos.crypto.DukptCardDataCrypto
import ng.com.gwabs.softpos.crypto.HybridMlKem768X25519Encapsulator
import ng.com.gwabs.softpos.crypto.PartnerCipherScheme
import ng.com.gwabs.softpos.crypto.PartnerPayloadCipher
import ng.com.gwabs.softpos.crypto.PartnerSealKey
import ng.com.gwabs.softpos.crypto.SealedPartnerPayload
import ng.com.gwabs.softpos.crypto.TripleDesKeyOps
import ng.com.gwabs.softpos.crypto.dukpt.DukptTerminal
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.util.Bytes
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.sdk.CardKeyInjection
import ng.com.gwabs.softpos.sdk.EncryptedPayloadEnvelope
import ng.com.gwabs.softpos.sdk.EncryptedPinData
import ng.com.gwabs.softpos.sdk.KeyInjectionResult
import ng.com.gwabs.softpos.sdk.PinKeyInjection
import ng.com.gwabs.softpos.sdk.internal.store.EncryptedBlobFile
import org.json.JSONObject

/**
 * Partner key material for card data and PIN encryption.
 *
 * **Never**: log, send over the network, or expose raw key bytes via diagnostics.
 *
 * **Persistence**: [EncryptedBlobFile] when a store is given; in-memory fallback only if store is null.
 * AES DUKPT terminals are held in memory only.
 */
class PartnerKeyVault internal constructor(
    private val store: EncryptedBlobFile? = null,
    private val clearKeyMaterialAllowed: Boolean = false,
) {
    /**
     * Guards the terminals, the in-memory fallback and every load-modify-save cycle of the stored
     * JSON.
     */
    private val lock = Any()

    /**
     * Live card DUKPT terminal; it is set only by AES DUKPT card injection, and wiped and nulled
     * whenever another card scheme replaces it.
     */
    @Volatile
    private var cardDukpt: DukptTerminal? = null

    /**
     * Live PIN DUKPT terminal; when present during a DUKPT card seal, the PIN is encrypted under
     * it rather than under the card terminal.
     */
    @Volatile
    private var pinDukpt: DukptTerminal? = null

    /**
     * Serialized JSON kept only when store is null; it is the live copy, which is why loadStored
     * leaves it unwiped.
     */
    private var inMemoryFallback: ByteArray? = null

    /**
     * Decoded form of the persisted JSON; the inject methods mutate one instance and pass it to
     * saveStored.
     */
    private data class StoredKeys(
        var cardType: String? = null,
        var cardKeyId: String? = null,
        var cardMaterialB64: String? = null,
        var cardIncludeTxnFields: Boolean = false,
        var pinType: String? = null,
        var pinMaterialB64: String? = null,
        var pinKcv: String? = null,
    )

    /**
     * A card or PIN key counts as loaded when its DUKPT terminal is live, or when both a stored
     * scheme and stored material exist. A DUKPT scheme persisted from an earlier session has no
     * stored material, so it reports false until it is injected again.
     */
    fun metadata(): VaultMetadata = synchronized(lock) {
        val s = loadStored()
        VaultMetadata(
            cardKeyLoaded = cardDukpt != null || (s.cardType != null && s.cardMaterialB64 != null),
            pinKeyLoaded = pinDukpt != null || (s.pinType != null && s.pinMaterialB64 != null),
            cardKeyId = s.cardKeyId,
            cardKeyScheme = s.cardType,
            includeTxnFieldsInCardEnvelope = s.cardIncludeTxnFields,
            pinKeyScheme = s.pinType,
            pinKeyKcv = s.pinKcv,
        )
    }

    /**
     * The keyId must be non-blank and at most 64 characters; a 65-character id is rejected before
     * anything is loaded or changed.
     */
    fun injectCardKey(key: CardKeyInjection): KeyInjectionResult {
        synchronized(lock) {
            require(key.keyId.isNotBlank() && key.keyId.length <= 64) { "Invalid card keyId" }
            // Existing PIN fields in the loaded document are carried through unchanged, because
            // saveStored rewrites the whole document.
            val s = loadStored()
            return when (key) {
                is CardKeyInjection.AesDukpt -> {
                    // The terminal is built from copies, so both the copies and the caller's
                    // initialKey can be wiped in the finally block.
                    val ik = key.initialKey.copyOf()
                    val ksn = key.initialKeyId.copyOf()
                    try {
                        // If loading throws, the previous terminal and stored fields are left
                        // untouched, because replacement happens only after a successful load.
                        val terminal = DukptTerminal.load(ik, ksn)
                        cardDukpt?.wipe()
                        cardDukpt = terminal
                        s.cardType = PartnerCipherScheme.AES_DUKPT.name
                        s.cardKeyId = key.keyId
                        s.cardMaterialB64 = null
                        s.cardIncludeTxnFields = false
                        saveStored(s)
                        // The KSN is returned as hex; no material is stored, so this key lasts
                        // only as long as the in-memory terminal.
                        KeyInjectionResult(key.keyId, Hex.encode(ksn), PartnerCipherScheme.AES_DUKPT.name)
                    } finally {
                        // The caller's initial key is wiped on success and on failure.
                        Bytes.wipe(key.initialKey)
                        Bytes.wipe(ik)
                        Bytes.wipe(ksn)
                    }
                }
                is CardKeyInjection.RsaPublicKey -> {
                    // The SPKI DER bytes are parsed as an RSA key; anything that does not yield an
                    // RSAPublicKey becomes an IllegalArgumentException.
                    val pub = try {
                        val kf = KeyFactory.getInstance("RSA")
                        kf.generatePublic(X509EncodedKeySpec(key.publicKeySpkiDer)) as? java.security.interfaces.RSAPublicKey
                            ?: throw IllegalArgumentException("Invalid RSA public key")
                    } catch (e: IllegalArgumentException) {
                        // Rethrown as-is so that the specific message from the non-RSA case is
                        // kept.
                        throw e
                    } catch (e: Exception) {
                        // Other parsing failures, such as malformed DER, are reported with one
                        // generic message.
                        throw IllegalArgumentException("Invalid RSA SPKI key material")
                    }
                    // The modulus must be at least 2048 bits; for example, a 1024-bit key fails
                    // here before any state changes.
                    require(pub.modulus.bitLength() >= 2048) { "RSA public key must be >= 2048 bits" }
                    cardDukpt?.wipe()
                    cardDukpt = null
                    s.cardType = PartnerCipherScheme.AES_256_GCM_HYBRID_RSA.name
                    s.cardKeyId = key.keyId
                    // The DER bytes are stored as Base64, and sealCardWithStoredKey rebuilds the
                    // seal key from them on each transaction.
                    s.cardMaterialB64 = java.util.Base64.getEncoder().encodeToString(key.publicKeySpkiDer)
                    s.cardIncludeTxnFields = key.includeTransactionFieldsInEnvelope
                    saveStored(s)
                    KeyInjectionResult(key.keyId, null, PartnerCipherScheme.AES_256_GCM_HYBRID_RSA.name)
                }
                is CardKeyInjection.HybridMlKem768X25519PublicKey -> {
                    try {
                        // The encapsulator is built only to validate the bundle and is then
                        // discarded; any failure becomes an IllegalArgumentException that keeps
                        // the cause's message.
                        HybridMlKem768X25519Encapsulator(key.publicKeyBundle)
                    } catch (e: Exception) {
                        throw IllegalArgumentException(
                            e.message ?: "Invalid hybrid ML-KEM-768 + X25519 public key",
                        )
                    }
                    cardDukpt?.wipe()
                    cardDukpt = null
                    s.cardType = PartnerCipherScheme.AES_256_GCM_HYBRID_MLKEM768_X25519.name
                    s.cardKeyId = key.keyId
                    s.cardMaterialB64 =
                        java.util.Base64.getEncoder().encodeToString(key.publicKeyBundle)
                    s.cardIncludeTxnFields = key.includeTransactionFieldsInEnvelope
                    saveStored(s)
                    KeyInjectionResult(
                        key.keyId,
                        null,
                        PartnerCipherScheme.AES_256_GCM_HYBRID_MLKEM768_X25519.name,
                    )
                }
                is CardKeyInjection.Pbkdf2Passphrase -> {
                    try {
                        // Clear passphrase and raw AES keys are refused unless the vault was
                        // constructed with clearKeyMaterialAllowed.
                        requireClearKeyMaterialAllowed()
                        require(key.passphraseUtf8.isNotEmpty()) { "PBKDF2 passphrase must not be empty" }
                        cardDukpt?.wipe()
                        cardDukpt = null
                        s.cardType = PartnerCipherScheme.AES_256_GCM_PBKDF2.name
                        s.cardKeyId = key.keyId
                        // The passphrase bytes are kept as Base64 in the stored JSON so they can
                        // be read back later by sealCardWithStoredKey.
                        s.cardMaterialB64 = java.util.Base64.getEncoder().encodeToString(key.passphraseUtf8)
                        s.cardIncludeTxnFields = key.includeTransactionFieldsInEnvelope
                        saveStored(s)
                        KeyInjectionResult(key.keyId, null, PartnerCipherScheme.AES_256_GCM_PBKDF2.name)
                    } finally {
                        // The caller's passphrase array is wiped even when the permission check or
                        // the emptiness check throws.
                        Bytes.wipe(key.passphraseUtf8)
                    }
                }
                is CardKeyInjection.Aes256Direct -> {
                    try {
                        requireClearKeyMaterialAllowed()
                        // Exactly 32 bytes (AES-256) are accepted; a 16-byte key is rejected and
                        // still wiped.
                        require(key.keyBytes.size == 32) { "AES direct key must be 32 bytes" }
                        cardDukpt?.wipe()
                        cardDukpt = null
                        s.cardType = PartnerCipherScheme.AES_256_GCM_DIRECT.name
                        s.cardKeyId = key.keyId
                        s.cardMaterialB64 = java.util.Base64.getEncoder().encodeToString(key.keyBytes)
                        s.cardIncludeTxnFields = key.includeTransactionFieldsInEnvelope
                        saveStored(s)
                        KeyInjectionResult(key.keyId, null, PartnerCipherScheme.AES_256_GCM_DIRECT.name)
                    } finally {
                        Bytes.wipe(key.keyBytes)
                    }
                }
            }
        }
    }

    /**
     * PIN injection has no keyId check; the returned id is derived from the KSN or the KCV
     * instead.
     */
    fun injectPinKey(key: PinKeyInjection): KeyInjectionResult {
        synchronized(lock) {
            val s = loadStored()
            return when (key) {
                is PinKeyInjection.AesDukpt -> {
                    // Copies are taken for the same reason as in card DUKPT injection: the
                    // caller's key and the copies are wiped afterwards.
                    val ik = key.initialKey.copyOf()
                    val ksn = key.initialKeyId.copyOf()
                    try {
                        val terminal = DukptTerminal.load(ik, ksn)
                        pinDukpt?.wipe()
                        pinDukpt = terminal
                        val ksnHex = Hex.encode(ksn)
                        s.pinType = PIN_SCHEME_ISO4_DUKPT
                        s.pinMaterialB64 = null
                        // For DUKPT the KSN hex takes the place of a KCV, and the same value is
                        // returned as both the id and the check value.
                        s.pinKcv = ksnHex
                        saveStored(s)
                        KeyInjectionResult(ksnHex, ksnHex, PIN_SCHEME_ISO4_DUKPT)
                    } finally {
                        Bytes.wipe(key.initialKey)
                        Bytes.wipe(ik)
                        Bytes.wipe(ksn)
                    }
                }
                is PinKeyInjection.ClearTpk -> {
                    try {
                        requireClearKeyMaterialAllowed()
                        // Accepts double-length (16) or triple-length (24) 3DES keys only.
                        require(key.tpkBytes.size in setOf(16, 24)) { "TPK must be 16 or 24 bytes" }
                        val kcv = TripleDesKeyOps.computeKcv(key.tpkBytes)
                        // The KCV is compared only when an expected value is supplied,
                        // case-insensitively and after trimming; for example, " ab12cd " matches
                        // "AB12CD".
                        if (!key.expectedKcvHex.isNullOrBlank()) {
                            require(kcv.equals(key.expectedKcvHex.trim(), ignoreCase = true)) { "Clear TPK KCV mismatch" }
                        }
                        pinDukpt?.wipe()
                        pinDukpt = null
                        s.pinType = "ISO_0_3DES_TPK"
                        s.pinMaterialB64 = java.util.Base64.getEncoder().encodeToString(key.tpkBytes)
                        s.pinKcv = kcv
                        saveStored(s)
                        KeyInjectionResult("TPK-$kcv", kcv, "ISO_0_3DES_TPK")
                    } finally {
                        // The caller's TPK is wiped whether it was stored or rejected.
                        Bytes.wipe(key.tpkBytes)
                    }
                }
                is PinKeyInjection.WrappedTpk -> {
                    // The TMK decrypts the wrapped TPK; the expected KCV is passed to the unwrap
                    // routine along with the keys.
                    val tpk = try {
                        requireClearKeyMaterialAllowed()
                        TripleDesKeyOps.unwrapKeyUnderTmk(
                            key.tmkBytes,
                            key.encryptedTpkBytes,
                            key.expectedKcvHex,
                        )
                    } finally {
                        // The TMK is wiped even when the permission check or the unwrap fails.
                        Bytes.wipe(key.tmkBytes)
                    }
                    // The unwrapped TPK is stored as Base64 and then wiped, just like a clear TPK.
                    try {
                        val kcv = TripleDesKeyOps.computeKcv(tpk)
                        pinDukpt?.wipe()
                        pinDukpt = null
                        s.pinType = "ISO_0_3DES_TPK"
                        s.pinMaterialB64 = java.util.Base64.getEncoder().encodeToString(tpk)
                        s.pinKcv = kcv
                        saveStored(s)
                        KeyInjectionResult("TPK-$kcv", kcv, "ISO_0_3DES_TPK")
                    } finally {
                        Bytes.wipe(tpk)
                    }
                }
            }
        }
    }

    /**
     * Clears in-memory keys first, then deletes the store. A failing delete is returned inside the
     * Result instead of thrown, and with no store the result is success(null).
     */
    fun clearKeys(): Result<Unit?> = synchronized(lock) {
        cardDukpt?.wipe()
        cardDukpt = null
        pinDukpt?.wipe()
        pinDukpt = null
        // The fallback bytes are zeroed before the reference is dropped.
        val _wipeF = inMemoryFallback
        if (_wipeF != null) Bytes.wipe(_wipeF)
        inMemoryFallback = null
        try {
            Result.success(store?.delete())
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /** Seals card data with the configured partner card key and encrypts the PIN when digits are given. */
    fun sealTransaction(
        record: CardDataRecord,
        pinDigits: ByteArray?,
        baseEnvelopeFields: Map<String, Any?>,
        aad: String?,
        fingerprintKey: ByteArray?,
    ): SealingOutcome = synchronized(lock) {
        // The card scheme and keyId must both be stored; otherwise sealing fails before any PIN
        // work begins.
        val s = loadStored()
        val cardSchemeName = s.cardType
            ?: throw CryptoUnavailableException("No partner card encryption key configured")
        val cardKeyId = s.cardKeyId
            ?: throw CryptoUnavailableException("No partner card keyId configured")

        var pinData: EncryptedPinData? = null
        // A stored AES_DUKPT scheme needs a live terminal; after a restart it throws until the key
        // is injected again.
        val dukptCard: DukptCardDataCrypto? = if (cardSchemeName == PartnerCipherScheme.AES_DUKPT.name) {
            val term = cardDukpt
                ?: throw CryptoUnavailableException("AES DUKPT card key not active in session")
            DukptCardDataCrypto(term, fingerprintKey = { fingerprintKey })
        } else {
            null
        }
        // This copy collects PIN fields without changing the caller's map.
        val mergedFields = HashMap<String, Any?>(baseEnvelopeFields)
        try {
            // The DUKPT-card path is taken unless the PIN scheme is the 3DES TPK; for example, a
            // DUKPT card with a TPK PIN key goes to the else branch.
            val sealed: SealedPartnerPayload = if (dukptCard != null && s.pinType != PIN_SCHEME_ISO0_TPK) {
                val key = PartnerSealKey.AesDukpt(cardKeyId, dukptCard)
                val cardSealed = PartnerPayloadCipher.seal(record, key, fingerprintKey = fingerprintKey)
                if (pinDigits != null) {
                    // A separate PIN DUKPT key runs its own transaction; otherwise the card transaction is reused.
                    val pinCrypto = pinDukpt?.let { DukptCardDataCrypto(it) } ?: dukptCard
                    // A separate PIN terminal gets its own card-data encryption before the PIN,
                    // the same order encryptPinOnly uses.
                    if (pinCrypto !== dukptCard) {
                        pinCrypto.encryptCardData(record)
                    }
                    // Only the separate PIN instance is ended here; the shared card instance is
                    // ended in the outer finally block.
                    val block = try {
                        pinCrypto.encryptPin(record, pinDigits)
                    } finally {
                        if (pinCrypto !== dukptCard) {
                            pinCrypto.endTransaction()
                        }
                    }
                    pinData = EncryptedPinData(
                        format = PIN_SCHEME_ISO4_DUKPT,
                        pinBlockHex = Hex.encode(block.block),
                        ksn = block.ksn,
                        keyCheckValue = s.pinKcv,
                    )
                }
                // In this path PIN data is returned beside the envelope and never merged into the
                // envelope fields.
                cardSealed
            } else {
                // The PIN is encrypted first so that, when transaction fields are enabled, its
                // block, KSN and format can go into the card envelope.
                if (pinDigits != null) {
                    pinData = encryptPinOnly(s, record, pinDigits, fingerprintKey)
                    if (s.cardIncludeTxnFields) {
                        mergedFields["pin_block"] = pinData.pinBlockHex
                        mergedFields["pin_block_encrypted"] = true
                        pinData.ksn?.let { mergedFields["ksn"] = it }
                        if (pinData.format == PIN_SCHEME_ISO4_DUKPT) {
                            mergedFields["pin_block_format"] = "dukpt"
                        }
                    }
                } else if (s.cardIncludeTxnFields) {
                    // When fields are enabled and no PIN was entered, the envelope records
                    // pin_block_encrypted = false instead of leaving the field out.
                    mergedFields["pin_block_encrypted"] = false
                }
                // The card is sealed with stored key material unless the card scheme is DUKPT,
                // which happens when a DUKPT card is paired with a TPK PIN key.
                if (dukptCard == null) {
                    // The merged fields are passed only when transaction fields are enabled;
                    // otherwise the seal gets an empty map.
                    sealCardWithStoredKey(
                        s, cardSchemeName, cardKeyId, record,
                        if (!s.cardIncludeTxnFields) emptyMap() else mergedFields,
                        aad, fingerprintKey,
                    )
                } else {
                    // The DUKPT card seal here uses no envelope fields or aad, so the merged PIN
                    // fields are not used on this path.
                    val key = PartnerSealKey.AesDukpt(cardKeyId, dukptCard)
                    PartnerPayloadCipher.seal(record, key, fingerprintKey = fingerprintKey)
                }
            }
            val envelope = EncryptedPayloadEnvelope(
                scheme = sealed.scheme.name,
                keyId = sealed.keyId,
                ciphertextBase64 = sealed.ciphertextBase64,
                ivBase64 = sealed.ivBase64,
                wrappedKeyBase64 = sealed.wrappedKeyBase64,
                ksn = sealed.ksn,
                aad = sealed.aad,
            )
            // The envelope carries the same values as the sealed payload, with its scheme turned
            // into a name string.
            SealingOutcome(sealed, envelope, pinData)
        } finally {
            // The caller's PIN digits are always wiped, including when sealing throws.
            pinDigits?.let { Bytes.wipe(it) }
            // Ends the card DUKPT transaction, which also covers the case where the card instance
            // encrypted the PIN.
            dukptCard?.endTransaction()
        }
    }

    /**
     * Encrypts the PIN under the stored PIN key alone; used when the card is not sealed by the
     * combined DUKPT path.
     */
    private fun encryptPinOnly(
        s: StoredKeys,
        record: CardDataRecord,
        pinDigits: ByteArray,
        fingerprintKey: ByteArray?,
    ): EncryptedPinData = when (s.pinType) {
        "ISO_0_3DES_TPK" -> {
            // The TPK is decoded fresh from the stored Base64 on each call and wiped after use.
            val tpk = s.pinMaterialB64?.let { java.util.Base64.getDecoder().decode(it) }
                ?: throw CryptoUnavailableException("TPK material unavailable")
            try {
                val block = PartnerPayloadCipher.encryptIso0Pin(record, pinDigits, tpk)
                EncryptedPinData(
                    format = PIN_SCHEME_ISO0_TPK,
                    pinBlockHex = Hex.encode(block),
                    ksn = null,
                    keyCheckValue = s.pinKcv,
                )
            } finally {
                Bytes.wipe(tpk)
            }
        }
        // Runs a full PIN DUKPT transaction: card data, then PIN, then end, all on one short-lived
        // instance.
        PIN_SCHEME_ISO4_DUKPT -> {
            val terminal = pinDukpt
                ?: throw CryptoUnavailableException("AES DUKPT PIN key not active in session")
            val dukpt = DukptCardDataCrypto(terminal, fingerprintKey = { fingerprintKey })
            try {
                dukpt.encryptCardData(record)
                val block = dukpt.encryptPin(record, pinDigits)
                EncryptedPinData(
                    format = PIN_SCHEME_ISO4_DUKPT,
                    pinBlockHex = Hex.encode(block.block),
                    ksn = block.ksn,
                    keyCheckValue = s.pinKcv,
                )
            } finally {
                dukpt.endTransaction()
            }
        }
        else -> throw CryptoUnavailableException("No partner PIN encryption key configured")
    }

    /**
     * Rebuilds the seal key from stored material for the non-DUKPT schemes and seals the record.
     */
    private fun sealCardWithStoredKey(
        s: StoredKeys,
        schemeName: String,
        keyId: String,
        record: CardDataRecord,
        envelopeFields: Map<String, Any?>,
        aad: String?,
        fingerprintKey: ByteArray?,
    ): SealedPartnerPayload {
        // The decoded material is a temporary copy; it is wiped in the finally block whatever the
        // result.
        val mat = s.cardMaterialB64?.let { java.util.Base64.getDecoder().decode(it) }
            ?: throw CryptoUnavailableException("Partner card encryption material missing")
        try {
            // valueOf throws IllegalArgumentException for a stored name that matches no
            // PartnerCipherScheme.
            val scheme = PartnerCipherScheme.valueOf(schemeName)
            val key: PartnerSealKey = when (scheme) {
                PartnerCipherScheme.AES_256_GCM_HYBRID_RSA ->
                    PartnerSealKey.RsaPublicKey(keyId, mat)
                PartnerCipherScheme.AES_256_GCM_HYBRID_MLKEM768_X25519 ->
                    PartnerSealKey.HybridMlKem768X25519PublicKey(keyId, mat)
                PartnerCipherScheme.AES_256_GCM_PBKDF2 ->
                    PartnerSealKey.Pbkdf2Passphrase(keyId, mat)
                PartnerCipherScheme.AES_256_GCM_DIRECT ->
                    PartnerSealKey.Aes256Key(keyId, mat)
                // sealTransaction calls this method only when the card scheme is not AES_DUKPT, so
                // this branch only rejects.
                PartnerCipherScheme.AES_DUKPT -> throw CryptoUnavailableException("Unexpected DUKPT branch")
            }
            // PBKDF2 seals never get the caller's aad. Full request extras are requested exactly
            // when transaction fields are not being merged into the envelope.
            return PartnerPayloadCipher.seal(
                record = record,
                sealKey = key,
                extraEnvelopeFields = envelopeFields,
                aad = if (scheme == PartnerCipherScheme.AES_256_GCM_PBKDF2) null else aad,
                includeSensitiveTlv = !s.cardIncludeTxnFields,
                fingerprintKey = fingerprintKey,
            )
        } finally {
            Bytes.wipe(mat)
        }
    }

    /**
     * The result of sealTransaction: the raw sealed payload, its envelope form, and the PIN block
     * when digits were given.
     */
    data class SealingOutcome(
        val sealed: SealedPartnerPayload,
        val envelope: EncryptedPayloadEnvelope,
        val pinData: EncryptedPinData?,
    )

    /**
     * Report built by metadata(); it includes schemes, keyId and KCV but never key bytes.
     */
    data class VaultMetadata(
        val cardKeyLoaded: Boolean = false,
        val pinKeyLoaded: Boolean = false,
        val cardKeyId: String? = null,
        val cardKeyScheme: String? = null,
        val includeTxnFieldsInCardEnvelope: Boolean = false,
        val pinKeyScheme: String? = null,
        val pinKeyKcv: String? = null,
    )

    /**
     * These labels are the values stored as pinType and returned as PIN formats.
     */
    companion object {
        /** PIN key scheme labels stored in the vault. */
        const val PIN_SCHEME_ISO4_DUKPT = "ISO_4_AES_DUKPT"
        /**
         * Equal to the literal that PIN injection and encryptPinOnly use for TPK keys.
         */
        const val PIN_SCHEME_ISO0_TPK = "ISO_0_3DES_TPK"

        /**
         * Builds a namespaced label from the environment tag; for example, "SANDBOX" gives
         * "gwabs.softpos.partner-keys.SANDBOX".
         */
        fun purposeFor(environmentTag: String): String =
            "gwabs.softpos.partner-keys.$environmentTag"
    }

    /**
     * Gate for clear-key injection types, set once at construction.
     */
    private fun requireClearKeyMaterialAllowed() {
        if (!clearKeyMaterialAllowed) {
            throw IllegalStateException("This key type is accepted only by a debug SDK in SANDBOX")
        }
    }

    /**
     * Reads the persisted document; an absent or unparseable document produces empty StoredKeys,
     * so callers see no keys configured.
     */
    private fun loadStored(): StoredKeys {
        // The store takes priority; the in-memory fallback is consulted only when the store read
        // yields null.
        val raw = store?.read() ?: inMemoryFallback ?: return StoredKeys()
        return try {
            // Short JSON keys are read with optString, which gives "" for a missing key, and "" is
            // mapped back to null.
            val o = JSONObject(String(raw, Charsets.UTF_8))
            StoredKeys(
                cardType = o.optString("ct").ifEmpty { null },
                cardKeyId = o.optString("ckid").ifEmpty { null },
                cardMaterialB64 = o.optString("cm").ifEmpty { null },
                cardIncludeTxnFields = o.optBoolean("citf", false),
                pinType = o.optString("pt").ifEmpty { null },
                pinMaterialB64 = o.optString("pm").ifEmpty { null },
                pinKcv = o.optString("pkcv").ifEmpty { null },
            )
        } catch (e: Exception) {
            // Corrupt JSON is treated as empty, and the next save overwrites it.
            StoredKeys()
        } finally {
            // Only bytes read from the store are wiped, because the fallback array is the sole
            // in-memory copy.
            if (store != null) Bytes.wipe(raw)
        }
    }

    /**
     * Serializes the whole document; every caller passes the full loaded-and-modified StoredKeys.
     */
    private fun saveStored(s: StoredKeys) {
        // Null fields are left out of the JSON, so loadStored reads them back as null.
        val o = JSONObject().apply {
            s.cardType?.let { put("ct", it) }
            s.cardKeyId?.let { put("ckid", it) }
            s.cardMaterialB64?.let { put("cm", it) }
            // The citf flag is always written, which keeps the stored value explicit even when it
            // is false.
            put("citf", s.cardIncludeTxnFields)
            s.pinType?.let { put("pt", it) }
            s.pinMaterialB64?.let { put("pm", it) }
            s.pinKcv?.let { put("pkcv", it) }
        }
        val bytes = o.toString().toByteArray(Charsets.UTF_8)
        if (store != null) {
            try {
                // The serialized bytes are wiped after the write, even if the write throws.
                store.write(bytes)
            } finally {
                Bytes.wipe(bytes)
            }
        } else {
            // The previous fallback is zeroed before it is replaced.
            val _wipeF = inMemoryFallback
            if (_wipeF != null) Bytes.wipe(_wipeF)
            // The new bytes are kept without wiping because they are now the stored document.
            inMemoryFallback = bytes
        }
    }
}
