/*
 * Keeps one record encrypted at rest and replaces it by rename; read, write, delete and the damage
 * flag share one lock, and read turns failures into null. A read that finds damage calls setAside,
 * which moves the file away so later reads see it as missing, and raises the flag until
 * takeUnreadableFlag consumes it.
 */
package ng.com.gwabs.softpos.sdk.internal.store

import java.io.File
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * One small encrypted record file. The file holds a random 12-byte nonce followed by the
 * AES-GCM ciphertext and its 16-byte tag, encrypted with [key] and bound to [purpose] as
 * additional authenticated data.
 *
 * [write] always writes a fresh blob to a temporary sibling, syncs it, and renames it over
 * the file.
 *
 * A file that fails its authentication tag check, or that is too short to hold a nonce and
 * tag, is moved aside to a `.unreadable` sibling. The next call to [takeUnreadableFlag]
 * reports that once.
 */
internal class EncryptedBlobFile(
    private val file: File,
    private val key: () -> SecretKey,
    purpose: String,
    private val random: SecureRandom = SecureRandom(),
) {
    /**
     * The purpose bytes are authenticated but not stored, so a blob only decrypts under the same
     * purpose string it was written with.
     */
    private val aad = purpose.toByteArray(Charsets.UTF_8)
    /**
     * Guards file access and the unreadable flag; exists() does not take it.
     */
    private val lock = Any()

    // Set when read() set a damaged file aside; cleared by takeUnreadableFlag().
    private var unreadable = false

    /** The decrypted record, or null when the file is missing, damaged, or can't be
     *  decrypted. Never throws into the caller. */
    fun read(): ByteArray? = synchronized(lock) {
        if (!file.exists()) return null
        val secret = try {
            key()
        } catch (_: Exception) {
            return null
        }
        val blob = try {
            file.readBytes()
        } catch (_: IOException) {
            return null
        }
        // Anything of 28 bytes or fewer (12 nonce plus 16 tag) is treated as damaged.
        if (blob.size <= NONCE_BYTES + TAG_BYTES) return setAside()
        return try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // The nonce is taken from the first 12 bytes of the blob, and the tag length is given
            // in bits, 16 * 8 = 128.
            cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(TAG_BYTES * 8, blob, 0, NONCE_BYTES))
            cipher.updateAAD(aad)
            // GCM checks the tag in doFinal, so a tampered ciphertext or one produced under
            // another key fails here instead of decrypting to a corrupted record.
            cipher.doFinal(blob, NONCE_BYTES, blob.size - NONCE_BYTES)
        } catch (_: AEADBadTagException) {
            // The tag does not match: the blob is damaged or was written under another key.
            setAside()
        } catch (_: GeneralSecurityException) {
            // Other crypto failures, such as an unusable key, return null but leave the file in
            // place and the flag unset.
            null
        } catch (_: RuntimeException) {
            null
        }
    }

    fun write(plain: ByteArray) {
        synchronized(lock) {
            // A new random nonce on every write keeps GCM from reusing a nonce under the same key.
            val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.ENCRYPT_MODE, key(), GCMParameterSpec(TAG_BYTES * 8, nonce))
            cipher.updateAAD(aad)
            val ciphertext = cipher.doFinal(plain)
            val blob = nonce + ciphertext
            // The temporary file sits in the same directory, so the rename stays within one file
            // system.
            val temporary = File(file.parentFile, "${file.name}.tmp")
            temporary.outputStream().use { stream ->
                stream.write(blob)
                // Syncing before the rename means the renamed file already holds the whole blob if
                // power is lost.
                stream.fd.sync()
            }
            // If the rename onto an existing file fails, the old file is deleted and the rename
            // tried once more; if that fails, an IOException is thrown and the temporary file
            // stays.
            if (!temporary.renameTo(file)) {
                file.delete()
                if (!temporary.renameTo(file)) {
                    throw IOException("Could not replace ${file.name}")
                }
            }
        }
    }

    fun delete() {
        synchronized(lock) {
            // A missing file counts as already deleted.
            if (file.exists() && !file.delete()) {
                throw IOException("Could not delete ${file.name}")
            }
        }
    }

    fun exists(): Boolean = file.exists()

    /** True once after a read found the file damaged and set it aside. */
    fun takeUnreadableFlag(): Boolean = synchronized(lock) {
        // Returns the flag and clears it, so each set-aside is reported only once.
        unreadable.also { unreadable = false }
    }

    // Flags the file as unreadable and moves it to a `.unreadable` sibling, deleting it
    // when the rename fails.
    private fun setAside(): ByteArray? {
        unreadable = true
        val aside = File(file.parentFile, "${file.name}.unreadable")
        // Clears any earlier set-aside copy so the rename has a free target; only the latest
        // damaged file is kept.
        aside.delete()
        if (!file.renameTo(aside)) {
            // If it cannot be moved, it is deleted so the next read finds no file rather than the
            // same damage.
            file.delete()
        }
        return null
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val NONCE_BYTES = 12
        const val TAG_BYTES = 16
    }
}
