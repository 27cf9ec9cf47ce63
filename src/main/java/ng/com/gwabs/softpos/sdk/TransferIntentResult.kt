/*
 * Outcome of a transfer intent request: either the intent or an error code.
 */
package ng.com.gwabs.softpos.sdk

sealed interface TransferIntentResult {
    data class Success(val intent: TransferIntent) : TransferIntentResult
    data class Error(val code: TransferErrorCode) : TransferIntentResult
}
