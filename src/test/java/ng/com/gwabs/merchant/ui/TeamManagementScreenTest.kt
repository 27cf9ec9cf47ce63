/*
 * Team & staff access, opened from the drawer: an operator added on this device is listed and can
 * be switched off, and signs in on the operator sign-in page with its PIN.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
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
class TeamManagementScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @Test
    fun addsAnOperatorAndSwitchesItOff() {
        SignedInApp.signIn("team@example.com")
        assertTrue(Screen.tap("Team & Staff Access"))
        Screen.type("Name", "Musa Bello")
        Screen.type("PIN", "482619")
        Screen.tap("Add operator")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Added cashier Musa Bello."))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Musa Bello · CASHIER"))
        Screen.tap("Deactivate")
        assertTrue(Screen.texts().toString(), Screen.waitFor("INACTIVE"))
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    @Test
    fun anOperatorOfThisDeviceSignsInWithItsPin() {
        SignedInApp.signIn("operator@example.com")
        assertTrue(Screen.tap("Team & Staff Access"))
        Screen.type("Name", "Musa Bello")
        Screen.type("PIN", "482619")
        Screen.tap("Add operator")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Added cashier Musa Bello."))
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Sign out"))
        assertTrue(Screen.texts().toString(), Screen.tap("Operator sign-in"))
        assertTrue(Screen.texts().toString(), Screen.tap("Musa Bello"))
        Screen.type("PIN", "482619")
        Screen.tap("Sign in")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Home"))
        if (Screen.waitFor("Device setup", 1_000)) Screen.tap("Continue")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Musa Bello"))
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    @Test
    fun anInvitedMemberSignsInWithTheMailedOperatorCode() {
        SignedInApp.signIn("invite@example.com")
        assertTrue(Screen.tap("Team & Staff Access"))
        Screen.type("Full name", "Musa Bello")
        Screen.type("Email", "musa@example.com")
        assertTrue(Screen.tap("Send Invite"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Operator code"))
        val (code, pin) = SignedInApp.controlPlane.lastOperatorLogin("musa@example.com")!!
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Sign out"))
        assertTrue(Screen.texts().toString(), Screen.tap("Operator sign-in"))
        Screen.type("Operator", code)
        Screen.type("PIN", pin)
        Screen.tap("Sign in")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Home", 30_000))
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }
}
