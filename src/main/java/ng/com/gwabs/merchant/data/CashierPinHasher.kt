/*
 * Turns cashier PINs and fallback passwords into Base64 salt and hash pairs with
 * PBKDF2-HMAC-SHA256, and checks candidates against stored pairs. hashPin and hashPassword pass
 * their policy check to hashSecret, which draws a fresh salt from the shared SecureRandom, calls
 * derive and encodes both results. verifyPin and verifyPassword pass a length range and a
 * character check to verifySecret, which decodes the stored pair, derives and compares. Every path
 * zeroes the caller's CharArray before returning, even on failure, so callers must not reuse it
 * after any call.
 */
package ng.com.gwabs.merchant.data

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * PBKDF2-HMAC-SHA256 hashing for cashier PINs.
 *
 * The PIN is never stored; only a random 128-bit salt and the derived
 * 256-bit hash, both Base64-encoded. The PIN chars are zeroed from the
 * [CharArray] after hashing (best-effort — Kotlin doesn't expose `String`
 * zeroisation, but we keep the PIN out of long-lived String references).
 */
object CashierPinHasher {

    const val MIN_PIN_LENGTH = 6
    const val MAX_PIN_LENGTH = 8
    const val MIN_PASSWORD_LENGTH = 8
    const val MAX_PASSWORD_LENGTH = 128

    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    /**
     * derive always uses the current iteration count and key size, so changing either makes
     * existing stored hashes stop matching.
     */
    private const val PBKDF2_ITERATIONS = 120_000
    private const val KEY_BITS = 256
    /**
     * Verification rejects any stored salt that does not decode to exactly this many bytes.
     */
    private const val SALT_BYTES = 16

    /** Same SecureRandom seed pool across calls; thread-safe instance. */
    private val rng = SecureRandom()

    /** Placeholder derived for malformed input so misses still pay the PBKDF2 cost. */
    private val DUMMY_PIN_CHARS = CharArray(MIN_PIN_LENGTH) { '0' }

    /** Set returned to the caller after a hash. Both fields are Base64. */
    data class HashedPin(val saltB64: String, val hashB64: String) {
        /** Redacted so the salt and hash never end up in logs. */
        override fun toString(): String = "HashedPin(redacted)"
    }

    /**
     * Validates that [pin] is a plausible cashier PIN (digits only,
     * 6–8 chars). Rejects all-same (`111111`), strictly sequential (`123456`),
     * and reverse-sequential (`876543`).
     */
    fun validateNewPin(pin: CharArray): String? {
        // The size is checked before the digit and pattern checks, so those checks always see at
        // least six chars.
        if (pin.size !in MIN_PIN_LENGTH..MAX_PIN_LENGTH) {
            return "PIN must be $MIN_PIN_LENGTH to $MAX_PIN_LENGTH digits"
        }
        if (!pin.all { it in '0'..'9' }) {
            return "PIN must contain digits 0–9 only"
        }
        // For example, 555555 fails here, while 555556 passes this check.
        val allSame = (1 until pin.size).all { pin[it] == pin[0] }
        if (allSame) return "PIN must not repeat a single digit"

        // Subtracting two Chars gives an Int, so 123456 steps by 1 each time and counts as
        // ascending, while 135791 passes both checks.
        val ascending = (1 until pin.size).all { i -> pin[i] - pin[i - 1] == 1 }
        val descending = (1 until pin.size).all { i -> pin[i - 1] - pin[i] == 1 }
        if (ascending || descending) {
            return "PIN must not be a sequential number"
        }
        return null
    }

    /** Minimal policy for the password fallback. */
    fun validateNewPassword(password: CharArray): String? {
        // Only length is enforced, so any characters are accepted.
        if (password.size !in MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH) {
            return "Password must be $MIN_PASSWORD_LENGTH to $MAX_PASSWORD_LENGTH characters"
        }
        return null
    }

    /**
     * Hashes a new password with a fresh 128-bit salt. Clears the [CharArray]
     * after derivation.
     */
    fun hashPassword(password: CharArray): HashedPin =
        hashSecret(password, ::validateNewPassword)

    /** Constant-time comparison of [password] against the stored salt/hash pair. */
    fun verifyPassword(
        password: CharArray,
        saltB64: String,
        expectedHashB64: String,
    ): Boolean = verifySecret(
        secret = password,
        saltB64 = saltB64,
        expectedHashB64 = expectedHashB64,
        allowedLength = MIN_PASSWORD_LENGTH..MAX_PASSWORD_LENGTH,
        extraCheck = { true },
    )

    /**
     * Hashes a new PIN with a fresh 128-bit salt. Clears the [CharArray] after
     * derivation — caller should not reuse it.
     */
    fun hashPin(pin: CharArray): HashedPin =
        hashSecret(pin, ::validateNewPin)

    /** Constant-time comparison of [pin] against the stored salt/hash pair. */
    fun verifyPin(
        pin: CharArray,
        saltB64: String,
        expectedHashB64: String,
    ): Boolean = verifySecret(
        secret = pin,
        saltB64 = saltB64,
        expectedHashB64 = expectedHashB64,
        allowedLength = MIN_PIN_LENGTH..MAX_PIN_LENGTH,
        extraCheck = { buf -> buf.all { it in '0'..'9' } },
    )

    private fun hashSecret(
        secret: CharArray,
        validate: (CharArray) -> String?,
    ): HashedPin {
        try {
            // A policy failure is thrown as IllegalArgumentException carrying the message, and the
            // outer finally still zeroes the secret.
            validate(secret)?.let { throw IllegalArgumentException(it) }
            val salt = ByteArray(SALT_BYTES).also { rng.nextBytes(it) }
            val hash = derive(secret, salt)
            try {
                return HashedPin(
                    saltB64 = Base64.getEncoder().encodeToString(salt),
                    hashB64 = Base64.getEncoder().encodeToString(hash),
                )
            } finally {
                // The raw hash is wiped only after both Base64 Strings have been built.
                hash.fill(0)
            }
        } finally {
            secret.fill('\u0000')
        }
    }

    private fun verifySecret(
        secret: CharArray,
        saltB64: String,
        expectedHashB64: String,
        allowedLength: IntRange,
        extraCheck: (CharArray) -> Boolean,
    ): Boolean {
        var expected: ByteArray? = null
        var actual: ByteArray? = null
        return try {
            val salt = try {
                Base64.getDecoder().decode(saltB64)
            } catch (_: IllegalArgumentException) {
                secret.fill('\u0000')
                return false
            }

            val expectedBytes = try {
                Base64.getDecoder().decode(expectedHashB64)
            } catch (_: IllegalArgumentException) {
                secret.fill('\u0000')
                return false
            }
            expected = expectedBytes

            // A stored pair is used only if it decodes to a 16-byte salt and a 32-byte hash (256 /
            // 8), and no derivation runs otherwise.
            if (salt.size != SALT_BYTES || expectedBytes.size != KEY_BITS / 8) {
                secret.fill('\u0000')
                expectedBytes.fill(0)
                return false
            }

            // Malformed input, such as a four-digit PIN, is derived from a fresh copy of the dummy
            // digits instead, so the PBKDF2 work still runs.
            val validFormat = secret.size in allowedLength && extraCheck(secret)
            val derivationChars = if (validFormat) secret else DUMMY_PIN_CHARS.copyOf()
            actual = try {
                derive(derivationChars, salt)
            } finally {
                // The identity check makes sure only the dummy copy is wiped here, and the outer
                // finally wipes the caller's array.
                if (derivationChars !== secret) derivationChars.fill('\u0000')
            }

            // Always compare so malformed input takes the same path as a miss.
            val matches = MessageDigest.isEqual(actual, expectedBytes)
            // A dummy-derived hash that happens to match still yields false, because validFormat
            // must also hold.
            validFormat && matches
        } finally {
            // This runs on every exit, including the early returns above, so all buffers end up
            // zeroed.
            secret.fill('\u0000')
            actual?.fill(0)
            expected?.fill(0)
        }
    }

    private fun derive(pin: CharArray, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin, salt, PBKDF2_ITERATIONS, KEY_BITS)
        return try {
            // encoded holds the raw derived key, KEY_BITS / 8 = 32 bytes.
            SecretKeyFactory.getInstance(PBKDF2_ALGORITHM).generateSecret(spec).encoded
        } finally {
            // This clears the spec's own copy of the chars, which is separate from the caller's
            // array.
            spec.clearPassword()
        }
    }
}
