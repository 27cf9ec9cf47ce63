/*
 * Manages one EC P-256 signing key in the Android Keystore per alias. The key is generated with a
 * key-attestation challenge, so the returned certificate chain vouches for it. create() replaces
 * any key under the alias, trying StrongBox first when the device advertises it and retrying
 * without it if that fails. sign() then uses the stored key, and delete() clears it. aliasFor()
 * derives the alias, so different environment tags keep separate keys side by side in one
 * Keystore.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.Certificate
import java.security.spec.ECGenParameterSpec
import kotlin.text.Regex

/**
 * Hardware-backed device identity (ECDSA P-256) in the Android Keystore. Created during
 * activation with a key-attestation challenge, then used to sign requests. Prefers StrongBox;
 * falls back to TEE.
 */
class DeviceIdentity(private val context: Context, environmentTag: String? = null) {

    private val alias = aliasFor(environmentTag)
    /**
     * The Android Keystore must be loaded with a null parameter before any alias lookup or entry
     * access.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    val exists: Boolean get() = keyStore.containsAlias(alias)

    /** Generate the key + (re)collect its attestation chain, bound to [attestationChallenge]. */
    fun create(attestationChallenge: ByteArray): List<Certificate> {
        // Clearing the old entry first means the new key and its chain reflect only this
        // challenge.
        if (exists) keyStore.deleteEntry(alias)
        // The feature flag only chooses the first attempt; a device that advertises StrongBox but
        // rejects this spec still reaches the TEE retry below.
        val strongBox = context.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        try {
            generate(attestationChallenge, strongBox)
        } catch (e: StrongBoxUnavailableException) {
            generate(attestationChallenge, false) // fall back to TEE
        }
        return keyStore.getCertificateChain(alias).toList() // [leaf, ..., attestation root]
    }

    private fun generate(attestationChallenge: ByteArray, strongBoxBacked: Boolean) {
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(attestationChallenge)
            .setIsStrongBoxBacked(strongBoxBacked)
            .build()
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE)
        kpg.initialize(spec)
        kpg.generateKeyPair()
    }

    /** Remove this device's identity key from the Keystore (lets a fresh one be created).
     *  Idempotent. */
    fun delete() {
        if (exists) keyStore.deleteEntry(alias)
    }

    /** The device public key (DER). */
    fun publicKeyDer(): ByteArray? = keyStore.getCertificate(alias)?.publicKey?.encoded

    /** Sign the canonical-request bytes (ECDSA P-256 / SHA-256). Fresh Signature per call =
     *  thread-safe signing for concurrent requests. */
    fun sign(canonicalRequest: ByteArray): ByteArray {
        // Keystore private keys take no password, hence null; a missing alias yields null, so
        // sign() throws IllegalStateException rather than producing a signature.
        val key = keyStore.getKey(alias, null) as? PrivateKey
            ?: error("Device identity not created; activate the terminal first")
        return Signature.getInstance("SHA256withECDSA").run {
            initSign(key)
            update(canonicalRequest)
            sign()
        }
    }

    companion object {
        /** Default alias, used when no environment tag is given. */
        private const val BASE_ALIAS = "gwabs.softpos.device-identity.v1"
        /**
         * Accepts 1 to 32 lowercase letters, digits, underscores or hyphens; for example "staging"
         * yields the base alias followed by ".staging", while "Prod" throws.
         */
        private val TAG_REGEX = Regex("^[a-z0-9_-]{1,32}$")

        /** Default key alias: [BASE_ALIAS] when [environmentTag] is null,
         *  otherwise the tag-suffixed alias (fail-loud on a malformed tag). */
        fun aliasFor(environmentTag: String?): String = when {
            environmentTag == null -> BASE_ALIAS
            TAG_REGEX.matches(environmentTag) -> "$BASE_ALIAS.$environmentTag"
            else -> throw IllegalArgumentException("Invalid environment tag")
        }

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    }
}
