/*
 * The SoftPos facade in SANDBOX against the gateway stand-in, under Robolectric: initialize,
 * status and shutdown; activation with a stand-in code and a parameter sync; the partner JSON refusing
 * a card number in the order text; the app's card tap through the Java facade, approved at the gateway; every gateway entry point failing closed once a
 * hooking library is mapped into the process (the native RASP library's bit); activation telling a refused
 * code from an unreachable gateway; and a sync refused once the gateway holds another device key
 * for the terminal.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Activity
import java.net.URI
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.time.LocalDate
import java.util.UUID
import ng.com.gwabs.softpos.sdk.SoftPosRig.MERCHANT
import ng.com.gwabs.softpos.sdk.SoftPosRig.TENANT
import ng.com.gwabs.softpos.sdk.SoftPosRig.TERMINAL
import ng.com.gwabs.softpos.sdk.SoftPosRig.activate
import ng.com.gwabs.softpos.sdk.SoftPosRig.app
import ng.com.gwabs.softpos.sdk.SoftPosRig.await
import ng.com.gwabs.softpos.sdk.SoftPosRig.standIn
import ng.com.gwabs.softpos.sdk.internal.gateway.ActivationApi
import ng.com.gwabs.softpos.security.DeviceIdentity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.device.ContactlessCard

/**
 * The IsoDep shadow lets ContactlessCard present a simulated card to the NFC reader in the
 * card-tap test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ContactlessCard.IsoDepShadow::class])
class SoftPosFacadeTest {

    @Before
    fun start() = SoftPosRig.start()

    @After
    fun stop() = SoftPosRig.stop()

    @Test
    fun initializeReportsAnUnactivatedTerminalAndShutdownClosesTheSession() {
        SoftPosRig.initialize()
        val open = SoftPos.status()
        // Freshly initialized: running and trusted, but not activated.
        assertEquals(listOf(true, false, true), listOf(open.initialized, open.activated, open.deviceTrusted))
        // Before activation SANDBOX runs on its default parameters.
        assertEquals("SBX00001" to "sandbox-0", open.terminalId to open.parametersVersion)
        assertNotNull(open.devicePublicKeyDer)

        // await turns the shutdown callback into a return value, and shutdown must report true.
        assertTrue(await<Boolean> { done -> SoftPos.shutdown { done(it) } })

        val closed = SoftPos.status()
        assertEquals(listOf(false, false), listOf(closed.initialized, closed.activated))
        // After shutdown the status holds no parameters version at all, not even the sandbox
        // default.
        assertEquals(null, closed.parametersVersion)
        // Activation after shutdown gives NOT_AVAILABLE rather than a gateway error.
        assertEquals(ActivationError.NOT_AVAILABLE, activate())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A transaction on a closed session throws instead of reporting through the listener, so
        // NoTxnListener never hears anything.
        assertThrows(IllegalStateException::class.java) {
            SoftPos.startTransaction(activity, TxnRequest(1_000, "late"), NoTxnListener)
        }
        // A used sandbox DUKPT key stays spent for the process.
        assertThrows(IllegalStateException::class.java) { SoftPos.initialize(app, SoftPosRig.config) }
    }

    @Test
    fun activationInstallsTheGatewaysSignedParametersAndSyncReplacesThem() {
        SoftPosRig.initialize()

        // activate returns either TerminalInfo or an ActivationError, which is why later calls
        // compare or cast its result.
        val info = activate()

        assertEquals(TerminalInfo(TENANT, MERCHANT, TERMINAL, "si-${SoftPosRig.now}", false), info)
        val status = SoftPos.status()
        assertEquals(listOf(true, TERMINAL, MERCHANT), listOf(status.activated, status.terminalId, status.merchantId))
        // The installed profiles are four, compared as aid/kernel/CVM limit in exactly this order.
        assertEquals(
            listOf(
                "A0000000031010/VISA/1500000", "A0000000041010/MASTERCARD/1500000", "A0000003710001/VERVE/1500000",
                "A0000008910001/AFRIGO/1500000",
            ),
            status.aidProfiles.map { "${it.aid}/${it.kernel}/${it.cvmLimitMinor}" },
        )
        // The CAPK version uses a date instead: now is in seconds, so now / 86_400 is the epoch
        // day, for example 172_800 gives day 2, which is 1970-01-03.
        assertEquals("si-" + LocalDate.ofEpochDay(SoftPosRig.now / 86_400), status.capkVersion)
        // An activated terminal is not activated again without a reset.
        assertEquals(ActivationError.NOT_AVAILABLE, activate())

        // Moving the clock on by 60 s gives the sync a new version string, so it reports updated =
        // true.
        SoftPosRig.now += 60
        val synced = sync()

        // The sync keeps every field of the activation result except the parameters version.
        assertEquals((info as TerminalInfo).copy(parametersVersion = "si-${SoftPosRig.now}") to true, synced)
        assertEquals("si-${SoftPosRig.now}", SoftPos.status().parametersVersion)
    }

    @Test
    fun partnerJsonRefusesACardNumberInTheOrderText() {
        // Digits such as 12 in the order text are not taken for a card number.
        val order = TxnRequest(150_000, "order-2", orderDescription = "Cake for 12 guests")
        assertTrue(SoftPosJava.requestToJson(order).contains("Cake for 12 guests"))
        // A card number followed by further digits, such as a year, is still a card number.
        assertThrows(IllegalArgumentException::class.java) {
            // The refusal is an exception from requestToJson, so the caller gets no JSON for this
            // order at all.
            SoftPosJava.requestToJson(order.copy(orderDescription = "Card 4111 1111 1111 1111 2027"))
        }
    }

    @Test
    fun cardTapThroughTheJavaFacadeIsApproved() {
        SoftPosRig.initialize()
        activate()
        // NFC is enabled on the activity before the transaction starts, so the later tap can reach
        // the reader.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get().also(ContactlessCard::enableNfc)
        val progress = mutableListOf<String>()

        var outcome: FlatTxnResult? = null
        // SoftPosJava reports through flat string events and a FlatTxnResult, and both are
        // collected for the checks below.
        SoftPosJava.startTransaction(activity, 150_000, "order-1", object : FlatTxnListener {
            override fun onProgress(event: String) {
                progress += event
            }

            override fun onResult(result: FlatTxnResult) {
                outcome = result
            }
        })
        // until repeats the block until it yields a result; here it presents a simulated Visa card
        // to the waiting reader.
        SoftPosRig.until { ContactlessCard.present(activity, "VISA") }

        val json = SoftPosJava.resultToJson(SoftPosRig.until { outcome })
        // startsWith fixes both the field order and the values of status and reference, and the
        // full JSON is the failure message.
        assertTrue(json, json.startsWith("""{"status":"APPROVED","reference":"order-1","""))
        assertTrue(progress.toString(), progress.isNotEmpty())
        assertTrue(SoftPosJava.status().deviceTrusted)
    }

    @Test
    fun everyGatewayEntryPointFailsClosedWhileAHookingLibraryIsMapped() {
        SoftPosRig.initialize()
        activate()
        // A Frida gadget mapped into the process: the native library's hooking bit makes the device untrusted.
        val gadget = Files.createTempFile("frida-gadget", ".so").toFile().apply { writeBytes(ByteArray(4096)); deleteOnExit() }
        // The read-only mapping outlives the closed channel, so the file stays mapped in the
        // process for the rest of the test.
        val mapped = FileChannel.open(gadget.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
        // The card transaction starts while the file is mapped and after activation succeeded, so
        // its refusal reflects the trust check.
        val card = SoftPosRig.await<TxnResult> { done ->
            SoftPos.startTransaction(Robolectric.buildActivity(Activity::class.java).setup().get(), TxnRequest(1_000, "card-1"), object : TxnListener {
                override fun onEvent(event: TxnEvent) = Unit
                override fun onResult(result: TxnResult) = done(result)
            })
        }

        val qr = await<TxnResult> { done ->
            SoftPos.requestPayment(TxnRequest(2_500, "qr-1"), object : QrTxnListener {
                override fun onEvent(event: QrTxnEvent) = Unit
                override fun onResult(result: TxnResult) = done(result)
            })
        }
        val rtp = await<TxnResult> { done ->
            SoftPos.requestToPay(TxnRequest(9_900, "rtp-1"), "08031234567".toCharArray(), object : RtpTxnListener {
                override fun onEvent(event: RtpTxnEvent) = Unit
                override fun onResult(result: TxnResult) = done(result)
            })
        }
        val transfer = await<TransferIntentResult> { done ->
            SoftPos.startTransferPayment(TxnRequest(250_000, "trf-1"), TransferIntentListener(done))
        }
        // The type is await<Any> because diagnostics answer with either an echo or an ErrorCode,
        // and the expected value here is the ErrorCode.
        val echo = await<Any> { done ->
            SoftPos.checkDiagnostics(object : DiagnosticsEchoListener {
                override fun onDiagnostics(echo: DiagnosticsEcho) = done(echo)
                override fun onDiagnosticsFailed(error: ErrorCode) = done(error)
            })
        }
        // Void and status lookup share one random request ID that no transaction ever used.
        val requestId = UUID.randomUUID().toString()
        val void = await<VoidOutcome> { done ->
            SoftPos.voidTransaction(requestId, object : VoidListener {
                override fun onVoidResult(requestId: String, outcome: VoidOutcome) = done(outcome)
            })
        }
        val lookup = await<OperationStatusResult> { done -> SoftPos.queryTransactionStatus(requestId, OperationStatusListener(done)) }

        // The expected list is positional and follows the actual list below, which ends with the
        // card result instead of keeping the call order.
        assertEquals(
            listOf(
                ErrorCode.DEVICE_NOT_TRUSTED, ErrorCode.DEVICE_NOT_TRUSTED,
                TransferIntentResult.Error(TransferErrorCode.REFUSED), ErrorCode.DEVICE_NOT_TRUSTED,
                VoidOutcome.GATEWAY_REFUSED, PaymentOperationState.UNAVAILABLE, ErrorCode.DEVICE_NOT_TRUSTED,
            ),
            listOf((qr as TxnResult.Error).code, (rtp as TxnResult.Error).code, transfer, echo, void, lookup.state, (card as TxnResult.Error).code),
        )
        // The status itself reports the device as untrusted while the file is mapped.
        assertFalse(SoftPos.status().deviceTrusted)
        // The mapping is released through Unsafe.invokeCleaner, reached by reflection, so the
        // temporary file is no longer mapped once the test ends.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        unsafe.javaClass.getMethod("invokeCleaner", java.nio.ByteBuffer::class.java).invoke(unsafe, mapped)
    }

    @Test
    fun activationTellsAnUnreachableGatewayFromARefusedCode() {
        SoftPosRig.initialize()
        standIn.stop()

        val unreachable = activate()
        // Restarting on the same port keeps the configured gateway URL valid.
        SoftPosRig.startStandIn(URI(standIn.baseUrl).port)
        val refused = activate("AAAA-BBBB-CCCC")

        assertEquals(listOf(ActivationError.GATEWAY_UNAVAILABLE, ActivationError.REFUSED), listOf(unreachable, refused))
        assertFalse(SoftPos.status().activated)
    }

    @Test
    fun syncIsRefusedOnceTheGatewayHoldsAnotherDeviceKeyForTheTerminal() {
        SoftPosRig.initialize()
        // The version installed by the first activation, checked again after the failed sync.
        val version = (activate() as TerminalInfo).parametersVersion
        // The terminal is activated again on another device: this device's signatures no longer verify.
        val other = DeviceIdentity(app, "other-device")
        // A client that signs with the other identity's key instead of this device's.
        val client = SoftPosRig.gateway(standIn.baseUrl, other::sign)
        // Challenge, key attestation over it, then completion: the other device activates the same
        // terminal with a freshly issued code.
        val challenge = client.activationChallenge(
            standIn.issueActivationCode(TERMINAL, MERCHANT).toCharArray(), TENANT,
            ActivationApi.DeviceInfo("other", "15", "ng.other.app"),
        )
        val chain = other.create(challenge.challenge).map { it.encoded }
        client.activationComplete(challenge.activationId, other.publicKeyDer()!!, chain)

        // This device's signed sync is now refused and reported as REFUSED.
        assertEquals(ActivationError.REFUSED, sync())
        // A refused sync leaves the installed parameters in place.
        assertEquals(version, SoftPos.status().parametersVersion)
    }

    /** The synced TerminalInfo and whether it changed, or the ActivationError. */
    private fun sync(): Any = await { done ->
        SoftPos.syncParameters(object : ParameterSyncListener {
            // Success is packed as a Pair of terminal and updated flag, so tests compare it with
            // to.
            override fun onParametersSynced(terminal: TerminalInfo, updated: Boolean) = done(terminal to updated)
            override fun onParameterSyncFailed(error: ActivationError) = done(error)
        })
    }

    /**
     * A listener that ignores everything, for calls expected to throw before any callback.
     */
    private object NoTxnListener : TxnListener {
        override fun onEvent(event: TxnEvent) = Unit
        override fun onResult(result: TxnResult) = Unit
    }
}
