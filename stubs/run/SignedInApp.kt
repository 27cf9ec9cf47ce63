/*
 * For UI tests: the stand-ins of a run here on one loopback host (control plane, licensing,
 * gateway), the app pointed at them, and MainActivity started and signed in as a new owner through
 * the sign-in page with the mailed code. Call start() from @BeforeClass, then signIn() in a test;
 * activate() keys in a terminal activation code.
 */
package stubs.run

import androidx.activity.ComponentActivity
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.RemoteSignupResult
import ng.com.gwabs.merchant.ui.MainActivity
import org.robolectric.Robolectric
import stubs.controlplane.ControlPlaneStandIn
import stubs.gateway.GatewayStandIn
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer
import stubs.standin.StandInHost
import stubs.switches.CradleTmsStandIn
import stubs.switches.ManagedSwitchStandIn
import stubs.switches.TeasyPartnerStandIn

object SignedInApp {
    val controlPlane = ControlPlaneStandIn().apply { clock = PhoneClock::nowMs }
    val gateway = GatewayStandIn(nowEpochSeconds = { PhoneClock.nowMs() / 1000 }, sandboxTicket = "sandbox-ticket")
    private val licensing = RefusingLicenseServer()
    val host = StandInHost().apply {
        ControlPlaneStandIn.PREFIXES.forEach { mount(it, controlPlane.handler) }
        RefusingLicenseServer.PATHS.forEach { mount(it, licensing.handler) }
        mount("/v1/", gateway.handler)
        // A paid collection settles to the wallet of the business the terminal's merchantId names.
        gateway.onPaid = { merchant, rail, amount, reference -> controlPlane.recordGatewayCollection(merchant, rail, amount, reference) }
        // The card switches the app can be pointed at: the managed one takes the control plane's sessions.
        listOf(ManagedSwitchStandIn(controlPlane::isSessionToken).let { it.prefixes to it.handler }, CradleTmsStandIn().let { it.prefixes to it.handler },
            TeasyPartnerStandIn().let { it.prefixes to it.handler }).forEach { (prefixes, handler) -> prefixes.forEach { mount(it, handler) } }
    }
    private var started = false

    fun start() {
        if (!started) host.start()
        started = true
        // Again on every start: another test class's host may have taken the process's trust since.
        host.trustInThisProcess()
        System.setProperty("gwabs.sandbox.origin", host.origin)
        AndroidKeyStoreProvider.install()
    }

    /** Makes an owner account for [email], starts MainActivity and signs in; the activity. */
    fun signIn(email: String, password: String = "Secret123"): ComponentActivity {
        // A request over a connection the host has already dropped comes back as a network error: try again.
        var tries = 0
        while (tries++ < 3 &&
            MerchantAuthClient.signup(host.origin, "Ada Obi", "Ada Stores", email, "08030000000", password.toCharArray(), null) is RemoteSignupResult.NetworkError
        ) Unit
        tries = 0
        while (tries++ < 3 &&
            MerchantAuthClient.verifySignupEmail(host.origin, email, controlPlane.lastOtp(email).orEmpty()) is RemoteSignupResult.NetworkError
        ) Unit
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Screen.settle(500)
        Screen.type("Email", email)
        Screen.type("Password", password)
        Screen.tap("Sign in")
        // The same for the sign-in request: "No connection" is asked again.
        if (!Screen.waitFor("Code", 30_000) && Screen.texts().any { it.startsWith("No connection") }) Screen.tap("Sign in")
        check(Screen.waitFor("Code", 30_000)) { Screen.texts().toString() }
        Screen.type("Code", controlPlane.lastOtp(email).orEmpty())
        Screen.tap("Verify")
        check(Screen.waitFor("Home", 30_000)) { Screen.texts().toString() }
        // The device-setup sheet that opens over Home takes every touch until it is closed, as a user does.
        if (Screen.waitFor("Device setup", 1_000)) Screen.tap("Continue")
        return activity
    }

    /**
     * Activates the terminal as TID [tid] of merchant [mid]: Terminals & Printers' activation-code keypad takes a
     * code the gateway stand-in issues.
     */
    fun activate(tid: String, mid: String) {
        val code = gateway.issueActivationCode(tid, mid)
        check(Screen.tap("Account") && Screen.tap("Terminals & Printers") && Screen.tap("Activation Code")) { Screen.miss }
        code.forEach { check(Screen.tap(it.toString())) { Screen.miss } }
        check(Screen.tap("Next")) { Screen.miss }
        check(Screen.waitFor("Terminal activated: TID $tid", 30_000)) { Screen.texts().toString() }
    }
}
