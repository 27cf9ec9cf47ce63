/*
 * The dashboard (HOME): business and terminal at a glance, the notifications inbox (the view
 * model's pushNotifications, filled by refreshNotifications from the control plane, each unread
 * item marked read through markPushRead), a way into the sale screen and the POS quick actions
 * (PosProQuickActions: new shift, shift report).
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.tms.GwabsPushItem

/**
 * Every value shown comes from the view model and the signed-in cashier. The inbox sheet is drawn
 * after the scrolling column, and only while vm.showNotificationsSheet is true.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun HomeScreen(vm: SaleViewModel, cashier: CashierAccount) {
    val strings = LocalGwabsStrings.current
    // The unread badge is current whenever the dashboard opens.
    LaunchedEffect(Unit) { vm.refreshNotifications() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text(strings.dashboardTitle, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The banner line appears only while the view model holds a non-null message.
        vm.statusBanner?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        GwabsFintechCard {
            Text(vm.branding.merchantDisplayName, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            GwabsKeyValueRow("Operator", cashier.name)
            terminalStatusLabel(vm.terminalActivated, vm.activeTerminalId)
        }
        GwabsFintechCard {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(strings.notificationsTitle, Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                // The pill is positive only at zero unread, so "3 unread" shows in the
                // non-positive tone.
                StatusPill("${vm.pushUnreadCount} unread", positive = vm.pushUnreadCount == 0)
            }
            // The button only sets the view model's sheet flag; the sheet below appears on the
            // next recomposition.
            OutlinedButton(onClick = vm::openNotificationsSheet, modifier = Modifier.fillMaxWidth()) { Text("Open inbox") }
        }
        // This goes to the PAYMENTS destination, where DestinationScreen draws the sale surface.
        Button(
            onClick = { vm.navigateTo(MerchantDestination.PAYMENTS) },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = gwabsPrimaryCtaColor(), contentColor = gwabsPrimaryCtaContentColor()),
        ) { Text(strings.acceptPayment) }
        // FlowRow wraps the quick actions onto further lines when the width runs out.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) { PosProQuickActions(vm) }
    }
    // The sheet sits outside the scrolling column, so it does not scroll with the dashboard.
    // Dismissing it goes through the view model's close call.
    if (vm.showNotificationsSheet) {
        MerchantBottomSheet(
            title = strings.notificationsTitle,
            subtitle = if (vm.pushInboxBusy) "Refreshing…" else null,
            onDismiss = vm::closeNotificationsSheet,
        ) {
            // Both lines always run; with an empty list, forEach draws nothing and only the empty
            // text shows.
            if (vm.pushNotifications.isEmpty()) Text(strings.noNotificationsYet)
            // Each row's mark-read call carries its own item id, so only that notification is
            // marked.
            vm.pushNotifications.forEach { NotificationRow(it, onMarkRead = { vm.markPushRead(it.id) }) }
        }
    }
}

/**
 * An item counts as unread while readAtEpochSeconds is null. Only then is the mark-read button
 * offered; otherwise a Read pill is shown.
 */
@Composable
private fun NotificationRow(item: GwabsPushItem, onMarkRead: () -> Unit) {
    GwabsFintechCard {
        Text(item.title, fontWeight = FontWeight.SemiBold)
        Text(item.body, style = MaterialTheme.typography.bodySmall)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // When there is no amount, an empty weighted Text still takes up the space, so the
            // button or pill stays at the right edge.
            item.amountMinor?.let { Text(formatNairaUi(it), Modifier.weight(1f)) } ?: Text("", Modifier.weight(1f))
            if (item.readAtEpochSeconds == null) {
                TextButton(onClick = onMarkRead) { Text("Mark read") }
            } else {
                StatusPill("Read", positive = true)
            }
        }
    }
}
