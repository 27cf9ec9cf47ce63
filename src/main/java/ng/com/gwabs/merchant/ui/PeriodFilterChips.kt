/*
 * Renders chips that read and write a caller-owned MutableState, so any composable reading the
 * same state recomposes when a chip is clicked.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// One filter chip per analytics period; selecting a chip makes it the current period.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PeriodFilterChips(period: MutableState<AnalyticsPeriod>) {
    // Chips appear in the declaration order of AnalyticsPeriod.entries, and each is labelled with
    // its raw name.
    AnalyticsPeriod.entries.forEach { p ->
        FilterChip(
            selected = period.value == p,
            onClick = { period.value = p },
            label = { Text(p.name) },
        )
    }
}
