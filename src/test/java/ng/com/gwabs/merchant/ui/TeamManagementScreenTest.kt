/*
 * Team & staff access, opened from the drawer: an operator added on this device is listed and can
 * be switched off, and signs in on the operator sign-in page with its PIN; an invited member signs
 * in with the mailed operator code and PIN, sets its password by a mailed code (Change Password &
 * 2FA in App Preferences) and signs in with it.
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
        // No role is chosen, and both the banner and the list show the operator as CASHIER.
        Screen.type("PIN", "482619")
        Screen.tap("Add operator")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Added cashier Musa Bello."))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Musa Bello · CASHIER"))
        Screen.tap("Deactivate")
        // Deactivating keeps the operator listed, now marked INACTIVE.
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
        // Signing out leads to the sign-in page, which offers Operator sign-in.
        assertTrue(Screen.tap("Sign out"))
        assertTrue(Screen.texts().toString(), Screen.tap("Operator sign-in"))
        // The operator added on this device is picked by name, then authenticated with its PIN.
        assertTrue(Screen.texts().toString(), Screen.tap("Musa Bello"))
        Screen.type("PIN", "482619")
        Screen.tap("Sign in")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Home"))
        // A Device setup prompt may appear within a second of sign-in. It is dismissed only if
        // shown.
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
        // The invite is sent by full name and email, and the page then shows an operator code.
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
        if (Screen.waitFor("Device setup", 1_000)) Screen.tap("Continue")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("App Preferences"))
        assertTrue(Screen.tap("Change Password & 2FA"))
        Screen.type("New password", "Musa2026pw")
        assertTrue(Screen.tap("Save"))
        // Saving a password directly is refused while signed in with an operator PIN, so the
        // email-code path is used next.
        assertTrue(Screen.texts().toString(), Screen.waitFor("when signed in with an operator PIN."))
        assertTrue(Screen.tap("Set / Reset via Email Code"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("a 6-digit setup code has been emailed"))
        Screen.type("Code", SignedInApp.controlPlane.lastOtp("musa@example.com").orEmpty())
        assertTrue(Screen.tap("Save"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Password saved for musa@example.com."))
        Screen.tap("Close")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.tap("Sign out"))
        // After signing out, the member signs in with email and the new password, and is listed as
        // a CASHIER.
        Screen.type("Email", "musa@example.com")
        Screen.type("Password", "Musa2026pw")
        Screen.tap("Sign in")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Musa Bello · CASHIER", 30_000))
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }
}
