/*
 * Declares the gateway operations used by orchestration: card authorization with status and
 * reversal by request id, a diagnostics echo, QR, transfer and request-to-pay intents, and
 * telemetry submission. Only authorize and the single-argument status and reverse have no default,
 * so every implementation must supply them. The two-argument overloads fall back to those and
 * ignore the terminal id unless overridden. Every other operation defaults to throwing a NOT_SENT
 * GatewayException, which marks the request as never sent.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.io.IOException
import java.security.NoSuchAlgorithmException
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import ng.com.gwabs.softpos.sdk.TransferIntent
import ng.com.gwabs.softpos.sdk.TxnRequest
import org.json.JSONException

/**
 * Client boundary to the payment gateway.
 *
 * Operations an implementation does not provide throw a [GatewayException]
 * of kind NOT_SENT with reason GATEWAY_NOT_CONFIGURED.
 */
interface GatewayClient {
    /**
     * Sends a card authorization and returns its outcome. Transport or
     * contract failures throw [GatewayException].
     */
    @Throws(GatewayException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun authorize(request: AuthorizationRequest): AuthorizationResponse

    /**
     * Resolves an authorization by [requestId]. By default this delegates to
     * the single-argument overload and does not check [expectedTerminalId].
     */
    @Throws(GatewayException::class)
    fun status(requestId: String, expectedTerminalId: String): GatewayStatus? = status(requestId)

    /** Resolves an authorization by [requestId]. */
    @Throws(GatewayException::class)
    fun status(requestId: String): GatewayStatus?

    /**
     * Reverses an authorization by [requestId]. By default this delegates to
     * the single-argument overload and does not check [expectedTerminalId].
     */
    @Throws(GatewayException::class)
    fun reverse(requestId: String, expectedTerminalId: String): GatewayStatus? = reverse(requestId)

    /** Reverses an authorization by [requestId]. */
    @Throws(GatewayException::class)
    fun reverse(requestId: String): GatewayStatus?

    /** Runs a diagnostics echo round trip through the gateway. */
    @Throws(GatewayException::class)
    fun diagnosticsEcho(): DiagnosticsEcho = throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /** Creates a QR payment intent. */
    @Throws(GatewayException::class, JSONException::class)
    fun createQrIntent(request: QrIntentCreateRequest): QrCreateOutcome =
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /** Reads the current state of a QR payment intent. */
    @Throws(GatewayException::class)
    fun qrStatus(intentId: String): QrIntentStatusSnapshot? =
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /** Cancels a QR payment intent and returns its resulting state. */
    @Throws(GatewayException::class)
    fun qrCancel(intentId: String): QrIntentStatusSnapshot? =
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /**
     * Creates a transfer intent for the request under the given merchant and terminal. The default
     * fails as NOT_SENT with GATEWAY_NOT_CONFIGURED.
     */
    @Throws(GatewayException::class, JSONException::class)
    fun createTransfer(
        requestId: String,
        merchantId: String,
        expectedTerminalId: String,
        request: TxnRequest,
    ): TransferIntent = throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /**
     * Reads a transfer intent by id. The default fails the same way as the other operations an
     * implementation does not provide.
     */
    fun transferStatus(intentId: String): TransferIntent? =
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /**
     * Creates a request-to-pay intent. Implementations may also surface IOException or
     * NoSuchAlgorithmException, as declared.
     */
    @Throws(GatewayException::class, IOException::class, NoSuchAlgorithmException::class)
    fun createRtpIntent(request: RtpIntentCreateRequest): RtpCreateOutcome =
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")

    /** Submits one telemetry event. */
    @Throws(GatewayException::class, JSONException::class)
    fun submitTelemetry(event: TelemetryWireEvent) {
        // A block body is used because the function returns Unit, but the default still always
        // throws NOT_SENT.
        throw GatewayException(GatewayException.Kind.NOT_SENT, "GATEWAY_NOT_CONFIGURED")
    }
}
