package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.tms.CapturedGeoFix
import ng.com.gwabs.merchant.tms.DeviceGpsProvider

/**
 * Fetches one fresh location fix, delegating to
 * [DeviceGpsProvider.captureFreshFix] with its default wait.
 */
internal suspend fun fetchFreshGeoFix(
    appCtx: MerchantApp,
): CapturedGeoFix? = DeviceGpsProvider.captureFreshFix(appCtx)
