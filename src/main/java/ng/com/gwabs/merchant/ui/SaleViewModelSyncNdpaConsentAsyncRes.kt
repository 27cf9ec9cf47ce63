package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.NdpaConsentStatus
import ng.com.gwabs.merchant.tms.WalletApiResult

/** Fetches the current NDPA consent status from the server. */
internal fun ndpaConsentRes(baseUrl: String, token: String): WalletApiResult<NdpaConsentStatus> =
    MerchantOperationsClient.getNdpaConsent(baseUrl, token)
