/*
 * Fetches the SDK licence status off the main thread and publishes it into a state holder supplied
 * by the caller.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.softpos.sdk.LicenseStatus
import ng.com.gwabs.softpos.sdk.SoftPosEngine

class LicenseStatusLoader(
    private val licenceDelegate: MutableState<LicenseStatus?>,
) {
    /** Reads the SDK licence status on the IO dispatcher; any failure stores null. */
    suspend fun load() {
        // The state is assigned only after withContext returns, so the write happens back on the
        // caller's dispatcher.
        licenceDelegate.value = withContext(Dispatchers.IO) {
            runCatching { SoftPosEngine.licenseStatus() }.getOrNull()
        }
    }
}
