/*
 * Declares SaleViewModel, which carries a private snapshot type grouping store setup, cashier,
 * branding, reconciliation, transaction and terminal state into one value.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.TenantBranding

/**
 * Extending AndroidViewModel passes the Application into the base class, so app-wide resources are
 * reachable without holding an Activity. Because StoreSnapshot is a data class, it gets generated
 * equals and copy, so a changed state is built by copying instead of mutating.
 */
class SaleViewModel(application: Application) : AndroidViewModel(application) {

    // Bundles the store's setup state, cashiers, branding, reconciliation and transaction
    // lists, and terminal details into one immutable value.
    private data class StoreSnapshot(
        val needsSetup: Boolean,
        val cashiers: List<CashierAccount>,
        val branding: TenantBranding,
        val reconciliationAlert: Boolean,
        val staleReversals: List<StoredTransaction>,
        val transactions: List<StoredTransaction>,
        val merchantId: String?,
        val attempts: Map<String, Int>,
        val terminalLine: String,
        val terminalActivated: Boolean,
        val diagnosticTerminal: TerminalReadiness
    )
}
