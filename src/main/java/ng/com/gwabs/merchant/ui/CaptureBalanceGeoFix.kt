/*
 * Takes a fresh device GPS fix and turns any thrown exception into null, so callers continue
 * without location.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.tms.CapturedGeoFix
import ng.com.gwabs.merchant.tms.DeviceGpsProvider

internal fun captureBalanceGeoFix(model: SaleViewModel): CapturedGeoFix? =
    runCatching {
        DeviceGpsProvider.captureFreshFix(model.getApplication())
    }.getOrNull()
