package ng.com.gwabs.softpos.sdk.internal.gateway

/** The values for one QR intent creation. */
public data class QrIntentCreateRequest(
    val requestId: String,
    val tenantId: String,
    val merchantId: String,
    val terminalId: String,
    val amountMinor: Long,
    val currency: String,
    val reference: String,
    val attestationTicket: String,
)
