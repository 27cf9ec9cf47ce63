/*
 * Runs device preparation through the TMS cradle adapter and returns any thrown exception as a
 * failed Result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

/** Runs the startup device preparation, capturing any failure in the result. */
internal suspend fun prepDeviceResult(model: SaleViewModel, baseUrlSnapshot: String, info: DeviceIdentityInfo, serialOverride: String?): Result<CradleTmsSampleAdapter.PrepResponse> =
    runCatching {
        // Uses the base URL the caller captured; a null serialOverride is passed through
        // unchanged.
        model.tmsLab.cradleAdapter.prepDevice(
            baseUrl = baseUrlSnapshot,
            identity = info,
            serialOverride = serialOverride,
        )
    }
