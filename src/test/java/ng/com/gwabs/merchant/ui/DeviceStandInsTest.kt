/*
 * The jobs that need a device, run from the start against the device stand-ins of stubs/device:
 * a GPS fix reaches the geofence card of Terminal Diagnostics; a plugged customer display is
 * attached and shown as a dual screen on Terminals & Printers.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.CustomerDisplay
import stubs.device.GpsFix
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class DeviceStandInsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @After
    fun shutdown() {
        CustomerDisplay.unplug()
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    private fun check(text: String) = assertTrue("$text not in ${Screen.texts()}", Screen.waitFor(text))

    @Test
    fun gpsFixReachesTheGeofenceCard() {
        val activity = SignedInApp.signIn("device.gps@example.com")
        GpsFix.fix(activity, 6.524379, 3.379206)
        Screen.tap("Account")
        check("Terminal Diagnostics")
        Screen.tap("Terminal Diagnostics")
        check("Refresh GPS Fix")
        Screen.tap("Refresh GPS Fix")
        check("6.524379, 3.379206 (±8m)")
        check("GPS fix captured (6.524379, 3.379206 · ±8m)")
    }

    @Test
    fun customerDisplayIsAttached() {
        SignedInApp.signIn("device.display@example.com")
        CustomerDisplay.plug()
        Screen.tap("Account")
        check("Terminals & Printers")
        Screen.tap("Terminals & Printers")
        check("Printer & Display")
        Screen.tap("Printer & Display")
        check("DUAL SCREEN")
    }
}
