/*
 * Decides what a signed-in operator may do and which screens they may reach, from their role and
 * an optional permission list from the backend. hasPermission is the core check: it applies fixed
 * owner and admin rules first, then looks the key up in either the backend list or the role
 * defaults. allowedDestinations calls it once per capability and then adds screens that depend on
 * the role alone. filterDestinationsByEnabledServices can then trim service screens by enabled
 * service codes. The object holds no mutable state, so every result depends only on the arguments
 * passed in.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.CashierRole

/**
 * Shop-owner UI policy: plain language, bottom-nav friendly capabilities, and internal role mapping.
 *
 * Rules:
 * - Sub-roles: Owner, Admin, Supervisor, Cashier
 * - The owner passes every permission check; owner-only permissions are never granted to other roles.
 */
object AccessPolicy {

    /**
     * Permission keys are matched by exact string equality against remotePermissions, so backend
     * lists must use these same spellings.
     */
    const val PERM_ACCEPT_CARD = "ACCEPT_CARD_PAYMENT"
    const val PERM_ACCEPT_TRANSFER = "ACCEPT_TRANSFER_COLLECTION"
    const val PERM_PRINT_RECEIPT = "PRINT_RECEIPT"
    const val PERM_VIEW_OWN_HISTORY = "VIEW_OWN_HISTORY"
    const val PERM_VIEW_ALL_HISTORY_EOD = "VIEW_ALL_HISTORY_EOD"
    const val PERM_CLOSE_SHIFT = "CLOSE_SHIFT"
    const val PERM_PROCESS_VAS = "PROCESS_VAS_BILLS"
    const val PERM_MANAGE_COMMERCE = "MANAGE_COMMERCE_SERVICES"
    const val PERM_VIEW_WALLET = "VIEW_WALLET_BALANCE"
    const val PERM_REVERSAL_DISPUTE = "INITIATE_REVERSAL_DISPUTE"
    /**
     * Team management is not in the toggle list; hasPermission grants it to owner and admin only,
     * whatever the backend list says.
     */
    const val PERM_MANAGE_TEAM = "MANAGE_TEAM_PERMISSIONS"

    /** Owner only — never toggled on staff profiles. */
    val OWNER_ONLY_PERMISSIONS = setOf(
        "MANAGE_TRANSACTION_PIN",
        "INITIATE_BANK_TRANSFER",
        "INITIATE_INTERNAL_TRANSFER",
        "MANAGE_DEVICES",
        "MANAGE_KYC_SETTLEMENT"
    )

    /**
     * Each entry holds a key, a label, a group and a description; the keys also form the full set
     * that owners and admins get by default.
     */
    val TOGGLEABLE_STAFF_PERMISSIONS = listOf(
        MerchantPermissionOption(PERM_ACCEPT_CARD, "Accept Card Payments", "Payments", "Tap/NFC and chip card sales on assigned terminal"),
        MerchantPermissionOption(PERM_ACCEPT_TRANSFER, "Collect Bank Transfers", "Payments", "Pay with Transfer virtual account collections"),
        MerchantPermissionOption(PERM_PRINT_RECEIPT, "Print & Share Receipts", "Payments", "Thermal print and digital receipt sharing"),
        MerchantPermissionOption(PERM_VIEW_OWN_HISTORY, "View Own History", "Reports", "View transactions processed by this operator"),
        MerchantPermissionOption(PERM_VIEW_ALL_HISTORY_EOD, "Full Business History & EOD", "Reports", "See all shop terminals and End-of-Day reports"),
        MerchantPermissionOption(PERM_CLOSE_SHIFT, "Close Shift / Z-Report", "Reports", "Run shift handover and close drawer"),
        MerchantPermissionOption(PERM_PROCESS_VAS, "Airtime, Data & Bills (VAS)", "Services", "Process bill payments and VAS recharge"),
        MerchantPermissionOption(PERM_MANAGE_COMMERCE, "Merchant Services & Links", "Services", "Storefront, payment links, invoices & catalogue"),
        MerchantPermissionOption(PERM_VIEW_WALLET, "View Wallet Balance", "Wallet", "View business balance and settlement ledger"),
        MerchantPermissionOption(PERM_REVERSAL_DISPUTE, "Initiate Reversals & Disputes", "Wallet", "Trigger card reversal and transaction proof")
    )

    /**
     * These are the role defaults, used when no backend list applies. The supervisor set holds all
     * ten toggle keys, so it differs from admin only by lacking team management.
     */
    fun defaultPermissionsFor(role: CashierRole): Set<String> = when (role) {
        // mapTo builds the key set, and each + returns a new set with the extra keys added.
        CashierRole.OWNER -> TOGGLEABLE_STAFF_PERMISSIONS.mapTo(mutableSetOf()) { it.key } +
            OWNER_ONLY_PERMISSIONS + PERM_MANAGE_TEAM
        CashierRole.ADMIN -> TOGGLEABLE_STAFF_PERMISSIONS.mapTo(mutableSetOf()) { it.key } +
            PERM_MANAGE_TEAM
        CashierRole.SUPERVISOR -> setOf(
            PERM_ACCEPT_CARD,
            PERM_ACCEPT_TRANSFER,
            PERM_PRINT_RECEIPT,
            PERM_VIEW_OWN_HISTORY,
            PERM_VIEW_ALL_HISTORY_EOD,
            PERM_CLOSE_SHIFT,
            PERM_PROCESS_VAS,
            PERM_MANAGE_COMMERCE,
            PERM_VIEW_WALLET,
            PERM_REVERSAL_DISPUTE
        )
        // Cashiers get card and transfer sales, receipts, their own history and shift close; they
        // get no VAS, commerce, wallet, reversal or full history.
        CashierRole.CASHIER -> setOf(
            PERM_ACCEPT_CARD,
            PERM_ACCEPT_TRANSFER,
            PERM_PRINT_RECEIPT,
            PERM_VIEW_OWN_HISTORY,
            PERM_CLOSE_SHIFT
        )
    }

    /**
     * @param useRemotePermissionsDirectly When true, the backend permission list wins over role defaults
     * (including an empty backend list).
     */
    fun hasPermission(
        permission: String,
        role: CashierRole?,
        remotePermissions: Set<String>?,
        useRemotePermissionsDirectly: Boolean = false
    ): Boolean {
        // The owner check must stay before the owner-only denial so the owner passes every key; a
        // null role is never treated as owner.
        if (role == CashierRole.OWNER) return true // Owner bypass
        // Owner-only keys are denied to every other role, even when the backend list contains
        // them.
        if (permission in OWNER_ONLY_PERMISSIONS) return false
        // Any role but admin or owner is refused here, including a null role.
        if (permission == PERM_MANAGE_TEAM && role != CashierRole.ADMIN) return false

        // With a null list the role defaults apply, and a null role falls back to cashier. An
        // empty list also falls back unless the flag is set: with the flag set, an empty list
        // denies everything. Example: role null, remote null, PERM_PROCESS_VAS gives false,
        // because the cashier defaults lack it.
        val effective = when {
            remotePermissions == null -> defaultPermissionsFor(role ?: CashierRole.CASHIER)
            useRemotePermissionsDirectly -> remotePermissions
            remotePermissions.isEmpty() -> defaultPermissionsFor(role ?: CashierRole.CASHIER)
            else -> remotePermissions
        }
        return permission in effective
    }

    fun allowedDestinations(
        role: CashierRole,
        remotePermissions: Set<String>?,
        useRemotePermissionsDirectly: Boolean = false
    ): Set<MerchantDestination> {
        // Every role gets these screens, whatever its permissions; linkedSetOf keeps insertion
        // order.
        val allowed = linkedSetOf(
            MerchantDestination.HOME,
            MerchantDestination.RECEIPT_PREVIEW,
            MerchantDestination.SUPPORT_DISPUTES,
            MerchantDestination.APP_PREFERENCES,
            MerchantDestination.ACCOUNT_HUB
        )

        if (hasPermission(PERM_ACCEPT_CARD, role, remotePermissions, useRemotePermissionsDirectly) ||
            hasPermission(PERM_ACCEPT_TRANSFER, role, remotePermissions, useRemotePermissionsDirectly)
        ) allowed.add(MerchantDestination.PAYMENTS)
        if (hasPermission(PERM_VIEW_OWN_HISTORY, role, remotePermissions, useRemotePermissionsDirectly) ||
            hasPermission(PERM_VIEW_ALL_HISTORY_EOD, role, remotePermissions, useRemotePermissionsDirectly)
        ) allowed.add(MerchantDestination.HISTORY)
        // Close shift alone is enough, so a cashier on defaults gets the EOD report.
        if (hasPermission(PERM_VIEW_ALL_HISTORY_EOD, role, remotePermissions, useRemotePermissionsDirectly) ||
            hasPermission(PERM_CLOSE_SHIFT, role, remotePermissions, useRemotePermissionsDirectly)
        ) allowed.add(MerchantDestination.EOD_REPORT)
        if (hasPermission(PERM_VIEW_WALLET, role, remotePermissions, useRemotePermissionsDirectly)) {
            allowed.add(MerchantDestination.ACCOUNTS)
        }
        // Either commerce or VAS opens the whole services group;
        // filterDestinationsByEnabledServices may remove parts of it later.
        if (hasPermission(PERM_MANAGE_COMMERCE, role, remotePermissions, useRemotePermissionsDirectly) ||
            hasPermission(PERM_PROCESS_VAS, role, remotePermissions, useRemotePermissionsDirectly)
        ) allowed += listOf(
            MerchantDestination.MERCHANT_SERVICES_HUB,
            MerchantDestination.SERVICE_STORE,
            MerchantDestination.SERVICE_PAYMENT_LINKS,
            MerchantDestination.SERVICE_INVOICES,
            MerchantDestination.SERVICE_CATALOGUE,
            MerchantDestination.SERVICE_MARKETING,
            MerchantDestination.SERVICE_ACADEMY
        )
        if (hasPermission(PERM_MANAGE_TEAM, role, remotePermissions, useRemotePermissionsDirectly)) {
            allowed.add(MerchantDestination.TEAM)
        }

        // This depends on role only, so a backend list can neither grant nor remove diagnostics.
        if (role.isAdminOrOwner) allowed.add(MerchantDestination.TERMINAL_DIAGNOSTICS)

        // Money, hardware, PIN and KYC screens follow the owner role alone, matching the
        // owner-only permission keys.
        if (role == CashierRole.OWNER) {
            allowed += listOf(
                MerchantDestination.INTERNAL_TRANSFER_FLOW,
                MerchantDestination.BANK_TRANSFER_FLOW,
                MerchantDestination.TERMINALS_HARDWARE,
                MerchantDestination.MANAGE_SERVICES,
                MerchantDestination.SECURITY_PIN,
                MerchantDestination.BUSINESS_PROFILE_KYC
            )
        }

        return allowed
    }

    /**
     * Keeps only destinations whose service codes are enabled.
     * A null or empty set of enabled services keeps every destination.
     */
    fun filterDestinationsByEnabledServices(
        destinations: Set<MerchantDestination>,
        enabledServices: Collection<String>?
    ): Set<MerchantDestination> {
        // Codes are trimmed and uppercased, and blanks are dropped. Example: [" pos_pro ", ""]
        // becomes {"POS_PRO"}; a list of only blanks becomes empty.
        val enabled = enabledServices
            ?.map { it.trim().uppercase() }
            ?.filter { it.isNotEmpty() }
            ?.toSet()
            .orEmpty()
        // The input set is returned as is, so nothing is filtered when no real codes are given.
        if (enabled.isEmpty()) return destinations

        fun hasAny(vararg codes: String) = codes.any(enabled::contains)
        // The result keeps input order; destinations not listed below are always kept.
        return destinations.filterTo(linkedSetOf()) { destination ->
            when (destination) {
                MerchantDestination.BANK_TRANSFER_FLOW -> hasAny("PAY_BY_TRANSFER")
                MerchantDestination.SERVICE_STORE -> hasAny("SOCIAL_STOREFRONT")
                // Example: with only SOCIAL_STOREFRONT enabled, the store, links and academy are
                // kept, while invoices, catalogue, marketing and bank transfer are dropped.
                MerchantDestination.SERVICE_PAYMENT_LINKS -> hasAny("PAYMENT_LINKS", "SOCIAL_STOREFRONT")
                MerchantDestination.SERVICE_INVOICES -> hasAny("INVOICING_CRM")
                MerchantDestination.SERVICE_CATALOGUE -> hasAny("POS_PRO")
                MerchantDestination.SERVICE_MARKETING -> hasAny("AI_MARKETING_STUDIO")
                MerchantDestination.SERVICE_ACADEMY -> hasAny("GROWTH_ACADEMY", "SOCIAL_STOREFRONT")
                else -> true
            }
        }
    }

    /** Tabs that only admins and owners may open. */
    fun requiresAdmin(tab: MerchantTab): Boolean = tab == MerchantTab.ADMIN || tab == MerchantTab.TMS_LAB

    /**
     * Tabs that do not need admin are open to every role.
     */
    fun mayOpen(tab: MerchantTab, role: CashierRole): Boolean =
        !requiresAdmin(tab) || role.isAdminOrOwner

    /**
     * The role alone decides this; a null role gets false.
     */
    fun canManageMoney(role: CashierRole?): Boolean = role == CashierRole.OWNER

    /**
     * Disputes follow the owner-only money rule and ignore the permission lists.
     */
    fun canOpenTransactionDispute(role: CashierRole?): Boolean = canManageMoney(role)

    /**
     * With default arguments the role defaults apply: admin and supervisor pass, cashier does not.
     */
    fun canInitiateReversal(
        role: CashierRole?,
        remotePermissions: Set<String>? = null,
        useRemotePermissionsDirectly: Boolean = false
    ): Boolean =
        canManageMoney(role) || hasPermission(PERM_REVERSAL_DISPUTE, role, remotePermissions, useRemotePermissionsDirectly)

    fun canManageDevices(role: CashierRole?): Boolean = role == CashierRole.OWNER

    /**
     * Example: a saved ADMIN tab for a cashier, or no saved tab, gives SALE.
     */
    fun tabToRestore(previous: MerchantTab?, role: CashierRole): MerchantTab =
        previous?.takeIf { mayOpen(it, role) } ?: MerchantTab.SALE

    /**
     * The probe needs both lab tools and an available SDK probe.
     */
    fun cardProbeAllowed(labTools: Boolean, sdkProbeAvailable: Boolean): Boolean =
        labTools && sdkProbeAvailable

    fun screenCaptureAllowed(buildAllowsCapture: Boolean): Boolean = buildAllowsCapture
}
