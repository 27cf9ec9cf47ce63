/*
 * Asks MerchantCommerceClient to replace the enabled services for the single device named by
 * deviceKey and returns its Ok or Error result as is.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot

internal suspend fun updateMerchantDeviceServicesRequest(
    baseUrl: String,
    token: String,
    deviceKey: String,
    enabledServices: Set<String>,
): CommerceApiResult<MerchantServicesSnapshot> =
    MerchantCommerceClient.updateMerchantDeviceServices(baseUrl, token, deviceKey, enabledServices)
