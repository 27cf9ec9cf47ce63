/*
 * Keeps a random 32-byte database passphrase wrapped by an AES-GCM key in the Android Keystore,
 * with the wrapped blob in a key file next to the database in noBackupFilesDir. obtainPassphrase
 * gets or creates the keystore key and unwraps the key file. If the key file is unreadable, or the
 * database exists without one, it moves the old files aside, replaces the keystore key and mints a
 * new passphrase. Both public methods are synchronized on the instance, so file and keystore
 * changes from two callers never interleave. AAD_PURPOSE is passed to both wrap and unwrap, so the
 * two must use the same value.
 */
package ng.com.gwabs.merchant.data

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Owns the random database passphrase. A non-exportable AES-GCM Android Keystore key wraps
 * the passphrase; the wrapped blob lives in noBackupFilesDir so it is excluded from Android
 * auto-backup. File writes go through a temp file and a rename.
 */
class MerchantPassphraseStore(private val appContext: Context) {

    /** Result of [obtainPassphrase]. [storeWasReset] is true when the existing store was quarantined and a fresh one started. */
    class OpenResult(val passphrase: ByteArray, val storeWasReset: Boolean)

    /**
     * One generator is shared by every call that mints a passphrase.
     */
    private val rng = SecureRandom()

    /**
     * Recomputed on each access, so it always follows the current noBackupFilesDir.
     */
    val dbFile: File get() = File(appContext.noBackupFilesDir, DB_FILE_NAME)
    private val keyFile: File get() = File(appContext.noBackupFilesDir, KEY_FILE_NAME)

    @Synchronized
    fun obtainPassphrase(): OpenResult {
        val keystoreKey = getOrCreateKeystoreKey()
        if (keyFile.exists()) {
            val loaded = try {
                PassphraseCipher.unwrap(keystoreKey, keyFile.readBytes(), AAD_PURPOSE)
            } catch (e: Exception) {
                null // corrupt wrapped file, or the keystore key is no longer usable
            }
            // A blob that decrypts to any length other than 32 bytes is handled the same way as a
            // failed decryption.
            if (loaded != null && loaded.size == PASSPHRASE_BYTES) {
                return OpenResult(loaded, storeWasReset = false)
            }
            // Zeroes a wrong-length result before it is discarded.
            loaded?.fill(0)
            // The passphrase is unreadable, so quarantine the store and start fresh
            // under a rotated keystore key.
            quarantineStoreFiles()
            val rotated = rotateKeystoreKey()
            return OpenResult(generateAndPersistPassphrase(rotated), storeWasReset = true)
        }
        /**
         * A database without a key file cannot be opened, because its passphrase was never
         * recoverable from anything else.
         */
        if (dbFile.exists()) {
            // A database exists but its key file is gone. Quarantine and start fresh rather
            // than keeping an unopenable store.
            quarantineStoreFiles()
            return OpenResult(generateAndPersistPassphrase(rotateKeystoreKey()), storeWasReset = true)
        }
        /**
         * First run: no key file and no database, so the existing keystore key is kept and nothing
         * is reported as reset.
         */
        return OpenResult(generateAndPersistPassphrase(keystoreKey), storeWasReset = false)
    }

    /**
     * Quarantines the key file, the database and any WAL/SHM/journal sidecars, then mints a
     * fresh random passphrase under a rotated keystore key.
     */
    @Synchronized
    fun resetAfterCorruptDatabase(): ByteArray {
        quarantineStoreFiles()
        return generateAndPersistPassphrase(rotateKeystoreKey())
    }

    /**
     * The passphrase is returned only after the key file has been written and synced, so a caller
     * never opens a database with a key it cannot recover later.
     */
    private fun generateAndPersistPassphrase(keystoreKey: SecretKey): ByteArray {
        val passphrase = ByteArray(PASSPHRASE_BYTES).also { rng.nextBytes(it) }
        try {
            writeAtomically(keyFile, PassphraseCipher.wrap(keystoreKey, passphrase, AAD_PURPOSE))
            return passphrase
        } catch (t: Throwable) {
            passphrase.fill(0) // wipe the passphrase that could not be persisted
            throw t
        }
    }

    private fun quarantineStoreFiles() {
        // All files moved in one call share one suffix, so a database and its sidecars stay
        // grouped.
        val suffix = System.currentTimeMillis()
        val candidates = listOf(
            keyFile,
            dbFile,
            File(dbFile.parentFile, dbFile.name + "-wal"),
            File(dbFile.parentFile, dbFile.name + "-shm"),
            File(dbFile.parentFile, dbFile.name + "-journal")
        )
        candidates.forEach { file ->
            if (!file.exists()) return@forEach
            val quarantined = File(file.parentFile, file.name + ".corrupt-" + suffix)
            // If the rename fails, the file is deleted instead, so a new store never picks up old
            // files.
            if (!file.renameTo(quarantined)) file.delete()
        }
    }

    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            // Syncs before the rename so the renamed file already holds the full contents.
            out.fd.sync()
        }
        // Clears the target first because File.renameTo behaves differently across platforms when
        // the target already exists.
        if (target.exists()) target.delete()
        if (!tmp.renameTo(target)) {
            // Rename failed: write the target directly, then remove the temp file.
            FileOutputStream(target).use { out ->
                out.write(bytes)
                out.fd.sync()
            }
            tmp.delete()
        }
    }

    /**
     * Deletion errors are ignored. The new key is generated under the same alias, which replaces
     * any entry still there.
     */
    private fun rotateKeystoreKey(): SecretKey {
        try {
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            if (ks.containsAlias(KEYSTORE_ALIAS)) ks.deleteEntry(KEYSTORE_ALIAS)
        } catch (_: Exception) {
        }
        return createKeystoreKey()
    }

    private fun getOrCreateKeystoreKey(): SecretKey {
        val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        // Returns null both when the alias is missing and when it holds a non-secret entry, and
        // either case creates a new key.
        val existing = ks.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry
        return existing?.secretKey ?: createKeystoreKey()
    }

    private fun createKeystoreKey(): SecretKey {
        val hasStrongBox =
            appContext.packageManager.hasSystemFeature(PackageManager.FEATURE_STRONGBOX_KEYSTORE)
        if (hasStrongBox) {
            try {
                return generateKey(useStrongBox = true)
            } catch (_: Exception) {
                // StrongBox key generation failed; fall back to the regular Keystore.
            }
        }
        return generateKey(useStrongBox = false)
    }

    private fun generateKey(useStrongBox: Boolean): SecretKey {
        val spec = KeyGenParameterSpec.Builder(
            KEYSTORE_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
        if (useStrongBox) spec.setIsStrongBoxBacked(true)
        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGenerator.init(spec.build())
        return keyGenerator.generateKey()
    }

    companion object {
        const val AAD_PURPOSE = "gwabs.merchant.db-passphrase.v1"
        private const val PASSPHRASE_BYTES = 32
        private const val KEYSTORE_ALIAS = "gwabs.merchant.db-key.v1"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val DB_FILE_NAME = "merchant-history.db"
        private const val KEY_FILE_NAME = "merchant-db.key"
    }
}
