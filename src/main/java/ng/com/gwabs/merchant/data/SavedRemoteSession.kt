/*
 * Holds a session token with its merchant profile and its save time.
 */
package ng.com.gwabs.merchant.data

import ng.com.gwabs.merchant.tms.RemoteMerchantProfile

data class SavedRemoteSession(
    val sessionToken: String,
    val profile: RemoteMerchantProfile,
    val savedAtEpochSeconds: Long,
)
