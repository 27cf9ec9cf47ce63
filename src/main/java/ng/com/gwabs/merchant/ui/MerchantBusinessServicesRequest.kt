/*
 * Asks MerchantCommerceClient to replace the business-wide set of enabled services and returns its
 * Ok or Error result as is.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot

internal suspend fun updateMerchantBusinessServicesRequest(baseUrl: String, token: String, enabledServices: Set<String>): CommerceApiResult<MerchantServicesSnapshot> =
    MerchantCommerceClient.updateMerchantBusinessServices(baseUrl, token, enabledServices)
