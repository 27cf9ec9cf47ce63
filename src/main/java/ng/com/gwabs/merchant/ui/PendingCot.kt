/*
 * Holds session, terminal, device and transaction identifiers plus an integer status.
 */
package ng.com.gwabs.merchant.ui

data class PendingCot(
    val baseUrl: String, val sessionToken: String, val terminalId: String,
    val deviceSerial: String, val rrn: String, val stan: String, val txnStatus: Int,
)
