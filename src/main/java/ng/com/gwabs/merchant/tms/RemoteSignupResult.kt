/*
 * Models signup outcomes: a submitted profile, a rejection with reason and message, or a network
 * failure.
 */
package ng.com.gwabs.merchant.tms

sealed interface RemoteSignupResult {
    data class Submitted(val account: RemoteMerchantProfile) : RemoteSignupResult
    data class Rejected(val reason: String, val message: String) : RemoteSignupResult
    data class NetworkError(val message: String) : RemoteSignupResult
}
