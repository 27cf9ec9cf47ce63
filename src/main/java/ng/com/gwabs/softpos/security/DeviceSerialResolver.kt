/*
 * Builds the terminal's identity record. It makes sure an environment-scoped keystore keypair
 * exists and fingerprints its public key. It takes the serial from a caller override, then from
 * device-stable IDs, then from the public key, and it checks whether the key sits in secure
 * hardware. resolve drives the whole path. The derive functions and validateCustomSerial are
 * public and pure, so the same input always gives the same serial. Key creation must come first,
 * because publicKeyDer and checkHardwareBacked both read the keypair that resolve may have just
 * made.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import android.media.MediaDrm
import android.os.Build
import android.provider.Settings
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import java.security.KeyFactory
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID

/**
 * Resolves a stable `deviceSerial` for the terminal.
 *
 * Source preference chain (highest to lowest):
 *  1. **Custom override** from the caller (validated `[A-Za-z0-9_-]{4,32}`); an invalid
 *     override throws instead of falling back.
 *  2. **Hardware-stable bytes**: the Widevine `deviceUniqueId`, else the secure `ANDROID_ID`,
 *     hashed by [deriveStableSerial].
 *  3. **[deriveSerialFromPublicKey]** of the device identity key, used if neither (1) nor (2)
 *     yields a value.
 *
 * The output is uppercase deterministic, formatted as `GW<12 hex chars>` (14 chars total).
 *
 * `isHardwareBacked` is computed by reading the keypair's `KeyInfo.securityLevel` (API 31+)
 * or `KeyInfo.isInsideSecureHardware` (older) and is independent of the serial source.
 */
object DeviceSerialResolver {

    /**
     * This prefix is hashed ahead of the hardware bytes, so a stable serial never equals a plain
     * SHA-256 of those bytes. Changing it changes every stable serial already issued.
     */
    private const val STABLE_SERIAL_DOMAIN = "gwabs-serial-v1|"
    private val CUSTOM_SERIAL_REGEX = Regex("^[A-Za-z0-9_-]{4,32}$")
    /**
     * The scheme UUID handed to MediaDrm in resolvePersistentHardwareBytes, built from its most-
     * and least-significant 64-bit halves.
     */
    private val WIDEVINE_UUID: UUID = UUID(-1301668207276963122L, -6645017420763422227L)

    /**
     * @param environmentTag selects the device identity keystore alias, isolating environments.
     * @param customSerialOverride optional override; if present, takes precedence over
     * every other serial source.
     */
    fun resolve(
        context: Context,
        environmentTag: String,
        customSerialOverride: String? = null,
    ): ResolvedDeviceIdentity {
        val identity = DeviceIdentity(context, environmentTag)
        // A missing keypair is created here with a fresh random 32-byte challenge. The first call
        // for a device or a new environment tag generates the key, and later calls reuse it.
        if (!identity.exists) {
            val challenge = ByteArray(32)
            SecureRandom().nextBytes(challenge)
            identity.create(challenge)
        }

        // This throws instead of falling back, because both the fingerprint and the last-resort
        // serial need these bytes.
        val spki = identity.publicKeyDer()
            ?: throw IllegalStateException("Device identity public key unavailable")
        // This is the full 64-character lowercase hex digest, unlike the serial, which keeps only
        // 6 bytes in uppercase.
        val fingerprint = sha256Hex(spki)
        // An override that fails validation throws and never falls through. A null hardware result
        // falls to the key-derived serial, so serial always ends up non-null.
        val serial = customSerialOverride
            ?.let { validateCustomSerial(it) }
            ?: resolvePersistentHardwareBytes(context)?.let(::deriveStableSerial)
            ?: deriveSerialFromPublicKey(spki)
        // This looks the key up again by alias instead of going through identity, and it gives
        // false on any error.
        val isHardwareBacked = checkHardwareBacked(environmentTag)

        return ResolvedDeviceIdentity(
            deviceSerial = serial,
            keyFingerprintSha256 = fingerprint,
            publicKeySpkiDer = spki,
            isHardwareBacked = isHardwareBacked,
        )
    }

    /** SHA-256 truncated to first 6 bytes, uppercase: `GW<12 hex>`. */
    fun deriveSerialFromPublicKey(spkiDer: ByteArray): String {
        require(spkiDer.isNotEmpty()) { "SPKI public key must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").digest(spkiDer)
        // Each byte formats as two uppercase hex digits, negative bytes included, so 6 bytes give
        // 12 characters. For example, a digest starting 0A FF 10 3C 00 7E gives GW0AFF103C007E.
        val sixByteHex = digest.take(6).joinToString("") { "%02X".format(Locale.ROOT, it) }
        return "GW$sixByteHex"
    }

    /**
     * Derives the canonical serial from hardware-stable bytes: SHA-256 over
     * [STABLE_SERIAL_DOMAIN] followed by the bytes, truncated to 6 bytes, uppercase: `GW<12 hex>`.
     */
    fun deriveStableSerial(hardwareIdBytes: ByteArray): String {
        require(hardwareIdBytes.isNotEmpty()) { "Hardware ID bytes must not be empty" }
        val digest = MessageDigest.getInstance("SHA-256").run {
            // The domain prefix must go in before the ID bytes, since the digest depends on the
            // order of the updates.
            update(STABLE_SERIAL_DOMAIN.toByteArray(Charsets.UTF_8))
            update(hardwareIdBytes)
            digest()
        }
        val sixByteHex = digest.take(6).joinToString("") { "%02X".format(Locale.ROOT, it) }
        return "GW$sixByteHex"
    }

    /**
     * The "wv:" and "aid:" tags keep the two sources from hashing to the same serial even if their
     * raw values matched. The result is null when neither source gives a usable value.
     */
    private fun resolvePersistentHardwareBytes(context: Context): ByteArray? {
        // First choice: the Widevine deviceUniqueId, prefixed with "wv:".
        runCatching {
            // Any failure while building or querying MediaDrm is swallowed by runCatching, and
            // control moves on to ANDROID_ID.
            val md = MediaDrm(WIDEVINE_UUID)
            try {
                val uniqueId = md.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
                if (uniqueId.isNotEmpty()) {
                    // This non-local return leaves resolvePersistentHardwareBytes from inside
                    // runCatching, and the finally block still closes md first.
                    return "wv:".toByteArray(Charsets.US_ASCII) + uniqueId
                }
            } finally {
                runCatching { md.close() }
            }
        }

        // Second choice: the secure ANDROID_ID, prefixed with "aid:". Excluded
        // when it equals the well-known shared sentinel value.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()?.trim()
        if (!androidId.isNullOrEmpty() && !androidId.equals("9774d56d682e549c", ignoreCase = true)) {
            return ("aid:" + androidId).toByteArray(Charsets.UTF_8)
        }

        return null
    }

    /**
     * Validate a caller-provided serial against the strict regex `[A-Za-z0-9_-]{4,32}`.
     * Throws [IllegalArgumentException] on invalid input.
     */
    fun validateCustomSerial(serial: String): String {
        // Trimming happens before matching and the trimmed value is returned, so " AB12 " becomes
        // "AB12"; spaces inside the value still fail.
        val trimmed = serial.trim()
        require(CUSTOM_SERIAL_REGEX.matches(trimmed)) {
            "customSerialOverride must be 4..32 characters of [A-Za-z0-9_-]"
        }
        return trimmed
    }

    /**
     * Probe whether the device identity keypair lives in **hardware**-backed
     * Keystore. Returns `false` on any error (key missing, JCA quirk, etc.)
     * to fail closed.
     */
    private fun checkHardwareBacked(environmentTag: String): Boolean {
        return runCatching {
            val alias = DeviceIdentity.aliasFor(environmentTag)
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // A missing alias or a key that is not a PrivateKey gives false without throwing.
            val pk = ks.getKey(alias, null) as? java.security.PrivateKey
                ?: return@runCatching false
            val factory = KeyFactory.getInstance(pk.algorithm, "AndroidKeyStore")
            val info = factory.getKeySpec(pk, KeyInfo::class.java)
            // On API 31+ only the TEE and StrongBox security levels count; software or unknown
            // levels give false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                info.securityLevel == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ||
                    info.securityLevel == KeyProperties.SECURITY_LEVEL_STRONGBOX
            } else {
                @Suppress("DEPRECATION")
                info.isInsideSecureHardware
            }
        }.getOrDefault(false)
    }

    /**
     * Lowercase hex of the full digest, used only for keyFingerprintSha256.
     */
    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(Locale.ROOT, it) }
}
