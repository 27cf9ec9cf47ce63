/*
 * Draws the sale surface as a composable function object. Each time it is invoked, it reads the
 * view model's state and shows the sale screen (SaleScreenBody) for the signed-in operator; the
 * Activity is passed through for the card tap and the balance enquiry, which need it.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

import ng.com.gwabs.merchant.data.CashierAccount

/**
 * The operator, the strings and the Activity are passed unchanged to SaleScreenBody, along with
 * the view model; with no operator signed in there is no sale screen to show.
 */
internal class SaleSurfaceContent(
    private val vm: SaleViewModel,
    private val operator: CashierAccount?,
    private val strings: GwabsStrings,
    private val activity: Activity,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (operator != null) {
            // A screen height of 560 dp or less counts as compact. For example, 560 gives true and
            // 561 gives false.
            val compactNavHeight = LocalConfiguration.current.screenHeightDp <= 560
            SaleScreenBody(
                compactNavHeight = compactNavHeight,
                operator = operator,
                vm = vm,
                strings = strings,
                activity = activity,
            )
        }
    }
}
