/*
 * The six service pages, each opened from the Business tab's tiles, doing its main action against
 * the control-plane stand-in and showing the result.
 */
package ng.com.gwabs.merchant.ui

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class ServicePagesTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    /**
     * Shuts the SDK down after each test, since every test signs in anew.
     */
    @After
    fun shutdown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    /**
     * Signs in with the email given and opens the tile on the Business tab. On failure, the
     * message lists the screen's texts.
     */
    private fun open(email: String, tile: String): ComponentActivity {
        val activity = SignedInApp.signIn(email)
        assertTrue(Screen.tap("Business"))
        assertTrue(Screen.texts().toString(), Screen.tap(tile))
        return activity
    }

    /**
     * Inside this class, this member takes precedence over Kotlin's top-level check. It waits for
     * the text and reports the screen's texts on failure.
     */
    private fun check(text: String) = assertTrue(Screen.texts().toString(), Screen.waitFor(text))

    @Test
    fun storeAddsAProduct() {
        open("store@example.com", "Online Store")
        Screen.tap("Add product")
        Screen.type("Title", "Jollof Rice")
        Screen.type("Price", "1500")
        Screen.tap("Save product")
        check("Saved \"Jollof Rice\".")
        check("1 products")
    }

    @Test
    fun paymentLinksCreatesALink() {
        open("links@example.com", "Payment Links")
        Screen.type("Title", "Ankara fabric")
        Screen.type("Amount", "2500")
        Screen.tap("Create link")
        check("created.")
        check("Ankara fabric")
    }

    @Test
    fun invoicesCreatesAnInvoice() {
        open("invoices@example.com", "Invoices & CRM")
        Screen.type("Customer", "Bola Ade")
        Screen.type("Email", "bola@example.com")
        Screen.type("Item", "Catering")
        Screen.type("Amount", "50000")
        Screen.tap("Create invoice")
        check("Invoice INV")
        check("UNPAID")
        check("Bola Ade")
    }

    @Test
    fun catalogueLoadsTheCartIntoPayments() {
        val activity = SignedInApp.signIn("catalogue@example.com")
        val vm = ViewModelProvider(activity)[SaleViewModel::class.java]
        // The product is created directly through the commerce client, with the view model's base
        // URL and token, at 50_000 minor (₦500.00).
        val (base, token) = vm.commerceBaseUrlAndToken()!!
        val made = MerchantCommerceClient.createProduct(base, token, "Zobo drink", "RETAIL", "PHYSICAL", "FIXED", 50_000, 0, 10, null, "")
        assertTrue(made is CommerceApiResult.Ok)
        assertTrue(Screen.tap("Business"))
        assertTrue(Screen.tap("Catalogue POS"))
        check("Zobo drink")
        Screen.tap("Add")
        // Two taps on Add make 2 × 50_000 = 100_000 minor, shown as NGN 1,000.00.
        Screen.tap("Add")
        check("NGN 1,000.00")
        Screen.tap("Charge card")
        Screen.settle()
        assertEquals(MerchantDestination.PAYMENTS, vm.currentDestination)
        // Charging the cart switches to PAYMENTS with the cart total, 100_000, already entered as
        // the amount.
        assertEquals(SaleState.EnterAmount(100_000), vm.state)
    }

    @Test
    fun marketingStudioGeneratesACampaign() {
        val email = "studio@example.com"
        open(email, "Marketing Studio")
        SignedInApp.controlPlane.recordCollection(email, 500_000, "COLL-STUDIO-1")
        Screen.type("Topic", "weekend promo")
        Screen.tap("Generate")
        check("Generated")
        check("Weekend promo at Ada Stores")
    }

    @Test
    fun academyCompletesALesson() {
        open("academy@example.com", "Merchant Academy")
        check("0 of 3 lessons completed")
        // Tapping a lesson's title completes it, raising the count from 0 to 1 of 3.
        Screen.tap("The card fee")
        check("1 of 3 lessons completed")
    }
}
