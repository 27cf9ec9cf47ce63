/*
 * Runs the Cradle adapter's device prep with the draft base URL, the device identity and an
 * optional serial override, and returns the response as a Result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

internal class ActivateWithCradleRes(
    private val model: SaleViewModel,
    private val baseUrlDraft: String,
    private val deviceInfo: DeviceIdentityInfo,
    private val serialOverride: String?,
) {
    suspend operator fun invoke(): Result<CradleTmsSampleAdapter.PrepResponse> =
        kotlin.runCatching {
            model.tmsLab.cradleAdapter.prepDevice(
                baseUrlDraft,
                deviceInfo,
                serialOverride = serialOverride,
            )
        }
}
