/*
 * Single-method callback that receives a LivenessResult, so a lambda can implement it.
 */
package ng.com.gwabs.merchant.liveness

fun interface LivenessListener {
    fun onResult(result: LivenessResult)
}
