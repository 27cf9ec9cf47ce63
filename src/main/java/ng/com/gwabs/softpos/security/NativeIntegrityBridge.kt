/*
 * Reads the running app's signing certificate and hashes it with SHA-256. It then passes that
 * hash, along with the normalised expected values, to NativeRaspBridge.verifyHostBinding, which
 * makes the match decision. currentSignerSha256Hex can be called on its own. verifyHostBinding
 * always calls it, so a signer that can't be read reaches the check as an empty string.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.Locale

/**
 * Attestation helpers backed by the native bridge.
 *
 * This bridge obtains the live package signing certificate digest from Android
 * and hands the host binding decision to [NativeRaspBridge].
 */
object NativeIntegrityBridge {
    /**
     * Returns a lowercase hex SHA-256 fingerprint of the signer cert, or null if
     * the signer cannot be read.
     */
    fun currentSignerSha256Hex(context: Context): String? {
        return try {
            // API 33+ uses the PackageInfoFlags overload; older levels use the int-flag form.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES
                )
            }
            val signingInfo = packageInfo.signingInfo ?: return null
            // This prefers the first current signer and falls back to the newest entry in the
            // rotation history.
            val cert = signingInfo.apkContentsSigners?.firstOrNull()
                ?: signingInfo.signingCertificateHistory?.lastOrNull()
                ?: return null
            val md = MessageDigest.getInstance("SHA-256")
            val digest = md.digest(cert.toByteArray())
            digest.joinToString(separator = "") { "%02x".format(Locale.ROOT, it) }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Checks the running package and signer against the expected ones. The expected
     * signer may contain colons and any letter case; it is normalised before comparison.
     */
    fun verifyHostBinding(
        context: Context,
        expectedPackageName: String,
        expectedSignerSha256Hex: String,
    ): Boolean {
        return NativeRaspBridge.verifyHostBinding(
            context.packageName.orEmpty(),
            expectedPackageName.trim(),
            currentSignerSha256Hex(context).orEmpty(),
            expectedSignerSha256Hex.trim().replace(":", "").lowercase(Locale.ROOT)
        )
    }
}
