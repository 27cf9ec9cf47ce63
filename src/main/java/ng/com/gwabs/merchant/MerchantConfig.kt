/*
 * Builds the two configurations that MerchantApp passes to the SDK at start-up. The first holds
 * the licence settings and is null when the key or base URL is blank. The second holds the
 * terminal settings, whose endpoint falls back to a loopback address on port 8080 chosen by an
 * emulator heuristic. Each call returns new objects, and the dev salt and pepper are drawn afresh
 * every time.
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
    // KEY = the licence key; BASE_URL = the licensing service origin.
    // The optional Base64 SPKI public key is decoded when present.
    val key = "YOUR_LICENSE_KEY".trim()
    val baseUrl = "https://licensing.example".trim()
    if (key.isBlank() || baseUrl.isBlank()) return null
    // A blank value gives no governance key; a value that is not valid Base64 makes the decoder
    // throw IllegalArgumentException, which reaches onCreate's catch and is recorded as
    // sdkInitFailure.
    val governancePublicKey = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEeLdjKEWCXwggQf61Wdox6Vjbj/v14okJcqz4REqYhV/VPFZrkrousQLpSPDhO6LmnEbI51sycXX9AfPyvusN7A=="
        .trim()
        .takeIf { it.isNotBlank() }
        ?.let(Base64.getDecoder()::decode)
    return LicenseConfig(
        key = key,
        licensingBaseUrl = baseUrl,
        testKeyGovernancePublicKeySpki = governancePublicKey,
        allowCleartext = false,
    )
}

fun merchantConfig(): SoftPosConfig {
    // Local stub build when no stub table value is configured.
    val tableStubBuild = "".isBlank()
    val rand = SecureRandom()
    val merchant = "".ifBlank { "GWABS" }
    val environment = Environment.SANDBOX
    val baseUrl = "".ifBlank {
        // An Android emulator reaches the host machine via 10.0.2.2;
        // elsewhere the device's own loopback is used.
        val loopback = if (isProbablyEmulator()) "10.0.2.2" else "127.0.0.1"
        "http://$loopback:8080/"
    }
    return SoftPosConfig(
        merchantName = merchant,
        environment = environment,
        baseUrl = baseUrl,
        sandboxMerchantNames = emptyList(),
        requestTimeoutMillis = 0L,

        // Random per-launch salt and pepper, only in a local stub build.
        devKeySalt = if (tableStubBuild) ByteArray(16).also { rand.nextBytes(it) } else null,
        devKeyPepper = if (tableStubBuild) ByteArray(8).also { rand.nextBytes(it) } else null,
    )
}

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
