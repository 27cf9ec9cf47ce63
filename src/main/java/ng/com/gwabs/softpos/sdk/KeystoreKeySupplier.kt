/*
 * Adapts a keystore key holder into a no-argument supplier, delegating every invocation to its get
 * call.
 */
package ng.com.gwabs.softpos.sdk

import javax.crypto.SecretKey

import ng.com.gwabs.softpos.sdk.internal.store.KeystoreAesKey

/** Supplies the secret key held by [KeystoreAesKey]. */
internal class KeystoreKeySupplier(private val receiver: KeystoreAesKey) : () -> SecretKey {
    override fun invoke(): SecretKey = receiver.get()
}
