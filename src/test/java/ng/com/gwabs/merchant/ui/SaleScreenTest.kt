/*
 * PAYMENTS, opened from the bottom bar after sign-in: an amount keyed on the pad and a dynamic-QR
 * charge on a terminal not yet activated: the gateway stand-in refuses it, so the screen ends on that
 * refused outcome, whose receipt Print sends to the paired Bluetooth printer stand-in, and New Sale
 * returns to the pad. On an activated terminal, a request-to-pay the customer pays at the gateway
 * stand-in is approved, and the gateway settles it to the wallet on Business Accounts and the Home inbox;
 * the Visa card stand-in held to the phone is approved by the gateway stand-in and listed in History.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import stubs.device.ContactlessCard
import stubs.device.ThermalPrinter
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class, shadows = [ContactlessCard.IsoDepShadow::class])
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

        // The gateway knows no such terminal; the outcome says so.
        assertTrue(Screen.texts().toString(), Screen.waitFor("This terminal is not accepted by the server. Contact support"))
        val texts = Screen.texts()
        assertTrue(texts.toString(), texts.containsAll(listOf("Transaction incomplete", "₦500.00", "GATEWAY_REFUSED", "New Sale")))
        assertTrue(Screen.tap("Print"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Sent to printer."))
        Screen.settle(1500)
        val paper = ThermalPrinter.printed()
        assertTrue(paper, paper.contains("Status    : NOT COMPLETED") && paper.contains("Amount    : NGN 500.00"))
        assertTrue(Screen.tap("New Sale"))
        assertTrue(Screen.texts().toString(), "₦0.00" in Screen.texts())
    }

    @Test
    fun requestToPayPaidByTheCustomerIsApprovedAndLandsInTheWalletAndInbox() {
        val email = "sale.rtp@example.com"
        SignedInApp.signIn(email)
        val code = SignedInApp.gateway.issueActivationCode("20390002", SignedInApp.controlPlane.partnerId(email)!!)
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Terminals & Printers"))
        assertTrue(Screen.tap("Activation Code"))
        code.forEach { assertTrue(Screen.tap(it.toString())) }
        assertTrue(Screen.tap("Next"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Terminal activated: TID 20390002", 30_000))
        assertTrue(Screen.tap("Pay"))
        listOf("3", "0", "0", "0", "0").forEach { assertTrue(Screen.tap(it)) }
        assertTrue(Screen.tap("RTP"))
        assertTrue(Screen.type("Phone", "08031234567"))
        assertTrue(Screen.tap("Charge"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Approval request sent to 0803***4567", 30_000))

        // The customer approves the request in their bank app.
        SignedInApp.gateway.markPaid(SignedInApp.gateway.newestPending()!!)
        assertTrue(Screen.texts().toString(), Screen.waitFor("Payment approved", 30_000))
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Business Accounts"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("RTP_CREDIT", 30_000))
        assertTrue(Screen.tap("Home"))
        assertTrue(Screen.tap("Open inbox"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Request-to-pay collection of NGN 300.00 approved"))
    }

    @Test
    fun cardSaleIsApprovedAndListedInHistory() {
        // Frames follow the clock, as on a phone (the runner does the same).
        ShadowChoreographer.setPaused(true)
        ContactlessCard.enableNfc(RuntimeEnvironment.getApplication())
        val activity = SignedInApp.signIn("sale.card@example.com")
        val code = SignedInApp.gateway.issueActivationCode("20390003", "2039LA000000003")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Terminals & Printers"))
        assertTrue(Screen.tap("Activation Code"))
        code.forEach { assertTrue(Screen.tap(it.toString())) }
        assertTrue(Screen.tap("Next"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Terminal activated: TID 20390003", 30_000))
        assertTrue(Screen.tap("Pay"))
        listOf("2", "0", "0", "0", "0", "Card", "Charge").forEach { assertTrue(it, Screen.tap(it)) }
        assertTrue(Screen.texts().toString(), Screen.waitFor("Present your card"))
        assertNotNull(ContactlessCard.present(activity, "VISA"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Payment approved", 30_000))
        assertTrue(Screen.tap("History"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("+₦200.00"))
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("Card Sale · 412345******0019", "Successful")))
    }
}
