package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot

/** Applies the merchant's business services to all devices. */
internal fun applyMerchantServicesToDevices(baseUrl: String, token: String): CommerceApiResult<MerchantServicesSnapshot> =
    MerchantCommerceClient.applyBusinessServicesToAllDevices(baseUrl, token)
