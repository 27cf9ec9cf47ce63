/*
 * Closed two-case outcome: a found status with a password flag, or an error message.
 */
package ng.com.gwabs.merchant.tms

sealed interface RemoteStatusResult {

    data class Found(
        val status: String,
        val hasPassword: Boolean
    ) : RemoteStatusResult

    data class Error(
        val message: String
    ) : RemoteStatusResult
}
