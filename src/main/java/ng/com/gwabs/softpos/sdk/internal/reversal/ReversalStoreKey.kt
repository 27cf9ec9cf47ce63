/*
 * Builds a per-environment Keystore alias by appending the environment tag to a fixed base alias,
 * and returns an accessor that fetches the key lazily.
 */
package ng.com.gwabs.softpos.sdk.internal.reversal

import javax.crypto.SecretKey

import ng.com.gwabs.softpos.sdk.internal.store.KeystoreAesKey

/**
 * Supplies the key that encrypts the reversal store, one Keystore alias per
 * environment.
 *
 * We reuse [KeystoreAesKey] instead of introducing a second key type.
 * The `.v1` suffix of the alias is the keyset version.
 */
internal object ReversalStoreKey {
    private const val BASE_ALIAS = "gwabs.softpos.reversal-store.v1"

    /**
     * Returns an accessor for the reversal-store key of [environmentTag]; each
     * call of the accessor fetches the key from [KeystoreAesKey].
     */
    fun forEnvironment(environmentTag: String): () -> SecretKey {
        val alias = "$BASE_ALIAS.$environmentTag"
        val keystore = KeystoreAesKey(alias)
        // The KeystoreAesKey instance is created once per forEnvironment call and captured; only
        // get runs on each invocation.
        return { keystore.get() }
    }
}
