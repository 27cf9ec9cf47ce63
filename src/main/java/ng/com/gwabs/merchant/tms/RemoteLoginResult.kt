/*
 * Models each outcome of a remote merchant login as one sealed set of cases, so a `when` over it
 * must cover every case. Only Success and SetupComplete carry a RemoteMerchantProfile; most other
 * cases carry just a message.
 */
package ng.com.gwabs.merchant.tms

sealed interface RemoteLoginResult {
    /**
     * Only this case carries a session token alongside the profile.
     */
    data class Success(val sessionToken: String, val account: RemoteMerchantProfile) : RemoteLoginResult

    /**
     * Returns the profile without a session token, unlike Success.
     */
    data class SetupComplete(val account: RemoteMerchantProfile) : RemoteLoginResult

    /** The account is suspended. */
    data class Suspended(val message: String) : RemoteLoginResult

    data class InvalidCredentials(val message: String) : RemoteLoginResult

    data class PendingApproval(val message: String) : RemoteLoginResult

    /**
     * Holds a reason in addition to the message, unlike the other message-only cases.
     */
    data class DeviceRejected(val reason: String, val message: String) : RemoteLoginResult

    data class PasswordNotSet(val message: String) : RemoteLoginResult

    data class RateLimited(val message: String) : RemoteLoginResult

    data class ServiceUnavailable(val message: String) : RemoteLoginResult

    data class NetworkError(val message: String) : RemoteLoginResult

    /** A 2FA code sent by email is required to finish the login. */
    data class RequiresEmail2fa(
        val challengeToken: String,
        val maskedEmail: String,
        val expiresInSeconds: Long,
    ) : RemoteLoginResult
}
