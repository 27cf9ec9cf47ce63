/*
 * Asks the cradle TMS adapter held by the model's tmsLab to prepare the device, and returns the
 * outcome wrapped in a Result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

/**
 * Runs one TMS prep round via [CradleTmsSampleAdapter.prepDevice].
 * Never throws: any failure lands as [Result.failure].
 */
internal suspend fun refreshTmsKeys(
    model: SaleViewModel,
    baseUrl: String,
    info: DeviceIdentityInfo,
    serialOverride: String?,
): Result<CradleTmsSampleAdapter.PrepResponse> = runCatching {
    // serialOverride is forwarded as given, null included.
    model.tmsLab.cradleAdapter.prepDevice(baseUrl, info, serialOverride = serialOverride)
}
