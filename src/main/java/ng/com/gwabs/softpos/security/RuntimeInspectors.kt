/*
 * Holds stateless checks that turn already-read inputs into yes/no findings: a native bitmask,
 * status, maps and mounts text, build properties, certificate bytes and the accessibility services
 * setting. Nothing here does I/O. extractComponentPackages feeds isAccessibilityUntrusted, which
 * defers to hasUntrustedAccessibilityPackages. normalizeCertSha256Hex and sha256Hex both yield
 * lowercase hex, so matchesExpectedSigners can compare them directly.
 */
package ng.com.gwabs.softpos.security

import java.security.MessageDigest

object RuntimeInspectors {
    // Bits 0-3 map to signals; a negative mask or any higher bit is treated as hooking.
    fun applyNativeBitmask(mask: Int, out: MutableSet<RiskSignal>) {
        // A negative mask has the sign bit set, so it is reported as hooking alone, without
        // decoding the low bits.
        if (mask < 0) { out += RiskSignal.HOOKING_FRAMEWORK; return }
        if (mask and 0x1 != 0) out += RiskSignal.DEBUGGER_ATTACHED
        if (mask and 0x2 != 0) out += RiskSignal.HOOKING_FRAMEWORK
        if (mask and 0x4 != 0) out += RiskSignal.ROOT_INDICATORS
        if (mask and 0x8 != 0) out += RiskSignal.EMULATOR
        // The set drops repeats. For example, 0x12 sets bit 1 and bit 4, yet yields
        // HOOKING_FRAMEWORK only once.
        if (mask and (0x1 or 0x2 or 0x4 or 0x8).inv() != 0) out += RiskSignal.HOOKING_FRAMEWORK
    }

    fun hasAnyTracerPid(statusContents: Sequence<String>): Boolean =
        statusContents.any(::hasTracerPid)

    fun hasTracerPid(procSelfStatus: String): Boolean {
        for (line in procSelfStatus.lineSequence()) {
            val trimmed = line.trimStart()
            if (!trimmed.startsWith("TracerPid:", ignoreCase = true)) continue
            val value = trimmed.substringAfter(':').trim()
            // A value that does not parse as a number counts as traced. Only the first TracerPid
            // line decides, and a missing line counts as not traced.
            val tracerPid = value.toLongOrNull() ?: return true
            return tracerPid != 0L
        }
        return false
    }

    private val HOOKING_MARKERS = listOf(
        "frida",
        "libgadget.so",
        "linjector",
        "gum-js-loop",
        "xposed",
        "lsposed",
        "edxposed",
        "substrate",
        "libriru",
        "/riru",
        "riru_",
        "[anon:riru",
        "zygisk",
        "shamiko",
    )

    fun hasHookingArtifacts(mapsContent: String, fdTargets: Iterable<String> = emptyList()): Boolean {
        if (mapsContent.isNotEmpty()) {
            // Markers are matched against the sanitized text, so only the package name of an
            // Android 11+ install path can match, never its random directory tokens.
            val sanitizedMaps = sanitizeInstallPaths(mapsContent)
            if (HOOKING_MARKERS.any { sanitizedMaps.contains(it, ignoreCase = true) }) return true
        }
        for (target in fdTargets) {
            val sanitizedTarget = sanitizeInstallPaths(target)
            if (HOOKING_MARKERS.any { sanitizedTarget.contains(it, ignoreCase = true) }) return true
        }
        return false
    }

    // Strips the random tokens from Android 11+ install paths, keeping only the package name.
    private fun sanitizeInstallPaths(text: String): String {
        if (!text.contains("/data/app/~~")) return text
        // For example, /data/app/~~Ab12==/com.shop.pos-Xy9==/base.apk becomes
        // /data/app/com.shop.pos/base.apk.
        return ANDROID11_INSTALL_DIR_REGEX.replace(text, "/data/app/$1/")
    }

    private val ANDROID11_INSTALL_DIR_REGEX = Regex("""/data/app/~~[^/\s]+/([A-Za-z0-9_.]+)-[^/\s]+/""")

    fun hasDangerousBuildProps(roDebuggable: String?, roSecure: String?): Boolean =
        roDebuggable?.trim() == "1" || roSecure?.trim() == "0"

    private val MOUNT_MARKERS = listOf("magisk", "kernelsu", "apatch", "/data/adb/")

    private val IGNORED_ROOT_FS = setOf("rootfs", "tmpfs")

    fun hasSuspiciousMounts(mountsContent: String): Boolean {
        for (line in mountsContent.lineSequence()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) continue
            // Fields follow the mounts layout: source, mount point, filesystem type, then options.
            // Lines with fewer than four fields are skipped.
            val fields = trimmed.split(Regex("\\s+"))
            if (fields.size < 4) continue
            val source = fields[0]
            val mountPoint = fields[1]
            val fsType = fields[2]
            val options = fields[3]
            if (source.equals("KSU", ignoreCase = true) || source.equals("APatch", ignoreCase = true)) return true
            if (MOUNT_MARKERS.any { source.contains(it, ignoreCase = true) || mountPoint.contains(it, ignoreCase = true) }) return true
            // A root mount of type rootfs or tmpfs is ignored. For example, "/dev/block/dm-0 /
            // ext4 rw,seclabel 0 0" is flagged, because / is ext4 and its options include rw.
            val isSystemMount = mountPoint == "/system" || (mountPoint == "/" && fsType.lowercase() !in IGNORED_ROOT_FS)
            if (isSystemMount && options.split(',').any { it == "rw" }) return true
        }
        return false
    }

    private val HEX_64_REGEX = Regex("^[0-9a-f]{64}$")

    fun normalizeCertSha256Hex(raw: String): String? {
        // Colons and case are dropped, so 32 colon-separated uppercase pairs become 64 lowercase
        // hex characters. Any other input gives null.
        val cleaned = raw.trim().replace(":", "").lowercase()
        return if (HEX_64_REGEX.matches(cleaned)) cleaned else null
    }

    fun matchesExpectedSigners(
        certDerList: List<ByteArray>,
        expectedSha256Hex: Set<String>,
    ): Boolean {
        if (certDerList.isEmpty() || expectedSha256Hex.isEmpty()) return false
        // Malformed expected entries are dropped. Every certificate must then hash into the
        // remaining set, so one unknown signer fails the whole check.
        val normalizedExpected = expectedSha256Hex.mapNotNull(::normalizeCertSha256Hex).toSet()
        if (normalizedExpected.isEmpty()) return false
        return certDerList.all { sha256Hex(it) in normalizedExpected }
    }

    const val MALFORMED_PACKAGE_SENTINEL = "<malformed>"

    fun extractComponentPackages(enabledServicesSetting: String?): Set<String> {
        if (enabledServicesSetting.isNullOrBlank()) return emptySet()
        val result = LinkedHashSet<String>()
        // Entries are colon-separated component names. For example, com.a.b/.Svc:junk gives
        // com.a.b and MALFORMED_PACKAGE_SENTINEL. The sentinel later fails PACKAGE_REGEX and so
        // always counts as untrusted. The linked set keeps first-seen order and drops repeats.
        for (entry in enabledServicesSetting.split(':')) {
            val token = entry.trim()
            if (token.isEmpty()) continue
            val slash = token.indexOf('/')
            if (slash <= 0 || slash == token.lastIndex) {
                result += MALFORMED_PACKAGE_SENTINEL
                continue
            }
            result += token.substring(0, slash).trim()
        }
        return result
    }

    fun isAccessibilityUntrusted(
        managerEnabled: Boolean,
        settingEnabled: Boolean,
        enabledPackages: Set<String>,
        allowedPackages: Set<String>,
    ): Boolean {
        if (!managerEnabled && !settingEnabled) return false
        // An enabled manager with no parsed packages is treated as untrusted, while the setting
        // alone with no packages is not.
        if (managerEnabled && enabledPackages.isEmpty()) return true
        if (enabledPackages.isEmpty()) return false
        return hasUntrustedAccessibilityPackages(enabledPackages, allowedPackages)
    }

    fun hasUntrustedAccessibilityPackages(
        enabledPackages: Set<String>,
        allowedPackages: Set<String>,
    ): Boolean {
        if (enabledPackages.isEmpty()) return false
        val validAllowed = allowedPackages
            .filter { it.length <= 128 && PACKAGE_REGEX.matches(it) }
            .toSet()
        return enabledPackages.any { pkg ->
            pkg.isBlank() ||
                pkg.length > 128 ||
                !PACKAGE_REGEX.matches(pkg) ||
                pkg !in validAllowed
        }
    }

    private val PACKAGE_REGEX = Regex("^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+$")

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
