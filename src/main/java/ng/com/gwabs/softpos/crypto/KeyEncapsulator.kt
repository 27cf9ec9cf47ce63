/*
 * Contract for producing a fresh data-encryption key together with its wrapped form for one
 * recipient; the random source defaults to a new SecureRandom.
 */
package ng.com.gwabs.softpos.crypto

import java.security.SecureRandom

/** Data-encryption-key (DEK) wrapping boundary. */
interface KeyEncapsulator {
    val algorithmId: String
    /** Generates a fresh DEK and wraps it for the partner recipient whose
     *  public material was supplied at construction. */
    @Throws(CryptoUnavailableException::class)
    fun encapsulate(random: SecureRandom = SecureRandom()): EncapsulatedKey
}
