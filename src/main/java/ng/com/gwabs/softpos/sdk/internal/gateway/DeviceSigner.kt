/*
 * Signs canonical-request bytes with the device key. As a fun interface, a lambda can implement
 * it.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableKeyException

/**
 * Signs canonical-request bytes with the device key.
 */
internal fun interface DeviceSigner {
    /** Signature over [canonicalRequest]. */
    @Throws(
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
    )
    fun sign(canonicalRequest: ByteArray): ByteArray
}
