/*
 * Quick catalogue checkout (SERVICE_CATALOGUE): today's POS summary (fetchPosSummaryForHub), the
 * storefront's products to add to a cart, and checkout by card or transfer through
 * vm.startPosCartCheckout with the cart as the PendingPosCartSale recorded once the payment is in.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.PosSaleLineInput
import ng.com.gwabs.merchant.tms.PosSalesSummaryItem
import ng.com.gwabs.merchant.tms.StoreProductItem

/**
 * Loads the active products and today's summary, keeps the cart as a map of product id to
 * quantity, and rebuilds the sale lines and the total from the cart on every recomposition, so the
 * total shown and the amount charged come from the same lines.
 */
@Composable
fun ServiceCatalogueScreen(vm: SaleViewModel) {
    val creds = vm.commerceBaseUrlAndToken()
    var products by remember { mutableStateOf<List<StoreProductItem>>(emptyList()) }
    var summary by remember { mutableStateOf<PosSalesSummaryItem?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Keyed on posCartClearedNonce. When the view model bumps the nonce, remember builds a new
    // empty map, so the cart empties without this screen clearing it.
    val cart = remember(vm.posCartClearedNonce) { mutableStateMapOf<String, Int>() }

    // Runs again whenever the credentials or the nonce change. A failed storefront call keeps the
    // previous products and sets the error. A failed summary call is dropped and leaves the last
    // summary shown. Only active products are kept.
    LaunchedEffect(creds, vm.posCartClearedNonce) {
        when (val r = vm.commerceCall(::fetchStorefrontForHub)) {
            is CommerceApiResult.Ok -> products = r.data.products.filter { it.active }
            is CommerceApiResult.Error -> error = r.message
        }
        (vm.commerceCall(::fetchPosSummaryForHub) as? CommerceApiResult.Ok)?.let { summary = it.data }
    }
    // Lines follow product order. They skip zero quantities and any cart id with no product in the
    // list, such as a product that is no longer active.
    val lines = products.mapNotNull { p ->
        cart[p.productId]?.takeIf { it > 0 }?.let { PosSaleLineInput(p.productId, p.title, p.category, it, p.priceMinor) }
    }
    // Example: 2 of a 150000 item plus 1 of a 50000 item gives 350000 minor units.
    val total = lines.sumOf { it.quantity * it.unitPriceMinor }

    // Every rail other than TRANSFER, including CARD_TAP, is recorded as CARD. With no active
    // cashier the cashier name is empty. No discount is applied, so totalMinor equals the amount
    // charged.
    fun checkout(rail: PaymentRailChoice) {
        val pending = PendingPosCartSale(
            cashierName = vm.activeCashier?.name.orEmpty(),
            paymentMethod = if (rail == PaymentRailChoice.TRANSFER) "TRANSFER" else "CARD",
            customerName = null,
            items = lines,
            discountMinor = 0L,
            subAccountId = null,
            totalMinor = total,
        )
        vm.startPosCartCheckout(total, rail, pending)
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            Text("Quick Catalogue Checkout", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            summary?.let {
                GwabsKeyValueRow("Today", "${it.todaySalesCount} sales · ${formatKobo(it.todayGrossMinor)}")
                GwabsKeyValueRow("Low stock", it.lowStockCount.toString())
            }
            vm.posCartStatusMessage?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // Also shows while the first load is running or after it failed, because products starts
        // empty.
        if (products.isEmpty()) Text("Add products in the Online Store first.", style = MaterialTheme.typography.bodySmall)
        products.forEach { p ->
            val qty = cart[p.productId] ?: 0
            GwabsFintechCard {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(p.title, fontWeight = FontWeight.Bold)
                        Text(formatKobo(p.priceMinor) + (p.stockCount?.let { " · $it in stock" } ?: ""), style = MaterialTheme.typography.bodySmall)
                    }
                    // Decrementing to zero leaves a 0 entry in the map, which lines ignores.
                    if (qty > 0) OutlinedButton(onClick = { cart[p.productId] = qty - 1 }) { Text("−") }
                    if (qty > 0) Text(" $qty ")
                    // A null stockCount means no limit. With a stockCount of 3, Add turns off once
                    // qty reaches 3.
                    Button(onClick = { cart[p.productId] = qty + 1 }, enabled = p.stockCount == null || qty < p.stockCount) { Text("Add") }
                }
            }
        }
        GwabsFintechCard {
            GwabsKeyValueRow("Cart total", formatKobo(total))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both rails stay disabled while the total is 0, that is, with an empty cart or
                // only zero-priced lines.
                Button(onClick = { checkout(PaymentRailChoice.CARD_TAP) }, enabled = total > 0) { Text("Charge card") }
                OutlinedButton(onClick = { checkout(PaymentRailChoice.TRANSFER) }, enabled = total > 0) { Text("Bank transfer") }
            }
        }
    }
}
