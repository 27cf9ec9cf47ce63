/*
 * Stand-in for the phone's screen and touch on runs here (not a test: surefire only runs it when
 * named, see the README's run command). It starts the stand-ins of stubs/ on 127.0.0.1, points the
 * app at them through the one setting (gwabs.sandbox.origin), starts MerchantApp and MainActivity
 * under Robolectric, then reads steps, one a line, from the file in -Drun.steps (else stdin):
 *   tap TEXT          click the node showing TEXT (not a disabled one)
 *   toggle TEXT       click the switch beside TEXT
 *   type LABEL TEXT   enter TEXT into the field labelled LABEL (one or more words)
 *   (these act on the window on top, a dialog or sheet, as touch does; TEXT #2 is the second node
 *   showing TEXT there; a lazy list is scrolled to TEXT)
 *   back (the back key) | wait MS | screen (print the texts on screen) | shot FILE.png (save a screenshot)
 *   scroll down|up|TEXT   scroll the list a page, or until TEXT shows
 *   minimize [MS]     send the app to the background (for MS milliseconds) and bring it back
 *   voice             print what the text-to-speech engine has said
 *   pick FILE         answer the document picker the app opened with FILE
 *   camera FACE|PHOTO the phone's front camera (CAMERA granted) sees a face that moves, or a photo held still
 * Each intent for another app (share sheet, document picker, browser, settings) is printed after the
 * step: its action, MIME type, the shared file's name and size, or the URL.
 *   account EMAIL PASSWORD   sign up and verify an owner account on the control-plane stand-in
 *   card SCHEME       hold a contactless card (VISA, MASTERCARD, VERVE, AFRIGO) to the phone
 *   printed           print what the printers standing (a USB and a Bluetooth one) have on paper
 *   gps LAT LON       give the phone a fresh GPS fix at LAT, LON
 *   biometric ok|fail answer the biometric prompt on screen with a known finger, or lock it out
 *   display on|off    plug in or take away a customer display (a second, external screen)
 *   activation TID MID  the gateway stand-in issues a one-time activation code for terminal TID of
 *                     merchant MID, keyed in on the activation-code keypad on screen; MID {partner:EMAIL}
 *                     is the business of EMAIL, whose wallet then gets the collections `pay` settles
 *   pay               the customer pays the newest pending QR, request-to-pay or transfer at the gateway
 *   in TEXT, {code:EMAIL} stands for the last e-mail code the stand-in sent to EMAIL, {origin} for the
 *   stand-ins' origin (e.g. a switch's base URL), {operator:EMAIL} and {pin:EMAIL} for the operator code
 *   and PIN last mailed to the invited member EMAIL, {teasy-key:TID} and {teasy-secret:TID} for the
 *   API key and partner secret the Teasy stand-in issues for terminal TID (issued once a run)
 * It prints each step and the texts on screen after it. Each Activity the app starts (the SDK's PIN
 * pad, ...) is started here as the phone would, and is the screen that steps see, tap and print
 * (its views: texts, descriptions, a custom view's drawn keys) until it finishes; then MainActivity
 * is again.
 */
package stubs.run

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.WindowManager
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.ui.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import stubs.controlplane.ControlPlaneStandIn
import stubs.device.BiometricSensor
import stubs.device.ContactlessCard
import stubs.device.CustomerDisplay
import stubs.device.FrontCamera
import stubs.device.GpsFix
import stubs.device.ThermalPrinter
import stubs.device.VoiceEngine
import stubs.gateway.GatewayStandIn
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer
import stubs.standin.StandInHost
import stubs.switches.CradleTmsStandIn
import stubs.switches.ManagedSwitchStandIn
import stubs.switches.TeasyPartnerStandIn

@RunWith(RobolectricTestRunner::class)
@Config(
    application = MerchantApp::class,
    qualifiers = "w411dp-h891dp-xxhdpi",
    shadows = [ContactlessCard.IsoDepShadow::class, ThermalPrinter.UsbShadow::class,
        FrontCamera.SessionShadow::class, FrontCamera.PlanesShadow::class, FrontCamera.ReaderShadow::class],
)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    companion object {
        val controlPlane = ControlPlaneStandIn().apply { clock = PhoneClock::nowMs }
        private val licensing = RefusingLicenseServer()
        private val gateway = GatewayStandIn(nowEpochSeconds = { PhoneClock.nowMs() / 1000 }, sandboxTicket = "sandbox-ticket")
        private val teasy = TeasyPartnerStandIn()
        private val teasyIssued = mutableMapOf<String, TeasyPartnerStandIn.Credentials>()
        val host = StandInHost().apply {
            ControlPlaneStandIn.PREFIXES.forEach { mount(it, controlPlane.handler) }
            RefusingLicenseServer.PATHS.forEach { mount(it, licensing.handler) }
            mount("/v1/", gateway.handler)
            // A paid collection settles to the wallet of the business the terminal's merchantId names.
            gateway.onPaid = { merchant, rail, amount, reference -> controlPlane.recordGatewayCollection(merchant, rail, amount, reference) }
            // The card switches the app can be pointed at: the managed one takes the control plane's sessions.
            listOf(ManagedSwitchStandIn(controlPlane::isSessionToken).let { it.prefixes to it.handler }, CradleTmsStandIn().let { it.prefixes to it.handler },
                teasy.let { it.prefixes to it.handler }).forEach { (prefixes, handler) -> prefixes.forEach { mount(it, handler) } }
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
        val app = RuntimeEnvironment.getApplication()
        ThermalPrinter.usb(app)
        ThermalPrinter.bluetooth(app)
        ContactlessCard.enableNfc(app)
        BiometricSensor.enroll(app)
        // A phone's display draws frames as its clock runs; Robolectric's unpaused Choreographer moves the clock a
        // frame ahead for each one, so a spinner (the sale's "Tap a card") ran the clock to the SDK's 60 s tap timeout at once.
        ShadowChoreographer.setPaused(true)
        // Granted at install on a phone (a normal permission the manifest asks for); the SDK's PIN pad needs it.
        shadowOf(app).grantPermissions(android.Manifest.permission.HIDE_OVERLAY_WINDOWS)
        // The phone's stored Cradle TMS address (shown read-only on the activation page) is the stand-in's.
        MerchantPreferences(app).cradleBaseUrl = host.origin
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val steps = System.getProperty("run.steps")?.let { File(it).readLines() }
            ?: generateSequence { readLine() }.toList()
        Screen.settle(500)
        for (line in steps.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            println("> $line")
            val verb = line.substringBefore(' ')
            val rest = line.substringAfter(' ', "")
            when (verb) {
                "tap" -> if (!(top?.let { Screen.tapView(it.get().window.decorView, rest) } ?: false) && !Screen.tap(rest)) println("  ${Screen.miss}")
                "type" -> {
                    // The label is the longest run of leading words that names a field; the rest is the text.
                    val words = rest.split(' ')
                    val typed = (words.size - 1 downTo 1).any { n ->
                        val text = Regex("\\{(code|operator|pin|teasy-key|teasy-secret):([^}]+)}").replace(words.drop(n).joinToString(" ").replace("{origin}", host.origin)) { fill(it.groupValues[1], it.groupValues[2]) }
                        Screen.type(words.take(n).joinToString(" "), text)
                    }
                    if (!typed) println("  no field labelled \"${words.first()}\"")
                }
                "toggle" -> if (!Screen.toggle(rest)) println("  ${Screen.miss}")
                "back" -> Screen.back()
                "scroll" -> if (!Screen.scroll(rest)) println("  nothing to scroll, or no \"$rest\"")
                "minimize" -> {
                    val shown = listOfNotNull(top, controller)
                    shown.forEach { it.pause().stop() }
                    // The phone's clock moves on MS while the app is away (the main looper runs what falls due).
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(rest.toLongOrNull() ?: 0))
                    shown.reversed().forEach { it.restart().start().resume() }
                }
                "voice" -> println("  said: ${VoiceEngine.spoken()}")
                "pick" -> picker?.let {
                    // The picker answers with the file (the app reads it through its content resolver).
                    shadowOf(top?.get() ?: activity).receiveResult(it, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(rest).absoluteFile)))
                    picker = null
                } ?: println("  no document picker open")
                "camera" -> FrontCamera.Scene.entries.firstOrNull { it.name == rest.uppercase() }
                    ?.let { FrontCamera.install(app); FrontCamera.scene = it } ?: println("  camera FACE or camera PHOTO")
                "wait" -> Screen.settle(rest.toLong())
                "screen" -> Unit
                "shot" -> shot(File(rest))
                "card" -> if (ContactlessCard.present(activity, rest) == null) println("  no reader waiting for a card")
                "printed" -> println(ThermalPrinter.printed())
                "gps" -> rest.split(' ').let { GpsFix.fix(app, it[0].toDouble(), it[1].toDouble()) }
                "biometric" -> if (!BiometricSensor.answer(rest == "ok")) println("  no biometric prompt showing")
                "display" -> if (rest == "on") CustomerDisplay.plug() else CustomerDisplay.unplug()
                "pay" -> gateway.newestPending()?.let { gateway.markPaid(it); println("  the customer paid $it") } ?: println("  no pending QR, request-to-pay or transfer")
                "account" -> account(rest.substringBefore(' '), rest.substringAfter(' '))
                "activation" -> Regex("\\{(partner):([^}]+)}").replace(rest) { fill(it.groupValues[1], it.groupValues[2]) }.split(' ').let { gateway.issueActivationCode(it[0], it[1]) }.also { println("  code $it") }
                    .forEach { if (!Screen.tap(it.toString())) println("  no key \"$it\"") }
                else -> println("unknown step: $verb")
            }
            Screen.settle(300)
            startedActivities()
            // The text-to-speech engine the app made, if new, is ready, as the system's binds.
            if (VoiceEngine.bind()) Screen.settle(100)
            println((top?.let { Screen.viewTexts(it.get().window.decorView) } ?: Screen.texts()).joinToString(" | ", prefix = "  screen: "))
        }
    }

    /** The Activity the app started last that has not finished (the screen on top), if any. */
    private var top: ActivityController<out Activity>? = null

    /** Starts each Activity the app has asked for (of its own classes), as the phone would; ends a finished top one. */
    @Suppress("UNCHECKED_CAST")
    private fun startedActivities() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            top?.takeIf { it.get().isFinishing || it.get().isDestroyed }?.let {
                if (!it.get().isDestroyed) it.pause().stop().destroy()
                println("  ${it.get().javaClass.simpleName} finished")
                top = null
                Screen.settle(300)
            }
            val intent: Intent = shadowOf(app).nextStartedActivity ?: break
            val cls = intent.component?.className?.let { runCatching { Class.forName(it) }.getOrNull() }
                ?.takeIf { Activity::class.java.isAssignableFrom(it) } as Class<out Activity>?
            if (cls == null) { println("  another app is asked for: ${handed(intent)}"); picker = intent.takeIf { it.action == Intent.ACTION_GET_CONTENT || it.action == Intent.ACTION_OPEN_DOCUMENT }; continue }
            top?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
            top = Robolectric.buildActivity(cls, intent).setup()
            println("  started ${cls.simpleName}")
            // A camera preview (TextureView) gets its surface, as the compositor gives it on the phone.
            FrontCamera.showPreview(top!!.get())
            Screen.settle(300)
        }
    }

    private fun fill(kind: String, arg: String): String = when (kind) {
        "code" -> controlPlane.lastOtp(arg).orEmpty()
        "operator" -> controlPlane.lastOperatorLogin(arg)?.first.orEmpty()
        "pin" -> controlPlane.lastOperatorLogin(arg)?.second.orEmpty()
        "partner" -> controlPlane.partnerId(arg).orEmpty()
        else -> teasyIssued.getOrPut(arg) { teasy.issueCredentials(arg) }.let { if (kind == "teasy-key") it.apiKey else it.partnerSecret }
    }

    /** The document picker the app opened last and that has not answered. */
    private var picker: Intent? = null

    /** What another app would be handed by [intent]: its action, MIME type, a shared file's name and size, a URL or text. */
    private fun handed(intent: Intent): String {
        val inner = intent.takeIf { it.action == Intent.ACTION_CHOOSER }?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java) ?: intent
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        val file = (inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: inner.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri)?.let { uri ->
            val name = runCatching { resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { c -> c.takeIf { it.moveToFirst() }?.getString(0) } }.getOrNull() ?: uri.lastPathSegment
            val size = runCatching { resolver.openInputStream(uri)?.use { it.readBytes().size } }.getOrNull()
            "file $name (${size ?: "?"} bytes)"
        }
        return listOfNotNull(
            inner.action, inner.type, file, inner.data?.let { "URL $it" }, inner.getStringExtra(Intent.EXTRA_TEXT)?.let { "text \"$it\"" },
            intent.takeIf { it !== inner }?.getCharSequenceExtra(Intent.EXTRA_TITLE)?.let { "in a share sheet \"$it\"" },
        ).joinToString(", ")
    }

    private fun account(email: String, password: String) {
        MerchantAuthClient.signup(host.origin, "Run Owner", "Run Stores", email, "08030000000", password.toCharArray(), null)
        MerchantAuthClient.verifySignupEmail(host.origin, email, controlPlane.lastOtp(email).orEmpty())
    }

    /** The windows shown, each where it stands, over a dim where it asks for one. */
    private fun shot(file: File) {
        val windows = Screen.windows()
        val bitmap = Bitmap.createBitmap(windows.first().width, windows.first().height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        for (view in windows) {
            val params = view.layoutParams as? WindowManager.LayoutParams
            if (params != null && params.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        file.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  saved ${file.absolutePath} (${bitmap.width}x${bitmap.height})")
    }
}
