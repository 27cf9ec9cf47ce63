/*
 * Requests a new liveness session from MerchantCommerceClient and returns the result unchanged,
 * and launchInAppLivenessCheck calls it on the IO dispatcher.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.LivenessSessionPayload
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

suspend fun livenessSessionRes(baseUrl: String, token: String): CommerceApiResult<LivenessSessionPayload> =
    MerchantCommerceClient.createLivenessSession(baseUrl, token)
