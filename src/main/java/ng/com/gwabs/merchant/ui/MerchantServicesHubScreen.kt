/*
 * Shows the merchant services hub as a scrollable two-column grid of tiles. A fixed list of tile
 * specs is filtered by the optional allow-set, and owners get one more tile appended at the end.
 * Tiles are then paired into rows. A tap hands that tile's destination to onOpenService, so all
 * navigation stays with the caller.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun MerchantServicesHubScreen(
    onOpenService: (MerchantDestination) -> Unit,
    allowedDestinations: Set<MerchantDestination>? = null,
    isOwner: Boolean = false,
) {
    // A null allowedDestinations keeps all eight tiles, while an empty set removes them all. The
    // Manage Services tile is appended after filtering, so the allow-set can never hide it from an
    // owner. With an empty set, an owner sees only that tile and a non-owner sees just the header.
    val tiles = buildList {
        add(ServiceTileSpec(MerchantDestination.SERVICE_STORE, "Online Store", DrawerIconKind.STORE))
        add(ServiceTileSpec(MerchantDestination.SERVICE_PAYMENT_LINKS, "Payment Links", DrawerIconKind.LINK))
        add(ServiceTileSpec(MerchantDestination.SERVICE_INVOICES, "Invoices & CRM", DrawerIconKind.INVOICE))
        add(ServiceTileSpec(MerchantDestination.SERVICE_CATALOGUE, "Catalogue POS", DrawerIconKind.CATALOGUE))
        add(ServiceTileSpec(MerchantDestination.EOD_REPORT, "End-of-Day Report", DrawerIconKind.REPORT))
        add(ServiceTileSpec(MerchantDestination.SERVICE_MARKETING, "Marketing Studio", DrawerIconKind.STUDIO))
        add(ServiceTileSpec(MerchantDestination.SERVICE_ACADEMY, "Merchant Academy", DrawerIconKind.ACADEMY))
        add(ServiceTileSpec(MerchantDestination.ACCOUNTS, "Business Accounts", DrawerIconKind.WALLET))
    }.filter { allowedDestinations == null || allowedDestinations.contains(it.destination) }
        .let { base ->
            // Owners additionally get the tile for managing enabled services.
            if (isOwner) base + ServiceTileSpec(MerchantDestination.MANAGE_SERVICES, "Manage Services", DrawerIconKind.SERVICES)
            else base
        }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The header card sits above the grid and always shows, even when no tiles survive
        // filtering.
        GwabsFintechCard {
            Text("Merchant Services", style = MaterialTheme.typography.titleMedium)
        }
        // Tiles are paired in list order. For example, eight tiles plus the owner tile make nine,
        // giving four full rows and a last row holding only Manage Services.
        tiles.chunked(2).forEach { pair ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The End-of-Day Report tile always uses a fixed literal accent colour. Every
                // other tile's accent comes from accentColor, using its icon kind and the theme
                // primary colour.
                pair.forEach { tile ->
                    GwabsIconGridTile(
                        title = tile.title,
                        icon = tile.icon,
                        onClick = remember(onOpenService, tile) { { onOpenService(tile.destination) } },
                        modifier = Modifier.weight(1f),
                        accentColor = if (tile.destination == MerchantDestination.EOD_REPORT) Color(0xFF7C3AED)
                        else tile.icon.accentColor(MaterialTheme.colorScheme.primary),
                    )
                }
                // For an odd final tile, this weighted spacer fills the empty second slot. The
                // lone tile therefore keeps half the row width instead of stretching across it.
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(16.dp))
    }
}
