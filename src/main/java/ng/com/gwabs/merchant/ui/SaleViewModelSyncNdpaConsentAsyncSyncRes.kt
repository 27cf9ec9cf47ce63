/*
 * Accepts NDPA consent on the server, sending the cached version when one is present and otherwise
 * the required version.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.NdpaConsentStatus
import ng.com.gwabs.merchant.tms.WalletApiResult

internal fun ndpaSyncRes(
    baseUrl: String,
    token: String,
    cached: String?,
    requiredVersion: String,
    fp: String?,
): WalletApiResult<NdpaConsentStatus> =
    MerchantOperationsClient.acceptNdpaConsent(baseUrl, token, cached ?: requiredVersion, fp)
