/*
 * Gets a fresh GPS fix from DeviceGpsProvider with the app context, suspending until it returns.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.tms.CapturedGeoFix
import ng.com.gwabs.merchant.tms.DeviceGpsProvider

internal suspend fun SaleViewModel.captureFix(appCtx: MerchantApp): CapturedGeoFix? =
    DeviceGpsProvider.captureFreshFix(appCtx)
