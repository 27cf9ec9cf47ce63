/*
 * Bridges the SDK's activation callbacks into SaleViewModel. Each outcome clears the loading
 * action, sets a status banner and launches a store refresh in viewModelScope.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ng.com.gwabs.softpos.sdk.ActivationError
import ng.com.gwabs.softpos.sdk.ActivationListener
import ng.com.gwabs.softpos.sdk.TerminalInfo

/** Reports the activation result and reloads state from the store either way. */
internal class SaleViewModelActivationListener(
    private val viewModel: SaleViewModel,
) : ActivationListener {
    override fun onActivated(terminal: TerminalInfo) {
        viewModel.actionLoading = null
        viewModel.statusBanner = "Terminal activated: TID ${terminal.terminalId}"
        viewModel.viewModelScope.launch { viewModel.refreshFromStore() }
    }

    override fun onActivationFailed(error: ActivationError) {
        viewModel.actionLoading = null
        // The banner uses error.name, so it shows the raw constant name.
        viewModel.statusBanner = "Activation failed: ${error.name}"
        viewModel.viewModelScope.launch { viewModel.refreshFromStore() }
    }
}
