/*
 * Placeholder CardDataCrypto whose two encryption methods always throw CryptoUnavailableException,
 * so callers must handle that failure path.
 */
package ng.com.gwabs.softpos.crypto

import ng.com.gwabs.softpos.kernel.api.CardDataRecord

/**
 * Stub implementation of [CardDataCrypto] that refuses every card-data and
 * PIN encryption request.
 */
class NotYetImplementedCrypto : CardDataCrypto {
    @Throws(CryptoUnavailableException::class)
    override fun encryptCardData(record: CardDataRecord): EncryptedCardData =
        throw CryptoUnavailableException("Card-data encryption not implemented yet")
    @Throws(CryptoUnavailableException::class)
    override fun encryptPin(record: CardDataRecord, pinDigits: ByteArray): EncryptedPinBlock {
        pinDigits.fill(0) // wipe the clear PIN before failing
        throw CryptoUnavailableException("PIN encryption not implemented yet")
    }
    /**
     * Nothing to release, since this class holds no per-transaction state.
     */
    override fun endTransaction() = Unit
}
