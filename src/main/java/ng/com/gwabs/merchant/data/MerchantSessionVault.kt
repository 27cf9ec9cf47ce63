/*
 * Keeps one encrypted merchant session and per-email consent records in a single private
 * SharedPreferences file. save turns the token and profile into JSON and encrypts it with an
 * AES-GCM key held in AndroidKeyStore. It stores the IV and ciphertext as Base64 in a small JSON
 * wrapper under one key. load reverses that path, drops sessions older than 23 hours and rebuilds
 * the profile with defaults. Every public method swallows exceptions, so callers see a no-op, null
 * or false instead of an error.
 */
package ng.com.gwabs.merchant.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps the merchant session so the app can resume without a new login.
 *
 * Stores the session token + minimal profile encrypted with an
 * AndroidKeyStore AES-GCM key in app-private preferences.
 */
object MerchantSessionVault {

    private const val KEYSTORE_PROVIDER = "AndroidKeyStore"
    /**
     * If the alias changes, a new key is made and old blobs no longer decrypt, so load returns
     * null. If the file or blob key changes, load finds nothing.
     */
    private const val KEY_ALIAS = "gwabs_merchant_session_v1"
    private const val PREF_FILE = "merchant_session_vault"
    private const val PREF_BLOB = "session_blob_v1"
    /**
     * Tag length in bits that load gives to GCMParameterSpec.
     */
    private const val GCM_TAG_BITS = 128
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE)

    /**
     * Returns the key already stored under KEY_ALIAS. Otherwise it generates a 256-bit AES key
     * limited to GCM without padding, and the keystore keeps that key.
     */
    private fun getOrCreateKey(): SecretKey {
        // The AndroidKeyStore must be loaded with null before it can be queried.
        val ks = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (ks.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val gen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER
        )
        gen.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return gen.generateKey()
    }

    /**
     * A blank token is ignored and any earlier blob stays in place. Failures in building,
     * encrypting or writing are swallowed, so the caller cannot tell whether anything was stored.
     */
    fun save(context: Context, token: String, profile: RemoteMerchantProfile) {
        if (token.isBlank()) return
        runCatching {
            // Null optional fields are written as empty strings, which load turns back into null
            // through ifBlank. savedAt is in seconds to match the TTL check in load.
            val json = JSONObject()
                .put("sessionToken", token)
                .put("id", profile.id)
                .put("email", profile.email)
                .put("fullName", profile.fullName)
                .put("businessName", profile.businessName)
                .put("phone", profile.phone)
                .put("role", profile.role.name)
                .put("status", profile.status)
                .put("cradleTerminalId", profile.cradleTerminalId ?: "")
                .put("email2faEnabled", profile.email2faEnabled)
                .put("emailVerified", profile.emailVerified)
                .put("avatarBase64", profile.avatarBase64 ?: "")
                .put("permissions", JSONArray(profile.permissions.toList()))
                .put("allowedDeviceFingerprints", JSONArray(profile.allowedDeviceFingerprints.toList()))
                .put("operatorLoginCode", profile.operatorLoginCode ?: "")
                .put("hasOperatorPin", profile.hasOperatorPin)
                .put("operatorLoginEnabled", profile.operatorLoginEnabled)
                .put("loginMode", profile.loginMode)
                .put("savedAt", System.currentTimeMillis() / 1000)
                .toString()
                .toByteArray(Charsets.UTF_8)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is given, so the cipher makes one. It must be read from cipher.iv and saved,
            // because decryption needs the same IV.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val ct = cipher.doFinal(json)
            val iv = cipher.iv
            val packed = JSONObject()
                .put("iv", Base64.encodeToString(iv, Base64.NO_WRAP))
                .put("ct", Base64.encodeToString(ct, Base64.NO_WRAP))
                .toString()
            prefs(context).edit().putString(PREF_BLOB, packed).apply()
        }
    }

    /**
     * Returns null when nothing is stored, the blob will not parse or decrypt, the session has
     * expired or the token is blank. Every exception maps to null through getOrNull.
     */
    fun load(context: Context): SavedRemoteSession? {
        return runCatching {
            val packed = prefs(context).getString(PREF_BLOB, null) ?: return null
            val obj = JSONObject(packed)
            val iv = Base64.decode(obj.getString("iv"), Base64.NO_WRAP)
            val ct = Base64.decode(obj.getString("ct"), Base64.NO_WRAP)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A wrong IV or key, or altered ciphertext, makes doFinal throw, and load then returns
            // null.
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            val plain = String(cipher.doFinal(ct), Charsets.UTF_8)
            val o = JSONObject(plain)

            // TTL guard: no save time or saved > 23h ago clears the session.
            val savedAt = o.optLong("savedAt", 0L)
            // The limit is 82,800 seconds. For example, saved at 1,000 with now at 83,801 gives an
            // age of 82,801, so the blob is cleared and null is returned.
            if (savedAt <= 0 || (System.currentTimeMillis() / 1000 - savedAt) > 23 * 3600) {
                clear(context)
                return null
            }

            val token = o.optString("sessionToken")
            if (token.isBlank()) return null
            // An unknown or missing role name falls back to OWNER, so the load does not fail.
            val role = runCatching { CashierRole.valueOf(o.optString("role", "OWNER")) }.getOrDefault(CashierRole.OWNER)
            val permsArr = o.optJSONArray("permissions")
            val permissions = if (permsArr != null) {
                // Entries are trimmed, blanks are dropped and the set merges duplicates. For
                // example, [" a ", "", "a"] becomes {"a"}.
                buildSet { for (i in 0 until permsArr.length()) { permsArr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { add(it) } } }
            } else emptySet<String>()
            val fpArr = o.optJSONArray("allowedDeviceFingerprints")
            val fingerprints = if (fpArr != null) {
                buildSet { for (i in 0 until fpArr.length()) { fpArr.optString(i).trim().takeIf { it.isNotEmpty() }?.let { add(it) } } }
            } else emptySet<String>()
            // Missing fields get defaults: status ACTIVE, both email flags true, operator flags
            // false, and loginMode EMAIL_PASSWORD even when it was stored blank.
            val profile = RemoteMerchantProfile(
                id = o.optString("id"),
                email = o.optString("email"),
                fullName = o.optString("fullName"),
                businessName = o.optString("businessName"),
                phone = o.optString("phone"),
                role = role,
                status = o.optString("status", "ACTIVE"),
                cradleTerminalId = o.optString("cradleTerminalId").ifBlank { null },
                email2faEnabled = o.optBoolean("email2faEnabled", true),
                emailVerified = o.optBoolean("emailVerified", true),
                avatarBase64 = o.optString("avatarBase64").ifBlank { null },
                permissions = permissions,
                operatorLoginCode = o.optString("operatorLoginCode").ifBlank { null },
                hasOperatorPin = o.optBoolean("hasOperatorPin", false),
                operatorLoginEnabled = o.optBoolean("operatorLoginEnabled", false),
                allowedDeviceFingerprints = fingerprints,
                loginMode = o.optString("loginMode", "EMAIL_PASSWORD").ifBlank { "EMAIL_PASSWORD" }
            )
            SavedRemoteSession(token, profile, savedAt)
        }.getOrNull()
    }

    /**
     * Removes only the session blob. Consent entries in the same file stay.
     */
    fun clear(context: Context) {
        runCatching { prefs(context).edit().remove(PREF_BLOB).apply() }
    }

    // ── NDPA consent ────────────────────────────────────────────────────────

    private const val PREF_NDPA_VERSION = "ndpa_consent_v1_"
    private const val PREF_NDPA_PENDING = "ndpa_consent_pending_"

    fun saveNdpaConsent(context: Context, email: String, version: String) {
        val norm = email.trim().lowercase().ifBlank { return }
        val ver = version.trim().ifBlank { return }
        runCatching {
            prefs(context).edit().putString(PREF_NDPA_VERSION + norm, ver).apply()
        }
    }

    /**
     * A null or blank email, a missing entry or a blank stored value all give null.
     */
    fun loadNdpaConsent(context: Context, email: String?): String? {
        val norm = email?.trim()?.lowercase().orEmpty().ifBlank { return null }
        return runCatching {
            prefs(context).getString(PREF_NDPA_VERSION + norm, null)?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    /** Marks whether the consent stored for [email] still awaits sync. */
    fun setNdpaConsentPendingSync(context: Context, email: String, pending: Boolean) {
        // Uses the same email key scheme as the consent version but a different prefix, so the
        // flag is stored separately.
        val norm = email.trim().lowercase().ifBlank { return }
        runCatching {
            prefs(context).edit().putBoolean(PREF_NDPA_PENDING + norm, pending).apply()
        }
    }

    /**
     * Gives false for a null or blank email, an unset flag or a read error.
     */
    fun isNdpaConsentPendingSync(context: Context, email: String?): Boolean {
        val norm = email?.trim()?.lowercase().orEmpty().ifBlank { return false }
        return runCatching {
            prefs(context).getBoolean(PREF_NDPA_PENDING + norm, false)
        }.getOrDefault(false)
    }
}
