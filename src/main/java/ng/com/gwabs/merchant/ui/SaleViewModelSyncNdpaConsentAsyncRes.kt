package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.MerchantSprint2Client
import ng.com.gwabs.merchant.tms.NdpaConsentStatus
import ng.com.gwabs.merchant.tms.WalletApiResult

/** Fetches the current NDPA consent status from the server. */
internal fun ndpaConsentRes(baseUrl: String, token: String): WalletApiResult<NdpaConsentStatus> =
    MerchantSprint2Client.getNdpaConsent(baseUrl, token)
