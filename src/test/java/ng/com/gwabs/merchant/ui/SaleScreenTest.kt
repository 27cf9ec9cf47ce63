/*
 * PAYMENTS, opened from the bottom bar after sign-in: an amount keyed on the pad and a dynamic-QR
 * charge on a terminal not yet activated: the gateway stand-in refuses it, so the screen ends on that
 * refused outcome, whose receipt Print sends to the paired Bluetooth printer stand-in, and New Sale
 * returns to the pad. On an activated terminal, a request-to-pay the customer pays at the gateway
 * stand-in is approved, and the gateway settles it to the wallet on Business Accounts and the Home inbox
 * (a paid transfer too, listed once in History);
 * the Visa card stand-in held to the phone is approved by the gateway stand-in, listed in History and
 * voided there once a supervisor of the device approves with their PIN.
 * A card refund is refused until a gateway check lists REFUND (ten minutes on the phone's clock, the
 * signed check is still fresh), waits for a supervisor's PIN (a wrong one refuses it) and is listed.
 */
package ng.com.gwabs.merchant.ui

import android.os.Looper
import java.time.Duration
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        // The card tests pause it. The frame still due runs now: Compose's frame clock outlives the test and waits on it.
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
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
        SignedInApp.activate("20390002", SignedInApp.controlPlane.partnerId(email)!!)
        assertTrue(Screen.tap("Pay"))
        listOf("3", "0", "0", "0", "0").forEach { assertTrue(Screen.tap(it)) }
        assertTrue(Screen.tap("RTP"))
        assertTrue(Screen.type("Phone", "08031234567"))
        assertTrue(Screen.tap("Charge"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Approval request sent to 0803***4567", 30_000))

        // The customer approves the request in their bank app.
        SignedInApp.gateway.markPaid(SignedInApp.gateway.newestPending()!!)
        assertTrue(Screen.texts().toString(), Screen.waitFor("Payment approved", 30_000))

        // A paid transfer settles under the sale's own reference, so History lists it once.
        listOf("New Sale", "7", "0", "0", "0", "0", "Transfer", "Charge").forEach { assertTrue(it, Screen.tap(it)) }
        assertTrue(Screen.texts().toString(), Screen.waitFor("Check Payment Status", 30_000))
        SignedInApp.gateway.markPaid(SignedInApp.gateway.newestPending()!!)
        assertTrue(Screen.tap("Check Payment Status"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Transfer received", 30_000))
        assertTrue(Screen.tap("History"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Transfer Payment · BANK"))
        Screen.settle(3000)
        assertEquals(Screen.texts().toString(), 1, Screen.texts().count { it == "+₦700.00" })
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Business Accounts"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("RTP_CREDIT", 30_000))
        assertTrue(Screen.texts().toString(), Screen.waitFor("TRANSFER_CREDIT"))
        assertTrue(Screen.tap("Home"))
        assertTrue(Screen.tap("Open inbox"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Request-to-pay collection of NGN 300.00 approved"))
    }

    @Test
    fun cardSaleIsApprovedListedAndVoidedWithASupervisorsPin() {
        // Frames follow the clock, as on a phone (the runner does the same).
        ShadowChoreographer.setPaused(true)
        ContactlessCard.enableNfc(RuntimeEnvironment.getApplication())
        val activity = SignedInApp.signIn("sale.card@example.com")
        SignedInApp.activate("20390003", "2039LA000000003")
        assertTrue(Screen.tap("Pay"))
        listOf("2", "0", "0", "0", "0", "Card", "Charge").forEach { assertTrue(it, Screen.tap(it)) }
        assertTrue(Screen.texts().toString(), Screen.waitFor("Present your card"))
        assertNotNull(ContactlessCard.present(activity, "VISA"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Payment approved", 30_000))
        assertTrue(Screen.tap("History"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("+₦200.00"))
        assertTrue(Screen.texts().toString(), Screen.texts().containsAll(listOf("Card Sale · 412345******0019", "Successful")))

        // Its void waits for a supervisor of this device and their PIN.
        addSupervisor()
        assertTrue(Screen.tap("History"))
        listOf("+₦200.00", "Void Card Sale", "Confirm Void", "Sam Supervisor · SUPERVISOR").forEach { assertTrue(it, Screen.tap(it)) }
        // A wrong PIN's refusal shows in the dialog, under its PIN field.
        assertTrue(Screen.type("Supervisor PIN", "000000") && Screen.tap("Approve"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Supervisor approval refused") &&
            Screen.texts().let { it.lastIndexOf("Supervisor approval refused or sale is ineligible for void.") > it.indexOf("Supervisor PIN") })
        assertTrue(Screen.type("Supervisor PIN", "482613") && Screen.tap("Approve"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("REVERSED / VOIDED", 30_000))
    }

    @Test
    fun cardRefundNeedsTheGatewaysRefundServiceAndASupervisorsPin() {
        ShadowChoreographer.setPaused(true)
        ContactlessCard.enableNfc(RuntimeEnvironment.getApplication())
        val activity = SignedInApp.signIn("sale.refund@example.com")
        SignedInApp.activate("20390004", "2039LA000000004")
        assertTrue(Screen.tap("Pay"))
        assertTrue(Screen.tap("Refund"))
        assertTrue(Screen.texts().toString(), "This terminal has no advertised refund service." in Screen.texts())
        addSupervisor()

        // Ten minutes on the phone's clock, the gateway's signed echo is still fresh; it lists REFUND.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Terminal Diagnostics"))
        assertTrue(Screen.tap("Check Gateway"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("REFUND, SPLIT_CARD", 30_000))
        assertTrue(Screen.tap("Pay"))
        listOf("Refund", "7", "0", "0", "0", "0", "Refund to card", "Sam Supervisor · SUPERVISOR").forEach { assertTrue(it, Screen.tap(it)) }
        assertTrue(Screen.type("Supervisor PIN", "000000") && Screen.tap("Approve"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Supervisor approval refused"))
        assertTrue(Screen.type("Supervisor PIN", "482613") && Screen.tap("Approve"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Present your card"))
        assertNotNull(ContactlessCard.present(activity, "VISA"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Refund approved", 30_000))
        assertTrue(Screen.tap("History"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("-₦700.00"))
        assertTrue(Screen.texts().toString(), "Card Refund · 412345******0019" in Screen.texts())
    }

    /** Adds Sam Supervisor, PIN 482613, to this device's operators. */
    private fun addSupervisor() {
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Team & Staff Access"))
        assertTrue(Screen.type("Name", "Sam Supervisor") && Screen.type("PIN", "482613") && Screen.tap("SUPERVISOR #2"))
        assertTrue(Screen.tap("Add operator"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Added supervisor Sam Supervisor."))
    }
}
