/*
 * Transaction callback: onEvent receives progress prompts, and onResult receives the outcome.
 */
package ng.com.gwabs.softpos.sdk

interface TxnListener {
    fun onEvent(event: TxnEvent)
    fun onResult(result: TxnResult)
}
