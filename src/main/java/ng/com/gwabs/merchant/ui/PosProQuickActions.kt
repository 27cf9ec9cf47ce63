/*
 * Adds two buttons to a flow row: one starts a new shift through the view model, and the other
 * switches to the report tab.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PosProQuickActions(vm: SaleViewModel) {
    OutlinedButton(
        onClick = vm::openNewShiftNow,
        content = { androidx.compose.material3.Text(text = "New shift") }
    )
    // Needs a lambda rather than a method reference because selectTab takes the tab argument.
    Button(
        onClick = { vm.selectTab(MerchantTab.REPORT) },
        content = { androidx.compose.material3.Text(text = "Open shift report") }
    )
}
