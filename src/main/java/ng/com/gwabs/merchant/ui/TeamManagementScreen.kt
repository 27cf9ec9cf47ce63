/*
 * Wraps the team content in a full-size column that scrolls vertically, so members taller than the
 * screen stay reachable.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Scrollable screen hosting [MerchantTeamContent].
 */
@Composable
fun TeamManagementScreen(vm: SaleViewModel) {
    // Padding comes after verticalScroll, so the 16dp inset sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        MerchantTeamContent(vm)
        // Below the team content this gives 12dp arrangement gap, 16dp spacer and 16dp padding, so
        // 44dp of space in total.
        Spacer(Modifier.height(16.dp))
    }
}
