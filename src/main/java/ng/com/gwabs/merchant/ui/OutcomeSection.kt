/*
 * Composable function object that renders OutcomeActions for a finished sale. It passes the view
 * model, the Done outcome and the stored onRequestCharge callback.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.Composable

private class OutcomeSection(
    private val vm: SaleViewModel,
    private val onRequestCharge: () -> Unit,
) : @Composable (SaleState.Done) -> Unit {
    @Composable
    override fun invoke(outcome: SaleState.Done) {
        OutcomeActions(vm, outcome, onRequestCharge)
    }
}
