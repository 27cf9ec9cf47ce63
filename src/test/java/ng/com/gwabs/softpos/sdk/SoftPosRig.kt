/*
 * Shared set-up of the SDK tests: the gateway stand-in on loopback (its clock movable, taking the
 * fixed ticket a SANDBOX session without Play Integrity sends), a SANDBOX SoftPos session on it
 * with a fresh sandbox DUKPT key, activation with a code the stand-in issued, a bounded wait that
 * idles the main looper (every listener is posted there), and read access to the parts
 * SoftPos.initialize wired, so an orchestrator can be built from the same parts.
 */
package ng.com.gwabs.softpos.sdk

import android.app.Application
import android.os.Looper
import java.security.SecureRandom
import ng.com.gwabs.softpos.sdk.internal.TerminalParameters
import ng.com.gwabs.softpos.sdk.internal.gateway.DeviceSigner
import ng.com.gwabs.softpos.sdk.internal.gateway.HttpGatewayClient
import ng.com.gwabs.softpos.security.DeviceIdentity
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayStandIn
import stubs.keystore.AndroidKeyStoreProvider

object SoftPosRig {
    const val TENANT = "tenant-1"
    const val MERCHANT = "MERCHANT-1"
    const val TERMINAL = "TID00001"
    const val SANDBOX_TICKET = "sandbox-ticket"

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The stand-in's clock, epoch seconds. */
    @Volatile var now = 0L
    lateinit var standIn: GatewayStandIn
    lateinit var config: SoftPosConfig

    fun start() {
        AndroidKeyStoreProvider.install()
        now = System.currentTimeMillis() / 1000
        startStandIn()
    }

    /** A stand-in with no terminals, on [port] (0: a free one). */
    fun startStandIn(port: Int = 0) {
        standIn = GatewayStandIn(port = port, nowEpochSeconds = { now }, sandboxTicket = SANDBOX_TICKET)
        standIn.start()
    }

    /** SANDBOX on the stand-in; a fresh DUKPT key id each time, as initialize refuses a used one. */
    fun initialize() {
        val random = SecureRandom()
        config = SoftPosConfig(
            tenantId = TENANT,
            environment = Environment.SANDBOX,
            gatewayBaseUrl = standIn.baseUrl,
            certificatePins = emptyList(),
            playIntegrityProjectNumber = 0L,
            sandboxDukptInitialKey = ByteArray(16).also(random::nextBytes),
            sandboxDukptInitialKeyId = ByteArray(8).also(random::nextBytes),
            gatewayResponseTimeoutMs = 1_000,
        )
        SoftPos.initialize(app, config)
    }

    /** TerminalInfo on success, else the ActivationError. */
    fun activate(code: String = standIn.issueActivationCode(TERMINAL, MERCHANT)): Any = await { done ->
        SoftPos.activateTerminal(code, object : ActivationListener {
            override fun onActivated(terminal: TerminalInfo) = done(terminal)
            override fun onActivationFailed(error: ActivationError) = done(error)
        })
    }

    fun stop() {
        standIn.stop()
        check(await<Boolean> { done -> SoftPos.shutdown { done(it) } }) { "Shutdown incomplete" }
    }

    /** Runs [start] with a callback and waits, idling the main looper, until it is called. */
    fun <T : Any> await(start: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        start { result = it }
        return until { result }
    }

    /** Idles the main looper until [read] yields a value, for at most 15 seconds. */
    fun <T : Any> until(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Nothing arrived in 15 s" }
            Thread.sleep(10)
        }
    }

    /** A field of the session SoftPos.initialize built. */
    @Suppress("UNCHECKED_CAST")
    fun <T> part(name: String): T =
        SoftPos::class.java.getDeclaredField(name).apply { isAccessible = true }.get(SoftPos) as T

    /** SoftPos.currentParameters, the source SoftPos hands its orchestrators. */
    internal fun parameters(): TerminalParameters? =
        SoftPos::class.java.getDeclaredMethod("currentParameters").apply { isAccessible = true }
            .invoke(SoftPos) as TerminalParameters?

    /** A client built as SoftPos builds its SANDBOX one, for another base URL or device key. */
    internal fun gateway(
        baseUrl: String,
        signer: DeviceSigner = DeviceSigner { DeviceIdentity(app, "sandbox").sign(it) },
    ) = HttpGatewayClient(
        baseUrl = baseUrl,
        certificatePins = emptyList(),
        allowCleartextForLoopback = true,
        signer = signer,
        readTimeoutMs = config.gatewayResponseTimeoutMs,
        tenantId = TENANT,
        terminalId = { TERMINAL },
        ticketProvider = { SANDBOX_TICKET },
        invalidateTicket = {},
        nowEpochSeconds = { System.currentTimeMillis() / 1000 },
        pilotTestTerminalIds = emptySet(),
    )
}
