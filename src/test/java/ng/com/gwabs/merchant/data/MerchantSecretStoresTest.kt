/*
 * The three secrets kept under Android Keystore keys (the stand-in's software keys): the remote
 * session in MerchantSessionVault (save, load, clear, the 23-hour expiry, a tampered blob), the
 * database passphrase in MerchantPassphraseStore (the same passphrase on every start, a fresh one
 * when the database has lost its key file) and the pending withdrawal in
 * PendingWithdrawSecretStore (by normalized e-mail, encrypted on disk, cleared with its file).
 */
package ng.com.gwabs.merchant.data

import android.content.Context
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import ng.com.gwabs.merchant.ui.PendingWithdrawEntry
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider

/**
 * Exercises each secret store through its public calls on a Robolectric application context, then
 * looks underneath at what lies in preferences or on disk. The vault's blob must not hold the
 * token in clear, the passphrase store's database is moved aside, and the withdrawal file must not
 * hold a reference in clear. The session test reuses one preferences entry across save, clear,
 * backdating and tampering, so its steps depend on their order. backdateSession decrypts with the
 * vault's own key, edits savedAt and re-encrypts, so the vault sees a valid blob that only looks
 * older.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantSecretStoresTest {

    private lateinit var context: Context

    private val profile = RemoteMerchantProfile(
        id = "m-42",
        email = "ada@mamaput.ng",
        fullName = "Ada Okafor",
        businessName = "Mama Put Kitchen",
        phone = "+2348012345678",
        role = CashierRole.ADMIN,
        status = "ACTIVE",
        cradleTerminalId = "2KL0ABCD",
        permissions = setOf("SALES", "REPORTS"),
        operatorLoginCode = "OP-77",
        hasOperatorPin = true,
        loginMode = "OPERATOR_PIN",
    )

    @Before
    fun setUp() {
        // Runs before any store is built, so the AndroidKeyStore lookups made by the stores and by
        // backdateSession find a provider.
        AndroidKeyStoreProvider.install()
        context = RuntimeEnvironment.getApplication()
    }

    /**
     * A getter, not an initialized property: context is a lateinit set in setUp, and reading it
     * while the test object is being constructed would throw.
     */
    private val vaultPrefs get() = context.getSharedPreferences("merchant_session_vault", Context.MODE_PRIVATE)

    /** Rewrites the saved session's savedAt under the vault's own key, as if it was saved earlier. */
    private fun backdateSession(seconds: Long) {
        // Uses the same alias the vault encrypts under, so the re-encrypted blob still opens for
        // MerchantSessionVault.load.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey("gwabs_merchant_session_v1", null) as SecretKey
        val packed = JSONObject(vaultPrefs.getString("session_blob_v1", null)!!)
        val decrypt = Cipher.getInstance("AES/GCM/NoPadding")
        // The stored blob is JSON holding a base64 IV and ciphertext. The 128-bit tag length must
        // match the one used at encryption, or doFinal fails.
        decrypt.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(packed.getString("iv"), Base64.NO_WRAP)))
        val session = JSONObject(String(decrypt.doFinal(Base64.decode(packed.getString("ct"), Base64.NO_WRAP))))
        session.put("savedAt", session.getLong("savedAt") - seconds)
        // With no parameter spec, the cipher picks a fresh IV, which is read back from encrypt.iv
        // for the new blob.
        val encrypt = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
        val ct = encrypt.doFinal(session.toString().toByteArray())
        val repacked = JSONObject()
            .put("iv", Base64.encodeToString(encrypt.iv, Base64.NO_WRAP))
            .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
        // commit writes synchronously, so the next load sees the backdated blob.
        vaultPrefs.edit().putString("session_blob_v1", repacked.toString()).commit()
    }

    @Test
    fun sessionVaultGivesBackTheSessionUntilClearedOrOlderThan23Hours() {
        MerchantSessionVault.save(context, "tok-abc", profile)
        val loaded = MerchantSessionVault.load(context)!!
        assertEquals("tok-abc", loaded.sessionToken)
        assertEquals(profile, loaded.profile)
        // The token must not appear in clear anywhere in the stored string.
        assertFalse(vaultPrefs.getString("session_blob_v1", null)!!.contains("tok-abc"))

        MerchantSessionVault.clear(context)
        assertNull(MerchantSessionVault.load(context))

        MerchantSessionVault.save(context, "tok-def", profile)
        // Ages the session to 60 s short of 23 hours, so it must still load.
        backdateSession(23 * 3600 - 60)
        assertEquals("tok-def", MerchantSessionVault.load(context)!!.sessionToken)
        // 120 s more puts it 60 s past 23 hours: load returns null and also removes the blob from
        // preferences.
        backdateSession(120)
        assertNull(MerchantSessionVault.load(context))
        assertNull(vaultPrefs.getString("session_blob_v1", null))

        MerchantSessionVault.save(context, "tok-ghi", profile)
        val packed = JSONObject(vaultPrefs.getString("session_blob_v1", null)!!)
        // Flips the low bit of the fourth ciphertext byte. GCM authentication then fails, and load
        // must return null rather than a damaged session.
        val ct = Base64.decode(packed.getString("ct"), Base64.NO_WRAP).also { it[3] = (it[3].toInt() xor 1).toByte() }
        vaultPrefs.edit().putString("session_blob_v1", packed.put("ct", Base64.encodeToString(ct, Base64.NO_WRAP)).toString()).commit()
        assertNull(MerchantSessionVault.load(context))
    }

    @Test
    fun passphraseIsTheSameOnEveryStartAndFreshWhenTheDatabaseLostItsKeyFile() {
        val first = MerchantPassphraseStore(context).obtainPassphrase()
        assertFalse(first.storeWasReset)
        assertEquals(32, first.passphrase.size)
        // A second instance reads back the same 32 bytes, so the passphrase persists beyond the
        // instance that created it.
        val again = MerchantPassphraseStore(context).obtainPassphrase()
        assertFalse(again.storeWasReset)
        assertArrayEquals(first.passphrase, again.passphrase)

        val store = MerchantPassphraseStore(context)
        // Leaves a database file with no key file. The old passphrase cannot be recovered, so the
        // store must issue a new one and move the database aside under a corrupt- suffix.
        store.dbFile.writeBytes(ByteArray(4096))
        context.noBackupFilesDir.resolve("merchant-db.key").delete()
        val fresh = store.obtainPassphrase()
        assertTrue(fresh.storeWasReset)
        assertFalse(fresh.passphrase.contentEquals(first.passphrase))
        assertFalse(store.dbFile.exists())
        assertTrue(context.noBackupFilesDir.list()!!.any { it.startsWith("merchant-history.db.corrupt-") })
        // A further new instance returns the fresh passphrase, which shows that it was saved.
        assertArrayEquals(fresh.passphrase, MerchantPassphraseStore(context).obtainPassphrase().passphrase)
    }

    @Test
    fun pendingWithdrawIsKeptEncryptedByNormalizedEmailUntilCleared() {
        val store = PendingWithdrawSecretStore(context)
        // The padded, mixed-case e-mail is stored under its trimmed lower-case form, as the later
        // lookups in other casings show.
        store.setPendingWithdraw("  Ada@MamaPut.NG ", PendingWithdrawEntry(250_000, "wd-7f3c9a"))
        store.setPendingWithdraw("bola@mamaput.ng", PendingWithdrawEntry(0, "wd-zero"))
        // For this e-mail, reopening returns neither the zero-amount entry nor the later one with
        // a blank id.
        store.setPendingWithdraw("bola@mamaput.ng", PendingWithdrawEntry(10_000, " "))

        val reopened = PendingWithdrawSecretStore(context)
        assertEquals(PendingWithdrawEntry(250_000, "wd-7f3c9a"), reopened.getPendingWithdraw("ada@mamaput.ng"))
        assertNull(reopened.getPendingWithdraw("bola@mamaput.ng"))
        val file = context.noBackupFilesDir.resolve("pending-withdraw-secrets.bin")
        // ISO-8859-1 maps each byte to one char, so the search runs over the raw file bytes.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("wd-7f3c9a"))

        reopened.clearPendingWithdraw("ADA@mamaput.ng")
        // Cleared through one instance and read through the other, so the entry is not held per
        // instance. With no entry left, the file itself is deleted.
        assertNull(store.getPendingWithdraw("ada@mamaput.ng"))
        assertFalse(file.exists())
    }
}
