package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot

/**
 * Thin wrapper around [MerchantCommerceClient.fetchMerchantServices].
 */
internal suspend fun fetchMerchantServicesCall(
    baseUrl: String,
    token: String,
): CommerceApiResult<MerchantServicesSnapshot> =
    MerchantCommerceClient.fetchMerchantServices(baseUrl, token)
