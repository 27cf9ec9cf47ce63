/*
 * PAYMENTS, opened from the bottom bar after sign-in: an amount keyed on the pad and a dynamic-QR
 * charge. The SDK's checks stay in force: its device-trust gate refuses this host before the gateway
 * stand-in is asked, so the screen ends on that refused outcome, whose receipt Print sends to the
 * paired Bluetooth printer stand-in, and New Sale returns to the pad.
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.device.ThermalPrinter
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class SaleScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @After
    fun shutdown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    @Test
    fun qrChargeOfAKeyedAmountShowsTheRefusedOutcomeAndPrintsIt() {
        ThermalPrinter.bluetooth(RuntimeEnvironment.getApplication())
        SignedInApp.signIn("sale.qr@example.com")
        assertTrue(Screen.tap("Pay"))
        listOf("5", "0", "0", "0", "0").forEach { assertTrue(Screen.tap(it)) }
        assertTrue(Screen.texts().toString(), "₦500.00" in Screen.texts())
        assertTrue(Screen.tap("QR"))
        assertTrue(Screen.tap("Charge"))

        // The SDK's device-trust gate refuses before the gateway is asked; the outcome says so.
        assertTrue(Screen.texts().toString(), Screen.waitFor("This device failed security checks"))
        val texts = Screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Transaction incomplete", "₦500.00", "DEVICE_NOT_TRUSTED", "New Sale")))
        assertTrue(Screen.tap("Print"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Sent to printer."))
        Screen.settle(1500)
        val paper = ThermalPrinter.printed()
        assertTrue(paper, paper.contains("Status    : NOT COMPLETED") && paper.contains("Amount    : NGN 500.00"))
        assertTrue(Screen.tap("New Sale"))
        assertTrue(Screen.texts().toString(), "₦0.00" in Screen.texts())
    }
}
