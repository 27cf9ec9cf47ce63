/*
 * HOME, opened after sign-in: a collection recorded at the control-plane stand-in shows in the
 * notifications inbox, and marking it read is stored there and shown on the screen.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.Assert.assertFalse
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
class HomeScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    /**
     * Runs after each test, pass or fail, so the SDKs started by sign-in do not carry into the
     * next test.
     */
    @After
    fun shutdown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    @Test
    fun inboxShowsARecordedCollectionAndMarksItRead() {
        val email = "home.inbox@example.com"
        SignedInApp.signIn(email)
        SignedInApp.controlPlane.recordCollection(email, 250_000, "REF-HOME-1")
        assertTrue(Screen.tap("Home"))
        assertTrue(Screen.waitFor("Merchant Dashboard"))

        assertTrue(Screen.tap("Open inbox"))
        assertTrue(Screen.texts().toString(), Screen.waitFor("Payment received"))
        // Only the start of the message is matched, so any text after the amount does not affect
        // the check.
        assertTrue(Screen.texts().toString(), Screen.texts().any { it.startsWith("Card collection of NGN 2,500.00 approved") })
        assertTrue(Screen.tap("Mark read"))
        // Gives the mark-read round trip a second before the screen texts are read once.
        Screen.settle(1_000)
        val texts = Screen.texts()
        assertTrue(texts.toString(), "Read" in texts)
        // The missing "Mark read" shows the button was replaced by the "Read" state rather than a
        // label being added beside it.
        assertFalse(texts.toString(), "Mark read" in texts)
    }
}
