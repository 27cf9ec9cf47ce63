/*
 * Runs the cradle adapter's device prep against the normalized manager URL, passing the optional
 * expected serial. Anything thrown becomes a failed Result, including coroutine cancellation.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

//Zero-touch prep wrapped in a [Result].
internal suspend fun SaleViewModel.zeroTouchPrepResult(
    normalizedManagerUrl: String,
    ident: DeviceIdentityInfo,
    serialOverride: String?,
) = runCatching {
    tmsLab.cradleAdapter.prepDevice(
        baseUrl = normalizedManagerUrl,
        identity = ident,
        serialOverride = serialOverride
    )
}
