/*
 * The payment jobs against the gateway stand-in, on a terminal SoftPos activated there. The card
 * orchestrator, QR and RTP orchestrators are built as SoftPos.initialize builds them, from the
 * session's own gateway client, parameter source, reversal queue and telemetry, with their seams
 * for the tap reader (a simulated Visa card) and device trust, which this host's runtime
 * protection would otherwise refuse. Covered: a Visa sale approved then voided by its request id,
 * online PIN through the secure PIN screen, a decline, unknown outcomes queued and settled by the
 * reversal worker under WorkManager, failures proven not sent queuing nothing, and QR and RTP
 * intents approved once paid.
 */
package ng.com.gwabs.softpos.sdk.internal

import android.Manifest
import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.SecureRandom
import java.util.function.Function
import kotlin.concurrent.thread
import ng.com.gwabs.softpos.crypto.DukptCardDataCrypto
import ng.com.gwabs.softpos.crypto.dukpt.DukptTerminal
import stubs.device.SimulatedCard
import stubs.device.SimulatedCard.c
import stubs.device.SimulatedCard.ok
import stubs.device.SimulatedCard.p
import ng.com.gwabs.softpos.kernel.transport.CardTransport
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.pinpad.SecurePinPadView
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.PendingReversalInfo
import ng.com.gwabs.softpos.sdk.QrTxnEvent
import ng.com.gwabs.softpos.sdk.QrTxnListener
import ng.com.gwabs.softpos.sdk.ReversalListener
import ng.com.gwabs.softpos.sdk.ReversalResolution
import ng.com.gwabs.softpos.sdk.RtpTxnEvent
import ng.com.gwabs.softpos.sdk.RtpTxnListener
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosRig
import ng.com.gwabs.softpos.sdk.SoftPosRig.SANDBOX_TICKET
import ng.com.gwabs.softpos.sdk.SoftPosRig.TENANT
import ng.com.gwabs.softpos.sdk.SoftPosRig.TERMINAL
import ng.com.gwabs.softpos.sdk.SoftPosRig.app
import ng.com.gwabs.softpos.sdk.SoftPosRig.part
import ng.com.gwabs.softpos.sdk.SoftPosRig.standIn
import ng.com.gwabs.softpos.sdk.SoftPosRig.until
import ng.com.gwabs.softpos.sdk.TerminalInfo
import ng.com.gwabs.softpos.sdk.TxnEvent
import ng.com.gwabs.softpos.sdk.TxnListener
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.VoidOutcome
import ng.com.gwabs.softpos.sdk.internal.gateway.CanonicalTicketRequest
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayClient
import ng.com.gwabs.softpos.sdk.internal.gateway.GatewayStatus
import ng.com.gwabs.softpos.sdk.internal.gateway.HttpGatewayClient
import ng.com.gwabs.softpos.sdk.internal.pin.SecurePinActivity
import ng.com.gwabs.softpos.transport.NfcReaderSession.StartResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class SoftPosPaymentsTest {

    private lateinit var activity: Activity
    private lateinit var gateway: HttpGatewayClient
    private val reader = Reader()
    private val closers = mutableListOf<() -> Unit>()

    @Before
    fun activate() {
        SoftPosRig.start()
        SoftPosRig.initialize()
        SoftPosRig.activate().let { check(it is TerminalInfo) { "activation: $it" } }
        gateway = part("gatewayClient")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun stop() {
        closers.forEach { it() }
        SoftPosRig.stop()
    }

    @Test
    fun visaTapIsApprovedByTheGatewayAndVoidedByItsRequestId() {
        val approved = sale(150_000) as TxnResult.Approved

        assertEquals(listOf("123456******3456", "VISA"), listOf(approved.maskedPan, approved.scheme))
        assertEquals(GatewayStatus.APPROVED, gateway.status(approved.requestId)?.status)
        // SoftPos.voidTransaction's call and result table, past its device check (refused on this host).
        assertEquals(VoidOutcome.REVERSED, SoftPos.mapVoidCall(deviceBlocked = false) { gateway.reverse(approved.requestId) })
    }

    @Test
    fun amountOverTheCvmLimitTakesAnOnlinePinFromTheSecurePinScreen() {
        // A normal permission the manifest asks for, granted at install on a device.
        shadowOf(app).grantPermissions(Manifest.permission.HIDE_OVERLAY_WINDOWS)
        val events = mutableListOf<TxnEvent>()

        val result = sale(2_000_000, events = events) {
            val screen = Robolectric.buildActivity(SecurePinActivity::class.java, until { shadowOf(activity).nextStartedActivity })
                .setup().get()
            val pad = pinPad(screen.window.decorView)!!
            // Four digit cells of the shuffled grid, then OK (cell 11).
            listOf(0, 1, 2, 3, 11).forEach { cell -> tap(pad, cell) }
            assertTrue(screen.isFinishing)
        }

        assertTrue(result.toString(), result is TxnResult.Approved)
        assertTrue(TxnEvent.EnterPin in events)
    }

    @Test
    fun amountEndingIn51KoboIsDeclinedWith51() {
        val declined = sale(150_051) as TxnResult.Declined

        assertEquals(listOf("51", "123456******3456"), listOf(declined.responseCode, declined.maskedPan))
        assertEquals(emptyList<PendingReversalInfo>(), SoftPos.pendingReversals())
    }

    @Test
    fun unknownOutcomesAreQueuedAndTheReversalWorkerSettlesThem() {
        startWorkManager()
        closers += { WorkManager.getInstance(app).cancelAllWork() }
        val resolved = mutableMapOf<String, ReversalResolution>()
        SoftPos.setReversalListener(object : ReversalListener {
            override fun onReversalResolved(reference: String, resolution: ReversalResolution) = Unit
            override fun onReversalResolvedWithRequestId(reference: String, requestId: String, resolution: ReversalResolution) {
                resolved[requestId] = resolution
            }
        })

        // The stand-in's handler takes its lock, so it records the authorization only once this
        // block ends, after the SDK's 1 s read timeout.
        val held = synchronized(standIn) { sale(150_000) } as TxnResult.Error
        // A gateway that accepts the connection and never reads: nothing reaches it.
        val lost = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val url = URI("http", null, "127.0.0.1", silent.localPort, "/", null, null).toString()
            sale(150_000, orchestrator(gateway = SoftPosRig.gateway(url)))
        } as TxnResult.Error

        assertEquals(
            listOf(ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING, ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING),
            listOf(held.code, lost.code),
        )
        assertEquals(ReversalResolution.REVERSED, until { resolved[held.requestId] })
        assertEquals(ReversalResolution.NOT_SENT, until { resolved[lost.requestId] })
        assertEquals(GatewayStatus.REVERSED, gateway.status(held.requestId!!)?.status)
        assertEquals(emptyList<PendingReversalInfo>(), SoftPos.pendingReversals())
    }

    @Test
    fun failuresProvenNotSentEndTheSaleWithoutAReversal() {
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
        val ticket = gateway.ticket(TERMINAL, nonce, SoftPosRig.now, CanonicalTicketRequest.requestHash(TERMINAL, nonce), emptyList())
        SoftPosRig.now += 301 // the stand-in's tickets live 5 minutes

        val stale = sale(150_000, orchestrator(ticket = { ticket.ticket })) as TxnResult.Error
        standIn.stop()
        // A fresh connection: one pooled from an earlier call would leave the outcome unknown.
        val down = sale(150_000, orchestrator(SoftPosRig.gateway(standIn.baseUrl))) as TxnResult.Error

        assertEquals(listOf(ErrorCode.GATEWAY_REFUSED, ErrorCode.GATEWAY_UNAVAILABLE), listOf(stale.code, down.code))
        assertEquals(emptyList<PendingReversalInfo>(), SoftPos.pendingReversals())
    }

    @Test
    fun qrIntentIsApprovedOnceThePayerPays() {
        val qr = QrPaymentOrchestrator(
            TENANT, SoftPos.sessionBusy, { SoftPosRig.parameters() }, gateway,
            isDeviceBlocked = { false }, attestationTicket = { SANDBOX_TICKET },
            telemetry = part("telemetry"), pollIntervalMs = 100,
        )
        closers += { qr.cancel(); qr.closeWorker() }
        var ready: QrTxnEvent.QrReady? = null
        var outcome: TxnResult? = null

        qr.start(TxnRequest(2_500, "qr-1"), object : QrTxnListener {
            override fun onEvent(event: QrTxnEvent) {
                if (event is QrTxnEvent.QrReady) ready = event
            }

            override fun onResult(result: TxnResult) {
                outcome = result
            }
        })
        val code = until { ready }
        standIn.markPaid(code.intentId)

        val approved = until { outcome } as TxnResult.Approved
        assertTrue(code.qrPayload.startsWith("000201"))
        assertEquals(code.intentId, approved.intentId)
    }

    @Test
    fun requestToPayIsApprovedOnceTheCustomerPays() {
        val rtp = RtpPaymentOrchestrator(
            TENANT, SoftPos.sessionBusy, { SoftPosRig.parameters() }, gateway,
            protectionBlocks = { false }, ticket = { SANDBOX_TICKET }, ticketOutage = { false },
            telemetry = part("telemetry"),
        )
        closers += { rtp.cancel(); rtp.closeWorker() }
        var asked: RtpTxnEvent.AwaitingCustomerApproval? = null
        var outcome: TxnResult? = null

        rtp.start(TxnRequest(9_900, "rtp-1"), "08031234567".toCharArray(), object : RtpTxnListener {
            override fun onEvent(event: RtpTxnEvent) {
                if (event is RtpTxnEvent.AwaitingCustomerApproval) asked = event
            }

            override fun onResult(result: TxnResult) {
                outcome = result
            }
        })
        val request = until { asked }
        standIn.markPaid(request.intentId)

        val approved = until { outcome } as TxnResult.Approved
        assertEquals("0803***4567", request.maskedPhone)
        assertEquals(request.intentId, approved.intentId)
    }

    /** The card orchestrator as SoftPos.initialize builds it, with the test reader and trust seams. */
    private fun orchestrator(
        gateway: GatewayClient = this.gateway,
        ticket: () -> String? = { SANDBOX_TICKET },
    ): TransactionOrchestrator {
        val config = SoftPosRig.config
        val crypto = DukptCardDataCrypto(
            DukptTerminal.load(config.sandboxDukptInitialKey!!, config.sandboxDukptInitialKeyId!!),
        ) { null } // the stand-in's parameters carry no card fingerprint key
        return TransactionOrchestrator(
            app, TENANT, { SoftPosRig.parameters() }, { it.kernels() }, crypto, gateway,
            part("reversalQueue"), part("protection"),
            attestationTicket = ticket, busy = SoftPos.sessionBusy, telemetry = part("telemetry"),
            readerFactory = { reader }, isDeviceBlocked = { false },
        ).also { closers += { it.cancel(); it.closeWorker() } }
    }

    /**
     * Starts a sale, taps the Visa card once the reader asks for it (from another thread, as NFC
     * delivers a tag), runs [online] and waits for the result.
     */
    private fun sale(
        amountMinor: Long,
        orchestrator: TransactionOrchestrator = orchestrator(),
        events: MutableList<TxnEvent> = mutableListOf(),
        online: () -> Unit = {},
    ): TxnResult {
        var outcome: TxnResult? = null
        reader.onCard = null
        orchestrator.start(activity, TxnRequest(amountMinor, "order-$amountMinor"), object : TxnListener {
            override fun onEvent(event: TxnEvent) {
                events += event
            }

            override fun onResult(result: TxnResult) {
                outcome = result
            }
        })
        val tap = until { reader.onCard?.takeIf { TxnEvent.PresentCard in events } }
        thread { tap(visaCard()) }
        online()
        return until { outcome }
    }

    /** Starts WorkManager as the manifest does, through androidx.startup, on a validated network. */
    private fun startWorkManager() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ng.com.gwabs.merchant.androidx-startup")
    }

    /** A reader that hands the orchestrator's card callback to the test. */
    private class Reader : CardReaderHandle {
        @Volatile var onCard: ((CardTransport) -> Unit)? = null

        override fun start(activity: Activity, onCard: (CardTransport) -> Unit): StartResult {
            this.onCard = onCard
            return StartResult.Started
        }

        override fun deactivate() = Unit

        override fun stop() = Unit
    }

    private companion object {
        const val VISA = "A0000000031010"

        /** A qVSDC card answering its GPO with an ARQC, as in VisaKernelTest. */
        fun visaCard() = SimulatedCard(VISA, "VISA", "9F66049F02069F37045F2A02").apply {
            onGpo = Function { pdol ->
                ok(
                    c(
                        0x77, p(0x82, "0000"), p(0x94, "08010100"), p(0x57, SimulatedCard.TRACK2.substring(4)),
                        p(0x9F10, "06010A03A00000"), p(0x9F26, Hex.encode(SimulatedCard.cryptogram(pdol))),
                        p(0x9F27, "80"), p(0x9F36, "0001"),
                    )
                )
            }
        }

        fun pinPad(view: View): SecurePinPadView? = view as? SecurePinPadView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { pinPad(group.getChildAt(it)) } }

        /** A finger down and up on [cell] of the pad's 3 x 4 grid. */
        fun tap(pad: SecurePinPadView, cell: Int) {
            val x = (cell % 3 + 0.5f) * pad.width / 3
            val y = (cell / 3 + 0.5f) * pad.height / 4
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { action ->
                pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            }
        }
    }
}
