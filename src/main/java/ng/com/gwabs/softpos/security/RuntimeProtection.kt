/*
 * Gathers device and process evidence from Android APIs, procfs files and system properties and
 * turns it into a RiskReport of RiskSignal values. check() drives everything: it first folds the
 * native bitmask into the signal set, then runs each Kotlin-side probe in a fixed order, and each
 * probe adds at most one signal to an insertion-ordered set, so duplicates collapse. The probes
 * read only the constructor's context, pin set and allowlist supplier and change no fields, so
 * check() can be called again. Probes that need a Context are skipped when it is null, except the
 * signature check, which then fails closed. File and API failures are caught with runCatching and
 * count as no evidence.
 */
package ng.com.gwabs.softpos.security

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.system.Os
import android.view.accessibility.AccessibilityManager
import java.io.File

/**
 * Runtime and device-state checks. The OS-independent detectors live in [RuntimeInspectors];
 * this class gathers the raw evidence from Android and feeds it in.
 */
class RuntimeProtection(
    private val context: Context?,
    private val expectedSignatureSha256Hex: Set<String> = emptySet(),
    /** Allowlist of trusted accessibility packages. */
    private val allowedAccessibilityPackages: () -> Set<String> = { emptySet() },
    private val nativeSignalProvider: () -> Int = {
        NativeRaspBridge.checkSignals(
            context != null || NativeRaspBridge.isAndroidVm(),
        )
    },
) {

    // Takes a non-null Context and always passes true to the native check, which matches what the
    // primary constructor's default lambda passes when a context is present.
    constructor(
        context: Context,
        expectedSignatureSha256Hex: Set<String> = emptySet(),
        allowedAccessibilityPackages: () -> Set<String> = { emptySet() },
    ) : this(
        context,
        expectedSignatureSha256Hex,
        allowedAccessibilityPackages,
        { NativeRaspBridge.checkSignals(true) },
    )

    // Builds a fresh signal set on every call, so repeated calls never carry signals over from
    // earlier runs.
    fun check(): RiskReport {
        val signals = linkedSetOf<RiskSignal>()
        // A throwing native provider is turned into -1 instead of propagating. What that value
        // maps to is left to applyNativeBitmask.
        RuntimeInspectors.applyNativeBitmask(
            runCatching { nativeSignalProvider() }.getOrDefault(-1),
            signals,
        )

        // The Debug checks need no Context, but the procfs TracerPid scan only runs when a context
        // is present.
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger() ||
            (context != null && hasTracerPid())
        ) {
            signals += RiskSignal.DEBUGGER_ATTACHED
        }
        if (context != null && hasRootIndicators()) {
            signals += RiskSignal.ROOT_INDICATORS
        }
        // Build.TAGS may be null, and the == true comparison treats null as not a test-keys build.
        if (Build.TAGS?.contains("test-keys") == true) {
            signals += RiskSignal.TEST_KEYS_BUILD
        }
        if (looksLikeEmulator()) signals += RiskSignal.EMULATOR
        // globalSetting yields 0 when there is no context or the read fails, so only an explicit
        // value of 1 raises the signal.
        if (globalSetting("adb_enabled") == 1) signals += RiskSignal.ADB_ENABLED
        if (globalSetting("development_settings_enabled") == 1) {
            signals += RiskSignal.DEVELOPER_OPTIONS
        }
        if (hasUntrustedAccessibilityService()) {
            signals += RiskSignal.UNTRUSTED_ACCESSIBILITY_SERVICE
        }
        if (context != null && hasHookingFramework()) {
            signals += RiskSignal.HOOKING_FRAMEWORK
        }
        if (hasSignatureMismatch()) signals += RiskSignal.SIGNATURE_MISMATCH

        return RiskReport(signals)
    }

    // Any missing resolver, missing setting or exception collapses to 0.
    private fun globalSetting(name: String): Int =
        context?.contentResolver?.let { cr ->
            runCatching { Settings.Global.getInt(cr, name, 0) }.getOrDefault(0)
        } ?: 0

    private fun secureSettingInt(name: String): Int =
        context?.contentResolver?.let { cr ->
            runCatching { Settings.Secure.getInt(cr, name, 0) }.getOrDefault(0)
        } ?: 0

    // Unlike the Int helpers, this returns null rather than a default when there is no context or
    // the lookup throws.
    private fun secureSettingString(name: String): String? =
        context?.contentResolver?.let { cr ->
            runCatching { Settings.Secure.getString(cr, name) }.getOrNull()
        }

    // Yields the process status first, then the status of each thread. Thread files are read
    // lazily, only as the sequence is consumed.
    private fun hasTracerPid(): Boolean = RuntimeInspectors.hasAnyTracerPid(
        sequence {
            runCatching { File("/proc/self/status").readText() }.getOrNull()?.let { yield(it) }
            // Also scan the status of each thread of this process.
            val tasks = runCatching { File("/proc/self/task").listFiles() }.getOrNull()
                ?: return@sequence
            // A thread that exits between listing and reading fails readText and is skipped
            // without yielding.
            for (task in tasks) {
                runCatching { File(task, "status").readText() }.getOrNull()?.let { yield(it) }
            }
        },
    )

    // The cheap path-existence checks run first, then the build properties, then the mount table.
    // The first positive check returns true.
    private fun hasRootIndicators(): Boolean {
        if (ROOT_PATHS.any { runCatching { File(it).exists() }.getOrDefault(false) }) return true

        if (RuntimeInspectors.hasDangerousBuildProps(systemProperty("ro.debuggable"), systemProperty("ro.secure"))) {
            return true
        }

        // Mount table of this process; falls back to /proc/mounts.
        val mounts = runCatching { File("/proc/self/mounts").readText() }.getOrElse {
            // If /proc/self/mounts cannot be read, /proc/mounts is tried. If both fail, an empty
            // string is passed on.
            runCatching { File("/proc/mounts").readText() }.getOrDefault("")
        }
        return RuntimeInspectors.hasSuspiciousMounts(mounts)
    }

    // Calls the hidden SystemProperties.get(String) by reflection. An empty value becomes null, so
    // unset and empty look the same, and any reflection failure also gives null.
    private fun systemProperty(key: String): String? = runCatching {
        val cls = Class.forName("android.os.SystemProperties")
        val value = cls.getMethod("get", String::class.java).invoke(null, key) as? String
        value?.takeIf(String::isNotEmpty)
    }.getOrNull()

    // A blank or null fingerprint counts only when a context is present. For example, FINGERPRINT
    // "generic/sdk/..." matches through the startsWith("generic") rule regardless of context.
    private fun looksLikeEmulator(): Boolean {
        val fingerprint = Build.FINGERPRINT
        val model = Build.MODEL
        return (context != null && fingerprint.isNullOrBlank()) ||
                fingerprint?.startsWith("generic") == true ||
                fingerprint?.startsWith("unknown") == true ||
                fingerprint?.contains("emulator", ignoreCase = true) == true ||
                model?.contains("Android SDK built for") == true ||
                model?.contains("Emulator") == true ||
                model?.contains("google_sdk") == true ||
                Build.MANUFACTURER?.contains("Genymotion", ignoreCase = true) == true ||
                Build.HARDWARE in EMULATOR_HARDWARE ||
                Build.PRODUCT?.contains("sdk_gphone") == true ||
                Build.PRODUCT?.contains("vbox86p") == true ||
                Build.PRODUCT?.contains("emulator") == true ||
                Build.PRODUCT?.contains("simulator") == true ||
                (Build.BRAND?.startsWith("generic") == true &&
                    Build.DEVICE?.startsWith("generic") == true)
    }

    /**
     * Collects the packages of enabled accessibility services (from the manager and the secure
     * setting) and checks them against the allowlist.
     */
    private fun hasUntrustedAccessibilityService(): Boolean {
        // Without a context there is no manager or setting to consult, so no signal is raised.
        val ctx = context ?: return false
        val am = ctx.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        val managerEnabled = am?.isEnabled == true
        // Either source reporting accessibility as on is enough to continue, because the manager
        // and the secure setting can disagree.
        val settingEnabled = secureSettingInt(Settings.Secure.ACCESSIBILITY_ENABLED) == 1
        // Nothing active => nothing to check.
        if (!managerEnabled && !settingEnabled) return false

        // The set merges the packages from the manager and from the setting, so a service reported
        // by both counts once.
        val enabledPackages = buildSet {
            am?.let { manager ->
                runCatching {
                    // FEEDBACK_ALL_MASK asks for services of every feedback type, and a throwing
                    // call contributes nothing. An id such as "pkg.a/.Svc" with no resolvable
                    // serviceInfo falls back to "pkg.a".
                    manager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
                }.getOrDefault(emptyList()).forEach { service ->
                    add(
                        // Services whose package cannot be resolved are reported as a sentinel.
                        service.resolveInfo?.serviceInfo?.packageName?.takeIf(String::isNotBlank)
                            ?: service.id?.substringBefore('/')?.takeIf(String::isNotBlank)
                            ?: "<malformed>",
                    )
                }
            }
            val setting = secureSettingString(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            addAll(RuntimeInspectors.extractComponentPackages(setting))
        }
        // The allowlist supplier is re-invoked on every check. If it throws, the empty set is used
        // instead.
        val trusted = runCatching { allowedAccessibilityPackages() }.getOrDefault(emptySet())
        return RuntimeInspectors.isAccessibilityUntrusted(
            managerEnabled = managerEnabled,
            settingEnabled = settingEnabled,
            enabledPackages = enabledPackages,
            allowedPackages = trusted,
        )
    }

    /** Looks for hooking-framework traces in the own address space, open fds and loadable classes. */
    private fun hasHookingFramework(): Boolean {
        // An unreadable maps file becomes an empty string rather than aborting the probe.
        val maps = runCatching { File("/proc/self/maps").readText() }.getOrDefault("")
        // Targets of the open file descriptors.
        val fdTargets = runCatching {
            // Each fd entry is resolved with readlink. Entries that close or fail to resolve in
            // the meantime are dropped.
            File("/proc/self/fd").listFiles()?.mapNotNull { fd ->
                runCatching { Os.readlink(fd.absolutePath) }.getOrNull()
            }.orEmpty()
        }.getOrDefault(emptyList())
        // Artifacts in the maps or fd targets short-circuit before any class probing. The later
        // Class.forName passes initialize=false, so a found class's static initializer never runs.
        if (RuntimeInspectors.hasHookingArtifacts(maps, fdTargets)) return true
        // A failed class probe counts as not present.
        return HOOKING_CLASSES.any { runCatching { Class.forName(it, false, javaClass.classLoader); true }.getOrDefault(false) }
    }

    /**
     * Fails closed when a pin is configured: if the signer cannot be verified, a mismatch is reported.
     * No pin configured => skip.
     */
    private fun hasSignatureMismatch(): Boolean {
        if (expectedSignatureSha256Hex.isEmpty()) return false
        val ctx = context ?: return true // pin present but no context to verify -> fail closed
        return try {
            // API 33 and later need the PackageInfoFlags overload, while older releases take the
            // int flag.
            val packageInfo: PackageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.packageManager.getPackageInfo(
                    ctx.packageName,
                    PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                ctx.packageManager.getPackageInfo(
                    ctx.packageName,
                    PackageManager.GET_SIGNING_CERTIFICATES,
                )
            }
            val signingInfo = packageInfo.signingInfo
                // Signing info absent where a pin is required => fail closed.
                ?: return true
            // With several signers, all content signers are compared. Otherwise the content
            // signers are used when present, and failing that the last entry of the rotation
            // history, which is the current signer. If everything is null, the list is empty.
            val signers = when {
                signingInfo.hasMultipleSigners() -> signingInfo.apkContentsSigners?.toList().orEmpty()
                signingInfo.apkContentsSigners?.isNotEmpty() == true ->
                    signingInfo.apkContentsSigners?.toList().orEmpty()

                else -> signingInfo.signingCertificateHistory
                    ?.lastOrNull()
                    ?.let(::listOf)
                    .orEmpty()
            }
            // Raw encoded certificate bytes go to matchesExpectedSigners together with the pin
            // set. The result is negated because a match means no mismatch.
            !RuntimeInspectors.matchesExpectedSigners(signers.map { it.toByteArray() }, expectedSignatureSha256Hex)
        } catch (_: Exception) {
            true // cannot verify signer even though a pin is configured -> fail closed
        }
    }

    private companion object {
        /**
         * The existence of any one of these paths is enough to report root indicators.
         */
        val ROOT_PATHS = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/su/bin/su",
            "/product/bin/su",
            "/system_ext/bin/su",
            "/vendor/bin/su",
            "/apex/com.android.runtime/bin/su",
            "/data/local/xbin/su",
            "/data/local/bin/su",
            "/data/local/su",
            // Magisk / KernelSU / APatch artifacts
            "/data/adb/magisk",
            "/data/adb/modules",
            "/data/adb/ksu",
            "/data/adb/ksud",
            "/data/adb/ap",
            "/data/adb/apd",
            "/system/app/Superuser.apk",
            "/system/app/Magisk.apk",
        )

        /**
         * Compared by exact set membership, so only these exact Build.HARDWARE strings match.
         */
        val EMULATOR_HARDWARE =
            setOf("goldfish", "ranchu", "vbox86", "nox")

        /**
         * Probed through this class's own class loader, so only classes visible to that loader are
         * found.
         */
        val HOOKING_CLASSES = listOf(
            "de.robv.android.xposed.XposedBridge",
            "de.robv.android.xposed.XC_MethodHook",
            "com.saurik.substrate.MS",
        )
    }
}
