/*
 * Stand-in for the Android platform's "AndroidKeyStore" JCA provider, for runs and tests here:
 * Robolectric has no such provider. It is a stand-in only, not a key store: the keys are
 * ordinary software keys (JDK key pair generator, SecureRandom AES bytes) kept in memory for the
 * life of the process, never in secure hardware, and a generated key pair gets a self-signed
 * certificate instead of an attestation chain. It serves what the code calls:
 *   - KeyStore "AndroidKeyStore": load(null), containsAlias, getKey, getEntry (PrivateKeyEntry /
 *     SecretKeyEntry), getCertificate, getCertificateChain, deleteEntry, aliases, size.
 *   - KeyPairGenerator "EC" initialised with a KeyGenParameterSpec: a key pair stored under
 *     spec.keystoreAlias with a self-signed certificate (subject, serial and dates of the spec).
 *   - KeyGenerator "AES" initialised with a KeyGenParameterSpec: an AES key under the alias.
 *   - KeyFactory "EC": getKeySpec(privateKey, KeyInfo) reporting SECURITY_LEVEL_SOFTWARE.
 * There is no StrongBox here: a spec with setIsStrongBoxBacked(true) fails at generateKeyPair /
 * generateKey with StrongBoxUnavailableException, as on a device without one, so the callers'
 * TEE fallback runs. Call AndroidKeyStoreProvider.install() in the test or run set-up.
 */
package stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.security.Key
import java.security.PrivateKey
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

class AndroidKeyStoreProvider : Provider(NAME, "1.0", "Stand-in AndroidKeyStore (software keys, in memory)") {

    init {
        serve("KeyStore", NAME, KeyStoreSpiImpl::class.java)
        serve("KeyPairGenerator", "EC", EcKeyPairGeneratorSpi::class.java)
        serve("KeyGenerator", "AES", AesKeyGeneratorSpi::class.java)
        serve("KeyFactory", "EC", KeyInfoFactorySpi::class.java)
    }

    /**
     * Registers [spi] for type/algorithm. Instances are made here rather than by name, since the
     * JDK would look the name up in its own class loader, not the Robolectric sandbox's.
     */
    private fun serve(type: String, algorithm: String, spi: Class<*>) {
        putService(object : Service(this, type, algorithm, spi.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = spi.getDeclaredConstructor().newInstance()
        })
    }

    companion object {
        const val NAME = "AndroidKeyStore"

        /**
         * Adds the provider once (idempotent). A provider of that name loaded by another class
         * loader (an earlier Robolectric sandbox) is replaced, so the spec classes match.
         */
        @JvmStatic
        @Synchronized
        fun install() {
            val existing = Security.getProvider(NAME)
            if (existing != null && existing.javaClass == AndroidKeyStoreProvider::class.java) return
            if (existing != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }
}

/** One stored key: a secret key, or a private key with its certificate chain. */
internal class StoredKey(
    val key: Key,
    val chain: Array<Certificate>?,
    val keySize: Int,
    val spec: KeyGenParameterSpec,
) {
    val created: Date = Date()
    val privateKey: PrivateKey? get() = key as? PrivateKey
}

/** The keys of the process, by alias, shared by every KeyStore instance. */
internal object StoredKeys {
    val byAlias = ConcurrentHashMap<String, StoredKey>()
}
