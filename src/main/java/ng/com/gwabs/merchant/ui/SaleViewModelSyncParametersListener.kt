/*
 * Bridges the SDK's parameter sync callbacks into SaleViewModel. Each outcome clears the loading
 * action, sets a status banner and launches a store refresh in viewModelScope.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import ng.com.gwabs.softpos.sdk.ActivationError
import ng.com.gwabs.softpos.sdk.ParameterSyncListener
import ng.com.gwabs.softpos.sdk.TerminalInfo

/** Reports the parameter sync result and reloads state from the store either way. */
internal class SaleViewModelSyncParametersListener(
    private val viewModel: SaleViewModel,
) : ParameterSyncListener {
    override fun onParametersSynced(terminal: TerminalInfo, updated: Boolean) {
        viewModel.actionLoading = null
        viewModel.statusBanner =
            if (updated) "Parameters updated to ${terminal.parametersVersion}."
            else "Parameters up to date (${terminal.parametersVersion})."
        // The refresh is launched rather than awaited because this callback is not a suspend
        // function, and it is cancelled along with viewModelScope.
        viewModel.viewModelScope.launch { viewModel.refreshFromStore() }
    }

    override fun onParameterSyncFailed(error: ActivationError) {
        viewModel.actionLoading = null
        // The banner uses error.name, so it shows the raw constant name.
        viewModel.statusBanner = "Parameter sync failed: ${error.name}"
        viewModel.viewModelScope.launch { viewModel.refreshFromStore() }
    }
}
