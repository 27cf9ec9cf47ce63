/*
 * Asks the cradle adapter to prep the device with values captured at tap time, returning any
 * thrown exception as a failed Result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

private suspend fun SaleViewModel.refreshCradlePrep(
    baseUrlAtTap: String,
    info: DeviceIdentityInfo,
    serialOverrideAtTap: String?,
    ): Result<CradleTmsSampleAdapter.PrepResponse> =
    runCatching {
        tmsLab.cradleAdapter.prepDevice(baseUrlAtTap, info, serialOverride = serialOverrideAtTap)
    }
