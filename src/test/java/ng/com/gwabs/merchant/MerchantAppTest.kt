/*
 * The merchant app's start under Robolectric: MerchantApp.onCreate initializes the card SDK and
 * the headless engine with the app's config, pointed by the one stand-in setting at this machine;
 * its warm-up records the licence refresh as refused by the licensing stand-in and opens the
 * encrypted store.
 */
package ng.com.gwabs.merchant

import android.os.Looper
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer
import stubs.standin.StandInHost

/**
 * Robolectric creates MerchantApp for the test, so its onCreate and warm-up run against whatever
 * standIns prepared.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class MerchantAppTest {

    /**
     * The licensing handler and the local host are shared by every test of the class and start
     * only once.
     */
    companion object {
        private val licensing = RefusingLicenseServer()
        private val host = StandInHost()

        @BeforeClass @JvmStatic
        fun standIns() {
            // Each licensing path is mounted before start, so the first warm-up request already
            // finds a handler.
            RefusingLicenseServer.PATHS.forEach { host.mount(it, licensing.handler) }
            host.start().trustInThisProcess()
            // This must be set before the application is created, because onCreate reads its
            // config at that point. The licenceControlHost assertion depends on it.
            System.setProperty("gwabs.sandbox.origin", host.origin)
            // The encrypted store opens during warm-up and needs the keystore provider already
            // installed.
            AndroidKeyStoreProvider.install()
        }

        @AfterClass @JvmStatic
        fun stopStandIns() {
            System.clearProperty("gwabs.sandbox.origin")
            host.stop()
        }
    }

    /**
     * Shuts down both entry points and drains the main looper, so any posted shutdown work
     * finishes before the next test creates a fresh application.
     */
    @After
    fun shutDownSdk() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startInitializesBothEntryPointsAndTheLicenceIsRefused() {
        val app = RuntimeEnvironment.getApplication() as MerchantApp

        assertNull(app.sdkInitFailure)
        assertTrue(SoftPos.status().initialized)
        assertTrue(SoftPosEngine.status().initialized)
        assertEquals("127.0.0.1", app.licenseControlHost)

        // Warm-up finishes off the test thread, so the test polls every 50 ms for up to 20 s.
        // checkNotNull fails the test if no refresh was ever recorded.
        val deadline = System.currentTimeMillis() + 20_000
        while (app.lastLicenseRefresh == null && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val outcome = checkNotNull(app.lastLicenseRefresh).second
        assertTrue(outcome, outcome.startsWith("Not verified") || outcome.startsWith("Failed"))
        // At least one verify request reached the handler, so the refused outcome followed a real
        // request rather than an unreachable host.
        assertTrue(outcome, licensing.requestCount("/sdk/v1/verify-license") >= 1)
        assertNotNull(app.obtainDomain().branding())
    }
}
