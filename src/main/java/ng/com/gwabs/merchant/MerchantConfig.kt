/*
 * Builds the two configurations that MerchantApp passes to the SDK at start-up. The first holds
 * the licence settings and is null when the key or base URL is blank. The second holds the
 * terminal settings, whose endpoint falls back to a loopback address on port 8080 chosen by an
 * emulator heuristic. Origins, lease key and tenant come from BuildConfig, or the origins from
 * the stand-in setting of a local run. Each call returns new objects.
 */
package ng.com.gwabs.merchant

import android.os.Build
import java.security.SecureRandom
import java.util.Base64
import ng.com.gwabs.softpos.sdk.Environment
import ng.com.gwabs.softpos.sdk.LicenseConfig
import ng.com.gwabs.softpos.sdk.SoftPosConfig

/**
 * Terminal configuration for the sandbox app.
 */

/**
 * This bundle's licence configuration, or `null` when the key or the base
 * URL is blank.
 */
fun merchantLicenseConfig(): LicenseConfig? {
    // KEY = the licence key; BASE_URL = the licensing service origin (the control plane).
    // The optional Base64 SPKI public key is decoded when present.
    // BuildConfig.SANDBOX_LICENSE_KEY is an unfilled build placeholder that LicenseConfig's key
    // format refuses, which would stop both SDK entry points at start-up; this bundle's own
    // placeholder key goes to the licensing service instead, which decides on it.
    val key = "YOUR_LICENSE_KEY".trim()
    val baseUrl = (localStandInOrigin() ?: BuildConfig.SANDBOX_CONTROL_URL).trim()
    if (key.isBlank() || baseUrl.isBlank()) return null
    // A blank value gives no governance key; a value that is not valid Base64 makes the decoder
    // throw IllegalArgumentException, which reaches onCreate's catch and is recorded as
    // sdkInitFailure.
    val governancePublicKey = BuildConfig.SANDBOX_LEASE_PUBKEY_SPKI_B64
        .trim()
        .takeIf { it.isNotBlank() }
        ?.let(Base64.getDecoder()::decode)
    return LicenseConfig(
        licenseKey = key,
        licensingBaseUrl = baseUrl,
        leasePublicKeySpkiDer = governancePublicKey,
    )
}

fun merchantConfig(): SoftPosConfig {
    val merchant = BuildConfig.SANDBOX_TENANT_ID.ifBlank { "GWABS" }
    val environment = Environment.SANDBOX
    val baseUrl = (localStandInOrigin() ?: BuildConfig.SANDBOX_GATEWAY_URL).ifBlank {
        // An Android emulator reaches the host machine via 10.0.2.2;
        // elsewhere the device's own loopback is used.
        val loopback = if (isProbablyEmulator()) "10.0.2.2" else "127.0.0.1"
        "http://$loopback:8080/"
    }
    return SoftPosConfig(
        tenantId = merchant,
        environment = environment,
        gatewayBaseUrl = baseUrl,
        certificatePins = emptyList(),
        playIntegrityProjectNumber = 0L,
        // Random per-launch DUKPT initial key and key ID (the first commit's dev salt and pepper), as
        // this is a local stand-in build; without them card data cannot be encrypted.
        sandboxDukptInitialKey = ByteArray(16).also { SecureRandom().nextBytes(it) },
        sandboxDukptInitialKeyId = ByteArray(8).also { SecureRandom().nextBytes(it) },
    )
}

/**
 * The one setting of a run or test on this machine: system property `gwabs.sandbox.origin`, the
 * origin (scheme, host, port) where the stand-ins for the control plane, licensing service and
 * gateway listen. Null when unset, so the BuildConfig origins apply.
 */
private fun localStandInOrigin(): String? =
    System.getProperty("gwabs.sandbox.origin")?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Heuristic check for running on an Android emulator, based on the build
 * fingerprint, model and hardware names.
 */
private fun isProbablyEmulator(): Boolean {
    // The Elvis fallbacks turn a null platform value into an empty string, so the checks below
    // never throw.
    val fp = Build.FINGERPRINT ?: ""
    val model = Build.MODEL ?: ""
    val hw = Build.HARDWARE ?: ""
    // Any single match counts as an emulator; all checks are case-sensitive except the
    // fingerprint's emulator test.
    return fp.startsWith("generic") || fp.startsWith("unknown") ||
        fp.contains("emulator", ignoreCase = true) ||
        model.contains("Emulator") || model.contains("sdk_gphone") ||
        model.contains("Android SDK built for") ||
        hw == "goldfish" || hw == "ranchu" || hw == "vbox86" || hw == "nox"
}
