/*
 * The headless engine (SoftPosEngine) against the licensing stand-in, which refuses every call
 * with 403 DEVICE_REVOKED: the licence refresh fails and the status stays unverified, the
 * terminal profile is refused, and a partner's card read ends TERMINAL_BLOCKED before any tap is
 * asked for. Heartbeat and transaction telemetry reach the stand-in and are refused. A licensing
 * server that is down leaves the tap refused too; a second initialize is ignored and every call
 * before initialize fails as the facade defines.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Activity
import android.os.Looper
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer

@RunWith(RobolectricTestRunner::class)
class SoftPosEngineLicenceTest {

    private val server = RefusingLicenseServer(0)
    private val app get() = RuntimeEnvironment.getApplication()

    /** What a partner's listener receives. */
    private class Recorder : CardReadListener {
        val events = mutableListOf<CardReadEvent>()
        @Volatile var result: CardReadResult? = null
        override fun onEvent(event: CardReadEvent) { events += event }
        override fun onResult(result: CardReadResult) { this.result = result }
    }

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        server.start()
    }

    @After
    fun tearDown() {
        // The engine is a process-wide object: wait for shutdown to finish so the next test starts clean.
        val done = AtomicBoolean(false)
        SoftPosEngine.shutdown { done.set(true) }
        awaitMain { done.get() }
        server.stop()
    }

    @Test
    fun refusedLicenceBlocksTheTap() {
        SoftPosEngine.initialize(app, config(server.baseUrl))

        val refresh = assertThrows(IllegalStateException::class.java) { SoftPosEngine.refreshLicense() }
        assertEquals("License verification failed (403: DEVICE_REVOKED)", refresh.message)
        assertEquals(1, server.requestCount("/sdk/v1/verify-license"))
        val status = SoftPosEngine.licenseStatus()
        assertFalse(status.verified)
        assertFalse(status.offlineLeaseActive)
        assertTrue(status.enabledFeatures.isEmpty())
        assertEquals(LEASE_REQUIRED, status.detail)

        // Without a verified lease no card scheme is licensed, so the partner's profile is refused.
        val profile = assertThrows(IllegalArgumentException::class.java) {
            SoftPosEngine.configureTerminal(TerminalProfile("TID00001", "MID000000000001", "Test Shop"))
        }
        assertTrue(profile.message!!.startsWith("No card scheme in the terminal profile is enabled by the current licence"))
        assertFalse(SoftPosEngine.status().terminalConfigured)
        SoftPosEngine.injectCardKey(partnerRsaKey())

        val listener = read("REF-0001")
        assertEquals(CardReadResult.Error("REF-0001", ErrorCode.TERMINAL_BLOCKED, LEASE_REQUIRED), listener.result)
        // Refused before the reader was installed: the card was never asked for.
        assertTrue(listener.events.isEmpty())
    }

    @Test
    fun heartbeatAndTelemetryAreRefused() {
        SoftPosEngine.initialize(app, config(server.baseUrl))

        assertFalse(SoftPosEngine.sendHeartbeat(DeviceHeartbeatReport(terminalId = "TID00001")))
        assertEquals(1, server.requestCount("/sdk/v1/heartbeat"))
        val report = TransactionTelemetryReport("REF-0002", 150_000L, ReportedTransactionStatus.APPROVED, terminalId = "TID00001")
        assertFalse(SoftPosEngine.reportTransactionOutcome(report))
        assertEquals(1, server.requestCount("/sdk/v1/telemetry/transactions"))
        assertFalse(SoftPosEngine.licenseStatus().verified)
    }

    @Test
    fun licensingServerDownStillRefusesTheTap() {
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        SoftPosEngine.initialize(app, config("http://127.0.0.1:$closedPort"))
        SoftPosEngine.injectCardKey(partnerRsaKey())

        // The transport failure comes out of refreshLicense as is.
        assertThrows(IOException::class.java) { SoftPosEngine.refreshLicense() }
        assertFalse(SoftPosEngine.sendHeartbeat())
        // No lease was ever verified, so there is no offline grace to fall back on.
        assertEquals(LEASE_REQUIRED, SoftPosEngine.licenseStatus().detail)
        assertEquals(ErrorCode.TERMINAL_BLOCKED, (read("REF-0003").result as CardReadResult.Error).code)
    }

    @Test
    fun secondInitializeIsIgnoredAndCallsBeforeInitializeFail() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val early = assertThrows(IllegalStateException::class.java) {
            SoftPosEngine.readCard(activity, CardReadRequest("REF-0004", 1_000L), Recorder())
        }
        assertEquals("Call SoftPosEngine.initialize first", early.message)
        assertThrows(IllegalStateException::class.java) { SoftPosEngine.refreshLicense() }
        assertFalse(SoftPosEngine.sendHeartbeat())
        assertEquals("SoftPosEngine not initialized", SoftPosEngine.licenseStatus().detail)
        assertEquals(0, server.requestCount("/sdk/v1/heartbeat"))

        SoftPosEngine.initialize(app, config(server.baseUrl))
        // A second call with another config (no licence: sandbox evaluation) changes nothing.
        SoftPosEngine.initialize(app, HeadlessConfig())
        assertEquals(LEASE_REQUIRED, SoftPosEngine.licenseStatus().detail)
        assertThrows(IllegalStateException::class.java) { SoftPosEngine.refreshLicense() }
        assertEquals(1, server.requestCount("/sdk/v1/verify-license"))
    }

    private fun config(baseUrl: String) = HeadlessConfig(
        environment = Environment.SANDBOX,
        license = LicenseConfig("TEST-KEY-REFUSED-0001", baseUrl),
    )

    /** A partner's RSA-2048 public key, as the partner injects it. */
    private fun partnerRsaKey(): CardKeyInjection {
        val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        return CardKeyInjection.RsaPublicKey("partner-rsa-1", pair.public.encoded)
    }

    private fun read(reference: String): Recorder {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = Recorder()
        SoftPosEngine.readCard(activity, CardReadRequest(reference, 150_000L), listener)
        awaitMain { listener.result != null }
        return listener
    }

    /** Runs main-looper callbacks until [done], for at most 10 s of background work. */
    private fun awaitMain(done: () -> Boolean) {
        val deadline = System.nanoTime() + 10_000_000_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.nanoTime() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    private companion object {
        const val LEASE_REQUIRED = "Valid SDK license lease required. Call SoftPosEngine.refreshLicense()."
    }
}
