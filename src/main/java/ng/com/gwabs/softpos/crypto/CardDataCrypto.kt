package ng.com.gwabs.softpos.crypto

import ng.com.gwabs.softpos.kernel.api.CardDataRecord

/**
 * Card-data encryption boundary.
 *
 * Ordering contract: [encryptCardData] must be called first for a
 * transaction (it derives the transaction keys), and [encryptPin] must be
 * called after it, before [endTransaction]. Calling [encryptPin] without a
 * prior [encryptCardData] throws [CryptoUnavailableException]. After
 * [endTransaction] the keys are wiped and a further [encryptPin] throws.
 */
interface CardDataCrypto {
    /** @throws CryptoUnavailableException when the record has no PAN or
     *  the DUKPT keys are exhausted. One call per transaction. */
    fun encryptCardData(record: CardDataRecord): EncryptedCardData

    /** @throws CryptoUnavailableException outside a transaction (no prior
     *  encryptCardData) or after endTransaction. */
    fun encryptPin(record: CardDataRecord, pinDigits: ByteArray): EncryptedPinBlock

    /** Ends the transaction and wipes all held keys. Idempotent. */
    fun endTransaction()
}
