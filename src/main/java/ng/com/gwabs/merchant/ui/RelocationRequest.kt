/*
 * Sends a relocation request with the fix's coordinates and the given reason, wrapping the
 * returned string or any thrown exception in a Result.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CapturedGeoFix

internal suspend fun SaleViewModel.requestRelocationResult(
    baseUrl: String,
    token: String,
    fix: CapturedGeoFix,
    cleanReason: String,
): Result<String> =
    runCatching {
        tmsLab.managedAdapter.requestRelocation(
            baseUrl = baseUrl,
            sessionToken = token,
            latitude = fix.latitude,
            longitude = fix.longitude,
            reason = cleanReason,
        )
    }
