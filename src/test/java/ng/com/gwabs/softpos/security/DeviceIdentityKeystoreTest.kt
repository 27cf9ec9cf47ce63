/*
 * Exercises DeviceIdentity and DeviceSerialResolver under Robolectric against the AndroidKeyStore
 * provider that setUp installs. Each test uses its own alias name and creates a key. It signs
 * through DeviceIdentity and checks the signature with a key rebuilt from the published DER, so a
 * test passes only when the keystore key and the exported public key agree. The first test also
 * covers replacing and deleting a key. The second covers a device that advertises StrongBox, and
 * the third checks that the resolver creates a key once and then reuses it.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import android.content.pm.PackageManager
import java.security.KeyFactory
import java.security.KeyStore
import java.security.Signature
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider

/**
 * The device identity key (DeviceIdentity, DeviceSerialResolver) through the AndroidKeyStore
 * stand-in: create, sign, verify with the published public key, StrongBox fallback, delete.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceIdentityKeystoreTest {

    private lateinit var context: Context

    @Before
    fun setUp() {
        // Registers the AndroidKeyStore provider before any code asks for it by name.
        AndroidKeyStoreProvider.install()
        context = RuntimeEnvironment.getApplication()
    }

    /**
     * Verifies with a key decoded from SubjectPublicKeyInfo DER rather than with the keystore
     * entry, so it proves that what publicKeyDer() hands out matches the signing key.
     */
    private fun verifies(publicKeyDer: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
        val publicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(publicKeyDer))
        return Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update(message)
            verify(signature)
        }
    }

    @Test
    fun createdIdentitySignsAndThePublicKeyVerifies() {
        val identity = DeviceIdentity(context, "signtest")
        // Clears any key left under this alias so that exists starts false.
        identity.delete()
        assertFalse(identity.exists)

        // create takes a challenge and returns a chain with one certificate, whose leaf holds the
        // new public key.
        val chain = identity.create(ByteArray(32) { it.toByte() })
        assertTrue(identity.exists)
        assertEquals(1, chain.size)
        val leaf = chain[0] as X509Certificate
        leaf.verify(leaf.publicKey) // self-signed
        val publicKeyDer = identity.publicKeyDer()
        assertNotNull(publicKeyDer)
        assertArrayEquals(leaf.publicKey.encoded, publicKeyDer)

        val request = "POST\n/v1/payments\n{\"amount\":1500}".toByteArray()
        val signature = identity.sign(request)
        assertTrue(verifies(publicKeyDer!!, request, signature))
        // Changing the amount in the signed text must break verification.
        assertFalse(verifies(publicKeyDer, "POST\n/v1/payments\n{\"amount\":9999}".toByteArray(), signature))

        // Another DeviceIdentity over the same alias sees the same key.
        assertArrayEquals(publicKeyDer, DeviceIdentity(context, "signtest").publicKeyDer())
        val alias = DeviceIdentity.aliasFor("signtest")
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // aliasFor gives the keystore alias under which the private key entry must be stored.
        assertTrue(keyStore.getEntry(alias, null) is KeyStore.PrivateKeyEntry)

        // create() replaces the key.
        identity.create(ByteArray(32))
        val replaced = identity.publicKeyDer()!!
        // A second create() puts a new key under the same alias, and that key must differ from the
        // first and still sign.
        assertFalse(replaced.contentEquals(publicKeyDer))
        assertTrue(verifies(replaced, request, identity.sign(request)))

        identity.delete()
        assertFalse(identity.exists)
        // After delete, sign throws IllegalStateException rather than creating a key on demand.
        assertThrows(IllegalStateException::class.java) { identity.sign(request) }
    }

    @Test
    fun strongBoxAdvertisedButUnavailableFallsBackToTheOtherKey() {
        // StrongBox is advertised, yet create must still return one certificate and a key whose
        // signature verifies.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE, true)
        val identity = DeviceIdentity(context, "strongbox")
        val chain = identity.create(ByteArray(16) { 7 })
        assertEquals(1, chain.size)
        val message = "heartbeat".toByteArray()
        assertTrue(verifies(identity.publicKeyDer()!!, message, identity.sign(message)))
        identity.delete()
    }

    @Test
    fun serialResolverCreatesTheKeyAndReportsItAsSoftware() {
        DeviceIdentity(context, "resolver").delete()
        // With no key under the alias, resolve creates one and returns the override as
        // deviceSerial.
        val resolved = DeviceSerialResolver.resolve(context, "resolver", customSerialOverride = "TEST-0001")
        assertEquals("TEST-0001", resolved.deviceSerial)
        val identity = DeviceIdentity(context, "resolver")
        assertTrue(identity.exists)
        assertArrayEquals(identity.publicKeyDer(), resolved.publicKeySpkiDer)
        assertFalse(resolved.isHardwareBacked) // software keys: KeyInfo says SECURITY_LEVEL_SOFTWARE
        // The second call reuses the key.
        val again = DeviceSerialResolver.resolve(context, "resolver", customSerialOverride = "TEST-0001")
        assertArrayEquals(resolved.publicKeySpkiDer, again.publicKeySpkiDer)
        // A second resolve reuses the key, so the public key and the SHA-256 fingerprint are
        // unchanged.
        assertEquals(resolved.keyFingerprintSha256, again.keyFingerprintSha256)
        identity.delete()
    }
}
