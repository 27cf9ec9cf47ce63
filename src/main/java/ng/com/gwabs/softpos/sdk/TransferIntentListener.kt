/*
 * Single-method callback that receives a transfer intent outcome and can be written as a lambda.
 */
package ng.com.gwabs.softpos.sdk

fun interface TransferIntentListener {
    fun onResult(result: TransferIntentResult)
}
