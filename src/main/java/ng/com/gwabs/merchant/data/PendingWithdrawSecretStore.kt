/*
 * Keeps a map from normalized merchant email to pending withdrawal entry (an amount in minor units
 * plus a key string) as one encrypted JSON file. Every public call is synchronized and does a full
 * read-modify-write. loadMapLocked reads the whole file and unwraps it with the key from
 * keyProvider, the change is applied to a copy, and saveMapLocked encodes, wraps and writes it
 * back through a temp file. Any read or unwrap failure counts as an empty store, and an empty map
 * deletes the file. If wrapping fails, keyRotator supplies a new key and the save is retried once.
 */
package ng.com.gwabs.merchant.data

import android.content.Context
import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import ng.com.gwabs.merchant.ui.PendingWithdrawEntry
import ng.com.gwabs.merchant.ui.PendingWithdrawStorage
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.KeyStore
import java.util.Locale
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * AndroidKeyStore-backed encrypted persistence for pending withdrawal entries.
 * All entries live in one encrypted file, keyed by normalized merchant email.
 */
class PendingWithdrawSecretStore(
    private val storageDir: File,
    private val keyProvider: () -> SecretKey,
    private val keyRotator: () -> SecretKey,
) : PendingWithdrawStorage {

    /**
     * Passes the same function as provider and rotator, so a failed wrap is retried with whatever
     * keyProvider returns on a second call.
     */
    constructor(storageDir: File, keyProvider: () -> SecretKey) :
        this(storageDir, keyProvider, keyProvider)

    /**
     * Places the file under noBackupFilesDir, which Android auto backup excludes, and backs both
     * key functions with the single AndroidKeyStore alias.
     */
    constructor(appContext: Context) :
        this(
            storageDir = appContext.noBackupFilesDir,
            keyProvider = { getOrCreateKeystoreKey(appContext) },
            keyRotator = { rotateKeystoreKey(appContext) },
        )

    /**
     * All reads, writes and deletes go to this one path, and a sibling file ending in ".tmp" is
     * used while writing.
     */
    private val storeFile: File by lazy { File(storageDir, STORE_FILE_NAME) }

    @Synchronized
    override fun getPendingWithdraw(email: String): PendingWithdrawEntry? {
        val norm = normalizeEmail(email)
        // An email that trims to nothing returns null without reading the file.
        if (norm.isEmpty()) return null
        return loadMapLocked()[norm]
    }

    @Synchronized
    override fun setPendingWithdraw(email: String, entry: PendingWithdrawEntry) {
        val norm = normalizeEmail(email)
        // Invalid input is ignored without any error: a blank email, a blank key, or a zero or
        // negative amount leaves the stored map unchanged. This is the same filter that
        // loadMapLocked applies on read.
        if (norm.isEmpty() || entry.key.isBlank() || entry.amountMinor <= 0L) return
        val next = loadMapLocked().toMutableMap()
        next[norm] = entry
        saveMapLocked(next)
    }

    @Synchronized
    override fun clearPendingWithdraw(email: String) {
        val norm = normalizeEmail(email)
        if (norm.isEmpty()) return
        val next = loadMapLocked().toMutableMap()
        // Skips the rewrite when the email had no entry, so clearing an unknown email costs one
        // read and no write.
        if (next.remove(norm) == null) return
        saveMapLocked(next)
    }

    /**
     * Returns an empty map for a missing file, a read error, an unwrap failure or malformed JSON,
     * so callers cannot tell "nothing stored" apart from "unreadable".
     */
    private fun loadMapLocked(): Map<String, PendingWithdrawEntry> {
        if (!storeFile.exists()) return emptyMap()
        val wrapped = runCatching { storeFile.readBytes() }.getOrNull() ?: return emptyMap()
        val plain = runCatching {
            PassphraseCipher.unwrap(keyProvider(), wrapped, AAD_PURPOSE)
        }.getOrNull() ?: return emptyMap()
        return try {
            val root = JSONObject(String(plain, Charsets.UTF_8))
            val out = mutableMapOf<String, PendingWithdrawEntry>()
            val keys = root.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val obj = root.optJSONObject(k) ?: continue
                val key = obj.optString("k", "").trim()
                val amountMinor = obj.optLong("a", 0L)
                if (key.isEmpty() || amountMinor <= 0L) continue
                // Keys are normalized again, so JSON keys that differ only in case or surrounding
                // spaces collapse into one, and the one the iterator returns last wins.
                out[normalizeEmail(k)] = PendingWithdrawEntry(amountMinor = amountMinor, key = key)
            }
            out
        } catch (e: Exception) {
            emptyMap()
        } finally {
            // Zeroes the decrypted bytes on success, on parse failure, and on any exception.
            plain.fill(0)
        }
    }

    private fun saveMapLocked(map: Map<String, PendingWithdrawEntry>) {
        // An empty map removes both the store file and any leftover temp file instead of writing
        // an encrypted empty object.
        if (map.isEmpty()) {
            runCatching { storeFile.delete() }
            runCatching { File(storageDir, "$STORE_FILE_NAME.tmp").delete() }
            return
        }
        val root = JSONObject()
        for ((email, entry) in map) {
            val obj = JSONObject()
            obj.put("k", entry.key)
            obj.put("a", entry.amountMinor)
            root.put(email, obj)
        }
        val plain = root.toString().toByteArray(Charsets.UTF_8)
        try {
            val wrapped = try {
                PassphraseCipher.wrap(keyProvider(), plain, AAD_PURPOSE)
            } catch (e: Exception) {
                // If either the rotation or the second wrap fails, the save returns without
                // writing, and the existing file stays as it was.
                val rotated = runCatching { keyRotator() }.getOrNull() ?: return
                runCatching { PassphraseCipher.wrap(rotated, plain, AAD_PURPOSE) }.getOrNull()
                    ?: return
            }
            // Write errors are swallowed, so a set or clear can return normally without having
            // persisted anything.
            runCatching { writeAtomically(storeFile, wrapped) }
        } finally {
            plain.fill(0)
        }
    }

    /**
     * Writes to the temp file, fsyncs it, then renames it over target. If the rename fails, it
     * deletes target and renames again. If that also fails, it writes the bytes directly to target
     * and removes the temp file.
     */
    private fun writeAtomically(target: File, bytes: ByteArray) {
        target.parentFile?.mkdirs()
        val tmp = File(target.parentFile, target.name + ".tmp")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        if (tmp.renameTo(target)) return
        if (target.exists() && target.delete()) {
            if (tmp.renameTo(target)) return
        }
        FileOutputStream(target).use { out ->
            out.write(bytes)
            out.fd.sync()
        }
        tmp.delete()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEYSTORE_ALIAS = "gwabs.merchant.pending-withdraw.v1"
        private const val AAD_PURPOSE = "gwabs.merchant.pending-withdraw.v1"
        private const val STORE_FILE_NAME = "pending-withdraw-secrets.bin"

        private fun normalizeEmail(email: String): String =
            email.trim().lowercase(Locale.ROOT)

        private fun getOrCreateKeystoreKey(appContext: Context): SecretKey {
            // load(null) is the standard initialization for AndroidKeyStore, which takes no stream
            // or password.
            val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // A missing alias, or an entry that is not a secret key, falls through to generating a
            // new key.
            val entry = ks.getEntry(KEYSTORE_ALIAS, null) as? KeyStore.SecretKeyEntry
            return entry?.secretKey ?: createKeystoreKey(appContext)
        }

        private fun rotateKeystoreKey(appContext: Context): SecretKey {
            // Deletion errors are ignored, and generating under the same alias afterwards replaces
            // the entry.
            runCatching {
                val ks = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
                if (ks.containsAlias(KEYSTORE_ALIAS)) {
                    ks.deleteEntry(KEYSTORE_ALIAS)
                }
            }
            return createKeystoreKey(appContext)
        }

        private fun createKeystoreKey(appContext: Context): SecretKey {
            val hasStrongBox = appContext.packageManager.hasSystemFeature(
                PackageManager.FEATURE_STRONGBOX_KEYSTORE,
            )
            // Tries a StrongBox-backed key first when the device reports the feature. Generation
            // can still throw on such devices, and they then get a regular keystore key.
            if (hasStrongBox) {
                try {
                    return generateKey(strongBox = true)
                } catch (e: Exception) {
                    // Fall back to a non-StrongBox key.
                }
            }
            return generateKey(strongBox = false)
        }

        /**
         * Builds an AES-256 GCM key with no padding that works without user authentication.
         * Because randomized encryption is required, the keystore rejects caller-supplied IVs when
         * encrypting.
         */
        private fun generateKey(strongBox: Boolean): SecretKey {
            val builder = KeyGenParameterSpec.Builder(
                KEYSTORE_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
            if (strongBox) {
                builder.setIsStrongBoxBacked(true)
            }
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEYSTORE,
            )
            generator.init(builder.build())
            return generator.generateKey()
        }
    }
}
