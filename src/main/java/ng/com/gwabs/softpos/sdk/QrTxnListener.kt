/*
 * Callback that receives QR transaction progress events and then the final transaction result.
 */
package ng.com.gwabs.softpos.sdk

interface QrTxnListener {
    fun onEvent(event: QrTxnEvent)
    fun onResult(result: TxnResult)
}
