/*
 * Carries either a transaction progress event or its final result as one type.
 */
package ng.com.gwabs.softpos.sdk

sealed interface TransactionUpdate {
    data class Progress(val event: TxnEvent) : TransactionUpdate
    data class Completed(val result: TxnResult) : TransactionUpdate
}
