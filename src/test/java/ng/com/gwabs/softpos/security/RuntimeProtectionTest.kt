/*
 * RuntimeProtection and the host binding under Robolectric, where libsoftpos_rasp.so is absent:
 * Build.FINGERPRINT is "robolectric", so NativeRaspBridge takes the Android-runtime path and
 * returns the fail-closed sentinel, which check() reports as HOOKING_FRAMEWORK and a blocking
 * report. A signer pin that cannot be verified adds SIGNATURE_MISMATCH, and the host binding is
 * denied; only off the Android runtime does the JVM string comparison decide.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import java.io.File

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuntimeProtectionTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun missingNativeLibraryOnTheAndroidRuntimeBlocks() {
        assertTrue(NativeRaspBridge.isAndroidVm())
        assertEquals(NativeRaspBridge.LOAD_FAILED_SENTINEL, NativeRaspBridge.checkSignals())
        val report = RuntimeProtection(context).check()
        // The root probe reads the host's own mount table, where a read-write "/" (ext4, overlay)
        // counts as a writable system mount; no su or Magisk path exists on a build host.
        val hostMounts = runCatching { File("/proc/self/mounts").readText() }.getOrDefault("")
        val expected = mutableSetOf(RiskSignal.HOOKING_FRAMEWORK)
        if (RuntimeInspectors.hasSuspiciousMounts(hostMounts)) expected += RiskSignal.ROOT_INDICATORS
        assertEquals(expected, report.signals)
        assertTrue(report.blocksTransaction)
    }

    @Test
    fun unverifiableSignerAndHostBindingFailClosed() {
        val pinned = RuntimeProtection(context, setOf("ab".repeat(32))).check()
        assertTrue(RiskSignal.SIGNATURE_MISMATCH in pinned.signals)
        // Robolectric's package info has no signing info, and without the library the Android
        // runtime path denies even the app's own package with a wildcard signer.
        assertNull(NativeIntegrityBridge.currentSignerSha256Hex(context))
        assertFalse(NativeIntegrityBridge.verifyHostBinding(context, context.packageName, ""))
        assertTrue(NativeRaspBridge.verifyHostBinding("a.b", "a.b", "AB", "ab", isAndroidRuntime = false))
        assertFalse(NativeRaspBridge.verifyHostBinding("a.b", "a.c", "ab", "ab", isAndroidRuntime = false))
    }
}
