/*
 * Manage Services, Disputes & Support and Terminal Diagnostics, each opened from the app's own
 * navigation after signing in, against the stand-ins: a business service switched on is saved on
 * the control plane and its page opens once the bootstrap carries it; a support ticket raised is listed; the gateway check shows its outcome and a
 * GPS fix from the device stand-in reaches the geofence card; the services hub shows only the
 * tiles the business's services allow, and a refused move shows its message on the screen in use.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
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
import stubs.device.GpsFix
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
class BusinessHubScreensTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @After
    fun shutdown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    private fun check(text: String) = assertTrue("$text not in ${Screen.texts()}", Screen.waitFor(text))

    private fun open(email: String, tab: String, entry: String): Activity {
        val activity = SignedInApp.signIn(email)
        assertTrue(Screen.tap(tab))
        check(entry)
        assertTrue(Screen.texts().toString(), Screen.tap(entry))
        return activity
    }

    @Test
    fun manageServicesSavesASwitchedOnService() {
        val email = "services@example.com"
        val activity = open(email, "Business", "Manage Services")
        check("Invoices & CRM")
        assertTrue(Screen.toggle("Invoices & CRM"))
        assertTrue(Screen.tap("Save Business Services"))
        check("Business services updated cleanly.")
        val saved = with(SignedInApp.controlPlane.state) { synchronized(this) { business(account(email)!!).enabledServices } }
        assertTrue(saved.toString(), "INVOICING_CRM" in saved)
        // The bootstrap that follows the save carries the service, and its page opens.
        val vm = ViewModelProvider(activity as ComponentActivity)[SaleViewModel::class.java]
        while (vm.bootstrapSnapshot?.enabledServices?.contains("INVOICING_CRM") != true) Screen.settle(200)
        assertTrue(Screen.tap("Business"))
        assertTrue(Screen.tap("Invoices & CRM"))
        check("Create invoice")
    }

    @Test
    fun supportTicketIsRaisedAndListed() {
        open("support@example.com", "Account", "Disputes & Support")
        assertTrue(Screen.tap("Support & FAQ"))
        check("My Tickets (0)")
        assertTrue(Screen.type("Subject", "Printer jams"))
        assertTrue(Screen.type("How can we help?", "The receipt printer jams on every sale."))
        assertTrue(Screen.tap("Submit Ticket"))
        check("opened. Our desk will reply here.")
        check("My Tickets (1)")
        check("Printer jams")
    }

    @Test
    fun diagnosticsChecksTheGatewayAndShowsTheGpsFix() {
        val activity = open("diagnostics@example.com", "Account", "Terminal Diagnostics")
        assertTrue(Screen.texts().toString(), Screen.tap("Check Gateway"))
        // The device is trusted; the gateway refuses the echo of a terminal not yet activated.
        check("Device Trusted")
        check("Activate this terminal to check the gateway.")
        check("Fine GPS permission required")
        GpsFix.fix(activity, 6.524379, 3.379206)
        assertTrue(Screen.tap("Refresh GPS Fix"))
        check("6.524379, 3.379206 (±8m)")
        check("GPS fix captured (6.524379, 3.379206 · ±8m)")
    }

    @Test
    fun servicesHubShowsOnlyAllowedTilesAndARefusalShowsWhereItHappens() {
        val email = "hub@example.com"
        SignedInApp.signIn(email)
        with(SignedInApp.controlPlane.state) { synchronized(this) { business(account(email)!!).enabledServices = setOf("PAYMENT_LINKS") } }
        // Business Accounts reloads the wallet and then the business's services.
        assertTrue(Screen.tap("Business Accounts"))
        check("Main wallet")
        Screen.settle(1_000)
        assertTrue(Screen.tap("Send to Bank"))
        check("Send to Bank is restricted or disabled for this terminal.")
        assertTrue(Screen.tap("Business"))
        check("Payment Links")
        assertTrue(Screen.texts().toString(), listOf("Online Store", "Invoices & CRM", "Catalogue POS").none { it in Screen.texts() })
        // Back on Business Accounts no old refusal shows, and the same refusal shows again.
        assertTrue(Screen.tap("Business Accounts"))
        check("Main wallet")
        assertTrue(Screen.texts().toString(), "Send to Bank is restricted or disabled for this terminal." !in Screen.texts())
        assertTrue(Screen.tap("Send to Bank"))
        check("Send to Bank is restricted or disabled for this terminal.")
    }
}
