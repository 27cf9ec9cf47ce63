/*
 * Renders a merchant screen for choosing which catalog services are active for the whole business
 * and for each bound device. The composable reads a snapshot, a busy flag, an error and a banner
 * from SaleViewModel, and asks for a refresh when it first enters composition. It copies the
 * snapshot into local draft maps that the switches and chips edit without touching the view model.
 * Nothing is sent until a save button passes the set of service codes whose draft value is true to
 * one of the view model's save methods. A private helper turns a catalog item's pricing model and
 * minor-unit amounts into the one-line fee label shown under each business service.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import ng.com.gwabs.merchant.tms.MerchantServiceCatalogItem

/**
 * Chooses the label by exact match on the pricingModel string, and any other value falls through
 * to "Included Free". Every money amount goes through formatKobo, so amounts are in minor units.
 */
private fun formatMerchantServicePricing(item: MerchantServiceCatalogItem): String {
    return when (item.pricingModel) {
        "PER_TX_BPS" -> {
            // feeBps is in basis points, so dividing by 100 gives a percent: 150 bps becomes 1.50
            // and shows as "1.50% per tx". Locale.US keeps the decimal separator a dot on any
            // device locale.
            val rate = String.format(Locale.US, "%.2f", item.feeBps.toDouble() / 100.0)
            // The cap suffix appears only when feeCapMinor is positive, so a zero cap shows as a
            // bare rate.
            val cap = if (item.feeCapMinor > 0L) " (cap ${formatKobo(item.feeCapMinor)})" else ""
            "$rate% per tx$cap"
        }
        "PER_TX_FLAT" -> "${formatKobo(item.feeFlatMinor)} flat / tx"
        "MONTHLY_SUBSCRIPTION" -> "${formatKobo(item.monthlyFeeMinor)} / month"
        "PER_GENERATION" -> "${formatKobo(item.feeFlatMinor)} / AI asset"
        else -> "Included Free"
    }
}

/**
 * The opt-in is needed because FlowRow, used for the device chips, is marked experimental.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MerchantServicesManagementScreen(vm: SaleViewModel) {
    // With Unit as the key, the refresh runs once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.refreshMerchantServices() }
    // A null snapshot means no catalog has loaded yet; every tab below branches on this.
    val snap = vm.merchantServicesSnapshot
    // 0 selects the business tab and 1 the devices tab. It is held with remember, so it returns to
    // 0 whenever the screen leaves composition.
    var centerTab by remember { mutableIntStateOf(0) }

    // Holds the merchant's unsaved business-level choices, keyed by serviceCode; the switches
    // write here and only the save button reads it back out.
    val draftBusiness = remember { mutableStateMapOf<String, Boolean>() }
    // Keyed on the snapshot, so each new snapshot, for example after a save or refresh, replaces
    // the drafts and discards unsaved switch changes. A null snapshot leaves the drafts untouched.
    LaunchedEffect(snap) {
        val s = snap ?: return@LaunchedEffect
        draftBusiness.clear()
        // A draft starts as on only if the merchant selected the service and it is globally
        // enabled, so a globally disabled service starts false and is left out of the next save.
        s.services.forEach { svc ->
            draftBusiness[svc.serviceCode] = svc.selectedByMerchant && svc.globalEnabled
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Shown while any load or save is in flight; the same flag disables the switches and
        // buttons below.
        if (vm.merchantServicesBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // The error strip stays visible until Dismiss asks the view model to clear the error.
        vm.merchantServicesError?.let { err ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(err, color = MaterialTheme.colorScheme.onErrorContainer, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.merchantServicesError = null }) { Text("Dismiss") }
                }
            }
        }
        // The banner works like the error strip but uses primary colours and its own dismiss call.
        vm.merchantServicesBanner?.let { msg ->
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(msg, color = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.weight(1f))
                    TextButton(onClick = { vm.merchantServicesBanner = null }) { Text("Dismiss") }
                }
            }
        }

        // The devices tab shows a count only once a snapshot exists.
        TabRow(selectedTabIndex = centerTab) {
            Tab(selected = centerTab == 0, onClick = { centerTab = 0 }, text = { Text("Business Services") })
            Tab(
                selected = centerTab == 1,
                onClick = { centerTab = 1 },
                text = { Text(if (snap == null) "Devices" else "Devices (${snap.devices.size})") }
            )
        }

        // Until a snapshot arrives, both tabs show this loading card. Retry calls the same refresh
        // as the initial effect.
        if (snap == null) {
            GwabsFintechCard {
                Text("Loading service catalog…", style = MaterialTheme.typography.bodyMedium)
                Spacer(modifier = Modifier.height(6.dp))
                OutlinedButton(onClick = vm::refreshMerchantServices) { Text("Retry") }
            }
        } else {
            if (centerTab == 0) {
                // groupBy keeps the order in which categories first appear and the order of items
                // within each one. It is recomputed only when the services list changes.
                val grouped = remember(snap.services) {
                    snap.services.groupBy { it.category }
                }
                grouped.forEach { (cat, items) ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                    ) {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Underscores in the category become spaces, so "BILL_PAYMENTS"
                            // displays as "BILL PAYMENTS".
                            Text(
                                cat.replace('_', ' '),
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary
                            )
                            // A service missing from the drafts falls back to the merchant's saved
                            // selection.
                            items.forEachIndexed { idx, svc ->
                                val on = draftBusiness[svc.serviceCode] ?: svc.selectedByMerchant
                                // A row can be toggled only when the service is globally enabled,
                                // the merchant is allowed to select it, and no request is in
                                // flight.
                                val canToggle = svc.globalEnabled && svc.allowMerchantSelection && !vm.merchantServicesBusy
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(modifier = Modifier.weight(1f).padding(end = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text(svc.displayName, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                        Text(
                                            if (!svc.globalEnabled) "Disabled globally by Platform Admin" else formatMerchantServicePricing(svc),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = if (!svc.globalEnabled) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                        if (svc.description.isNotBlank()) {
                                            Text(
                                                svc.description,
                                                style = MaterialTheme.typography.labelSmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    }
                                    // Combining the draft with globalEnabled means a globally
                                    // disabled service always shows as off, whatever the draft
                                    // holds.
                                    Switch(
                                        checked = on && svc.globalEnabled,
                                        onCheckedChange = { draftBusiness[svc.serviceCode] = it },
                                        enabled = canToggle
                                    )
                                }
                                // Dividers go between rows only, so no line follows the last
                                // service in a category.
                                if (idx < items.lastIndex) {
                                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                                }
                            }
                        }
                    }
                }
                // Sends every code whose draft is true. Because the drafts are seeded from the
                // whole snapshot, untouched services keep their current state in the saved set.
                Button(
                    onClick = {
                        val selected = draftBusiness.filterValues { it }.keys
                        vm.saveMerchantBusinessServices(selected.toSet())
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !vm.merchantServicesBusy
                ) {
                    Text("Save Business Services")
                }
            } else {
                GwabsFintechCard {
                    Text("Per-Device Service Control", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text(
                        "Choose which approved business services are active on each bound terminal.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Refresh reloads the whole snapshot, business catalog included, and is
                    // enabled only when at least one device exists.
                    OutlinedButton(onClick = vm::refreshMerchantServices, enabled = !vm.merchantServicesBusy && snap.devices.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                        Text("Refresh", fontWeight = FontWeight.SemiBold)
                    }
                }
                // Devices can choose only services that are globally enabled, marked
                // device-selectable and enabled for the business in the snapshot's
                // businessEnabledServices. Unsaved business drafts have no effect here.
                val selectableCatalog = remember(snap) {
                    snap.services.filter { it.globalEnabled && it.deviceSelectable && snap.businessEnabledServices.contains(it.serviceCode) }
                }
                // With no devices, one message card replaces the per-device list.
                if (snap.devices.isEmpty()) {
                    GwabsFintechCard {
                        Text("No active bound devices found for this merchant account.", style = MaterialTheme.typography.bodyMedium)
                    }
                } else {
                    // Each device's chip map is rebuilt when its subAccountId, its enabledServices
                    // from the snapshot or the selectable catalog change, which drops unsaved chip
                    // changes.
                    // It holds only codes from the selectable catalog, so a code the device has
                    // enabled that is not in that catalog is absent from the map and from what
                    // this device's save sends.
                    snap.devices.forEach { dev ->
                        val toggles = remember(dev.subAccountId, dev.enabledServices, selectableCatalog) {
                            mutableStateMapOf<String, Boolean>().apply {
                                selectableCatalog.forEach { svc ->
                                    put(svc.serviceCode, dev.enabledServices.contains(svc.serviceCode))
                                }
                            }
                        }
                        Card(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                            border = androidx.compose.foundation.BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // A blank label falls back to the device serial.
                                Text(dev.label.ifBlank { dev.deviceSerial }, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                                // The TID part is added only when internalTid is neither null nor
                                // blank.
                                Text(
                                    "Serial: ${dev.deviceSerial}" + (if (!dev.internalTid.isNullOrBlank()) " · TID ${dev.internalTid}" else ""),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    // A code missing from the map shows as unselected. A click
                                    // stores the opposite of the value read during this
                                    // composition.
                                    selectableCatalog.forEach { svc ->
                                        val on = toggles[svc.serviceCode] ?: false
                                        FilterChip(
                                            selected = on,
                                            onClick = { toggles[svc.serviceCode] = !on },
                                            label = { Text(svc.displayName, style = MaterialTheme.typography.labelSmall) }
                                        )
                                    }
                                }
                                // Sends only the codes whose chips are selected. The whole set
                                // replaces the device's choices in a single call.
                                Button(
                                    onClick = {
                                        val finalTids = toggles.filterValues { it }.keys
                                        // The device is keyed by its fingerprint, falling back to the sub-account id
                                        vm.saveMerchantDeviceServices(dev.deviceFingerprint.ifBlank { dev.subAccountId }, finalTids.toSet())
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !vm.merchantServicesBusy
                                ) {
                                    // Unlike the card title, which falls back to the serial, the
                                    // button text falls back to the device fingerprint when the
                                    // label is blank.
                                    Text("Save ${dev.label.ifBlank { dev.deviceFingerprint }}")
                                }
                            }
                        }
                    }
                }
            }
        }
        // Adds space after the last card so it does not sit against the bottom edge when scrolled
        // fully down.
        Spacer(modifier = Modifier.height(16.dp))
    }
}
