/*
 * Builds the root bottom navigation row from a SaleViewModel and the signed-in CashierAccount. The
 * optional tabs come from a filter computed by SaleViewModel.visibleDrawerDestinations, and the
 * tab list always keeps a fixed order. Each tab compares itself with model.currentDestination to
 * choose its styling and calls model.navigateTo when clicked. Selection state therefore lives only
 * in the view model, and the row recomposes whenever that state changes.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.CashierAccount

/**
 * Bottom tab bar of the post-login root shell.
 * Home and Account are always shown; Payments, Business and History appear when the
 * role, permissions and enabled services allow them.
 */
@Composable
fun MerchantRootNavBar(
    model: SaleViewModel,
    account: CashierAccount,
    compactNavHeight: Boolean,
    strings: GwabsStrings,
) {
    // The local account role goes in alongside the remote session role, the remote permissions,
    // their loaded flag and the bootstrap snapshot's enabled services. A null session role or
    // snapshot is passed on as null.
    val allowed =
        SaleViewModel.visibleDrawerDestinations(
            account.role,
            model.remoteSessionRole?.name,
            model.remotePermissions,
            model.remotePermissionsLoaded,
            model.bootstrapSnapshot?.enabledServices,
        )

    // icon kinds are resolved to vectors by [NavVectorIcon]
    val items = buildList<Triple<MerchantDestination, Int, String>> {
        // Each entry pairs a destination with an icon kind number and a label. Only Home takes its
        // label from strings; the other tabs use fixed text. When all three optional tabs are
        // allowed, the order is Home, Pay, Business, History, Account.
        add(Triple(MerchantDestination.HOME, 4, strings.navHome))
        if (MerchantDestination.PAYMENTS in allowed) add(Triple(MerchantDestination.PAYMENTS, 0, "Pay"))
        if (MerchantDestination.MERCHANT_SERVICES_HUB in allowed) add(Triple(MerchantDestination.MERCHANT_SERVICES_HUB, 2, "Business"))
        if (MerchantDestination.HISTORY in allowed) add(Triple(MerchantDestination.HISTORY, 1, "History"))
        add(Triple(MerchantDestination.ACCOUNT_HUB, 5, "Account"))
    }

    // compactNavHeight only shrinks the vertical padding from 6dp to 2dp, and the horizontal
    // padding stays at 6dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = if (compactNavHeight) 2.dp else 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Every tab gets weight 1f, so the row's width is split equally. For example, with three
        // visible tabs each one takes a third.
        items.forEach { (dest, icon, label) ->
            val selected = model.currentDestination == dest
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .semantics {
                        // The Tab role and selected state let accessibility services announce
                        // which tab is active, matching the visual highlight.
                        role = Role.Tab
                        this.selected = selected
                    }
                    .clickable { model.navigateTo(dest) }
                    .padding(horizontal = 2.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // The same selected flag drives the icon, the bold label, the primary colour and
                // the indicator bar. The bar stays transparent rather than absent, so tab heights
                // do not shift when the selection changes.
                NavVectorIcon(icon, selected)
                Text(
                    label,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                    color = if (selected) gwabsPrimaryCtaColor() else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow =
                        androidx.compose.ui.text.style.TextOverflow
                            .Ellipsis,
                )
                // Active-tab indicator bar.
                Box(
                    modifier =
                        Modifier
                            .width(18.dp)
                            .height(3.dp)
                            .clip(RoundedCornerShape(999.dp))
                            .background(if (selected) gwabsPrimaryCtaColor() else Color.Transparent),
                )
            }
        }
    }

}
