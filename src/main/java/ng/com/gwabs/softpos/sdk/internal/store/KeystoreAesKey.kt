/*
 * Hands out one AES key per alias; get() is synchronized, so two first callers cannot both
 * generate, and it looks up the alias before generating only when nothing is stored.
 */
package ng.com.gwabs.softpos.sdk.internal.store

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Loads, or generates on first use, a 256-bit AES-GCM key under [alias] in the Android
 * Keystore, and caches it.
 */
internal class KeystoreAesKey(private val alias: String) {
    @Volatile
    private var cached: SecretKey? = null

    @Synchronized
    fun get(): SecretKey {
        cached?.let { return it }
        // load(null) opens the Android keystore, which takes no stream or password.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existing = keyStore.getKey(alias, null) as? SecretKey
        if (existing != null) {
            cached = existing
            return existing
        }
        // Randomized encryption is turned off so callers may pass their own GCM nonce; with it on,
        // the keystore rejects a caller-chosen IV.
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(false)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(spec)
        return generator.generateKey().also { cached = it }
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
