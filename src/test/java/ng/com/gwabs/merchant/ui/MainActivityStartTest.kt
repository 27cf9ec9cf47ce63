/*
 * The app's start: MerchantApp and MainActivity under Robolectric, the licence stand-in on
 * loopback. The first screen is the sign-in gate, with the app's start-up done.
 */
package ng.com.gwabs.merchant.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.AfterClass
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer
import stubs.standin.StandInHost

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class MainActivityStartTest {

    companion object {
        private val licensing = RefusingLicenseServer()
        private val host = StandInHost()

        @BeforeClass @JvmStatic
        fun standIns() {
            // Mounts the refusing licence handler on each of its paths on the loopback host.
            RefusingLicenseServer.PATHS.forEach { host.mount(it, licensing.handler) }
            // The host is started here, before its origin is published on the next line.
            host.start().trustInThisProcess()
            // Set before any test builds the activity, so start-up sees the loopback origin.
            System.setProperty("gwabs.sandbox.origin", host.origin)
            AndroidKeyStoreProvider.install()
        }

        @AfterClass @JvmStatic
        fun stop() {
            // Clearing the property and stopping the host keeps them from leaking into later test
            // classes in the same JVM.
            System.clearProperty("gwabs.sandbox.origin")
            host.stop()
        }
    }

    @Test
    fun startShowsTheSignInGateAfterTheAppHasStarted() {
        // setup() drives the activity through create, start and resume.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs all posted main-looper work, so start-up and the first composition finish before
        // anything is checked.
        shadowOf(Looper.getMainLooper()).idle()

        val app = RuntimeEnvironment.getApplication() as MerchantApp
        // A null failure means the app's SDK start-up recorded no error.
        assertNull(app.sdkInitFailure)
        assertTrue(SoftPos.status().initialized && SoftPosEngine.status().initialized)
        // The texts of every Compose root under the decor view are gathered into one flat list.
        val texts = composeRoots(activity.window.decorView).flatMap { texts(it.semanticsOwner.rootSemanticsNode) }
        assertTrue(texts.toString(), texts.containsAll(listOf("Email", "Password", "Sign in", "Create an account")))
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    /**
     * Depth-first walk of the view tree; a Compose root is returned as it is, without descending
     * into it.
     */
    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Each node contributes its own Text entries first, then its children's in order; a node with
     * no Text adds nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap { texts(it) }
}
