/*
 * Builds the small signed preimage for reversal, echo, status and QR status or cancel calls. The
 * op line stops a signature made for one operation from matching another.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

/**
 * Transaction-periphery signing preimages. Every preimage is separated by its
 * operation.
 *
 * Wire fields, in order: `v1`, operation, subject id, terminalId, timestamp.
 */
internal object CanonicalTransactionOp {
    const val VERSION = "v1"
    const val OP_REVERSE = "REVERSE"
    const val OP_ECHO = "ECHO"
    const val OP_STATUS = "STATUS"
    const val OP_QR_STATUS = "QR_STATUS"
    const val OP_QR_CANCEL = "QR_CANCEL"

    /**
     * op is not checked against the constants. ECHO, r1, T1 and 1000 yield the lines v1, ECHO, r1,
     * T1, 1000.
     */
    fun of(
        op: String,
        requestId: String,
        terminalId: String,
        timestampEpochSeconds: Long,
    ): ByteArray = listOf(
        VERSION,
        op,
        requestId,
        terminalId,
        timestampEpochSeconds.toString(),
    ).joinToString("\n").toByteArray(Charsets.UTF_8)
}
