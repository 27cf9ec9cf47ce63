/*
 * Loads the saved remote session from MerchantSessionVault on the IO dispatcher and returns null
 * when the vault returns none.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.data.SavedRemoteSession

suspend fun SaleViewModel.restoreSavedSessionFlow(): SavedRemoteSession? {
    return withContext(Dispatchers.IO) { MerchantSessionVault.load(getApplication<Application>()) }
}
