/*
 * Maps raw gateway replies for each payment rail onto one OperationStatusResult shape. status
 * picks the gateway lookup by rail: card uses GatewayStatus, QR and RTP share the QR intent
 * lookup, and transfers use the transfer lookup. A null reply always becomes NOT_FOUND.
 * cancelIntent reaches the gateway only for QR and RTP. Two private extensions translate status
 * strings, and anything they do not recognise falls back to UNAVAILABLE.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import ng.com.gwabs.softpos.sdk.OperationStatusResult
import ng.com.gwabs.softpos.sdk.PaymentOperationState
import ng.com.gwabs.softpos.sdk.PaymentRail
import ng.com.gwabs.softpos.sdk.TransferState

/** Rail-aware status and cancel operations. */
class PaymentOperations(
    private val gateway: GatewayClient,
) {
    /**
     * The when over rail is exhaustive, so adding a PaymentRail value forces a new branch here.
     */
    fun status(
        id: String,
        rail: PaymentRail,
    ): OperationStatusResult =
        when (rail) {
            PaymentRail.CARD ->
                gateway
                    .status(id)
                    ?.asOperation()
                    ?: OperationStatusResult(PaymentOperationState.NOT_FOUND)
            // RTP reuses the QR intent lookup, so both rails read the same snapshot type.
            PaymentRail.QR, PaymentRail.RTP -> gateway.qrStatus(id).intentResult()
            PaymentRail.TRANSFER ->
                when (gateway.transferStatus(id)?.state) {
                    TransferState.PAID -> OperationStatusResult(PaymentOperationState.APPROVED)
                    TransferState.PENDING -> OperationStatusResult(PaymentOperationState.PENDING)
                    TransferState.EXPIRED -> OperationStatusResult(PaymentOperationState.EXPIRED)
                    // Only a missing transfer record, not an unknown state, produces NOT_FOUND.
                    null -> OperationStatusResult(PaymentOperationState.NOT_FOUND)
                }
        }

    fun cancelIntent(
        id: String,
        rail: PaymentRail,
    ): OperationStatusResult =
        when (rail) {
            // Card and transfer payments have no cancellable intent here, so the gateway is never
            // called for them.
            PaymentRail.CARD, PaymentRail.TRANSFER -> OperationStatusResult(PaymentOperationState.UNAVAILABLE)
            PaymentRail.QR, PaymentRail.RTP -> gateway.qrCancel(id).intentResult()
        }

    private fun GatewayStatus.asOperation(): OperationStatusResult =
        OperationStatusResult(
            state =
                when (status) {
                    GatewayStatus.APPROVED -> PaymentOperationState.APPROVED
                    GatewayStatus.DECLINED -> PaymentOperationState.DECLINED
                    GatewayStatus.REFUSED -> PaymentOperationState.REFUSED
                    GatewayStatus.REVERSED -> PaymentOperationState.REVERSED
                    GatewayStatus.PENDING_REVERSAL -> PaymentOperationState.PENDING_REVERSAL
                    // ERROR is split by reason, with the not-sent check run first. For example,
                    // SWITCH_BUSY gives NOT_SENT, IN_FLIGHT gives PENDING, and anything else gives
                    // UNAVAILABLE.
                    GatewayStatus.ERROR ->
                        when {
                            isNotSentStatusReason(reason) -> PaymentOperationState.NOT_SENT
                            reason == "IN_FLIGHT" -> PaymentOperationState.PENDING
                            else -> PaymentOperationState.UNAVAILABLE
                        }
                    else -> PaymentOperationState.UNAVAILABLE
                },
            rrn = rrn,
            stan = stan,
            authCode = authCode,
            responseCode = responseCode,
            details = details,
        )

    /**
     * The receiver is nullable so qrStatus and qrCancel results can be passed straight in. No stan
     * or details are copied from the snapshot.
     */
    private fun QrIntentStatusSnapshot?.intentResult(): OperationStatusResult {
        if (this == null) return OperationStatusResult(PaymentOperationState.NOT_FOUND)
        return OperationStatusResult(
            state =
                when (status) {
                    "APPROVED" -> PaymentOperationState.APPROVED
                    "PENDING" -> PaymentOperationState.PENDING
                    "EXPIRED" -> PaymentOperationState.EXPIRED
                    "CANCELLED" -> PaymentOperationState.CANCELLED
                    "FAILED" -> PaymentOperationState.FAILED
                    else -> PaymentOperationState.UNAVAILABLE
                },
            rrn = rrn,
            authCode = authCode,
            responseCode = responseCode,
        )
    }
}
