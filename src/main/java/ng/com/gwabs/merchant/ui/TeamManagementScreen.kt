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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.CashierPinHasher
import ng.com.gwabs.merchant.data.CashierRole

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
        DeviceOperatorsCard(vm)
        // Below the team content this gives 12dp arrangement gap, 16dp spacer and 16dp padding, so
        // 44dp of space in total.
        Spacer(Modifier.height(16.dp))
    }
}

/** Roles a merchant can invite; OWNER is the account holder and is never invited. */
private val invitableRoles = listOf(CashierRole.ADMIN, CashierRole.SUPERVISOR, CashierRole.CASHIER)

/**
 * The merchant's remote team: loads the staff list on entry, invites a member (the server returns
 * the one-time login details, shown until the next invite), and suspends or reactivates members.
 * All work goes through the view model; staffBusy disables the actions while a call runs.
 */
@Composable
private fun MerchantTeamContent(vm: SaleViewModel) {
    LaunchedEffect(Unit) { vm.loadStaffTeam() }
    var fullName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(CashierRole.CASHIER) }
    val canInvite = !vm.staffBusy && fullName.isNotBlank() && email.contains('@')

    vm.staffBanner?.let {
        Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }

    GwabsFintechCard {
        Text("Invite Staff", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        OutlinedTextField(
            value = fullName,
            onValueChange = { fullName = it.take(80) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Full name") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        OutlinedTextField(
            value = email,
            onValueChange = { email = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Email") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        OutlinedTextField(
            value = phone,
            onValueChange = { phone = it.filter { c -> c.isDigit() || c == '+' }.take(16) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Phone") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            invitableRoles.forEach { r ->
                FilterChip(selected = role == r, onClick = { role = r }, label = { Text(r.name) })
            }
        }
        Button(
            onClick = {
                vm.inviteStaffMember(
                    fullName = fullName.trim(),
                    email = email,
                    phone = phone,
                    role = role.name,
                    initialPassword = null,
                    onCreated = {
                        fullName = ""
                        email = ""
                        phone = ""
                    },
                )
            },
            enabled = canInvite,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = gwabsPrimaryCtaColor(),
                contentColor = gwabsPrimaryCtaContentColor(),
            ),
        ) { Text(if (vm.staffBusy) "Working…" else "Send Invite") }
        if (vm.staffInviteTempPassword != null || vm.staffInviteOperatorCode != null) {
            HorizontalDivider()
            Text("Share these one-time login details with the new member:", style = MaterialTheme.typography.bodySmall)
            vm.staffInviteTempPassword?.let { GwabsKeyValueRow("Temporary password", it, monospace = true) }
            vm.staffInviteOperatorCode?.let { GwabsKeyValueRow("Operator code", it, monospace = true) }
            vm.staffInviteTempOperatorPin?.let { GwabsKeyValueRow("Operator PIN", it, monospace = true) }
        }
    }

    GwabsFintechCard {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(
                "Team (${vm.staffTeam?.size ?: 0})",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
            OutlinedButton(onClick = { vm.loadStaffTeam() }, enabled = !vm.staffBusy, shape = RoundedCornerShape(12.dp)) {
                Text("Refresh")
            }
        }
        val team = vm.staffTeam
        if (team.isNullOrEmpty()) {
            HorizontalDivider()
            Text(
                if (team == null) "Team not loaded yet." else "No staff members yet.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        } else {
            team.forEach { m ->
                HorizontalDivider()
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(m.fullName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        Text(
                            "${m.role.name} · ${m.email}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    StatusPill(m.status, positive = m.status == "ACTIVE")
                }
                m.operatorLoginCode?.let { GwabsKeyValueRow("Operator code", it, monospace = true) }
                // The owner's own account is not suspended from here.
                if (m.role != CashierRole.OWNER) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        invitableRoles.forEach { r ->
                            FilterChip(
                                selected = m.role == r,
                                onClick = { if (m.role != r) vm.updateStaffAccess(memberId = m.id, role = r.name) },
                                label = { Text(r.name) },
                                enabled = !vm.staffBusy,
                            )
                        }
                    }
                    val suspended = m.status == "SUSPENDED"
                    OutlinedButton(
                        onClick = { vm.toggleStaffStatus(m.id, if (suspended) "ACTIVE" else "SUSPENDED") },
                        enabled = !vm.staffBusy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = if (suspended) ButtonDefaults.outlinedButtonColors() else ButtonDefaults.outlinedButtonColors(contentColor = OneClickDebitRed),
                    ) { Text(if (suspended) "Reactivate" else "Suspend") }
                }
            }
        }
    }
}

/**
 * The operators kept on this device (vm.cashiers): add one with a name, role and PIN
 * (vm.createOperator), switch one on or off (vm.toggleOperatorActive) and set a new PIN
 * (vm.resetOperatorPin). Each call reports an error line or null; the banner is vm.statusBanner.
 */
@Composable
private fun DeviceOperatorsCard(vm: SaleViewModel) {
    var name by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var role by remember { mutableStateOf(CashierRole.CASHIER) }
    var resetFor by remember { mutableStateOf<String?>(null) }
    var newPin by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    val report: (String?) -> Unit = { message = it ?: vm.statusBanner }

    GwabsFintechCard {
        Text("Device Operators", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        vm.cashiers.forEach { c ->
            HorizontalDivider()
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("${c.name} · ${c.role.name}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                StatusPill(if (c.active) "ACTIVE" else "INACTIVE", positive = c.active)
            }
            if (c.id != vm.activeCashier?.id) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { vm.toggleOperatorActive(c) }) { Text(if (c.active) "Deactivate" else "Activate") }
                    OutlinedButton(onClick = { resetFor = c.id; newPin = "" }) { Text("Reset PIN") }
                }
            }
            if (resetFor == c.id) {
                OutlinedTextField(
                    value = newPin,
                    onValueChange = { v -> newPin = v.filter { it.isDigit() }.take(CashierPinHasher.MAX_PIN_LENGTH) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("New PIN") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                Button(onClick = {
                    vm.resetOperatorPin(c.id, newPin.toCharArray(), report)
                    newPin = ""
                    resetFor = null
                }, enabled = newPin.length >= CashierPinHasher.MIN_PIN_LENGTH) { Text("Save PIN") }
            }
        }
        HorizontalDivider()
        OutlinedTextField(
            value = name,
            onValueChange = { name = it.take(60) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        OutlinedTextField(
            value = pin,
            onValueChange = { v -> pin = v.filter { it.isDigit() }.take(CashierPinHasher.MAX_PIN_LENGTH) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("PIN") },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            invitableRoles.forEach { r ->
                FilterChip(selected = role == r, onClick = { role = r }, label = { Text(r.name) })
            }
        }
        Button(
            onClick = {
                vm.createOperator(name.trim(), role, pin.toCharArray(), report)
                name = ""
                pin = ""
            },
            enabled = name.isNotBlank() && pin.length >= CashierPinHasher.MIN_PIN_LENGTH,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Add operator") }
    }
}
