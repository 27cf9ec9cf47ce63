/*
 * Sealed outcomes of a remote credentials update: only Updated carries the profile, while the
 * other three carry just a message.
 */
package ng.com.gwabs.merchant.tms

sealed interface RemoteCredentialsResult {
    data class Updated(val account: RemoteMerchantProfile) : RemoteCredentialsResult

    data class Unauthorized(val message: String) : RemoteCredentialsResult

    data class NetworkError(val message: String) : RemoteCredentialsResult

    data class Error(val message: String) : RemoteCredentialsResult
}
