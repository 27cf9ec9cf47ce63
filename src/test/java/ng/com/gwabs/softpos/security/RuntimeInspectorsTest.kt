/*
 * Runtime inspection rules: each native bitmask bit, unknown bits and the negative "could not run"
 * sentinel; the accessibility allow-list; TracerPid parsing and root mount markers.
 */
package ng.com.gwabs.softpos.security

import ng.com.gwabs.softpos.security.RiskSignal.DEBUGGER_ATTACHED
import ng.com.gwabs.softpos.security.RiskSignal.EMULATOR
import ng.com.gwabs.softpos.security.RiskSignal.HOOKING_FRAMEWORK
import ng.com.gwabs.softpos.security.RiskSignal.ROOT_INDICATORS
import ng.com.gwabs.softpos.security.RuntimeInspectors.extractComponentPackages
import ng.com.gwabs.softpos.security.RuntimeInspectors.isAccessibilityUntrusted

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RuntimeInspectorsTest {

    @Test
    fun nativeBitmaskMapsToSignals() {
        fun signals(mask: Int) = mutableSetOf<RiskSignal>().also { RuntimeInspectors.applyNativeBitmask(mask, it) }
        assertEquals(emptySet<RiskSignal>(), signals(0))
        assertEquals(setOf(DEBUGGER_ATTACHED), signals(0x1))
        assertEquals(setOf(HOOKING_FRAMEWORK), signals(0x2))
        assertEquals(setOf(ROOT_INDICATORS), signals(0x4))
        assertEquals(setOf(EMULATOR), signals(0x8))
        assertEquals(setOf(HOOKING_FRAMEWORK), signals(0x10)) // a bit this build does not know
        // The sentinel -1 has every bit set, yet reads as hooking alone.
        assertEquals(setOf(HOOKING_FRAMEWORK), signals(NativeRaspBridge.LOAD_FAILED_SENTINEL))
    }

    @Test
    fun accessibilityIsUntrustedUnlessEveryServiceIsAllowListed() {
        val allowed = setOf("com.google.android.marvin.talkback")
        val talkback = "com.google.android.marvin.talkback/.TalkBackService"
        assertFalse(isAccessibilityUntrusted(true, true, extractComponentPackages(talkback), allowed))
        val withOverlay = extractComponentPackages("$talkback:com.evil.overlay/.Svc")
        assertTrue(isAccessibilityUntrusted(true, true, withOverlay, allowed))
        // A malformed entry becomes a sentinel that no allow-list holds.
        assertTrue(isAccessibilityUntrusted(false, true, extractComponentPackages("no-slash"), allowed))
        assertTrue(isAccessibilityUntrusted(true, false, emptySet(), allowed)) // manager on, nothing readable
        assertFalse(isAccessibilityUntrusted(false, true, emptySet(), allowed))
        assertFalse(isAccessibilityUntrusted(false, false, extractComponentPackages("com.evil.overlay/.Svc"), allowed))
    }

    @Test
    fun tracerPidAndRootMountRules() {
        assertFalse(RuntimeInspectors.hasTracerPid("Name:\tapp\nTracerPid:\t0\n"))
        assertTrue(RuntimeInspectors.hasTracerPid("Name:\tapp\nTracerPid:\t4242\n"))
        assertTrue(RuntimeInspectors.hasTracerPid("TracerPid:\t?")) // unreadable value counts as traced
        assertFalse(RuntimeInspectors.hasTracerPid("Name:\tapp\n"))
        assertTrue(RuntimeInspectors.hasAnyTracerPid(sequenceOf("TracerPid:\t0", "TracerPid:\t7"))) // one thread

        val stock = "/dev/block/dm-0 /system ext4 ro,seclabel 0 0\nrootfs / rootfs rw 0 0"
        assertFalse(RuntimeInspectors.hasSuspiciousMounts(stock))
        assertTrue(RuntimeInspectors.hasSuspiciousMounts("/dev/block/dm-0 /system ext4 rw,seclabel 0 0"))
        assertTrue(RuntimeInspectors.hasSuspiciousMounts("magisk /sbin tmpfs ro 0 0"))
        assertTrue(RuntimeInspectors.hasSuspiciousMounts("KSU /system/bin overlay ro 0 0"))
    }
}
