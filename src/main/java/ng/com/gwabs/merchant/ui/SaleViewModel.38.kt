/*
 * Refreshes wallet and terminal state in a coroutine, syncing with the licensing service when a
 * base URL and session token exist and otherwise refreshing local records only. A generation value
 * captured before launch guards every result: busy flags, errors and banners are applied only
 * while it is unchanged.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.merchantLicenseConfig

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    // Results from a refresh only apply while this still matches the value captured at its start
    private var walletSessionGeneration = 0L

    fun refreshWallet() {
        // A missing config yields a blank URL, which routes the run to the local branch.
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val gen = walletSessionGeneration
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            try {
                refreshFromStore()
                val token = ensureRemoteSessionToken()
                if (baseUrl.isNotBlank() && !token.isNullOrBlank()) {
                    refreshWalletInternal(baseUrl, token, gen)
                    // Terminal bootstrap runs only for managed activation whose key exchange is
                    // not yet ready.
                    if (managedActivated && keyExchangeState != KeyExchangeState.READY) {
                        bootstrapManagedTerminal(token)
                    }
                    if (gen == walletSessionGeneration && walletError == null) {
                        setStatusBanner("Account & terminal synced.")
                    }
                } else {
                    refreshLicenseStatus()
                    // Operator-mode sessions get no error or banner here.
                    if (gen == walletSessionGeneration && !isOperatorModeSession()) {
                        setWalletError(
                            "Local operator PIN session active. Sign in with merchant email & " +
                                "password to sync live cloud balances.",
                        )
                        setStatusBanner("Local records refreshed.")
                    }
                }
            } finally {
                // This runs even when a step throws, but skips clearing busy once the generation
                // has changed.
                if (gen == walletSessionGeneration) {
                    setWalletBusy(false)
                }
            }
        }
    }

}
