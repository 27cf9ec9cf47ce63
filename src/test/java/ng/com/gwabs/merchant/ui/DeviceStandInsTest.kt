/*
 * The jobs that need a device, run from the start against the device stand-ins of stubs/device
 * (the GPS fix on Terminal Diagnostics' geofence card is in BusinessHubScreensTest): a plugged
 * customer display is attached and shown as a dual screen on Terminals & Printers; the facial liveness check of
 * Business Profile & KYC passes with a moving face before the front camera, while a photo held still
 * completes no challenge step and so cannot be verified.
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
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import ng.com.gwabs.merchant.liveness.GwabsLivenessActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.device.CustomerDisplay
import stubs.device.FrontCamera
import stubs.device.VoiceEngine
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(
    application = MerchantApp::class,
    qualifiers = "w411dp-h891dp-xxhdpi",
    shadows = [FrontCamera.SessionShadow::class, FrontCamera.PlanesShadow::class, FrontCamera.ReaderShadow::class],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceStandInsTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()
    }

    @After
    fun shutdown() {
        CustomerDisplay.unplug()
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    private fun check(text: String) = assertTrue("$text not in ${Screen.texts()}", Screen.waitFor(text))

    @Test
    fun customerDisplayIsAttached() {
        SignedInApp.signIn("device.display@example.com")
        CustomerDisplay.plug()
        Screen.tap("Account")
        check("Terminals & Printers")
        Screen.tap("Terminals & Printers")
        check("Printer & Display")
        Screen.tap("Printer & Display")
        check("DUAL SCREEN")
    }

    @Test
    fun livenessPassesWithAMovingFace() {
        val camera = openLivenessCheck("device.face@example.com", FrontCamera.Scene.FACE)
        assertTrue(viewTexts(camera).toString(), waitForView(camera, "Verify Face & Complete"))
        assertTrue(VoiceEngine.spoken().toString(), VoiceEngine.spoken().isNotEmpty())
        clickView(camera, "Verify Face & Complete")
        assertTrue(viewTexts(camera).toString(), waitForView(camera, "Confirm & Submit"))
        clickView(camera, "Confirm & Submit")
        assertTrue(camera.isFinishing)
        // The proof of the session the button opened is submitted; the control-plane stand-in passes it.
        check("PASSED")
    }

    @Test
    fun livenessFailsItsChallengeWithAPhoto() {
        val camera = openLivenessCheck("device.photo@example.com", FrontCamera.Scene.PHOTO)
        Screen.settle(2_000)
        // A photo completes no step, and the button verifies nothing until every step is done.
        clickView(camera, "Step 1/3: In Progress…")
        Screen.settle(2_000)
        assertTrue(viewTexts(camera).toString(), viewTexts(camera).contains("Step 1 of 3"))
        assertFalse(viewTexts(camera).toString(), viewTexts(camera).any { it.startsWith("Static image detected") })
        clickView(camera, "Cancel")
        check("Cancelled by user")
    }

    /** Signs in, opens Business Profile & KYC and starts the liveness check; its camera activity, running. */
    private fun openLivenessCheck(email: String, scene: FrontCamera.Scene): Activity {
        val main = SignedInApp.signIn(email)
        FrontCamera.install(main)
        FrontCamera.scene = scene
        Screen.tap("Account")
        check("Business Profile & KYC")
        Screen.tap("Business Profile & KYC")
        check("KYC & Liveness")
        Screen.tap("KYC & Liveness")
        check("Start Facial Liveness Check")
        Screen.tap("Start Facial Liveness Check")
        Screen.settle(1_000)
        val intent = shadowOf(main).nextStartedActivity
        assertTrue("no liveness activity started", intent?.component?.className == GwabsLivenessActivity::class.java.name)
        val camera = Robolectric.buildActivity(GwabsLivenessActivity::class.java, intent).setup().get()
        FrontCamera.showPreview(camera)
        VoiceEngine.bind()
        return camera
    }

    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
    private fun viewTexts(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    private fun waitForView(a: Activity, text: String): Boolean {
        repeat(60) { if (viewTexts(a).any { it.contains(text) }) return true; Screen.settle(250) }
        return false
    }
    private fun clickView(a: Activity, text: String) {
        views(a.window.decorView).filterIsInstance<TextView>().first { it.isShown && it.text.toString() == text }.performClick()
        Screen.settle(1_000)
    }
}
