/*
 * Draws single-select filter chips that share one mutable string. A blank value means all rooms,
 * and a click stores the chip's id, which recomposes every chip's selected flag.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextOverflow
import ng.com.gwabs.merchant.tms.MerchantSubAccountItem

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.SubAccountChips(
    selectedSubAccountId: MutableState<String>,
    subAccounts: List<MerchantSubAccountItem>
) {
    // A whitespace-only value also marks this chip selected, and a click stores an empty string.
    // Keying remember on the state object reuses the same lambda across recompositions.
    FilterChip(
        selected = selectedSubAccountId.value.isBlank(),
        onClick = remember(selectedSubAccountId) {
            { selectedSubAccountId.value = "" }
        },
        label = { Text(text = "All rooms") }
    )
    // Selection matches by id equality, so sub-accounts with the same id show as selected
    // together, and each label is cut to one ellipsized line.
    subAccounts.forEach { sub ->
        FilterChip(
            selected = selectedSubAccountId.value == sub.subAccountId,
            onClick = remember(selectedSubAccountId, sub) {
                { selectedSubAccountId.value = sub.subAccountId }
            },
            label = {
                Text(
                    text = sub.label,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
            }
        )
    }
}
