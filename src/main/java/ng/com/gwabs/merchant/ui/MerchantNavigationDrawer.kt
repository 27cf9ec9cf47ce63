/*
 * Renders the merchant app's side navigation drawer: a gradient header showing business, operator
 * and terminal status, then grouped navigation entries, a theme selector, and lock and sign-out
 * buttons. The sheet holds almost no state of its own; the caller supplies identity, role,
 * permission and destination data plus callbacks, and every tap is reported back through
 * onNavigate, onSelectThemeMode, onLock or onSignOut. Entries are filtered against the
 * destinations returned by SaleViewModel.visibleDrawerDestinations, so a group whose entries are
 * all filtered out disappears entirely. The only local state is whether the merchant services
 * group is expanded, which is saved across recreation and forced open while one of its pages is
 * current. DrawerVectorIcon is a shared helper that resolves an icon kind and its tint.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.NavigationDrawerItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.CashierRole

/**
 * Builds the whole drawer from caller state on every recomposition, so changing a role, permission
 * set or destination immediately changes which entries show and which one is highlighted. The
 * defaults describe a session with no remote permissions loaded, no enabled services,
 * email-password login and light theme. Navigation itself is left to the caller: onNavigate
 * receives the tapped destination plus the accounts tab the entry carries, which is null for every
 * entry except Business Accounts.
 */
@Composable
fun MerchantNavigationDrawerSheet(
    businessName: String,
    operatorName: String,
    operatorRole: CashierRole,
    remoteRole: String?,
    avatarBase64: String?,
    terminalId: String?,
    terminalReady: Boolean,
    pinConfigured: Boolean,
    currentDestination: MerchantDestination,
    currentAccountsTab: AccountsSectionTab,
    remotePermissions: Set<String> = emptySet(),
    remotePermissionsLoaded: Boolean = false,
    enabledServices: List<String> = emptyList(),
    loginMode: String = "EMAIL_PASSWORD",
    themeMode: String = "LIGHT",
    onSelectThemeMode: (String) -> Unit = {},
    onNavigate: (MerchantDestination, AccountsSectionTab?) -> Unit,
    onLock: () -> Unit,
    onSignOut: () -> Unit
) {
    // The result is the single access gate for every entry below: an entry is drawn only if its
    // destination is in this collection. Because it is recomputed from role, remote role,
    // permissions, their loaded flag and enabled services, a permission update after loading
    // changes the drawer without any extra wiring.
    val canAccess = SaleViewModel.visibleDrawerDestinations(
        operatorRole,
        remoteRole,
        remotePermissions,
        remotePermissionsLoaded,
        enabledServices
    )

    // Counts as restricted when signed in with an operator code even if the local role is admin or
    // owner, so an owner using an operator code still gets the restricted badge. The flag only
    // picks the header badge; it hides no entries itself.
    val isOperatorRestricted = loginMode == "OPERATOR_CODE" || !operatorRole.isAdminOrOwner

    // Drawer sections
    val paymentsGroup = DrawerSectionGroup(
        title = "PAYMENTS & REPORTS",
        items = listOf(
            DrawerNavEntry(MerchantDestination.HOME, "Home Overview", DrawerIconKind.HOME),
            DrawerNavEntry(MerchantDestination.PAYMENTS, "Accept Payment", DrawerIconKind.CARD),
            DrawerNavEntry(MerchantDestination.HISTORY, "Transaction History", DrawerIconKind.HISTORY),
            DrawerNavEntry(MerchantDestination.EOD_REPORT, "End-of-Day Report", DrawerIconKind.REPORT)
        )
    )

    // Business Accounts is the only entry that carries an AccountsSectionTab, so its highlight
    // depends on the current tab as well as the destination; the two transfer flows pass null and
    // are matched on destination alone.
    val accountsGroup = DrawerSectionGroup(
        title = "ACCOUNTS & TRANSFERS",
        items = listOf(
            DrawerNavEntry(MerchantDestination.ACCOUNTS, "Business Accounts", DrawerIconKind.WALLET, AccountsSectionTab.OVERVIEW),
            DrawerNavEntry(MerchantDestination.INTERNAL_TRANSFER_FLOW, "Internal Transfer", DrawerIconKind.TRANSFER),
            DrawerNavEntry(MerchantDestination.BANK_TRANSFER_FLOW, "Send to Bank (NIP)", DrawerIconKind.BANK)
        )
    )

    // The title text is compared literally further down to decide that this group is drawn as a
    // collapsible block, and its destinations must stay in step with vasDestinations; renaming the
    // title or adding an entry here without updating both silently changes how the group behaves.
    val servicesGroup = DrawerSectionGroup(
        title = "MERCHANT SERVICES",
        items = listOf(
            DrawerNavEntry(MerchantDestination.MERCHANT_SERVICES_HUB, "Business Hub", DrawerIconKind.SERVICES),
            DrawerNavEntry(MerchantDestination.SERVICE_STORE, "Online Store & Inventory", DrawerIconKind.STORE),
            DrawerNavEntry(MerchantDestination.SERVICE_PAYMENT_LINKS, "Payment Links", DrawerIconKind.LINK),
            DrawerNavEntry(MerchantDestination.SERVICE_INVOICES, "Invoices & Customers", DrawerIconKind.INVOICE),
            DrawerNavEntry(MerchantDestination.SERVICE_CATALOGUE, "Quick Catalogue Checkout", DrawerIconKind.CATALOGUE),
            DrawerNavEntry(MerchantDestination.SERVICE_MARKETING, "Marketing Studio", DrawerIconKind.STUDIO),
            DrawerNavEntry(MerchantDestination.SERVICE_ACADEMY, "Merchant Academy", DrawerIconKind.ACADEMY)
        )
    )

    val teamGroup = DrawerSectionGroup(
        title = "TEAM & TERMINALS",
        items = listOf(
            DrawerNavEntry(MerchantDestination.TEAM, "Team & Staff Access", DrawerIconKind.TEAM),
            DrawerNavEntry(MerchantDestination.TERMINALS_HARDWARE, "Terminals & Printers", DrawerIconKind.TERMINAL),
            DrawerNavEntry(MerchantDestination.MANAGE_SERVICES, "Manage Services", DrawerIconKind.SERVICES),
            DrawerNavEntry(MerchantDestination.RECEIPT_PREVIEW, "Receipt Preview", DrawerIconKind.RECEIPT)
        )
    )

    // The PIN entry keeps the same destination in both cases; only its label changes, prompting
    // setup when pinConfigured is false.
    val securityGroup = DrawerSectionGroup(
        title = "SECURITY & SETTINGS",
        items = listOf(
            DrawerNavEntry(
                MerchantDestination.SECURITY_PIN,
                if (pinConfigured) "Security & Transaction PIN" else "Set Up Transaction PIN",
                DrawerIconKind.SECURITY
            ),
            DrawerNavEntry(MerchantDestination.BUSINESS_PROFILE_KYC, "Business Profile & KYC", DrawerIconKind.PROFILE),
            DrawerNavEntry(MerchantDestination.SUPPORT_DISPUTES, "Disputes & Support", DrawerIconKind.SUPPORT),
            DrawerNavEntry(MerchantDestination.APP_PREFERENCES, "App Preferences", DrawerIconKind.PREFS),
            DrawerNavEntry(MerchantDestination.TERMINAL_DIAGNOSTICS, "Terminal Diagnostics", DrawerIconKind.DIAGNOSTICS),
            DrawerNavEntry(MerchantDestination.ACCOUNT_HUB, "Account & Profile Hub", DrawerIconKind.PROFILE)
        )
    )

    // List order is display order, top to bottom; each group is filtered independently when drawn.
    val sections = listOf(
        paymentsGroup,
        accountsGroup,
        servicesGroup,
        teamGroup,
        securityGroup
    )

    // Fixed 310dp width keeps the sheet narrower than most phone screens so the content behind
    // stays partly visible.
    ModalDrawerSheet(
        modifier = Modifier.width(310.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface
    ) {
        // The column scrolls because five groups plus the header, theme panel and buttons can
        // exceed a short screen; without verticalScroll the lock and sign-out buttons could be
        // pushed out of reach.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Account / terminal status header
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        brush = Brush.linearGradient(
                            colors = listOf(
                                GwabsNavy950,
                                GwabsNavy900,
                                GwabsCobaltDark
                            )
                        )
                    )
                    .padding(14.dp)
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        GwabsBrandLogoBadge(size = 42.dp, cornerRadius = 11.dp)
                        // The weighted column takes all width left over after the logo and
                        // optional avatar, so long names ellipsize instead of pushing the avatar
                        // off the row.
                        Column(modifier = Modifier.weight(weight = 1f, fill = true)) {
                            Text(
                                text = "GWABS SoftPOS",
                                style = MaterialTheme.typography.labelSmall,
                                color = Color(0xFF93C5FD),
                                fontWeight = FontWeight.ExtraBold
                            )
                            // A blank or whitespace-only business name falls back to a fixed brand
                            // label rather than leaving an empty line.
                            Text(
                                text = businessName.ifBlank { "GWABS Merchant" },
                                style = MaterialTheme.typography.titleSmall,
                                color = Color.White,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The server-supplied role string wins whenever it is non-null;
                            // otherwise the local enum constant's name is shown, joined to the
                            // operator name by a middle dot.
                            Text(
                                text = "$operatorName · ${remoteRole ?: operatorRole.name}",
                                style = MaterialTheme.typography.bodySmall,
                                color = Color(0xFFCBD5E1),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Mini Avatar
                        if (!avatarBase64.isNullOrBlank()) {
                            // Drawn only when a non-blank avatar string exists; the fallback
                            // initial is the business name's first character uppercased, or 'G'
                            // when the name is empty.
                            ProfileAvatarCircle(
                                base64 = avatarBase64,
                                initial = businessName.firstOrNull()?.uppercaseChar() ?: 'G',
                                size = 34.dp
                            )
                        }
                    }

                    // Status row
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Terminal status indicator
                        Surface(
                            shape = RoundedCornerShape(999.dp),
                            color = Color.White.copy(alpha = 0.14f)
                        ) {
                            // The pill always appears, whatever the terminal state; readiness and
                            // the possibly null terminal id are passed through for the label to
                            // format.
                            terminalStatusLabel(terminalReady = terminalReady, terminalId = terminalId)
                        }

                        // At most one extra badge is shown: the restricted badge takes priority,
                        // the PIN warning appears only for an unrestricted operator with no PIN,
                        // and with neither condition only the terminal pill remains.
                        if (isOperatorRestricted) {
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = Color(0xFF2563EB).copy(alpha = 0.28f)
                            ) {
                                operatorRestrictedLabel()
                            }
                        } else if (!pinConfigured) {
                            Surface(
                                shape = RoundedCornerShape(999.dp),
                                color = Color(0xFFDC2626).copy(alpha = 0.25f)
                            ) {
                                pinSetupLabel()
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(4.dp))

            // Mirrors the merchant services group's destinations and drives three things: the
            // initial expanded state, the header tint, and automatic expansion on navigation.
            val vasDestinations = setOf(
                MerchantDestination.MERCHANT_SERVICES_HUB,
                MerchantDestination.SERVICE_STORE,
                MerchantDestination.SERVICE_PAYMENT_LINKS,
                MerchantDestination.SERVICE_INVOICES,
                MerchantDestination.SERVICE_CATALOGUE,
                MerchantDestination.SERVICE_MARKETING,
                MerchantDestination.SERVICE_ACADEMY
            )
            // rememberSaveable keeps the user's expand or collapse choice across configuration
            // changes; the initial value is true only when the drawer opens on a services page.
            var vasExpanded by rememberSaveable {
                mutableStateOf(vasDestinations.contains(currentDestination))
            }

            // Reruns whenever the destination changes and only ever opens the group, never closes
            // it. A user who collapsed it stays collapsed after navigating to, say, HISTORY, but
            // landing on SERVICE_STORE reopens it.
            LaunchedEffect(currentDestination) {
                if (vasDestinations.contains(currentDestination)) {
                    vasExpanded = true
                }
            }

            // Each group is filtered against canAccess; a group with no visible entries is skipped
            // along with its title and divider.
            sections.forEach { section ->
                val visibleItems = section.items.filter { it.destination in canAccess }
                if (visibleItems.isNotEmpty()) {
                    // Literal title match selects the collapsible rendering; every other group
                    // uses the plain title-and-list branch below.
                    if (section.title == "MERCHANT SERVICES") {
                        // The header is tinted while a services page is current even when the
                        // group is collapsed, so the user can tell the highlighted page is hidden
                        // inside.
                        val isVasActive = vasDestinations.contains(currentDestination)
                        // Clipping before clickable keeps the ripple inside the rounded corners;
                        // tapping anywhere on the header toggles the saved expanded flag.
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(12.dp))
                                .clickable { vasExpanded = !vasExpanded },
                            shape = RoundedCornerShape(12.dp),
                            color = if (isVasActive) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f) else Color.Transparent
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "MERCHANT SERVICES",
                                    modifier = Modifier.weight(1f),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontWeight = FontWeight.Bold
                                )
                                // Arrow direction follows the expanded flag; the icon has no
                                // content description, so the header text carries the meaning for
                                // accessibility.
                                Icon(
                                    imageVector = if (vasExpanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                    contentDescription = null,
                                    modifier = Modifier.size(18.dp),
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }

                        // Entries animate in and out instead of jumping, and are not composed at
                        // all while collapsed.
                        AnimatedVisibility(visible = vasExpanded) {
                            Column(
                                modifier = Modifier.padding(bottom = 4.dp),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                // Selection here is plain destination equality; no accounts-tab
                                // check is needed because none of these entries carries a tab.
                                visibleItems.forEach { item ->
                                    val selected = currentDestination == item.destination

                                    val itemColors = NavigationDrawerItemDefaults.colors(
                                        selectedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
                                    )

                                    // The 12dp start padding indents services entries under their
                                    // collapsible header; the fixed 44dp height keeps rows
                                    // compact.
                                    NavigationDrawerItem(
                                        label = {
                                            vasServiceItemLabel(label = item.label, selected = selected)
                                        },
                                        selected = selected,
                                        onClick = { onNavigate(item.destination, item.accountsSection) },
                                        modifier = Modifier
                                            .padding(start = 12.dp)
                                            .height(44.dp),
                                        icon = {
                                            vasServiceItemIcon(
                                                icon = item.icon,
                                                selected = selected
                                            )
                                        },
                                        colors = itemColors
                                    )
                                }
                            }
                        }
                        // The divider is drawn whether the group is expanded or collapsed, so the
                        // section boundary never moves.
                        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp, horizontal = 0.dp))
                    } else {
                        Text(
                            text = section.title,
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold
                        )

                        // Each visible entry is drawn flat under its title; only the Business
                        // Accounts entry uses the tab-aware selection rule.
                        visibleItems.forEach { item ->
                            val selected = if (item.destination == MerchantDestination.ACCOUNTS && item.accountsSection != null) {
                                // An entry carrying a tab is highlighted only when both
                                // destination and tab match. Example: destination ACCOUNTS with
                                // current tab OVERVIEW highlights Business Accounts; the same
                                // destination with any other tab highlights nothing in this group.
                                currentDestination == MerchantDestination.ACCOUNTS && currentAccountsTab == item.accountsSection
                            } else {
                                // Every other entry is highlighted purely by destination equality
                                // with the current screen.
                                currentDestination == item.destination
                            }

                            // Only the selected container colour is overridden, to a 70%-alpha
                            // primary container; all other item colours keep the Material
                            // defaults.
                            val itemColors = NavigationDrawerItemDefaults.colors(
                                selectedContainerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.7f)
                            )

                            NavigationDrawerItem(
                                label = {
                                    sectionNavLabel(label = item.label, selected = selected)
                                },
                                selected = selected,
                                onClick = { onNavigate(item.destination, item.accountsSection) },
                                modifier = Modifier.height(44.dp),
                                icon = {
                                    sectionNavIcon(
                                        icon = item.icon,
                                        selected = selected
                                    )
                                },
                                colors = itemColors
                            )
                        }
                        HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp, horizontal = 0.dp))
                    }
                }
            }

            // Theme Mode Selection Panel
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                // The sheet keeps no theme state: it shows the caller's mode string and hands the
                // chosen mode straight back, so the highlighted option changes only after the
                // caller updates themeMode.
                themeModeSelector(
                    currentMode = themeMode,
                    onSelect = onSelectThemeMode
                )
            }

            // Lock and sign out share the row equally through matching weights, top-aligned so
            // labels of different heights stay level.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Lock delegates entirely to the caller's onLock; the drawer neither closes itself
                // nor changes any state.
                OutlinedButton(
                    onClick = onLock,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    lockButtonLabel()
                }
                // Sign out uses the theme's error colour for its content to set it apart from
                // lock; like lock, it only invokes the caller's callback.
                OutlinedButton(
                    onClick = onSignOut,
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(
                        contentColor = MaterialTheme.colorScheme.error
                    ),
                    contentPadding = PaddingValues(vertical = 8.dp)
                ) {
                    signOutButtonLabel()
                }
            }
        }
    }
}

/**
 * Shared icon renderer: the kind is resolved to a vector through toImageVector, and the tint is
 * decided from the active flag unless the caller forces one; the icon has no content description.
 */
@Composable
internal fun DrawerVectorIcon(
    kind: DrawerIconKind,
    active: Boolean,
    modifier: Modifier = Modifier.size(20.dp),
    tintOverride: Color? = null
) {
    // An explicit tintOverride always wins; otherwise active icons use the primary colour and
    // inactive ones onSurfaceVariant. Example: passing active true with tintOverride Color.White
    // yields white, not primary.
    val tint = tintOverride ?: if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
    Icon(
        imageVector = kind.toImageVector(),
        contentDescription = null,
        modifier = modifier,
        tint = tint
    )
}
