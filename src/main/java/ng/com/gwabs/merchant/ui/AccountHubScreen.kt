/*
 * Renders the merchant account hub as a scrollable column with three parts: an operator profile
 * card, up to three grouped menus of destinations, and a row of lock and sign-out buttons.
 * AccountHubScreen checks a fixed set of menu entries against the caller's allowedDestinations
 * set. It sorts the entries that pass into finance, operations and security lists, keeping a fixed
 * order, and hands each non-empty list to AccountMenuGroupCard. That card turns each entry into a
 * clickable row that either runs the entry's own onClick or passes its destination back through
 * onNavigate, so the caller performs all navigation. Apart from the remembered scroll position,
 * nothing is held between recompositions, and every list is rebuilt from the parameters each time.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material.icons.rounded.AccountBalanceWallet
import androidx.compose.material.icons.rounded.Assessment
import androidx.compose.material.icons.rounded.Badge
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Group
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.PointOfSale
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SupportAgent
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierRole

/**
 * Builds the menu lists fresh on each recomposition, so a change to allowedDestinations,
 * pinConfigured or either role changes the visible menu on the next pass. The three callbacks are
 * only forwarded: onNavigate goes to the menu rows, and onLock and onSignOut go to the two buttons
 * at the bottom.
 */
@Composable
fun AccountHubScreen(
    operator: CashierAccount,
    businessName: String,
    remoteRole: String?,
    avatarBase64: String?,
    terminalId: String?,
    terminalActivated: Boolean,
    pinConfigured: Boolean,
    allowedDestinations: Set<MerchantDestination>,
    onNavigate: (MerchantDestination) -> Unit,
    onLock: () -> Unit,
    onSignOut: () -> Unit
) {
    // Admin status holds if either the local CashierAccount role or the server-supplied remoteRole
    // string is OWNER or ADMIN. The string match ignores case, and a null remoteRole compares
    // false. For example, an account whose local role is neither OWNER nor ADMIN but whose
    // remoteRole is "admin" still counts as admin here.
    val isOwnerOrAdmin = operator.role == CashierRole.OWNER || operator.role == CashierRole.ADMIN || 
                         remoteRole.equals("OWNER", ignoreCase = true) || remoteRole.equals("ADMIN", ignoreCase = true)

    // Build menu groups based on the destinations this operator may open
    val financeItems = mutableListOf<AccountMenuItem>()
    // Each entry is added only when its destination is in allowedDestinations, and the order of
    // these checks is the display order. A set holding only EOD_REPORT and ACCOUNTS still lists
    // Business Accounts above End-of-Day Report.
    if (MerchantDestination.ACCOUNTS in allowedDestinations) {
        financeItems.add(
            AccountMenuItem("Business Accounts", Icons.Rounded.AccountBalanceWallet, GwabsCobalt, MerchantDestination.ACCOUNTS)
        )
    }
    if (MerchantDestination.INTERNAL_TRANSFER_FLOW in allowedDestinations) {
        financeItems.add(
            AccountMenuItem("Internal Transfer", Icons.Rounded.SwapHoriz, Color(0xFF0F766E), MerchantDestination.INTERNAL_TRANSFER_FLOW)
        )
    }
    if (MerchantDestination.BANK_TRANSFER_FLOW in allowedDestinations) {
        financeItems.add(
            AccountMenuItem("Send to Bank (NIP)", Icons.Rounded.AccountBalance, OneClickCreditGreen, MerchantDestination.BANK_TRANSFER_FLOW)
        )
    }
    if (MerchantDestination.EOD_REPORT in allowedDestinations) {
        financeItems.add(
            AccountMenuItem("End-of-Day Report", Icons.Rounded.Assessment, Color(0xFF7C3AED), MerchantDestination.EOD_REPORT)
        )
    }

    // The operations group follows the same rule: membership in allowedDestinations alone decides
    // whether each row appears, in the order checked here.
    val operationsItems = mutableListOf<AccountMenuItem>()
    if (MerchantDestination.TEAM in allowedDestinations) {
        operationsItems.add(
            AccountMenuItem("Team & Staff Access", Icons.Rounded.Group, GwabsCobalt, MerchantDestination.TEAM)
        )
    }
    if (MerchantDestination.TERMINALS_HARDWARE in allowedDestinations) {
        operationsItems.add(
            AccountMenuItem("Terminals & Printers", Icons.Rounded.PointOfSale, Color(0xFF0284C7), MerchantDestination.TERMINALS_HARDWARE)
        )
    }
    if (MerchantDestination.RECEIPT_PREVIEW in allowedDestinations) {
        operationsItems.add(
            AccountMenuItem("Receipt Preview", Icons.AutoMirrored.Rounded.ReceiptLong, Color(0xFF475569), MerchantDestination.RECEIPT_PREVIEW)
        )
    }
    if (MerchantDestination.SUPPORT_DISPUTES in allowedDestinations) {
        operationsItems.add(
            AccountMenuItem("Disputes & Support", Icons.Rounded.SupportAgent, OneClickPendingAmber, MerchantDestination.SUPPORT_DISPUTES)
        )
    }

    // In the security and settings group, one row's title and another row's visibility depend on
    // more than the allowed set.
    val securityAndAppItems = mutableListOf<AccountMenuItem>()
    if (MerchantDestination.BUSINESS_PROFILE_KYC in allowedDestinations) {
        securityAndAppItems.add(
            AccountMenuItem("Business Profile & KYC", Icons.Rounded.Badge, GwabsCobalt, MerchantDestination.BUSINESS_PROFILE_KYC)
        )
    }
    if (MerchantDestination.SECURITY_PIN in allowedDestinations) {
        // The label follows pinConfigured, showing "Set Transaction PIN" when false and "Security
        // & Transaction PIN" when true. Both labels route to the same SECURITY_PIN destination.
        securityAndAppItems.add(
            AccountMenuItem(
                title = if (pinConfigured) "Security & Transaction PIN" else "Set Transaction PIN",
                icon = Icons.Rounded.Security,
                iconTint = OneClickCreditGreen,
                destination = MerchantDestination.SECURITY_PIN
            )
        )
    }
    if (MerchantDestination.APP_PREFERENCES in allowedDestinations) {
        securityAndAppItems.add(
            AccountMenuItem("App Preferences", Icons.Rounded.Settings, Color(0xFF475569), MerchantDestination.APP_PREFERENCES)
        )
    }
    // Diagnostics needs both conditions. Having TERMINAL_DIAGNOSTICS in the allowed set is not
    // enough on its own: the operator must also pass the owner/admin check above.
    if (isOwnerOrAdmin && MerchantDestination.TERMINAL_DIAGNOSTICS in allowedDestinations) {
        securityAndAppItems.add(
            AccountMenuItem("Terminal Diagnostics", Icons.Rounded.BugReport, Color(0xFF64748B), MerchantDestination.TERMINAL_DIAGNOSTICS)
        )
    }

    // verticalScroll is applied before padding, so the 16 dp inset scrolls with the content
    // instead of framing the viewport. spacedBy(14.dp) puts a gap between the header card, each
    // group and the button row.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // 1. Profile header card
        GwabsFintechCard {
            // The avatar initial falls back in order: the operator name's first character
            // uppercased, then businessName's first character, then 'G'. An operator "ada" at
            // business "Zed" shows 'A'. An empty operator name with that business shows 'Z'.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Avatar
                ProfileAvatarCircle(
                    base64 = avatarBase64,
                    initial = operator.name.firstOrNull()?.uppercaseChar() ?: businessName.firstOrNull()?.uppercaseChar() ?: 'G',
                    size = 54.dp
                )

                // Identity details
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The name and business lines are each capped at one line with an ellipsis, so
                    // long values truncate instead of wrapping and pushing the badge row down.
                    Text(
                        operator.name,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // ifBlank replaces an empty or whitespace-only businessName with the default
                    // label, for this line only.
                    Text(
                        businessName.ifBlank { "GWABS Merchant" },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Badges row
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 4.dp)
                    ) {
                        // The role pill prefers the server role string when it is non-null and
                        // otherwise shows the local role's enum name. Its second argument is
                        // always true.
                        StatusPill(remoteRole ?: operator.role.name, true)
                        // When activated, the pill shows the terminal id, or "Ready" if the id is
                        // null. When not activated, it shows "TID: Setup" whatever terminalId
                        // holds. terminalActivated is also passed as the pill's flag, so the two
                        // pills can differ in that argument.
                        StatusPill(
                            if (terminalActivated) "TID: ${terminalId ?: "Ready"}" else "TID: Setup",
                            terminalActivated
                        )
                    }
                }
            }
        }

        // 2. Financial & Reporting Section
        if (financeItems.isNotEmpty()) {
            // An empty group is skipped entirely, header included, so an operator with no finance
            // destinations sees no FINANCE & REPORTS heading at all.
            AccountMenuGroupCard("FINANCE & REPORTS", financeItems, onNavigate)
        }

        // 3. Operations & Support Section
        if (operationsItems.isNotEmpty()) {
            // The operations group is shown only if at least one of its four destinations passed
            // the filter.
            AccountMenuGroupCard("OPERATIONS", operationsItems, onNavigate)
        }

        // 4. Security & Preferences Section
        if (securityAndAppItems.isNotEmpty()) {
            // The security group can be non-empty even with no allowed destinations besides
            // TERMINAL_DIAGNOSTICS, but only for an owner or admin.
            AccountMenuGroupCard("SECURITY & SETTINGS", securityAndAppItems, onNavigate)
        }

        // 5. Session action buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Lock terminal
            OutlinedButton(
                onClick = onLock,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                // Both buttons take weight 1f and a fixed 48 dp height, so they split the row
                // width equally whatever their label lengths.
                Icon(
                    Icons.Rounded.Lock,
                    contentDescription = "Lock payment terminal (Coming Soon)",
                    tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f),
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(6.dp))
                // softWrap with Visible overflow lets the label break onto a second line inside
                // the fixed 48 dp height instead of being cut with an ellipsis.
                Text(
                    "Lock Terminal (Coming Soon)",
                    softWrap = true,
                    overflow = TextOverflow.Visible,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center
                )
            }

            // Sign Out
            OutlinedButton(
                onClick = onSignOut,
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = OneClickDebitRed
                ),
                border = BorderStroke(1.dp, OneClickDebitRed.copy(alpha = 0.45f)),
                contentPadding = PaddingValues(horizontal = 12.dp)
            ) {
                // This icon has a null contentDescription, unlike the lock icon, so assistive
                // services rely on the button's text alone.
                Icon(
                    Icons.AutoMirrored.Rounded.Logout,
                    contentDescription = null,
                    tint = OneClickDebitRed.copy(alpha = 0.5f),
                    modifier = Modifier.size(18.dp)
                )
                Spacer(Modifier.width(6.dp))
                // The explicit half-alpha red overrides the button's full-strength contentColor
                // for this label only.
                Text(
                    "Sign Out (Coming Soon)",
                    softWrap = true,
                    overflow = TextOverflow.Visible,
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.Center,
                    color = OneClickDebitRed.copy(alpha = 0.5f)
                )
            }
        }

        // Adds room below the buttons at the end of the scroll, on top of the 14 dp arrangement
        // gap and the 16 dp column padding.
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Draws one titled group: a small bold header above a bordered card that holds one clickable row
 * per item in list order, with dividers between rows. AccountHubScreen only calls it with
 * non-empty lists. An empty list would still draw the header and an empty card.
 */
@Composable
private fun AccountMenuGroupCard(
    header: String,
    items: List<AccountMenuItem>,
    onNavigate: (MerchantDestination) -> Unit
) {
    // The 6 dp spacing separates only the header text from its card. Rows inside the card are
    // packed with no gap.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            header,
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp)
        )
        // The card uses the theme surface colour with a 1 dp outline border, so groups read as
        // separate blocks against the column.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                // An item's own onClick takes priority over its destination. If both are null, the
                // row still reacts to taps but does nothing. Every entry built by AccountHubScreen
                // passes a destination, so taps there reach onNavigate.
                items.forEachIndexed { index, item ->
                    val onClickValue: () -> Unit = {
                        if (item.onClick != null) {
                            item.onClick.invoke()
                        } else if (item.destination != null) {
                            onNavigate(item.destination)
                        }
                    }
                    // clickable is applied before padding, so the whole padded row, including its
                    // 14 dp and 13 dp insets, is the tap target and shows the ripple.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onClickValue() }
                            .padding(horizontal = 14.dp, vertical = 13.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Colored icon surface
                        Surface(
                            modifier = Modifier.size(36.dp),
                            shape = CircleShape,
                            color = item.iconTint.copy(alpha = 0.12f)
                        ) {
                            // The Box centres the 20 dp icon inside the 36 dp circle, whose fill
                            // is the item's tint at 12% alpha. The icon itself uses the full tint.
                            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                                Icon(
                                    item.icon,
                                    contentDescription = null,
                                    tint = item.iconTint,
                                    modifier = Modifier.size(20.dp)
                                )
                            }
                        }

                        // Title
                        Text(
                            item.title,
                            fontWeight = FontWeight.SemiBold,
                            color = if (item.danger) OneClickDebitRed else MaterialTheme.colorScheme.onSurface,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )

                        // Chevron
                        Icon(
                            Icons.Rounded.ChevronRight,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier.size(20.dp)
                        )
                    }
                    // A divider is drawn only between rows, never after the last, so a single-item
                    // group has none. The 62 dp start inset equals 14 dp row padding plus the 36
                    // dp icon plus the 12 dp gap, which lines each divider up with the titles.
                    if (index < items.lastIndex) {
                        HorizontalDivider(
                            modifier = Modifier.padding(start = 62.dp, end = 14.dp),
                            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.65f)
                        )
                    }
                }
            }
        }
    }
}
