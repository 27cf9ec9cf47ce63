/*
 * App preferences, opened from the Account tab: switching to the dark theme applies it.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.ViewModelProvider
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

/**
 * Runs under Robolectric with MerchantApp as the application, so the app's own start-up runs
 * before the test body.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class AppPreferencesScreenTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @Test
    fun darkThemeIsApplied() {
        val activity = SignedInApp.signIn("prefs@example.com")
        assertTrue(Screen.tap("Account"))
        assertTrue(Screen.texts().toString(), Screen.tap("App Preferences"))
        // Light is chosen first so that the later dark-theme message can only come from the second
        // tap, whatever theme was showing before.
        Screen.tap("Light")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Light theme applied"))
        Screen.tap("Dark")
        assertTrue(Screen.texts().toString(), Screen.waitFor("Dark theme applied"))
        // Checks that the choice reached the activity's SaleViewModel, not just the message on the
        // screen.
        assertTrue(ViewModelProvider(activity)[SaleViewModel::class.java].darkThemeEnabled)
        // Both SDK entry points are shut down so the next test's sign-in starts them afresh.
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }
}
