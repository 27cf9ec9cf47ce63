/*
 * Signs an operator in by checking a cashier ID and PIN off the main thread, then either hands the
 * cashier to the authenticated-session path or shows an error message. It also moves the user
 * between merchant screens. Every move goes through navigateTo. It needs an active session and no
 * sale in flight, and it only allows destinations visible for the role, the permissions and the
 * enabled services. Before switching, it clears per-screen state, keeps the current tab in step
 * with the destination and records a bounded back stack. After switching, it starts whatever
 * refresh the new destination needs.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.AuthOutcome
import ng.com.gwabs.merchant.data.CashierRole

// This file shows part of the SaleViewModel class: the operator sign-in flow, the mapping
// between tabs and destinations, accounts and transfer navigation, and the navigation entry point.
// It uses these members declared in other parts of the class:
//   var activeTab: MerchantTab
//   var currentDestination: MerchantDestination
//   var accountsTab: AccountsSectionTab
//   var exitArmedUntilMs: Long
//   val state: SaleState
//   var statusBanner: String?
//   var authError: String?
//   var ledgerRefreshing: Boolean
//   var approval: SupervisorRequest?
//   var showWalletScreen: Boolean
//   var showDevicesScreen: Boolean
//   val walletBusy: Boolean
//   var walletBanner: String?
//   var walletError: String?
//   val walletSnapshot: MerchantWalletSnapshot?
//   val hasRemoteSession: Boolean
//   val remoteSessionRole: CashierRole?
//   val remotePermissions: Set<String>
//   val remotePermissionsLoaded: Boolean
//   val bootstrapSnapshot: MerchantBootstrapSnapshot?
//   var actionLoading: String?
//   fun checkReadiness()
//   fun tryRestoreCloudSession(function: ((Any?) -> Unit)? = null)
//   fun ensureActiveSession(): CashierAccount?
//   suspend fun onAuthenticated(cashier: CashierAccount, showSetupIfNeeded: Boolean)
//   fun selectTab(tab: MerchantTab, pushHistory: Boolean = true)
//   fun clearDiagnostics()
//   fun refreshBootstrap()
//   fun refreshAiStudio()
//   fun refreshMerchantServices()
//   fun leaveTransfer()
//   suspend fun refreshFromStore()
//   fun refreshDevices()
//   fun refreshWallet()
//   companion: fun visibleDrawerDestinations(role: CashierRole, remoteRole: String, remotePermissions: Set<String>, useRemotePermissionsDirectly: Boolean, enabledServices: Collection<String>?): Set<MerchantDestination>
class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Supervisor grant for a refund; every permitted navigateTo call sets it to null, so a grant
     * never carries over to another screen.
     */
    private var refundGrant: SupervisorRequest? = null

    /**
     * Previous non-root destinations, newest last; a root-tab destination empties it, and it never
     * grows past 16 entries.
     */
    private val destinationBackStack = ArrayDeque<MerchantDestination>()

    /**
     * The caller's PIN array is zeroed on every exit path: the busy early return, the finally
     * block, and invokeOnCompletion, which also runs if the coroutine is cancelled before its body
     * starts.
     */
    fun signIn(cashierId: String, pin: CharArray) {
        // A non-null actionLoading works as a busy flag, so a second sign-in during a running one
        // is dropped, though its PIN is still wiped.
        if (actionLoading != null) {
            pin.fill('\u0000')
            return
        }
        actionLoading = "Checking operator PIN"
        authError = null
        viewModelScope.launch {
            try {
                // The store lookup runs on Dispatchers.IO, while the branches below run back in
                // viewModelScope, whose default dispatcher is the main thread.
                when (val outcome = withContext(Dispatchers.IO) { store.verifyPin(cashierId, pin) }) {
                    is AuthOutcome.Success -> {
                        onAuthenticated(outcome.cashier, showSetupIfNeeded = true)
                        // Only non-CASHIER roles go on to try restoring the cloud session after
                        // the local PIN check succeeds.
                        if (outcome.cashier.role != CashierRole.CASHIER) {
                            tryRestoreCloudSession()
                        }
                    }
                    is AuthOutcome.InvalidPin -> {
                        authError = "Incorrect PIN (${outcome.remainingAttempts} attempts remaining before 5-minute lockout)."
                        // Each failure branch sets authError and then reloads state through
                        // refreshFromStore.
                        refreshFromStore()
                    }
                    is AuthOutcome.Locked -> {
                        // Remaining lock time rounded up to whole minutes, at least one.
                        val mins = ((outcome.lockedUntilMs - System.currentTimeMillis()).coerceAtLeast(1_000L)
                            + 59_999L) / 60_000L
                        // With 90_000 ms left, (90_000 + 59_999) / 60_000 = 2 min; a lock already
                        // expired is raised to 1_000 ms, giving (1_000 + 59_999) / 60_000 = 1 min.
                        authError = "Account locked after repeated failed PIN attempts. Try again in ~$mins min."
                        refreshFromStore()
                    }
                    AuthOutcome.InactiveOrNotFound -> {
                        authError = "Account is inactive or unavailable."
                        refreshFromStore()
                    }
                }
            } finally {
                // Cleared in finally so that an exception from verifyPin or onAuthenticated still
                // leaves sign-in retryable.
                actionLoading = null
                pin.fill('\u0000')
            }
        }.invokeOnCompletion {
            pin.fill('\u0000')
        }
    }

    /**
     * Many-to-one and not the inverse of tabForDestination: TMS_LAB maps to TERMINAL_DIAGNOSTICS,
     * which maps back to DIAGNOSTICS.
     */
    private fun destinationForTab(tab: MerchantTab): MerchantDestination = when (tab) {
        MerchantTab.DASHBOARD -> MerchantDestination.HOME
        MerchantTab.SALE -> MerchantDestination.PAYMENTS
        MerchantTab.GROWTH_HUB -> MerchantDestination.MERCHANT_SERVICES_HUB
        MerchantTab.HISTORY -> MerchantDestination.HISTORY
        MerchantTab.DIAGNOSTICS -> MerchantDestination.TERMINAL_DIAGNOSTICS
        MerchantTab.TMS_LAB -> MerchantDestination.TERMINAL_DIAGNOSTICS
        MerchantTab.REPORT -> MerchantDestination.EOD_REPORT
        MerchantTab.SETTINGS -> MerchantDestination.APP_PREFERENCES
        MerchantTab.ADMIN -> MerchantDestination.TEAM
    }

    /**
     * This has no else branch, so each new MerchantDestination value must be given a tab here
     * before the code compiles; the accounts and transfer flows highlight DASHBOARD.
     */
    private fun tabForDestination(dest: MerchantDestination): MerchantTab = when (dest) {
        MerchantDestination.HOME -> MerchantTab.DASHBOARD
        MerchantDestination.PAYMENTS -> MerchantTab.SALE
        MerchantDestination.ACCOUNTS,
        MerchantDestination.INTERNAL_TRANSFER_FLOW,
        MerchantDestination.BANK_TRANSFER_FLOW -> MerchantTab.DASHBOARD
        MerchantDestination.HISTORY -> MerchantTab.HISTORY
        MerchantDestination.EOD_REPORT -> MerchantTab.REPORT
        MerchantDestination.MERCHANT_SERVICES_HUB,
        MerchantDestination.SERVICE_STORE,
        MerchantDestination.SERVICE_PAYMENT_LINKS,
        MerchantDestination.SERVICE_INVOICES,
        MerchantDestination.SERVICE_CATALOGUE,
        MerchantDestination.SERVICE_MARKETING,
        MerchantDestination.SERVICE_ACADEMY -> MerchantTab.GROWTH_HUB
        MerchantDestination.TEAM -> MerchantTab.ADMIN
        MerchantDestination.TERMINAL_DIAGNOSTICS -> MerchantTab.DIAGNOSTICS
        MerchantDestination.TERMINALS_HARDWARE,
        MerchantDestination.MANAGE_SERVICES,
        MerchantDestination.RECEIPT_PREVIEW,
        MerchantDestination.SECURITY_PIN,
        MerchantDestination.BUSINESS_PROFILE_KYC,
        MerchantDestination.SUPPORT_DISPUTES,
        MerchantDestination.APP_PREFERENCES,
        MerchantDestination.ACCOUNT_HUB -> MerchantTab.SETTINGS
    }

    /**
     * Switches the section in place without navigating, and drops wallet messages so one left from
     * the previous section is not shown.
     */
    fun selectAccountsSection(section: AccountsSectionTab) {
        accountsTab = section
        walletError = null
        walletBanner = null
    }

    /**
     * accountsTab is set before navigateTo runs, so it changes even when navigateTo refuses the
     * move; the two transfer sections open their flow destinations and every other section opens
     * ACCOUNTS.
     */
    fun openAccounts(section: AccountsSectionTab = AccountsSectionTab.OVERVIEW) {
        accountsTab = section
        walletError = null
        walletBanner = null
        when (section) {
            AccountsSectionTab.INTERNAL_TRANSFER ->
                navigateTo(MerchantDestination.INTERNAL_TRANSFER_FLOW)
            AccountsSectionTab.SEND_TO_BANK ->
                navigateTo(MerchantDestination.BANK_TRANSFER_FLOW)
            else ->
                navigateTo(MerchantDestination.ACCOUNTS)
        }
    }

    /**
     * Unlike openAccounts, this leaves accountsTab as it was.
     */
    fun openInternalTransfer() {
        walletError = null
        walletBanner = null
        navigateTo(MerchantDestination.INTERNAL_TRANSFER_FLOW)
    }

    fun openBankTransfer() {
        walletError = null
        walletBanner = null
        navigateTo(MerchantDestination.BANK_TRANSFER_FLOW)
    }

    /**
     * pushHistory = false moves without recording the current destination in the back stack.
     */
    fun navigateTo(dest: MerchantDestination, pushHistory: Boolean = true) {
        // Without an active session this returns silently, with no banner.
        val activeCashier = ensureActiveSession() ?: return
        // A sale in flight blocks all navigation, also without a banner.
        if (state.isInFlight) return
        // When there is no remote role, the local cashier role name is used instead; remote
        // permissions are used directly only after they have loaded.
        val allowed = visibleDrawerDestinations(
            role = activeCashier.role,
            remoteRole = remoteSessionRole?.name ?: activeCashier.role.name,
            remotePermissions = remotePermissions,
            useRemotePermissionsDirectly = remotePermissionsLoaded,
            enabledServices = bootstrapSnapshot?.enabledServices,
        )
        // A refused destination changes nothing except statusBanner.
        if (dest !in allowed) {
            statusBanner = "${dest.title} is restricted or disabled for this terminal."
            return
        }
        val newTab = tabForDestination(dest)
        // Diagnostics are cleared only when leaving the DIAGNOSTICS tab, so moves that stay on
        // that tab keep them.
        if (activeTab == MerchantTab.DIAGNOSTICS && newTab != MerchantTab.DIAGNOSTICS) {
            clearDiagnostics()
        }
        // The transient screen state below is reset on every permitted call, even when dest equals
        // currentDestination.
        leaveTransfer()
        approval = null
        refundGrant = null
        showWalletScreen = false
        showDevicesScreen = false

        // Going from A to a non-root B pushes A, unless A is already on top; calling again for the
        // current destination leaves the stack alone.
        if (pushHistory && dest != currentDestination) {
            if (dest.isRootTab()) {
                destinationBackStack.clear()
            } else if (destinationBackStack.lastOrNull() != currentDestination) {
                // Back stack holds at most 16 entries; the oldest is dropped first.
                if (destinationBackStack.size >= 16) destinationBackStack.removeFirst()
                destinationBackStack.addLast(currentDestination)
            }
        }
        // Any permitted navigation zeroes exitArmedUntilMs.
        exitArmedUntilMs = 0L

        // Destination and tab are written together so they stay in step.
        currentDestination = dest
        activeTab = newTab

        when (dest) {
            MerchantDestination.HOME -> {
                // On HOME the wallet is fetched only when none is loaded and none is loading, but
                // the ledger reloads on every visit.
                if (hasRemoteSession && walletSnapshot == null && !walletBusy) refreshWallet()
                // ledgerRefreshing stays true for the whole reload, and finally resets it even if
                // refreshFromStore throws or is cancelled.
                viewModelScope.launch {
                    ledgerRefreshing = true
                    try {
                        refreshFromStore()
                    } finally {
                        ledgerRefreshing = false
                    }
                }
            }
            MerchantDestination.PAYMENTS -> checkReadiness()
            MerchantDestination.ACCOUNTS,
            MerchantDestination.INTERNAL_TRANSFER_FLOW,
            MerchantDestination.BANK_TRANSFER_FLOW -> {
                // Account and transfer screens refresh the wallet on every visit unless a wallet
                // call is already running.
                if (hasRemoteSession && !walletBusy) refreshWallet()
            }
            MerchantDestination.HISTORY,
            MerchantDestination.TERMINAL_DIAGNOSTICS -> {
                viewModelScope.launch {
                    ledgerRefreshing = true
                    try {
                        refreshFromStore()
                    } finally {
                        ledgerRefreshing = false
                    }
                }
            }
            MerchantDestination.SERVICE_MARKETING -> {
                if (hasRemoteSession) refreshAiStudio()
            }
            MerchantDestination.TERMINALS_HARDWARE -> {
                // Device and service lists load only for a remote session whose role passes
                // AccessPolicy.canManageDevices.
                if (hasRemoteSession && AccessPolicy.canManageDevices(remoteSessionRole)) refreshDevices()
            }
            MerchantDestination.MANAGE_SERVICES -> {
                if (hasRemoteSession && AccessPolicy.canManageDevices(remoteSessionRole)) refreshMerchantServices()
            }
            MerchantDestination.SECURITY_PIN,
            MerchantDestination.BUSINESS_PROFILE_KYC,
            MerchantDestination.SUPPORT_DISPUTES -> {
                // These settings screens reload both the bootstrap data and the wallet, and only
                // when a remote session exists.
                if (hasRemoteSession) {
                    refreshBootstrap()
                    refreshWallet()
                }
            }
            else -> Unit
        }
    }

}
