/*
 * Quick lock: with a Transaction PIN set, locking shows the unlock page instead of the shell, and
 * the PIN (checked by the stand-in) brings the shell back.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.ViewModelProvider
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.run.Screen
import stubs.run.SignedInApp

/**
 * Runs under Robolectric with MerchantApp as the application, so that SignedInApp.signIn hands
 * back a live Activity of the app whose screen Screen reads and taps.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class QuickLockScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @Test
    fun lockThenUnlockWithThePin() {
        val activity = SignedInApp.signIn("lock@example.com")
        // Gets the view model from the Activity's ViewModelStore, so setting the PIN and locking
        // through it act on the screen being shown.
        val vm = ViewModelProvider(activity)[SaleViewModel::class.java]
        vm.setMerchantTransactionPin("1357", currentPassword = "Secret123")
        // Setting the PIN completes asynchronously. Settling first lets pinConfigured be read
        // after it has finished, and walletError gives the failure text if it did not.
        Screen.settle(1500)
        assertTrue(vm.walletError.toString(), vm.pinConfigured)
        vm.lockSession()
        assertTrue(Screen.texts().toString(), Screen.waitFor("Terminal locked"))
        // A wrong PIN, 2468, is keyed digit by digit, so the refusal is checked before the right
        // PIN is tried.
        Screen.tap("2"); Screen.tap("4"); Screen.tap("6"); Screen.tap("8"); Screen.tap("Unlock")
        assertTrue(Screen.texts().toString(), Screen.waitFor("PIN is not correct"))
        "1357".forEach { Screen.tap(it.toString()) }
        Screen.tap("Unlock")
        Screen.settle(1000)
        assertFalse(vm.quickLockActive)
        assertFalse(Screen.texts().contains("Terminal locked"))
        // This class has no @After, so the SDK is shut down here at the end of the test.
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }
}
