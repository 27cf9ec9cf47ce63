/*
 * Pairs a shared secret with its wrapped form. wipe clears only the secret.
 */
package ng.com.gwabs.softpos.crypto

import ng.com.gwabs.softpos.kernel.util.Bytes

/**
 * A shared secret together with its wrapped form. [sharedSecret] is
 * sensitive — wipe it when done.
 */
class EncapsulatedKey(
    val sharedSecret: ByteArray,
    val wrappedKey: ByteArray,
) {
    /** Wipes the shared secret from memory. */
    fun wipe() = Bytes.wipe(sharedSecret)
    /**
     * Only array sizes are printed, so neither array's bytes reach logs.
     */
    override fun toString(): String = "EncapsulatedKey(sharedSecret=${sharedSecret.size} bytes, wrappedKey=${wrappedKey.size} bytes)"
}
