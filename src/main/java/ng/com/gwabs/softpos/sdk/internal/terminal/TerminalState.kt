package ng.com.gwabs.softpos.sdk.internal.terminal

/**
 * The SDK's durable terminal record. `parametersPayload`/`parametersSignature` hold the raw
 * activation response so it can be verified again without re-activating.
 */
public data class TerminalState(
    val environment: String,
    val tenantId: String,
    val merchantId: String,
    val terminalId: String,
    val devicePublicKeyDer: ByteArray,
    val tmsPublicKeyDer: ByteArray,
    val parametersPayload: String,
    val parametersSignature: String,
    val activatedAtMs: Long,
    // Elapsed-time instant when these parameters were last accepted, and the boot count at that
    // point. Both are -1 when not recorded (e.g. state stored without these fields).
    val parametersReceivedElapsedMs: Long = -1L,
    val parametersBootCount: Int = -1,
)
