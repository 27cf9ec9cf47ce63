/*
 * Renders a two-tab merchant screen: the first tab shows the business profile, the KYB/KYC status
 * and data-consent details (with a button to accept a required consent policy not yet accepted),
 * and the second leads to identity-document upload. All displayed data
 * is read from the SaleViewModel passed in. The only local state is the selected tab index. The
 * two callbacks pass navigation to the profile editor and to the KYC tier sheet back to the
 * caller. The profile tab's "KYC Documents" button does not navigate; it just switches to the
 * second tab.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import android.app.Activity
import android.content.ContextWrapper

@Composable
fun BusinessProfileKycScreen(
    vm: SaleViewModel,
    onOpenProfileEditor: () -> Unit,
    onOpenKycTierSheet: () -> Unit,
) {
    // The context is read here during composition because the privacy-policy click handler runs
    // later, outside composition, and needs it.
    val ctx = LocalContext.current
    // The snapshot can be null, and every use below goes through ?.let or an elvis fallback. With
    // no snapshot, the status pill and the KYB/KYC rows are left out and the document tab shows an
    // upload prompt instead.
    val snap = vm.walletSnapshot
    val operator = vm.activeCashier
    // Because this uses remember rather than rememberSaveable, the tab survives recomposition but
    // resets to 0 (profile) when the screen leaves composition or the configuration changes.
    var selectedTab by remember { mutableIntStateOf(0) }

    // verticalScroll comes before padding, so the 16dp padding sits inside the scrolling area and
    // scrolls with the cards.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Tab indices 0 and 1 map to the if/else branches below, so a new tab here also needs a
        // new branch.
        GwabsSegmentedTabBar(
            tabs = listOf("Profile & Entity", "KYC & Liveness"),
            selectedIndex = selectedTab,
            onSelect = { selectedTab = it },
        )

        if (selectedTab == 0) {
            GwabsFintechCard {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    ProfileAvatarCircle(
                        base64 = vm.merchantAvatarBase64,
                        initial = vm.branding?.merchantDisplayName?.firstOrNull()?.uppercaseChar() ?: 'G',
                        size = 52.dp,
                    )
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text(vm.branding?.merchantDisplayName.orEmpty(), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // The login email is shown first. If it is blank, the active cashier's
                        // name is used, and with no cashier an empty line is shown.
                        Text(
                            vm.initialLoginEmail.ifBlank { operator?.name ?: "" },
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The second argument is true when kybStatus contains "APPROVED" or "VERIFIED"
                    // in any case. For example, "kyb_approved" gives true and "PENDING" gives
                    // false.
                    snap?.let { StatusPill(it.kycTier, it.kybStatus.contains("APPROVED", true) || it.kybStatus.contains("VERIFIED", true)) }
                }
                HorizontalDivider()
                snap?.let {
                    GwabsKeyValueRow("KYB Status", it.kybStatus)
                    GwabsKeyValueRow("KYC Tier", it.kycTier)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = onOpenProfileEditor,
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = gwabsPrimaryCtaColor(),
                            contentColor = gwabsPrimaryCtaContentColor(),
                        ),
                    ) { Text("Edit Profile & Email") }
                    // This button changes the tab in place instead of calling a navigation
                    // callback, so the caller is never notified.
                    OutlinedButton(
                        onClick = { selectedTab = 1 },
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("KYC Documents") }
                }
            }

            GwabsFintechCard {
                Text("NDPA Data Rights & Compliance", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                HorizontalDivider()
                // The version read from the server is the required one: it is the accepted policy only once consent is given.
                GwabsKeyValueRow("Consent Policy", vm.ndpaConsentPolicyVersion?.takeIf { !vm.ndpaConsentRequired } ?: "Not recorded")
                if (vm.ndpaConsentRequired) {
                    GwabsKeyValueRow("Required Policy", vm.ndpaConsentPolicyVersion ?: "Not recorded")
                    vm.ndpaConsentError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
                    Button(
                        onClick = vm::acceptNdpaConsent,
                        enabled = !vm.ndpaConsentBusy,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(if (vm.ndpaConsentBusy) "Saving…" else "Accept NDPA Consent") }
                }
                Text(
                    "GPS location & KYC records remain encrypted and governed by NDPA consent controls.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // This uses the context captured at the top of the function, because the click
                // runs outside composition.
                OutlinedButton(
                    onClick = { vm.openPrivacyPolicyExternal(ctx) },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                ) { Text("View NDPA Privacy Policy") }
            }
        } else {
            GwabsFintechCard {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Verification Documents", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        // With a snapshot the subtitle reads, for example, "Current Tier: T2 ·
                        // PENDING". Without one it falls back to an upload prompt.
                        Text(
                            snap?.let { "Current Tier: ${it.kycTier} · ${it.kybStatus}" }
                                ?: "Upload BVN / NIN / CAC or selfie documents",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Button(
                    onClick = onOpenKycTierSheet,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gwabsPrimaryCtaColor(),
                        contentColor = gwabsPrimaryCtaContentColor(),
                    ),
                ) { Text("Upload BVN / NIN / CAC") }
            }
            // ProfileAndKycTab receives the whole view model and renders below the upload card,
            // inside the same scrolling column.
            ProfileAndKycTab(vm)
        }
        // This trailing spacer adds 16dp after the last card, on top of the column's padding, when
        // scrolled to the end.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * KYC tier, limits and the in-app facial liveness check. The check needs the hosting Activity
 * (the liveness SDK starts its own camera Activity); progress and the outcome come back through
 * livenessBusy and livenessStatusMessage.
 */
@Composable
private fun ProfileAndKycTab(vm: SaleViewModel) {
    val ctx = LocalContext.current
    val activity = remember(ctx) {
        var c = ctx
        while (c is ContextWrapper && c !is Activity) c = c.baseContext
        c as? Activity
    }
    val snap = vm.walletSnapshot
    GwabsFintechCard {
        Text("KYC & Liveness", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        HorizontalDivider()
        snap?.let {
            GwabsKeyValueRow("KYC Tier", it.kycTier)
            GwabsKeyValueRow("Single Limit", formatNairaUi(it.singleLimitMinor))
            GwabsKeyValueRow("Daily Limit", formatNairaUi(it.dailyLimitMinor))
        }
        vm.livenessStatusMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        OutlinedButton(
            onClick = { activity?.let { vm.launchInAppLivenessCheck(it) } },
            enabled = activity != null && !vm.livenessBusy,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text(if (vm.livenessBusy) "Verifying…" else "Start Facial Liveness Check") }
    }
}
