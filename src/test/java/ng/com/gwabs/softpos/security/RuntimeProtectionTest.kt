/*
 * RuntimeProtection and the host binding under Robolectric with libsoftpos_rasp.so, which the build
 * compiles from src/main/cpp and every sandbox loads (stubs/device/NativeLibraryDir): the library's
 * bitmask on this host is clean, and a hooking library mapped into the process sets its bit, which
 * the bitmask rules turn into HOOKING_FRAMEWORK and a blocking report. A signer pin that cannot be
 * verified adds SIGNATURE_MISMATCH, and the native host binding denies an unreadable signer.
 */
package ng.com.gwabs.softpos.security

import android.content.Context
import java.io.File
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files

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
    fun nativeSignalsOfThisHostAndAMappedHookingLibrary() {
        assertTrue(NativeRaspBridge.isAndroidVm())
        assertEquals(0, NativeRaspBridge.checkSignals())
        val report = RuntimeProtection(context).check()
        // The root probe reads the host's own mount table, where a read-write "/" (ext4, overlay)
        // counts as a writable system mount; no su or Magisk path exists on a build host.
        val hostMounts = runCatching { File("/proc/self/mounts").readText() }.getOrDefault("")
        assertEquals(RuntimeInspectors.hasSuspiciousMounts(hostMounts), report.blocksTransaction)
        assertFalse(RuntimeProtection(null as Context?).check().blocksTransaction)

        // A Frida gadget mapped into the process: the library sets its hooking bit (no context, so
        // only the library's bitmask speaks).
        val gadget = Files.createTempFile("frida-gadget", ".so").toFile().apply { writeBytes(ByteArray(4096)); deleteOnExit() }
        val mapped = FileChannel.open(gadget.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
        try {
            assertEquals(NativeRaspBridge.SIGNAL_HOOKING, NativeRaspBridge.checkSignals())
            val hooked = RuntimeProtection(null as Context?).check()
            assertEquals(setOf(RiskSignal.HOOKING_FRAMEWORK), hooked.signals)
            assertTrue(hooked.blocksTransaction)
        } finally {
            unmap(mapped)
        }
        assertEquals(0, NativeRaspBridge.checkSignals())
    }

    @Test
    fun unverifiableSignerAndHostBindingFailClosed() {
        val pinned = RuntimeProtection(context, setOf("ab".repeat(32))).check()
        assertTrue(RiskSignal.SIGNATURE_MISMATCH in pinned.signals)
        // Robolectric's package info has no signing info, and the native side matches no empty
        // expected signer, so even the app's own package is denied.
        assertNull(NativeIntegrityBridge.currentSignerSha256Hex(context))
        assertFalse(NativeIntegrityBridge.verifyHostBinding(context, context.packageName, ""))
        assertTrue(NativeRaspBridge.verifyHostBinding("a.b", "a.b", "AB", "ab"))
        assertFalse(NativeRaspBridge.verifyHostBinding("a.b", "a.c", "ab", "ab"))
    }

    private fun unmap(buffer: MappedByteBuffer) {
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        unsafe.javaClass.getMethod("invokeCleaner", java.nio.ByteBuffer::class.java).invoke(unsafe, buffer)
    }
}
