/*
 * Holds the observable UI state for the merchant sale screen: cashier session, transaction
 * history, the payment flow, readiness checks, staff and shift data, consent, the notification
 * inbox and display settings. Every property is backed by Compose mutableStateOf, so a composable
 * that reads one recomposes when it is reassigned. Most setters are private, so only this class
 * changes those values, while internal setters let other code in the module write to the payment
 * state, the selected transaction, the banners and the inbox.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.merchant.tms.GwabsPushItem
import ng.com.gwabs.merchant.tms.ShiftHandoverItem
import ng.com.gwabs.merchant.tms.StaffMemberItem
import ng.com.gwabs.merchant.tms.VerifyOrReverseOutcome
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import ng.com.gwabs.softpos.sdk.SoftPos

/**
 * Extends AndroidViewModel, so the state outlives configuration changes and can reach the
 * Application context through the constructor argument.
 */
internal class SaleViewModel(application: Application) : AndroidViewModel(application) {

    var loading by mutableStateOf(false)
        private set
    var needsAdminSetup by mutableStateOf(false)
        private set
    var activeCashier by mutableStateOf<CashierAccount?>(null)
        private set
    var cashiers by mutableStateOf<List<CashierAccount>>(emptyList())
        private set
    var branding by mutableStateOf<TenantBranding?>(null)
        private set
    var reconciliationAlertRequired by mutableStateOf(false)
        private set
    var staleReversals by mutableStateOf<List<StoredTransaction>>(emptyList())
        private set
    var transactions by mutableStateOf<List<StoredTransaction>>(emptyList())
        private set
    /**
     * Starts on the first declared enum constant, so reordering HistoryFilter changes the default
     * filter; the same applies to the tab, destination and accounts-section defaults below.
     */
    var historyFilter by mutableStateOf(HistoryFilter.entries.first())
        private set
    var selectedTx by mutableStateOf<StoredTransaction?>(null)
        internal set
    var canVoidSelectedTx by mutableStateOf(false)
        internal set
    var voidInProgress by mutableStateOf(false)
        internal set
    var activeTab by mutableStateOf(MerchantTab.entries.first())
        private set
    var currentDestination by mutableStateOf(MerchantDestination.entries.first())
        private set
    var accountsTab by mutableStateOf(AccountsSectionTab.entries.first())
        private set
    var activeServiceSectionKey by mutableStateOf<String?>(null)
        private set
    /**
     * A time in milliseconds; the starting 0L lies before any real clock reading, so the deadline
     * begins already passed.
     */
    var exitArmedUntilMs by mutableStateOf(0L)
        private set
    /**
     * Starts at SaleState.Idle; the internal setter lets the module's payment code drive the
     * sale's progress.
     */
    var state by mutableStateOf<SaleState>(SaleState.Idle)
        internal set
    /**
     * Empty until a terminal is known.
     */
    var terminalLine by mutableStateOf("")
        private set
    var terminalActivated by mutableStateOf(false)
        private set

    // ── Readiness ───────────────────────────────────────────────────────
    internal var diagnosticTerminal by mutableStateOf<TerminalReadiness?>(null)
        private set
    internal var echo by mutableStateOf<DiagnosticReading<DiagnosticsEcho>?>(null)
        private set
    internal var probe by mutableStateOf<DiagnosticReading<List<String>>?>(null)
        private set

    /**
     * Whether the one-shot card probe may run: debug builds only, and only where the SDK
     * offers it. The button is hidden when this is false.
     */
    internal val canProbe: Boolean
        get() = AccessPolicy.cardProbeAllowed(
            false,
            BuildConfig.DEBUG && SoftPos.isCardProbeAvailable(),
        )

    var statusBanner by mutableStateOf<String?>(null)
        internal set
    var authError by mutableStateOf<String?>(null)
        internal set
    /** True when the active profile demands a PIN. */
    var requirePin by mutableStateOf(false)
        internal set
    var selectedRail by mutableStateOf<PaymentRailChoice?>(null)
        private set
    var selectedAccountType by mutableStateOf<AccountType?>(null)
        private set
    /**
     * Stored as a string rather than an enum, with "system" as the starting value;
     * darkThemeEnabled is kept as a separate flag.
     */
    var themeMode by mutableStateOf("system")
        private set
    var darkThemeEnabled by mutableStateOf(false)
        private set
    var appLanguage by mutableStateOf("system")
        private set
    /** Merchant profile photo, base64-encoded. */
    var merchantAvatarBase64 by mutableStateOf<String?>(null)
        private set
    /** Registered phone, if known. */
    var merchantPhoneCached by mutableStateOf<String?>(null)
        private set
    /**
     * Nullable rather than an empty list, so "not loaded yet" (null) stays distinct from "loaded
     * with no members" (empty).
     */
    var staffTeam by mutableStateOf<List<StaffMemberItem>?>(null)
        private set
    var staffBusy by mutableStateOf(false)
        private set
    var staffBanner by mutableStateOf<String?>(null)
        private set

    /** Login details for a newly created staff member, so they can be shared. */
    var staffInviteTempPassword by mutableStateOf<String?>(null)
        private set
    var staffInviteOperatorCode by mutableStateOf<String?>(null)
        private set
    var staffInviteTempOperatorPin by mutableStateOf<String?>(null)
        private set
    /**
     * Null until closed shifts have been fetched, kept apart from an empty result in the same way
     * as staffTeam.
     */
    var closedShiftsRemote by mutableStateOf<List<ShiftHandoverItem>?>(null)
        private set

    /**
     * Null until a verify or reverse outcome exists; verifyProofBusy marks the request in flight.
     */
    var verifyProofResult by mutableStateOf<VerifyOrReverseOutcome?>(null)
        private set
    var verifyProofBusy by mutableStateOf(false)
        private set
    var ndpaConsentRequired by mutableStateOf(false)
        private set
    var ndpaConsentPolicyVersion by mutableStateOf<String?>(null)
        private set
    var ndpaConsentBusy by mutableStateOf(false)
        private set
    var ndpaConsentError by mutableStateOf<String?>(null)
        private set
    var statementExportBusy by mutableStateOf(false)
        private set
    /** True when a saved session can be restored without typing the password. */
    var savedBiometricSessionAvailable by mutableStateOf(false)
        private set

    // ── Activity ────────────────────────────────────────────────────────

    var pushNotifications by mutableStateOf<List<GwabsPushItem>?>(null)
        internal set
    var pushUnreadCount by mutableStateOf(0)
        internal set
    var pushInboxBusy by mutableStateOf(false)
        private set
    var showNotificationsSheet by mutableStateOf(false)
        private set

    /** Pull-to-refresh flag for the transaction ledger. */
    var ledgerRefreshing by mutableStateOf(false)
        private set

    /** Search text for the transaction ledger. */
    var ledgerSearch by mutableStateOf("")
        private set

    var reportMerchantId by mutableStateOf<String?>(null)
        private set

    /** Attempt counts keyed by transaction reference. */
    private var retries by mutableStateOf<Map<String, Int>>(emptyMap())

    /** Attempts recorded for [reference], or null when none are pending. */
    fun pendingAttempts(reference: String): Int? = retries[reference]

    var refundAvailable by mutableStateOf(false)
        private set
    var refund by mutableStateOf(false)
        private set

    /**
     * Null while no supervisor request is pending; both getter and setter are module-internal.
     */
    internal var approval by mutableStateOf<SupervisorRequest?>(null)
        internal set

    var soundbox by mutableStateOf(true)
        private set

    /** Auto-print a receipt when a sale is approved. */
    var autoPrintOnApproval by mutableStateOf(false)
        private set

    /** True while a customer-facing second display is attached. */
    var secondaryDisplayConnected by mutableStateOf(false)
        private set

    /** The connected customer screen's display name; empty until one attaches. */
    var secondaryDisplayName by mutableStateOf("")
        private set

    /** Payments are only attempted while online. */
    val canAttemptPayment: Boolean
        get() = online

    /**
     * Starts true, so payments may be attempted until something reports the device offline.
     */
    var online by mutableStateOf(true)
        private set
    /** Seconds left on the inactivity lock countdown. */
    var idleSecondsLeft by mutableStateOf(0)
        private set

}
