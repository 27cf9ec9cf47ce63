/*
 * Asks the server to revoke the given token via logout.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantAuthClient

internal suspend fun lockSessionInternal(baseUrlToRevoke: String, tokenToRevoke: String) {
    // Any exception from logout is discarded, so locking goes on without error.
    runCatching { MerchantAuthClient.logout(baseUrlToRevoke, tokenToRevoke) }
}
