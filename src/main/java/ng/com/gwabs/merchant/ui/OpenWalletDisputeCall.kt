/*
 * Forwards a dispute request, with reference, rrn, amount in minor units, rail, reason code and
 * description, unchanged to MerchantWalletClient.openDispute.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantWalletClient

internal suspend fun openWalletDisputeCall(
    baseUrl: String, token: String, reference: String, rrn: String?, amountMinor: Long,
    rail: String, reasonCode: String, description: String,
) = MerchantWalletClient.openDispute(baseUrl, token, reference, rrn, amountMinor, rail,
    reasonCode, description)
