/*
 * Carries what encryptPin returns.
 */
package ng.com.gwabs.softpos.crypto

/** ISO 9564 format 4 PIN block encrypted with the transaction's PIN key. */
class EncryptedPinBlock(
    /** The encrypted PIN block. */
    val block: ByteArray,
    /** KSN of the transaction, as hex. */
    val ksn: String,
) {
    /**
     * Only the KSN is printed. The block bytes are never included.
     */
    override fun toString(): String = "EncryptedPinBlock(ksn=$ksn)"
}
