/*
 * Wraps the native RASP library behind two entry points that decide what happens when the library
 * is missing or a JNI call fails. The library is loaded once, when the object is first
 * initialised, and the result stored in loaded gates every call. On the Android runtime, a missing
 * library turns into the -1 sentinel or a denial. Off that runtime, checkSignals returns 0 and
 * host binding falls back to a plain string comparison, so JVM-side code can run without the
 * native library.
 */
package ng.com.gwabs.softpos.security

import kotlin.jvm.JvmStatic

/**
 * JNI surface to the native RASP signals collector.
 *
 * The native library is `libsoftpos_rasp.so`. The native methods are
 * **private** to this object on purpose: callers go through
 * [checkSignals] and [verifyHostBinding], which apply the
 * load-failure and runtime gate before touching JNI.
 */
internal object NativeRaspBridge {
    /** Anti-debug / "am I being traced?". Bit 0. */
    internal const val SIGNAL_DEBUGGER = 0x01

    /** Anti-hooking / "is Frida or Xposed loaded?". Bit 1. */
    internal const val SIGNAL_HOOKING = 0x02

    /** Root detection. Bit 2. */
    internal const val SIGNAL_ROOT = 0x04

    /** Emulator detection. Bit 3. */
    internal const val SIGNAL_EMULATOR = 0x08

    /** Bitmask of all signals this build is able to detect. */
    internal const val KNOWN_SIGNALS_MASK =
        SIGNAL_DEBUGGER or SIGNAL_HOOKING or SIGNAL_ROOT or SIGNAL_EMULATOR

    /**
     * Synthetic "the native check could not run" sentinel. Returned
     * by [checkSignals] when the native lib is not loaded on the
     * Android runtime, or when the JNI call fails. Callers MUST
     * treat this as a fail-closed integrity violation, not as
     * "no signals set".
     */
    internal const val LOAD_FAILED_SENTINEL = -1

    /**
     * Whether the native library was successfully bound at class
     * init.
     */
    private val loaded: Boolean = try {
        // This runs once at object init. A failed load is remembered, and no later call retries
        // it.
        System.loadLibrary("softpos_rasp")
        true
    } catch (_: UnsatisfiedLinkError) {
        false
    } catch (_: SecurityException) {
        false
    }

    /**
     * Obtain the current RASP signal bitmask.
     *
     * Behavioural matrix:
     *
     * | Lib loaded | isAndroidRuntime | Return value         |
     * |------------|------------------|----------------------|
     * | yes        | any              | bitmask              |
     * | yes, JNI call fails | any     | LOAD_FAILED_SENTINEL |
     * | no         | true             | LOAD_FAILED_SENTINEL |
     * | no         | false            | 0                    |
     */
    fun checkSignals(
        isAndroidRuntime: Boolean = isAndroidVm(),
    ): Int = if (!loaded) {
        // The sentinel -1 has every bit set, so a bit test such as result and SIGNAL_ROOT gives
        // 0x04 for it. Callers must compare against LOAD_FAILED_SENTINEL before testing bits.
        if (isAndroidRuntime) LOAD_FAILED_SENTINEL else 0
    } else {
        // catch Error too: nativeCheckSignals is a JNI call, so an
        // ABI mismatch or missing symbol lands as UnsatisfiedLinkError
        // (an Error, not Exception). Treat it as the fail-closed sentinel.
        try {
            nativeCheckSignals()
        } catch (_: UnsatisfiedLinkError) {
            LOAD_FAILED_SENTINEL
        } catch (_: SecurityException) {
            LOAD_FAILED_SENTINEL
        }
    }

    /**
     * Verify that the live host process and signer match the expected package and
     * signer fingerprint. The native implementation is the decision point when
     * loaded; otherwise the JVM fallback applies only off the Android runtime.
     */
    fun verifyHostBinding(
        actualPackage: String,
        expectedPackage: String,
        actualSignerHex: String,
        expectedSignerHex: String,
        isAndroidRuntime: Boolean = isAndroidVm(),
    ): Boolean {
        // In this fallback an empty expected value acts as a wildcard and the signer comparison
        // ignores case. For example, expectedPackage "" passes the package half for any
        // actualPackage. On the Android runtime this branch always returns false.
        if (!loaded) return !isAndroidRuntime && (
            expectedPackage.isEmpty() || actualPackage == expectedPackage
        ) && (
            expectedSignerHex.isEmpty() || actualSignerHex.equals(
                expectedSignerHex,
                ignoreCase = true
            )
        )
        // catch Error: a JNI ABI/symbol mismatch lands as UnsatisfiedLinkError,
        // not Exception. Treat it as a deny, never a crash.
        return try {
            // A native result of 0 means a match; any other value is a denial.
            nativeVerifyHostBinding(
                actualPackage,
                expectedPackage,
                actualSignerHex,
                expectedSignerHex
            ) == 0
        } catch (_: UnsatisfiedLinkError) {
            false
        } catch (_: SecurityException) {
            // A denial is always a deny; do not surface the SecurityException.
            false
        }
    }

    /**
     * Default for the `isAndroidRuntime` gate: treated as the Android
     * runtime whenever `Build.FINGERPRINT` is non-null.
     */
    internal fun isAndroidVm(): Boolean = android.os.Build.FINGERPRINT != null

    // Private native methods; only the wrappers above call them.
    @JvmStatic
    private external fun nativeCheckSignals(): Int

    /**
     * JvmStatic makes these static methods on the object's class, so the native side binds them as
     * static functions.
     */
    @JvmStatic
    private external fun nativeVerifyHostBinding(
        actualPackage: String,
        expectedPackage: String,
        actualSignerHex: String,
        expectedSignerHex: String,
    ): Int
}
