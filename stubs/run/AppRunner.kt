/*
 * Stand-in for the phone's screen and touch on runs here (not a test: surefire only runs it when
 * named, see the README's run command). It starts the stand-ins of stubs/ on 127.0.0.1, points the
 * app at them through the one setting (gwabs.sandbox.origin), starts MerchantApp and MainActivity
 * under Robolectric, then reads steps, one a line, from the file in -Drun.steps (else stdin):
 *   tap TEXT          click the node showing TEXT
 *   type LABEL TEXT   enter TEXT into the field labelled LABEL
 *   back | wait MS | screen (print the texts on screen) | shot FILE.png (save a screenshot)
 *   account EMAIL PASSWORD   sign up and verify an owner account on the control-plane stand-in
 *   in TEXT, {code:EMAIL} stands for the last e-mail code the stand-in sent to EMAIL
 * It prints each step and the texts on screen after it.
 */
package stubs.run

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.controlplane.ControlPlaneStandIn
import stubs.gateway.GatewayStandIn
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer
import stubs.standin.StandInHost

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class, qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    companion object {
        val controlPlane = ControlPlaneStandIn()
        private val licensing = RefusingLicenseServer()
        private val gateway = GatewayStandIn()
        val host = StandInHost().apply {
            ControlPlaneStandIn.PREFIXES.forEach { mount(it, controlPlane.handler) }
            RefusingLicenseServer.PATHS.forEach { mount(it, licensing.handler) }
            mount("/v1/", gateway.handler)
        }

        @org.junit.BeforeClass @JvmStatic
        fun standIns() {
            host.start().trustInThisProcess()
            System.setProperty("gwabs.sandbox.origin", host.origin)
            AndroidKeyStoreProvider.install()
        }
    }

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val steps = System.getProperty("run.steps")?.let { File(it).readLines() }
            ?: generateSequence { readLine() }.toList()
        settle(500)
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (verb) {
                "tap" -> tap(rest)
                "type" -> type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "back" -> activity.onBackPressedDispatcher.onBackPressed()
                "wait" -> settle(rest.toLong())
                "screen" -> Unit
                "shot" -> shot(activity.window.decorView, File(rest))
                "account" -> account(rest.substringBefore(' '), rest.substringAfter(' '))
                else -> println("unknown step: $verb")
            }
            settle(300)
            println(screenTexts().joinToString(" | ", prefix = "  screen: "))
        }
    }

    /** Lets the main looper and the app's background work run for about [ms] milliseconds. */
    private fun settle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(): List<SemanticsNode> = windowViews().flatMap { composeRoots(it) }
        .map { it.semanticsOwner.rootSemanticsNode }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        return (field.get(instance) as List<View>).toList()
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun SemanticsNode.all(): List<SemanticsNode> = listOf(this) + children.flatMap { it.all() }

    private fun SemanticsNode.texts(): List<String> =
        (config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty())

    private fun screenTexts(): List<String> = roots().flatMap { root -> root.all().flatMap { it.texts() } }
        .filter { it.isNotBlank() }

    private fun tap(text: String) {
        val node = roots().flatMap { it.all() }.filter { n -> n.texts().any { it.trim() == text.trim() } }
            .firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null } }
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
        if (action == null) println("  no clickable node shows \"$text\"") else action()
    }

    private fun account(email: String, password: String) {
        MerchantAuthClient.signup(host.origin, "Run Owner", "Run Stores", email, "08030000000", password.toCharArray(), null)
        MerchantAuthClient.verifySignupEmail(host.origin, email, controlPlane.lastOtp(email).orEmpty())
    }

    private fun type(label: String, typed: String) {
        val text = Regex("\\{code:([^}]+)}").replace(typed) { controlPlane.lastOtp(it.groupValues[1]).orEmpty() }
        val field = roots().flatMap { it.all() }.firstOrNull { n ->
            n.config.getOrNull(SemanticsActions.SetText) != null &&
                n.texts().any { it.trim().equals(label.trim(), ignoreCase = true) }
        }
        val action = field?.config?.getOrNull(SemanticsActions.SetText)?.action
        if (action == null) println("  no field labelled \"$label\"") else action(AnnotatedString(text))
    }

    private fun shot(view: View, file: File) {
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
