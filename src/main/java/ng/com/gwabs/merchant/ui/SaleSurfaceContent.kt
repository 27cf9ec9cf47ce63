/*
 * Draws the sale surface as a composable function object. Each time it is invoked, it reads the
 * view model's state and current destination. When the surface is shown, it wraps the root
 * bottom tab bar (MerchantRootNavBar) in a full-width Surface that has an outline and an elevation and sits above the navigation bar.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp

import ng.com.gwabs.merchant.data.CashierAccount

/**
 * The operator and the strings are passed unchanged to MerchantRootNavBar, along with the view
 * model; with no operator signed in there is no tab bar to show.
 */
private class SaleSurfaceContent(
    private val vm: SaleViewModel,
    private val operator: CashierAccount?,
    private val strings: GwabsStrings,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The bottom surface is only shown on root tabs while no sale is in flight.
        if (operator != null && !vm.state.isInFlight() && vm.currentDestination.isRootTab) {
            // A screen height of 560 dp or less counts as compact. For example, 560 gives true and
            // 561 gives false.
            val compactNavHeight = LocalConfiguration.current.screenHeightDp <= 560
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding(),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                shadowElevation = 8.dp,
            ) {
                MerchantRootNavBar(
                    model = vm,
                    account = operator,
                    compactNavHeight = compactNavHeight,
                    strings = strings,
                )
            }
        }
    }
}
