/*
 * Manage Services, Disputes & Support and Terminal Diagnostics, each opened from the app's own
 * navigation after signing in, against the stand-ins: a business service switched on is saved on
 * the control plane; a support ticket raised is listed; the gateway check shows its outcome and a
 * GPS fix from the device stand-in reaches the geofence card.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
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

    /**
     * Runs Compose's measure and layout, as a frame on a phone would. Compose asks for them with
     * View.invalidate() and does them while drawing; Robolectric draws no window, so a LazyColumn
     * that replaces a screen stays unmeasured (0x0) and composes no item.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut(activity: Activity) {
        roots(activity.window.decorView).forEach { it.measureAndLayoutForTest() }
        Screen.settle()
    }

    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** The semantics nodes of [activity]'s window, in tree order. */
    private fun nodes(activity: Activity): List<SemanticsNode> {
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        return roots(activity.window.decorView).flatMap { all(it.semanticsOwner.rootSemanticsNode) }
    }

    @Test
    fun manageServicesSavesASwitchedOnService() {
        val email = "services@example.com"
        val activity = open(email, "Business", "Manage Services")
        check("Invoices")
        // The switch is the first toggleable node after the service's name.
        val all = nodes(activity)
        val name = all.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == "Invoices" } }
        all.drop(name).first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            .config[SemanticsActions.OnClick].action!!()
        Screen.settle()
        assertTrue(Screen.tap("Save Business Services"))
        check("Business services updated cleanly.")
        val saved = with(SignedInApp.controlPlane.state) { synchronized(this) { business(account(email)!!).enabledServices } }
        assertTrue(saved.toString(), "INVOICING" in saved)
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
        layOut(activity)
        assertTrue(Screen.texts().toString(), Screen.tap("Check Gateway"))
        // Here the SDK's device check blocks this host (Device Trusted: No), so the echo ends before the gateway.
        check("Device security checks prevented this operation.")
        check("Fine GPS permission required")
        GpsFix.fix(activity, 6.524379, 3.379206)
        assertTrue(Screen.tap("Refresh GPS Fix"))
        check("6.524379, 3.379206 (±8m)")
        check("GPS fix captured (6.524379, 3.379206 · ±8m)")
    }
}
