/*
 * Shows one filter chip per amount mode in a flow row, and tapping a chip writes its mode key into
 * the shared amountMode state that the caller also reads.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.AmountModeChips(
    amountMode: MutableState<String>
) {
    // The first value of each pair is stored in amountMode and the second is only displayed, so a
    // stored value that matches neither key leaves both chips unselected.
    val modes = listOf(
        "FIXED" to "Fixed Price",
        "CUSTOMER_AMOUNT" to "Customer Enters Amount"
    )
    for ((mKey, mLabel) in modes) {
        val selected = amountMode.value == mKey
        val label: @Composable () -> Unit = {
            val text: String = mLabel
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium
            )
        }
        FilterChip(
            selected = selected,
            onClick = {
                amountMode.value = mKey
            },
            label = label,
            modifier = Modifier
        )
    }
}
