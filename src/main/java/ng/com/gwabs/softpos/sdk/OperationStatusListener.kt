/*
 * Single-method callback, so Kotlin lambdas can implement it directly.
 */
package ng.com.gwabs.softpos.sdk

/**
 * Listener that receives the status result of an operation.
 */
fun interface OperationStatusListener {
    fun onResult(result: OperationStatusResult)
}
