/*
 * Helpers for the sale flow: a check on whether a stored vault profile may serve the current
 * operator, display labels for account types, and a test for states where a payment is still under
 * way. None of them hold state.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.AuthOutcome
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierPinHasher
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.MerchantDomainService
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.data.PendingWithdrawSecretStore
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.merchant.liveness.LivenessBridge
import ng.com.gwabs.merchant.liveness.LivenessConfig
import ng.com.gwabs.merchant.liveness.LivenessResult
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantFeedback
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.AiStudioOverviewSnapshot
import ng.com.gwabs.merchant.tms.BankVerifyOutcome
import ng.com.gwabs.merchant.tms.CapturedGeoFix
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.CradleApiException
import ng.com.gwabs.merchant.tms.CradleErrorCategory
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter
import ng.com.gwabs.merchant.tms.DeviceGpsProvider
import ng.com.gwabs.merchant.tms.GwabsManagedSwitchAdapter
import ng.com.gwabs.merchant.tms.GwabsPushClient
import ng.com.gwabs.merchant.tms.GwabsPushItem
import ng.com.gwabs.merchant.tms.IsoResponseCodes
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.MerchantBankItem
import ng.com.gwabs.merchant.tms.MerchantBootstrapSnapshot
import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem
import ng.com.gwabs.merchant.tms.MerchantDeviceItem
import ng.com.gwabs.merchant.tms.MerchantDisputeItem
import ng.com.gwabs.merchant.tms.MerchantPayoutItem
import ng.com.gwabs.merchant.tms.MerchantRequeryOutcome
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot
import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.MerchantSubAccountItem
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot
import ng.com.gwabs.merchant.tms.NonPciDeclineTelemetry
import ng.com.gwabs.merchant.tms.RemoteLoginResult
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import ng.com.gwabs.merchant.tms.RemoteOtpSentResult
import ng.com.gwabs.merchant.tms.RemoteSignupResult
import ng.com.gwabs.merchant.tms.RemoteStatusResult
import ng.com.gwabs.merchant.tms.ShiftHandoverItem
import ng.com.gwabs.merchant.tms.StaffMemberItem
import ng.com.gwabs.merchant.tms.SubAccountReconciliationItem
import ng.com.gwabs.merchant.tms.SubAccountTransferOutcome
import ng.com.gwabs.merchant.tms.TeasyApiException
import ng.com.gwabs.merchant.tms.TeasyErrorCategory
import ng.com.gwabs.merchant.tms.applyManagedReversal
import ng.com.gwabs.merchant.tms.applyTeasyReversal
import ng.com.gwabs.merchant.tms.loadTeasySecrets
import ng.com.gwabs.merchant.tms.managedReversalResult
import ng.com.gwabs.merchant.tms.teasyReversalResult
import ng.com.gwabs.merchant.tms.TeasyPartnerSampleAdapter
import ng.com.gwabs.merchant.tms.TeasyOutcomeReconciler
import ng.com.gwabs.merchant.tms.TeasyReconcileOutcome
import ng.com.gwabs.merchant.tms.TeasyStatusResult
import ng.com.gwabs.merchant.tms.Tier1KycOutcome
import ng.com.gwabs.merchant.tms.TmsPrepResult
import ng.com.gwabs.merchant.tms.TmsProfileType
import ng.com.gwabs.merchant.tms.VerifyOrReverseOutcome
import ng.com.gwabs.merchant.tms.WalletApiResult
import ng.com.gwabs.merchant.tms.livenessCommerceCall
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.CardProbeListener
import ng.com.gwabs.softpos.sdk.CardReadListener
import ng.com.gwabs.softpos.sdk.CardReadEvent
import ng.com.gwabs.softpos.sdk.CardReadResult
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.CardTransactionDetails
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import ng.com.gwabs.softpos.sdk.DiagnosticsEchoListener
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.OperationStatusListener
import ng.com.gwabs.softpos.sdk.PaymentRail
import ng.com.gwabs.softpos.sdk.QrTxnListener
import ng.com.gwabs.softpos.sdk.ReportedTransactionStatus
import ng.com.gwabs.softpos.sdk.ReversalListener
import ng.com.gwabs.softpos.sdk.ReversalResolution
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.SoftPosPartnershipType
import ng.com.gwabs.softpos.sdk.SoftPosServiceCapability
import ng.com.gwabs.softpos.sdk.TerminalInfo
import ng.com.gwabs.softpos.sdk.TerminalStatus
import ng.com.gwabs.softpos.sdk.TransactionTelemetryReport
import ng.com.gwabs.softpos.sdk.TransferIntentListener
import ng.com.gwabs.softpos.sdk.TxnEvent
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.TxnType
import ng.com.gwabs.softpos.sdk.VoidListener
import ng.com.gwabs.softpos.sdk.VoidOutcome

/**
 * Whether the stored vault profile may serve the signed-in operator.
 * Cashiers need their own cashier profile; other roles need a matching
 * role or the same profile id.
 */
internal fun isVaultSessionCompatible(
    operatorId: String?,
    operatorRole: CashierRole?,
    vaultProfile: RemoteMerchantProfile,
): Boolean {
    // With no known role, the profile is accepted without looking at the id.
    if (operatorRole == null) return true
    // A known id must equal the profile id; a null id skips this check.
    if (operatorId != null && operatorId != vaultProfile.id) return false
    if (operatorRole == CashierRole.CASHIER) {
        // Cashiers need both a cashier profile and an exact id match.
        return vaultProfile.role == CashierRole.CASHIER && operatorId == vaultProfile.id
    }
    // Other roles pass on either a role match or an id match. For example, a null id with the same
    // role as the profile returns true.
    return operatorRole == vaultProfile.role || operatorId == vaultProfile.id
}

internal fun AccountType.displayLabel(): String =
    when (this) {
        AccountType.DEFAULT -> "Default"
        AccountType.SAVINGS -> "Savings"
        AccountType.CURRENT -> "Current"
        AccountType.CREDIT -> "Credit"
    }

/** True while a payment is in flight or awaiting customer approval. */
internal fun SaleState.isInFlight(): Boolean =
    this is SaleState.InProgress ||
        this is SaleState.AwaitingQrScan ||
        this is SaleState.AwaitingRtpApproval

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /*
     * Holds the observable UI state for the merchant sale screen: cashier session, transaction
     * history, the payment flow, readiness checks, staff and shift data, consent, the notification
     * inbox and display settings. Every property is backed by Compose mutableStateOf, so a composable
     * that reads one recomposes when it is reassigned. Most setters are private, so only this class
     * changes those values, while internal setters let other code in the module write to the payment
     * state, the selected transaction, the banners and the inbox.
     */
    /**
     * Extends AndroidViewModel, so the state outlives configuration changes and can reach the
     * Application context through the constructor argument.
     */

    /** True until the boot coroutine has tried to restore a saved session. */
    var loading by mutableStateOf(true)
        private set
    var needsAdminSetup by mutableStateOf(false)
        private set
    var activeCashier by mutableStateOf<CashierAccount?>(null)
        private set
    var cashiers by mutableStateOf<List<CashierAccount>>(emptyList())
        private set
    var branding by mutableStateOf(TenantBranding())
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
     * Starts on amount entry at zero; the internal setter lets the module's payment code drive the
     * sale's progress.
     */
    internal var state by mutableStateOf<SaleState>(SaleState.EnterAmount(0L))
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
    var selectedRail by mutableStateOf(PaymentRailChoice.CARD_TAP)
        private set
    var selectedAccountType by mutableStateOf(AccountType.DEFAULT)
        private set
    /**
     * Stored as a string rather than an enum; the init block after preferences seeds it from the
     * stored mode. darkThemeEnabled is kept as a separate flag.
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
    /** Empty until the team has been loaded. */
    var staffTeam by mutableStateOf<List<StaffMemberItem>>(emptyList())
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
    /** Empty until closed shifts have been fetched. */
    var closedShiftsRemote by mutableStateOf<List<ShiftHandoverItem>>(emptyList())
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

    var pushNotifications by mutableStateOf<List<GwabsPushItem>>(emptyList())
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
    var secondaryDisplayName by mutableStateOf<String?>(null)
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


    /*
     * Holds the observable UI state for the merchant app's sale, wallet, auth, security and activation
     * screens, each as a Compose state field that screens read and that this class alone writes.
     * Derived getters combine fields: the active merchant name follows the active processor, and both
     * the permission check and operator-mode test use the remote session role before falling back to
     * the active cashier's role. Pending-withdraw values live in a coordinator backed by an encrypted
     * store, and are mirrored into observable fields by an explicit sync step.
     */
    /**
     * Shared store for the last login email and the other merchant settings.
     */
    internal val preferences = MerchantPreferences(application)

    /** Merchant name of the currently active processor, or null when none is active. */
    val activeMerchantName: String?
        get() = when (activeProcessor) {
            // Each processor reads its own merchant-name field, so changing the active processor
            // changes this value without copying any name.
            ActiveProcessor.GWABS_MANAGED -> managedMerchantName
            ActiveProcessor.CRADLE -> cradleMerchantName
            ActiveProcessor.TEASY -> teasyMerchantName
            // NONE yields null, and so does a matching processor whose name field is null.
            ActiveProcessor.NONE -> null
        }
    /**
     * Every field built with mutableStateOf and a private setter triggers recomposition of the
     * screens that read it, while writes stay inside this class.
     */
    var showActivationScreen by mutableStateOf(false)
        internal set
    var showDeviceSetup by mutableStateOf(false)
        private set
    var showWalletScreen by mutableStateOf(false)
        private set
    var showDevicesScreen by mutableStateOf(false)
        private set
    var merchantDevices by mutableStateOf<List<MerchantDeviceItem>>(emptyList())
        internal set
    /**
     * Separate from merchantDevices so that having loaded devices can be tracked apart from the
     * list's null or empty value.
     */
    internal var merchantDevicesLoaded by mutableStateOf(false)
    var walletBusy by mutableStateOf(false)
        internal set
    var walletBanner by mutableStateOf<String?>(null)
        internal set
    var walletError by mutableStateOf<String?>(null)
        internal set
    var walletSnapshot by mutableStateOf<MerchantWalletSnapshot?>(null)
        internal set
    var cloudTransactions by mutableStateOf<List<MerchantCloudTransactionItem>?>(null)
        internal set
    var walletBanks by mutableStateOf<List<MerchantBankItem>>(emptyList())
        private set
    var walletDisputes by mutableStateOf<List<MerchantDisputeItem>>(emptyList())
        internal set
    var walletRequery by mutableStateOf<MerchantRequeryOutcome?>(null)
        internal set
    var walletVerifiedBank by mutableStateOf<BankVerifyOutcome?>(null)
        internal set
    /**
     * Backed by the encrypted pending-withdraw store, keyed by the signed-in merchant's email.
     */
    internal val pendingWithdrawCoordinator = PendingWithdrawCoordinator(PendingWithdrawSecretStore(application))

    init {
        // Pending withdrawals now live in the encrypted store above, so keys left in plain
        // preferences by older builds are dropped.
        preferences.clearLegacyPendingWithdrawKeys()
        // The display settings declared above preferences are seeded from the stored values here.
        // Dark theme is on when the stored mode is exactly "DARK" or the separate dark-mode flag
        // is set.
        themeMode = preferences.themeMode
        darkThemeEnabled = preferences.themeMode == "DARK" || preferences.darkMode
        appLanguage = preferences.appLanguage
        merchantAvatarBase64 = preferences.merchantAvatarBase64
        merchantPhoneCached = preferences.merchantPhoneCached
        soundbox = preferences.soundbox
        autoPrintOnApproval = preferences.autoPrintOnApproval
    }
    /**
     * Mirrors the coordinator's key; it only changes when syncPendingWithdrawState runs.
     */
    var pendingWithdrawKey by mutableStateOf<String?>(null)
        private set
    var pendingWithdrawAmountMinor by mutableStateOf<Long?>(null)
        private set

    /**
     * Copies both coordinator values in one step so the key and amount shown never come from
     * different points in time; call it after each coordinator change, or screens keep showing the
     * old pair.
     */
    internal fun syncPendingWithdrawState() {
        pendingWithdrawKey = pendingWithdrawCoordinator.currentKey
        pendingWithdrawAmountMinor = pendingWithdrawCoordinator.currentAmountMinor
    }
    var authBusy by mutableStateOf(false)
        internal set
    var authInfo by mutableStateOf<String?>(null)
        internal set
    /**
     * An empty string, not null, when no email has been saved, so a login field can use it
     * directly.
     */
    val initialLoginEmail: String get() = preferences.lastMerchantEmail ?: ""
    var pendingSignupEmail by mutableStateOf(preferences.pendingSignupEmail)
        internal set
    var pendingSignupNeedsEmailVerification by mutableStateOf(false)
        internal set
    internal var pending2fa by mutableStateOf<PendingEmail2faChallenge?>(null)
        internal set
    var hasRemoteSession by mutableStateOf(false)
        internal set
    var remoteSessionRole by mutableStateOf<CashierRole?>(null)
        internal set
    var remotePermissions by mutableStateOf<Set<String>?>(null)
        private set
    var remotePermissionsLoaded by mutableStateOf(false)
        private set
    var remoteLoginMode by mutableStateOf<String?>(null)
        private set

    fun hasPermission(perm: String): Boolean {
        // The role falls back from the remote session to the active cashier; permissions and their
        // loaded flag are passed on so AccessPolicy can tell a set that has not yet loaded from
        // one that was loaded.
        return AccessPolicy.hasPermission(perm, remoteSessionRole ?: activeCashier?.role, remotePermissions, remotePermissionsLoaded)
    }

    /**
     * Whether the active session is an operator-mode session.
     * True when the login mode is `"OPERATOR_CODE"`; otherwise true for
     * every role except OWNER.
     */
    val isOperatorModeSession: Boolean
        get() {
            // The OPERATOR_CODE login mode decides the result before any role is read.
            if (remoteLoginMode == "OPERATOR_CODE") return true
            val role = remoteSessionRole ?: activeCashier?.role
            // A null role is not OWNER, so with no remote role and no active cashier the session
            // counts as operator mode; for example, a null mode with a null role returns true.
            return role != CashierRole.OWNER
        }
    var walletHierarchy by mutableStateOf<MerchantWalletHierarchySnapshot?>(null)
        private set
    var bootstrapSnapshot by mutableStateOf<MerchantBootstrapSnapshot?>(null)
        private set
    var subAccountReconciliation by mutableStateOf<SubAccountReconciliationItem?>(null)
        private set
    var aiStudioOverview by mutableStateOf<AiStudioOverviewSnapshot?>(null)
        internal set
    /**
     * This area, like merchant services below, has its own busy flag, error and banner, so a
     * failure in one area does not clear or overwrite another area's messages.
     */
    var aiStudioBusy by mutableStateOf(false)
        internal set
    var aiStudioError by mutableStateOf<String?>(null)
        internal set
    var aiStudioBanner by mutableStateOf<String?>(null)
        internal set
    var merchantServicesSnapshot by mutableStateOf<MerchantServicesSnapshot?>(null)
        internal set
    var merchantServicesBusy by mutableStateOf(false)
        internal set
    var merchantServicesError by mutableStateOf<String?>(null)
        internal set
    var merchantServicesBanner by mutableStateOf<String?>(null)
        internal set
    var selectedTxMode by mutableStateOf("PURCHASE")
        private set
    var lastBalanceEnquiryResult by mutableStateOf<BalanceEnquiryDisplay?>(null)
        internal set
    var livenessBusy by mutableStateOf(false)
        internal set
    var livenessStatusMessage by mutableStateOf<String?>(null)
        internal set
    var profileBusy by mutableStateOf(false)
        internal set
    var profileMessage by mutableStateOf<String?>(null)
        internal set
    /**
     * pinConfigured, biometricUnlockEnabled, requireUnlockOnResume and email2faEnabled start from
     * the stored preferences; quickLockActive starts false.
     */
    var pinConfigured by mutableStateOf(preferences.transactionPinConfigured)
        private set
    var pinBusy by mutableStateOf(false)
        private set
    var biometricUnlockEnabled by mutableStateOf(preferences.biometricUnlockEnabled)
        internal set
    var requireUnlockOnResume by mutableStateOf(preferences.requireUnlockOnResume)
        internal set
    var quickLockActive by mutableStateOf(false)
        private set
    var quickLockError by mutableStateOf<String?>(null)
        private set
    var email2faEnabled by mutableStateOf(preferences.lastMerchantEmail2faEnabled)
        internal set
    var setupCodeSentEmail by mutableStateOf<String?>(null)
        internal set
    var activationBusy by mutableStateOf(false)
        internal set
    var activationStatusMessage by mutableStateOf<String?>(null)
        internal set
    var activationError by mutableStateOf<String?>(null)
        internal set
    /**
     * Starts IDLE, and keyExchangeMessage holds the text shown with this state.
     */
    var keyExchangeState by mutableStateOf(KeyExchangeState.IDLE)
        internal set
    var keyExchangeMessage by mutableStateOf<String?>(null)
        internal set

    /*
     * Holds the Compose-observable state for the sale screen: activation and Teasy settings drafts,
     * licence and heartbeat flags, shift and gateway readiness. Connectivity changes drive the work.
     * Going offline clears the gateway readiness fields. Coming online runs a readiness check and then
     * a background reconciliation of pending Teasy transactions. That reconciliation snapshots the
     * connection settings, loads secrets on the IO dispatcher and resolves outcomes. It wipes the
     * secrets, refreshes from the store, patches the selected transaction and any finished sale state,
     * and posts a banner. A mutex allows only one reconciliation at a time.
     */
    private var gatewayCheckedAt: Long = 0L
    private var gatewayProbe: Any? = null
    /**
     * Elapsed-realtime stamp of the last reconcile start. Zero means no run yet, which lets the
     * first unforced run pass the throttle.
     */
    private var lastTeasyReconcileAtMs = 0L

    internal val tmsLab = TmsLabState(preferences)

    /**
     * Counts as an in-flight flow in isAnyFlowInFlight while true.
     */
    var zeroTouchProbing: Boolean by mutableStateOf(false)
        private set

    /** Reason the processor SDK failed to initialise (reported by the app), or null when it is usable. */
    val sdkInitFailure: String? = (application as? MerchantApp)?.sdkInitFailure

    /**
     * Falls back to a built-in default base URL when no value is stored; the activation base-URL
     * draft is seeded from this field.
     */
    var cradleBaseUrl: String by mutableStateOf(
        preferences.cradleBaseUrl ?: "https://stg-cradle.v3.payed.africa",
    )
        internal set

    var activationProcessorDraft: ActiveProcessor? by mutableStateOf(null)
        private set

    var activationBaseUrlDraft: String by mutableStateOf("")
        private set

    var activationSerialDraft: String by mutableStateOf("")
        private set

    var teasyBaseUrlDraft: String by mutableStateOf("")
        private set

    var teasyTerminalIdDraft: String by mutableStateOf("")
        private set

    var teasyMerchantIdDraft: String by mutableStateOf("")
        private set

    var teasyMerchantNameDraft: String by mutableStateOf("")
        private set

    var teasyApiKeyDraft: String by mutableStateOf("")
        private set

    var teasySecretDraft: String by mutableStateOf("")
        internal set

    var teasyRequirePinDraft: Boolean by mutableStateOf(false)
        private set

    var teasyTpkHexDraft: String by mutableStateOf("")
        internal set

    var hasStoredTeasySecret: Boolean by mutableStateOf(false)
        internal set

    var hasStoredTeasyTpk: Boolean by mutableStateOf(false)
        internal set

    /**
     * True when Teasy is already active with a stored partner secret, so re-activating may leave
     * the secret (and a stored TPK) blank and reuse what is stored.
     */
    val isTeasyRespray: Boolean get() = teasyActivated && hasStoredTeasySecret

    internal val keyExchangeMutex = Mutex()

    /** Starts from the app's last licence refresh outcome, when the app has one. */
    var licenseRefresh: Pair<Long, String>? by mutableStateOf((application as? MerchantApp)?.lastLicenseRefresh)
        internal set

    var lastHeartbeatAccepted: Boolean? by mutableStateOf(null)
        internal set

    var licenseCheckTick: Int by mutableStateOf(0)
        internal set

    /**
     * Seeded once at construction from AccessPolicy with a false argument; holders of internal
     * access can overwrite it later.
     */
    var allowScreenCapture: Boolean by mutableStateOf(computeAllowScreenCapture())
        internal set

    internal fun computeAllowScreenCapture(): Boolean = AccessPolicy.screenCaptureAllowed(false)

    /**
     * True when any one of the sale state, the TMS lab, activation or zero-touch probing is busy.
     */
    private fun isAnyFlowInFlight() = state.isInFlight() || tmsLab.busy || activationBusy || zeroTouchProbing

    var shiftStartedAtMs: Long? by mutableStateOf(null)
        private set

    var gatewayChecked: Boolean? by mutableStateOf(null)
        private set

    var actionLoading: String? by mutableStateOf(null)
        internal set

    private val teasyReconcileMutex = Mutex()

    /**
     * Disconnecting resets gateway readiness, so a later reconnect must probe again. Reconnecting
     * runs checkReadiness first and then an unforced, throttled reconcile.
     */
    fun updateConnectivity(connected: Boolean) {
        online = connected
        if (!connected) {
            refundAvailable = false
            gatewayChecked = null
            gatewayProbe = null
            gatewayCheckedAt = 0L
        } else checkReadiness().also { reconcilePendingTeasyOutcomes() }
    }

    /**
     * Does nothing when the processor SDK failed to initialise, Teasy is not activated, the device
     * is offline or no cashier is active.
     */
    private fun reconcilePendingTeasyOutcomes(force: Boolean = false) {
        if (sdkInitFailure != null) return
        if (!teasyActivated || !online || activeCashier == null) return

        // Trimmed copies are taken before the coroutine starts, so edits made while a run is in
        // progress do not change that run.
        val baseUrlSnapshot = teasyBaseUrl.trim()
        val apiKeySnapshot = teasyApiKey.trim()
        val tidSnapshot = teasyTerminalId?.trim().orEmpty()
        if (baseUrlSnapshot.isBlank() || apiKeySnapshot.isBlank() || tidSnapshot.isBlank()) return

        // Unforced runs are throttled to one every 10 seconds; a run already in progress wins.
        val nowElapsed = SystemClock.elapsedRealtime()
        // Example: the last run was at 5,000 ms and now is 12,000 ms; 7,000 is below 10,000, so
        // the call returns. Force skips only this time check, not the lock.
        if (!force && lastTeasyReconcileAtMs > 0L && nowElapsed - lastTeasyReconcileAtMs < 10_000L) return
        // tryLock does not suspend. The timestamp is updated only after the lock is won, so a
        // rejected call does not push back the next allowed run.
        if (!teasyReconcileMutex.tryLock()) return
        lastTeasyReconcileAtMs = nowElapsed

        viewModelScope.launch {
            try {
                // A null result from loading secrets ends the run quietly; the outer finally still
                // releases the lock.
                val secrets = withContext(Dispatchers.IO) { loadTeasySecrets() } ?: return@launch
                val resolved = try {
                    withContext(Dispatchers.IO) {
                        resolveTeasyOutcomes(tidSnapshot, baseUrlSnapshot, apiKeySnapshot, secrets)
                    }
                } finally {
                    // Runs even if resolution throws, so secret material is cleared on every path.
                    secrets.wipe()
                }
                if (resolved.isEmpty()) return@launch

                refreshFromStore()
                // If two results share a reference, associateBy keeps the last one.
                val byRef = resolved.associateBy { it.reference }

                // The selected transaction is replaced only when its own reference was among the
                // resolved ones.
                selectedTx?.reference?.let { ref -> byRef[ref]?.let { r -> selectedTx = r.updated } }

                // Only a finished sale whose transaction reference was resolved is rebuilt; any
                // other state is left unchanged.
                state.let { current ->
                    if (current is SaleState.Done) {
                        (current.txn?.reference)?.let { ref ->
                            byRef[ref]?.let { r ->
                                state = applyTeasyResolvedToDoneState(r.updated, r.status, current)
                            }
                        }
                    }
                }

                statusBanner =
                    if (resolved.size == 1) {
                        val one = resolved.first()
                        "Auto-reconciled Teasy status: ${one.status.status}" +
                            one.updated.rrn?.let { " · RRN $it" }.orEmpty()
                    } else {
                        "Auto-reconciled ${resolved.size} pending Teasy transactions"
                    }
            } finally {
                // This finally covers every return@launch, so the mutex is always released once
                // the coroutine ends.
                teasyReconcileMutex.unlock()
            }
        }
    }

    /**
     * Maps a resolved stored status onto a Done state. APPROVED becomes SUCCESS, with the response
     * code defaulting to "00". DECLINED becomes RECOVERABLE, using the switch description.
     * REVERSED becomes FATAL. Any other status keeps the current Done state and swaps in only the
     * updated transaction.
     */
    private fun applyTeasyResolvedToDoneState(
        updated: StoredTransaction,
        st: TeasyStatusResult,
        currentDone: SaleState.Done,
    ): SaleState.Done = when (updated.status) {
        StoredTxnStatus.APPROVED -> SaleState.Done(
            updated.amountMinor,
            OutcomeKind.SUCCESS,
            "Approved",
            "Confirmed approved via Teasy TSQ",
            updated,
            responseCode = updated.responseCode ?: "00",
            responseLabel = "RC ${updated.responseCode ?: "00"} · Approved",
        )
        StoredTxnStatus.DECLINED -> SaleState.Done(
            updated.amountMinor,
            OutcomeKind.RECOVERABLE,
            "Transaction declined",
            IsoResponseCodes.formatDetailedMessage(updated.responseCode, st.description),
            updated,
            responseCode = updated.responseCode,
            responseLabel = "RC ${IsoResponseCodes.shortLabel(updated.responseCode)}",
        )
        // When the RRN is null, the terminal line ends in "RRN " followed by nothing.
        StoredTxnStatus.REVERSED -> SaleState.Done(
            updated.amountMinor,
            OutcomeKind.FATAL,
            "Reversed",
            "Confirmed reversed on Teasy switch.",
            updated,
            responseCode = updated.responseCode,
            responseLabel = "REVERSED · RRN ${updated.rrn ?: ""}",
        )
        else -> currentDone.copy(txn = updated)
    }

    /**
     * Queries the Teasy switch for each recent card sale on [tid] whose outcome is unknown and
     * applies the answer to the store, through the Teasy outcome reconciler. Only sales that leave
     * OUTCOME_UNKNOWN are returned. Blocking: call off the main thread.
     */
    private fun resolveTeasyOutcomes(
        tid: String,
        baseUrl: String,
        apiKey: String,
        secrets: TeasySecretStore.TeasySecrets,
    ): List<TeasyReconcileOutcome> =
        TeasyOutcomeReconciler(
            loadPending = { domain().pendingUnknownCardTransactions(tid) },
            queryStatus = { terminalId, rrn ->
                tmsLab.teasyAdapter.queryTransactionStatus(baseUrl, apiKey, secrets.partnerSecretUtf8, terminalId, rrn)
            },
            applyStatus = { reference, st ->
                domain().applyTeasyStatusResult(reference, st.status, st.responseCode, st.authCode, st.leg, st.reversed)
            },
        ).reconcileOnce()


    /*
     * Holds the sale screen's observable state: which payment processor is active, the terminal and
     * merchant details for each processor, and the geofence status, all first loaded from
     * MerchantPreferences when the view model is built. Compose reads these values through
     * mutableStateOf holders, so any change redraws the UI. The two geofence actions run their GPS and
     * network work on Dispatchers.IO and publish results back on viewModelScope. Both actions share
     * the geofenceBusy flag, so only one of them can run at a time.
     */
    /**
     * Used as the bearer token for relocation requests. If it is null or blank,
     * submitGeoRelocationRequest stops before doing any network work.
     */
    internal var remoteSessionToken: String? = null
    /**
     * Read from preferences once, at construction; a stored name that matches no processor gives
     * NONE. The setter below changes only this Compose state.
     */
    private val _activeProcessor = mutableStateOf(
        ActiveProcessor.entries.firstOrNull { it.name == preferences.activeProcessor } ?: ActiveProcessor.NONE,
    )

    var activeProcessor: ActiveProcessor
        get() = _activeProcessor.value
        set(value) { _activeProcessor.value = value }

    val managedActivated: Boolean get() = activeProcessor == ActiveProcessor.GWABS_MANAGED
    val cradleActivated: Boolean get() = activeProcessor == ActiveProcessor.CRADLE
    val teasyActivated: Boolean get() = activeProcessor == ActiveProcessor.TEASY
    /**
     * True for any chosen processor, so it covers the managed, CRADLE and TEASY cases together.
     */
    val partnerActivated: Boolean get() = activeProcessor != ActiveProcessor.NONE

    var managedInternalTid by mutableStateOf<String?>(preferences.managedInternalTid)
        private set
    var managedLogicalSerial by mutableStateOf<String?>(preferences.managedLogicalSerial)
        private set
    var managedMerchantName by mutableStateOf<String?>(preferences.managedMerchantName)
        private set
    var managedConnectorId by mutableStateOf<String?>(preferences.managedConnectorId)
        private set

    /**
     * Geofencing starts enabled but unregistered, with no stored coordinates or address until the
     * managed bootstrap assigns them. The setters are private, so only this class changes them.
     */
    var geofenceEnabled by mutableStateOf(true)
        private set
    var geofenceRegistered by mutableStateOf(false)
        private set
    var geofenceRadiusMeters by mutableStateOf(70)
        private set
    var geofenceRegisteredLat by mutableStateOf<Double?>(null)
        private set
    var geofenceRegisteredLng by mutableStateOf<Double?>(null)
        private set
    var geofenceRegisteredAddress by mutableStateOf<String?>(null)
        private set
    var geofenceRelocationPending by mutableStateOf(false)
        private set

    /**
     * Set from a background capture. Compose observes it, so UI showing coordinates updates when
     * it changes.
     */
    internal var lastCapturedGeoFix by mutableStateOf<CapturedGeoFix?>(null)
        private set

    var geofenceBusy by mutableStateOf(false)
        private set

    var geofenceMessage by mutableStateOf<String?>(null)
        private set

    /**
     * Everything from here down has a private setter, so only this class can write these values.
     */
    internal var pendingPosCartSale by mutableStateOf<PendingPosCartSale?>(null)
        private set

    var posCartClearedNonce by mutableStateOf(0)
        private set

    var posCartStatusMessage by mutableStateOf<String?>(null)
        private set

    fun refreshDeviceGps() {
        val appCtx = getApplication<MerchantApp>()
        // The check returns early while either geofence action is running. This stops two
        // captures, or a capture and a relocation request, from overlapping.
        if (geofenceBusy) return
        geofenceBusy = true
        geofenceMessage = null
        viewModelScope.launch {
            try {
                // The capture runs on the IO dispatcher so the main thread is not blocked while
                // waiting for a location fix.
                val fix = withContext(Dispatchers.IO) { captureFix(appCtx) }
                // Stored even when the fix is null or mock. This differs from
                // submitGeoRelocationRequest, which stores only a usable fix.
                lastCapturedGeoFix = fix
                geofenceMessage = when {
                    fix == null ->
                        "Location permission or GPS fix unavailable. Enable GPS and Fine Location permission."
                    fix.mock ->
                        "Mock GPS provider detected (${fix.provider}). Disable mock location apps."
                    else ->
                        "GPS fix captured (${fix.formattedLat()}, ${fix.formattedLng()} · ±${fix.accuracyMeters}m)"
                }
            } finally {
                // This runs on every exit, including exceptions, so the busy flag never stays set.
                geofenceBusy = false
            }
        }
    }

    fun submitGeoRelocationRequest(reason: String) {
        val appCtx = getApplication<MerchantApp>()
        val config = merchantLicenseConfig()
        // A missing config, missing URL or missing token each becomes an empty string, so the
        // blank check below covers all three.
        val baseUrl = config?.licensingBaseUrl?.trim().orEmpty()
        val token = remoteSessionToken?.trim().orEmpty()
        val trimmedReason = reason.trim()

        if (baseUrl.isBlank() || token.isBlank()) {
            geofenceMessage = "Sign in online first before submitting a geofence relocation request."
            return
        }
        // The length is checked after trimming. For example, "  ok  " trims to "ok", which has
        // length 2 and is rejected.
        if (trimmedReason.length < 4) {
            geofenceMessage = "Enter a brief reason (at least 4 characters) for relocation."
            return
        }
        // The busy check comes after validation, so a bad request still gets its validation
        // message while another action is running.
        if (geofenceBusy) return

        geofenceBusy = true
        geofenceMessage = null
        viewModelScope.launch {
            try {
                val fix = withContext(Dispatchers.IO) { captureFix(appCtx) }
                // Returning from the launch block here still runs the finally block, which clears
                // geofenceBusy.
                if (fix == null) {
                    geofenceMessage =
                        "GPS fix unavailable. Enable device Location & Fine GPS permission first."
                    return@launch
                }
                if (fix.mock) {
                    geofenceMessage =
                        "Cannot submit relocation using a mock/spoofed GPS location."
                    return@launch
                }
                // A fix is stored only after it passes both the null check and the mock check.
                lastCapturedGeoFix = fix

                val result = withContext(Dispatchers.IO) {
                    requestRelocationResult(
                        baseUrl = baseUrl,
                        token = token,
                        fix = fix,
                        cleanReason = trimmedReason,
                    )
                }
                // On success the pending flag is set in memory and the returned string becomes the
                // message shown to the user.
                result.onSuccess { id ->
                    geofenceRelocationPending = true
                    geofenceMessage = id
                }
                result.onFailure { error ->
                    val apiErr = error as? ManagedSwitchApiException
                    geofenceMessage = apiErr?.userMessage ?: error.message
                        ?: "Relocation request failed."
                }
            } finally {
                geofenceBusy = false
            }
        }
    }

    /**
     * Always returns the same label, whichever processor is active.
     */
    fun managedConnectorLabel(): String {
        return "GWABS Switch"
    }

    /**
     * The when covers every ActiveProcessor value, so adding a new value makes this fail to
     * compile until a label is added.
     */
    val activeProcessorLabel: String get() = when (activeProcessor) {
        ActiveProcessor.GWABS_MANAGED -> "GWABS Switch"
        ActiveProcessor.CRADLE -> "Merchant Direct Switch"
        ActiveProcessor.TEASY -> "Agency Switch"
        ActiveProcessor.NONE -> "Pending Activation"
    }

    /**
     * Holds CRADLE and TEASY settings, loaded once from preferences like the managed values above;
     * the Teasy base URL and API key are empty strings when none is stored.
     */
    private val _cradleTerminalId = mutableStateOf<String?>(preferences.cradleTerminalId)
    private val _cradleMerchantName = mutableStateOf<String?>(preferences.cradleMerchantName)
    private val _teasyBaseUrl = mutableStateOf(preferences.teasyBaseUrl.orEmpty())
    private val _teasyApiKey = mutableStateOf(preferences.teasyApiKey.orEmpty())
    private val _teasyTerminalId = mutableStateOf<String?>(preferences.teasyTerminalId)
    private val _teasyMerchantName = mutableStateOf<String?>(preferences.teasyMerchantName)
    private val _teasyRequirePin = mutableStateOf(preferences.teasyRequirePin)

    /**
     * Unlike the managed fields, these have public setters. The setters write only to Compose
     * state and do not write back to preferences.
     */
    var cradleTerminalId: String?
        get() = _cradleTerminalId.value
        set(value) { _cradleTerminalId.value = value }
    var cradleMerchantName: String?
        get() = _cradleMerchantName.value
        set(value) { _cradleMerchantName.value = value }
    var teasyBaseUrl: String
        get() = _teasyBaseUrl.value
        set(value) { _teasyBaseUrl.value = value }
    var teasyApiKey: String
        get() = _teasyApiKey.value
        set(value) { _teasyApiKey.value = value }
    var teasyTerminalId: String?
        get() = _teasyTerminalId.value
        set(value) { _teasyTerminalId.value = value }
    var teasyMerchantName: String?
        get() = _teasyMerchantName.value
        set(value) { _teasyMerchantName.value = value }
    var teasyRequirePin: Boolean
        get() = _teasyRequirePin.value
        set(value) { _teasyRequirePin.value = value }

    /**
     * For the managed processor this returns managedInternalTid. For NONE it returns null, which
     * callers should treat as not activated.
     */
    val activeTerminalId: String? get() = when (activeProcessor) {
        ActiveProcessor.GWABS_MANAGED -> managedInternalTid
        ActiveProcessor.CRADLE -> cradleTerminalId
        ActiveProcessor.TEASY -> teasyTerminalId
        ActiveProcessor.NONE -> null
    }

    /**
     * Unlike activeTerminalId, this reads preferences directly on every call and uses no cached
     * state, so it always reflects the stored value.
     */
    fun getActiveMerchantId(): String? = when (activeProcessor) {
        ActiveProcessor.GWABS_MANAGED -> preferences.managedMerchantId
        ActiveProcessor.CRADLE -> preferences.cradleMerchantId
        ActiveProcessor.TEASY -> preferences.teasyMerchantId
        ActiveProcessor.NONE -> null
    }


    /*
     * Drives wallet and sale actions for the merchant UI by calling the payment SDK and the wallet
     * client, then folding their results back into view state. Blocking work runs on Dispatchers.IO,
     * and state fields are written after returning to the view model's scope. Void results are first
     * persisted, and the screen is then reloaded from the store. Wallet results are dropped when
     * walletSessionGeneration has moved on since the request began.
     */

    /**
     * Asks the SDK to void [requestId]; the outcome is stored for [reference], the store is reloaded and the
     * result is shown in the status banner.
     */
    internal fun submitVoid(requestId: String, reference: String) {
        viewModelScope.launch {
            // The SDK reports through a callback, so a second coroutine in viewModelScope is
            // started to get back onto the view model's dispatcher before any state is touched.
            SoftPos.voidTransaction(requestId, object : VoidListener {
                override fun onVoidResult(requestId: String, outcome: VoidOutcome) { viewModelScope.launch {
                val updated = withContext(Dispatchers.IO) {
                    domain().applyVoidOutcome(reference, outcome)
                }
                // The in-progress flag is cleared for every outcome, including failures, so the
                // void action can be tried again.
                voidInProgress = false
                refreshFromStore()
                // The detail view is only replaced if the user still has this same sale selected,
                // because it may have changed while the void was running.
                if (updated != null && selectedTx?.reference == reference) {
                    selectedTx = updated
                    canVoidSelectedTx = false
                }
                // The when covers every VoidOutcome, so a new enum value would fail to compile
                // here until it gets a message.
                statusBanner = when (outcome) {
                    VoidOutcome.REVERSED -> "Sale $reference voided."
                    VoidOutcome.DECLINED -> "Sale $reference was already declined."
                    VoidOutcome.PENDING -> "Void queued on gateway for $reference; awaiting switch confirmation."
                    VoidOutcome.NOT_FOUND -> "Gateway has no record for $reference."
                    VoidOutcome.GATEWAY_REFUSED -> "Gateway or device security policy refused the void."
                    VoidOutcome.UNAVAILABLE -> "Gateway unreachable; retry void when back online."
                }
            } }
            })
        }
    }

    /**
     * Tier-1 wallet KYC verification. Results are only applied while [gen] is still the current wallet session
     * generation.
     */
    private suspend fun submitWalletKycTier1(
        gen: Long,
        baseUrl: String,
        token: String,
        fullName: String,
        bvn: String?,
        nin: String?,
    ) {
        try {
            when (val res = withContext(Dispatchers.IO) {
                MerchantWalletClient.verifyTier1KycDetailed(baseUrl, token, fullName, bvn, nin)
            }) {
                is WalletApiResult.Ok -> {
                    // A stale generation returns before any write, and the finally block below
                    // still runs.
                    if (gen != walletSessionGeneration) return
                    walletSnapshot = applyTier1Outcome(walletSnapshot, res.data)
                    walletBanner = res.data.banner
                    refreshWalletInternal(baseUrl, token, gen)
                    // Re-apply the KYC outcome so the refreshed snapshot keeps it.
                    if (gen == walletSessionGeneration) {
                        walletSnapshot = applyTier1Outcome(walletSnapshot, res.data)
                    }
                }
                is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
            }
        } finally {
            // Only the current session clears walletBusy, so a late reply cannot reset the busy
            // flag of a newer session.
            if (gen == walletSessionGeneration) {
                walletBusy = false
            }
        }
    }

    private fun sweepSubAccountResult(
        baseUrl: String,
        token: String,
        subAccountId: String,
        amountMinor: Long?,
        transactionPin: String,
        password: String,
    ): WalletApiResult<SubAccountTransferOutcome> {
        // Arguments are passed through unchanged, and a null amountMinor is forwarded as null.
        return MerchantWalletClient.sweepSubAccountToMain(
            baseUrl,
            token,
            subAccountId,
            amountMinor,
            transactionPin,
            password,
        )
    }


    /*
     * Runs merchant wallet requests (KYC document upload, bank verification) through the wallet client,
     * launching each in viewModelScope and switching to Dispatchers.IO for the network call. The
     * wallet actions share walletSessionGeneration. Each action captures it before launching and
     * applies its banner, error, verified-bank or refresh result only if the value is unchanged when
     * the reply arrives. Busy state is raised before the launch and cleared in finally under the same
     * check.
     */

    // Bumped when the wallet session changes; stale results are dropped.
    @Volatile
    internal var walletSessionGeneration: Long = 0L

    fun uploadWalletKycDocument(
        baseUrl: String, token: String,
        docType: String, fileName: String, contentBase64: String,
    ) {
        // Captured before the launch so a session change during the upload is detected. For
        // example, if gen is 3 while the field has become 4, no banner, refresh or error is shown.
        val gen = walletSessionGeneration
        walletBusy = true
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    MerchantWalletClient.uploadKycDocument(baseUrl, token, docType, fileName, contentBase64)
                }
                when (res) {
                    is WalletApiResult.Ok -> if (gen == walletSessionGeneration) { walletBanner = res.data; refreshWalletInternal(baseUrl, token, gen) }
                    is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
                }
            } finally {
                // Busy is cleared only for the same session, which leaves a newer session's busy
                // state to that session's own calls.
                if (gen == walletSessionGeneration) walletBusy = false
            }
        }
    }

    fun verifyWalletBank(
        baseUrl: String, token: String, bankCode: String, accountNumber: String,
    ) {
        val gen = walletSessionGeneration
        walletBusy = true
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    MerchantWalletClient.verifyBankAccount(baseUrl, token, bankCode, accountNumber)
                }
                when (res) {
                    is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                        // The verified outcome is stored first, and the banner then shows its
                        // accountName and bankName.
                        walletVerifiedBank = res.data
                        walletBanner = "Verified: ${res.data.accountName} (${res.data.bankName})"
                    }
                    is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
                }
            } finally {
                if (gen == walletSessionGeneration) walletBusy = false
            }
        }
    }

    /*
     * Keeps the sale screen's session and ledger state: it restores a remote session token from the
     * vault, probes gateway diagnostics to decide whether refunds are offered, filters stored
     * transactions by status and search text, and reacts to lifecycle callbacks. Diagnostics callbacks
     * are matched to the probe that started them by object identity, so a stale reply changes nothing.
     * onAppStopped starts an idle clock that onPermissionPromptFinished reads and resets. Most setters
     * first call ensureActiveSession and do nothing when it returns null.
     */

    /**
     * When non-null, onAppResumed skips refreshing the terminal identity.
     */

    /** Elapsed-realtime millis when the app was last backgrounded; 0 when not set. */
    internal var backgroundedAtElapsedMs: Long = 0L
    internal var isAppInForeground: Boolean = false

    /**
     * Compose state, so each resume increment makes composables reading resumeTick recompose and
     * re-run resume-driven effects.
     */
    private val resumeTickState = mutableStateOf(0)
    val resumeTick: Int get() = resumeTickState.value


    /**
     * Identity token of the pending diagnostics request; while non-null, checkReadiness does not
     * start another probe.
     */
    /**
     * Elapsed-realtime of the last finished probe; 0 means never checked, which allows an
     * immediate probe.
     */


    /**
     * While true, onAppPaused leaves the pending approval alone instead of cancelling it.
     */
    private var permissionPromptInFlight = false
    private var permissionPromptStartedElapsedMs = 0L

    /** Probes gateway diagnostics at most once a minute to learn whether refunds are available. */
    private fun checkReadiness() {
        if (partnerActivated) return
        // Throttle example: last check at 100_000 ms, a call at 130_000 is skipped (30 s), a call
        // at 160_000 probes again.
        if (online && activeCashier != null && gatewayProbe == null &&
            (gatewayCheckedAt <= 0L || SystemClock.elapsedRealtime() - gatewayCheckedAt >= 60_000L)
        ) {
            // A fresh object per probe; each callback compares against gatewayProbe with ===, so
            // replies from a superseded probe are ignored.
            val pending = Any()
            gatewayProbe = pending
            SoftPos.checkDiagnostics(object : DiagnosticsEchoListener {
                override fun onDiagnostics(echo: DiagnosticsEcho) {
                    if (gatewayProbe === pending) {
                        // `online` is read again when the echo arrives, so going offline mid-probe
                        // leaves refunds unavailable even if REFUND is listed.
                        refundAvailable = online && echo.capabilities.contains("REFUND")
                        gatewayChecked = true
                        gatewayCheckedAt = SystemClock.elapsedRealtime()
                        gatewayProbe = null
                    }
                }

                override fun onDiagnosticsFailed(error: ErrorCode) {
                    if (gatewayProbe === pending) {
                        refundAvailable = false
                        // GATEWAY_UNAVAILABLE records the gateway as checked-and-false; any other
                        // error stores null rather than false.
                        gatewayChecked = if (error == ErrorCode.GATEWAY_UNAVAILABLE) false else null
                        gatewayCheckedAt = SystemClock.elapsedRealtime()
                        gatewayProbe = null
                    }
                }
            })
        }
    }

    fun setSoundboxEnabled(enabled: Boolean) {
        // Without an active session, neither the in-memory flag nor the stored preference changes.
        if (ensureActiveSession() == null) return
        soundbox = enabled
        preferences.soundbox = enabled
    }

    fun testVoiceAlert() {
        MerchantFeedback.testVoiceAlert(getApplication())
    }


    /** Prefer the in-memory token; otherwise restore it from the session vault and cache it. */
    suspend fun ensureRemoteSessionToken(): String? {
        // A blank or whitespace-only cached token counts as absent and falls through to the vault.
        remoteSessionToken?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        val app = getApplication<Application>()
        // The vault is read on the IO dispatcher; a null load means no stored session and ends
        // here.
        val restored = withContext(Dispatchers.IO) { MerchantSessionVault.load(app) } ?: return null
        val vaultActor = activeCashier
        // An incompatible vault profile for the current cashier id and role is not cached, so
        // later calls retry the vault.
        if (!isVaultSessionCompatible(vaultActor?.id, vaultActor?.role, restored.profile)) return null
        remoteSessionToken = restored.sessionToken
        hasRemoteSession = true
        remoteSessionRole = restored.profile.role
        remotePermissions = restored.profile.permissions
        remotePermissionsLoaded = true
        remoteLoginMode = restored.profile.loginMode
        // Profile values win; the stored preferences fill in only when the profile has none (or a
        // blank phone).
        merchantAvatarBase64 = restored.profile.avatarBase64 ?: preferences.merchantAvatarBase64
        merchantPhoneCached = restored.profile.phone?.takeIf { it.isNotBlank() } ?: preferences.merchantPhoneCached
        return restored.sessionToken
    }

    fun tryRestoreCloudSession(onDone: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            val tok = ensureRemoteSessionToken()
            if (tok == null) {
                onDone(false)
                return@launch
            }
            // These run one after another inside the coroutine, and onDone(true) is called only
            // after all of them return.
            bootstrapManagedTerminal(tok)
            refreshWallet()
            refreshAiStudio()
            refreshBootstrap()
            onDone(true)
        }
    }

    /** Licensing base URL and session token, or null when either is blank. */
    fun commerceBaseUrlAndToken(): Pair<String, String>? {
        // A missing URL or token becomes an empty string, so either being absent yields null.
        val base = (merchantLicenseConfig()?.licensingBaseUrl ?: "").trim()
        val tok = (remoteSessionToken ?: "").trim()
        if (base.isBlank() || tok.isBlank()) return null
        return base to tok
    }

    fun keepSession() {
        ensureActiveSession()
    }

    override fun onCleared() {
        wipePending2fa()
        // Dropping the token here means nothing later in this instance can read it, and
        // commerceBaseUrlAndToken returns null.
        remoteSessionToken = null
        clearDiagnostics()
        SoftPos.setReversalListener(null)
        super.onCleared()
    }

    internal fun domain(): MerchantDomainService =
        (getApplication<Application>() as MerchantApp).obtainDomain()

    val filteredTransactions: List<StoredTransaction> get() {
        val base = when (historyFilter) {
            HistoryFilter.ALL -> transactions
            HistoryFilter.APPROVED -> transactions.filter { it.status == StoredTxnStatus.APPROVED }
            // Statuses still awaiting an outcome or a follow-up step.
            HistoryFilter.NEEDS_ACTION -> transactions.filter {
                it.status in listOf(
                    StoredTxnStatus.PENDING_PAYMENT,
                    StoredTxnStatus.OUTCOME_UNKNOWN,
                    StoredTxnStatus.PENDING_REVERSAL,
                    StoredTxnStatus.VOID_PENDING,
                    StoredTxnStatus.APPROVED_NOT_REVERSED,
                )
            }
            HistoryFilter.DECLINED_REVERSED -> transactions.filter {
                it.status in listOf(
                    StoredTxnStatus.DECLINED,
                    StoredTxnStatus.REVERSED,
                    StoredTxnStatus.NOT_SENT,
                    StoredTxnStatus.FAILED,
                )
            }
        }
        // Search narrows the status-filtered list. Example: query "1234" matches by reference, RRN
        // or cashier name, or a masked PAN ending in 1234; "12345" matches only by the text
        // fields.
        val q = ledgerSearch.trim()
        if (q.isEmpty()) return base
        return base.filter { t ->
            t.reference.contains(q, ignoreCase = true) ||
                (t.rrn ?: "").contains(q, ignoreCase = true) ||
                t.cashierName.contains(q, ignoreCase = true) ||
                (q.length == 4 && t.maskedPan?.takeLast(4) == q)
        }
    }

    fun updateLedgerSearch(value: String) {
        if (ensureActiveSession() == null) return
        // The query is capped at 80 characters.
        ledgerSearch = value.take(80)
    }

    /** Clears ledger search/filter, or returns to Sale when nothing is applied. */
    fun clearLedgerFiltersOrStartSale() {
        // Only when both search and filter are already cleared does this switch tabs; otherwise
        // one call resets both.
        if (ledgerSearch.isBlank() && historyFilter == HistoryFilter.ALL) {
            selectTab(MerchantTab.SALE)
        } else {
            ledgerSearch = ""
            historyFilter = HistoryFilter.ALL
        }
    }

    fun clearBanner() {
        statusBanner = null
    }

    fun clearAuthError() {
        authError = null
    }

    /** Marks a permission prompt as in flight so pausing the app does not cancel a pending approval. */
    fun onPermissionPromptStarted() {
        if (ensureActiveSession() == null) return
        permissionPromptInFlight = true
        permissionPromptStartedElapsedMs = SystemClock.elapsedRealtime()
    }

    fun onPermissionPromptFinished() {
        val now = SystemClock.elapsedRealtime()
        // Example: prompt started at 10_000 ms and finished at 140_000 ms gives 130_000, at least
        // the 120_000 timeout.
        val promptMs = if (permissionPromptStartedElapsedMs > 0L) now - permissionPromptStartedElapsedMs else 0L
        val totalBgMs = if (backgroundedAtElapsedMs > 0L) now - backgroundedAtElapsedMs else 0L
        permissionPromptInFlight = false
        permissionPromptStartedElapsedMs = 0L
        // Resetting the clocks keeps this gap from being counted again on a later resume.
        backgroundedAtElapsedMs = 0L
        if (promptMs >= PERMISSION_PROMPT_TIMEOUT_MS && preferences.requireUnlockOnResume) {
            // Locks only with no flow running and a cashier signed in, and returns either way,
            // skipping ensureActiveSession.
            if (!isAnyFlowInFlight() && activeCashier != null) quickLockActive = true
            return
        }
        ensureActiveSession()
    }

    fun onAppPaused() {
        leaveTransfer()
        clearDiagnostics()
        if (!permissionPromptInFlight) cancelApproval()
    }

    /**
     * Called when the app goes to the background; starts the idle clock
     * ([backgroundedAtElapsedMs]) unless a flow is in flight.
     */
    fun onAppStopped(isChangingConfigurations: Boolean) {
        // Configuration changes such as rotation do not count as going to the background.
        if (isChangingConfigurations) return
        isAppInForeground = false
        // With a flow in flight the clock stays 0, so onPermissionPromptFinished computes no
        // background time.
        if (!isAnyFlowInFlight()) {
            backgroundedAtElapsedMs = SystemClock.elapsedRealtime()
        }
    }

    /** Bumps the resume tick and re-reads the terminal identity when the SDK initialised. */
    fun onAppResumed() {
        resumeTickState.value += 1
        if (sdkInitFailure == null) tmsLab.refreshIdentity()
    }

    /*
     * Manages the sale screen's session lifecycle and merchant push notifications. On app start,
     * onAppStarted checks the SoftPOS engine's key state and starts key exchange or key loading if
     * something is missing. It then runs readiness checks and decides on a quick-lock from the time
     * spent in the background and the time since the last interaction. The lock, sign-out and sign-in
     * methods all stop early while any flow is in flight. Push handling needs the licensing base URL
     * and remoteSessionToken, and keeps pushNotifications and the unread count in step locally.
     */
    /**
     * When non-null, onAppStarted returns right after marking the app as in the foreground, so no
     * engine, key, readiness or lock checks run.
     */



    /**
     * Uses elapsedRealtime, a monotonic clock, so changes to the wall clock do not affect idle
     * timing; unlockWithBiometric resets it.
     */
    private var lastInteractionElapsedMs = SystemClock.elapsedRealtime()

    /**
     * Zero means no background timestamp was recorded; onAppStarted then counts zero background
     * time and clears the value after reading it.
     */


    /**
     * While null, refreshNotifications and markPushRead return without any network call.
     */

    private var pushStreamJob: Job? = null

    /**
     * Needs a non-blank base URL and token. Any earlier stream is cancelled first so only one
     * runs. The inbox is reloaded so it is current before stream items arrive.
     */
    private fun startPushStreamIfSignedIn(token: String) {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (base.isBlank() || token.isBlank()) return
        pushStreamJob?.cancel()
        GwabsPushClient.ensureChannel(getApplication())
        refreshNotifications()
        pushStreamJob = GwabsPushClient.startStream(viewModelScope, base, token) { item ->
            viewModelScope.launch { handleIncomingPush(item) }
        }
    }

    fun onAppStarted() {
        isAppInForeground = true
        if (sdkInitFailure != null) return
        allowScreenCapture = computeAllowScreenCapture()
        tmsLab.refreshIdentity()
        val engineStatus = SoftPosEngine.status()
        if (cradleActivated) {
            // True only when an identity exists and paymentSessionToken returns non-null for it.
            val hasSession = tmsLab.identity?.let { paymentSessionToken(it) } != null
            if (!engineStatus.cardKeyLoaded ||
                !engineStatus.terminalConfigured ||
                !hasSession
            ) {
                // Any single missing piece (card key, terminal config or session) is enough to
                // trigger the exchange.
                runStartupKeyExchange(force = false)
            }
        } else if (teasyActivated) {
            // The PIN key only counts as missing when teasyRequirePin is set.
            if (
                !engineStatus.cardKeyLoaded ||
                    !engineStatus.terminalConfigured ||
                    (teasyRequirePin && !engineStatus.pinKeyLoaded)
            ) {
                ensureTeasyKeysLoaded(verifyEcho = false)
            }
        }
        // Without a cashier, readiness, reconciliation and quick-lock are skipped, and
        // backgroundedAtElapsedMs is left unchanged.
        if (activeCashier == null) return
        checkReadiness()
        reconcilePendingTeasyOutcomes()
        val now = SystemClock.elapsedRealtime()
        // Example: backgrounded at 10_000 and resumed at 70_000 gives 60_000 ms, which is compared
        // with BACKGROUND_LOCK_TIMEOUT_MS.
        val msSinceBackground =
            if (backgroundedAtElapsedMs > 0L) now - backgroundedAtElapsedMs else 0L
        backgroundedAtElapsedMs = 0L
        // Quick-lock after too long in the background or too long without interaction.
        val needQuickLock =
            preferences.requireUnlockOnResume &&
                (msSinceBackground >= BACKGROUND_LOCK_TIMEOUT_MS ||
                    now - lastInteractionElapsedMs >= SESSION_IDLE_TIMEOUT_MS) &&
                !isAnyFlowInFlight()
        if (needQuickLock) {
            quickLockActive = true
        }
    }

    fun updateBiometricUnlockEnabled(enabled: Boolean) {
        biometricUnlockEnabled = enabled
        preferences.biometricUnlockEnabled = enabled
    }

    fun updateRequireUnlockOnResume(enabled: Boolean) {
        requireUnlockOnResume = enabled
        preferences.requireUnlockOnResume = enabled
    }

    fun lockSession() {
        if (isAnyFlowInFlight()) return
        // A quick-lock keeps the remote session only when it can be unlocked by PIN or biometric.
        // Otherwise the session is locked locally, with no remote revoke and no vault clear.
        if (hasRemoteSession && (pinConfigured || biometricUnlockEnabled)) {
            quickLockError = null
            quickLockActive = true
            return
        }
        lockSessionInternal(reason = null, revokeRemote = false, clearVault = false)
    }

    /**
     * Resets quick-lock state, then locks the same way as lockSession's fallback, keeping the
     * vault and the remote session.
     */
    fun openEmailSignInScreen() {
        if (isAnyFlowInFlight()) return
        quickLockActive = false
        quickLockError = null
        lockSessionInternal(reason = null, revokeRemote = false, clearVault = false)
    }

    fun signOutExplicitly() {
        if (isAnyFlowInFlight()) return
        // Clears the vault and all cached views before locking with revokeRemote = true;
        // clearVault is false because the vault was already cleared here.
        MerchantSessionVault.clear(getApplication())
        quickLockActive = false
        quickLockError = null
        walletHierarchy = null
        bootstrapSnapshot = null
        subAccountReconciliation = null
        aiStudioOverview = null
        lastBalanceEnquiryResult = null
        livenessStatusMessage = null
        profileMessage = null
        lockSessionInternal(reason = null, revokeRemote = true, clearVault = false)
    }

    fun unlockWithBiometric() {
        quickLockError = null
        quickLockActive = false
        // Resets the idle clock so the next onAppStarted does not lock again straight away.
        lastInteractionElapsedMs = SystemClock.elapsedRealtime()
        tryRestoreCloudSession()
    }

    fun updateAppLanguage(code: String) {
        // Normalizing through fromCode makes the applied code and the stored code the same.
        val normalized = GwabsLanguage.fromCode(code).code
        appLanguage = normalized
        preferences.appLanguage = normalized
    }

    fun signInWithSavedBiometric() {
        // authBusy blocks overlapping restores; the finally block resets it even if the restore
        // throws.
        if (authBusy) return
        authBusy = true
        authError = null
        viewModelScope.launch {
            try {
                val restored = restoreSavedSessionFlow()
                // A null restore marks the saved session as unavailable, so the user has to sign
                // in with email again.
                if (restored == null) {
                    savedBiometricSessionAvailable = false
                    authError = "Saved biometric session expired. Sign in once with email & password."
                } else {
                    completeRemoteLogin(restored.profile, restored.sessionToken, null)
                }
            } finally {
                authBusy = false
            }
        }
    }

    fun openNotificationsSheet() {
        showNotificationsSheet = true
        refreshNotifications()
    }

    fun closeNotificationsSheet() {
        showNotificationsSheet = false
    }

    fun refreshNotifications() {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        pushInboxBusy = true
        viewModelScope.launch {
            try {
                // An Error result leaves the current list and count as they are; the busy flag is
                // still cleared in finally.
                when (val res = withContext(Dispatchers.IO) { fetchNotificationsCall(base, token) }) {
                    is ng.com.gwabs.merchant.tms.WalletApiResult.Ok -> {
                        pushNotifications = res.data
                        // Unread means readAtEpochSeconds is null; for example, 5 items with 2
                        // read gives 3.
                        pushUnreadCount = res.data.count { it.readAtEpochSeconds == null }
                    }
                    is ng.com.gwabs.merchant.tms.WalletApiResult.Error -> Unit
                }
            } finally {
                pushInboxBusy = false
            }
        }
    }

    fun markPushRead(notificationId: String) {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                markPushReadOk(base, token, notificationId)
            }
            if (ok) {
                // Converted to seconds so it uses the same unit as readAtEpochSeconds.
                val now = System.currentTimeMillis() / 1000L
                pushNotifications = pushNotifications.map { n ->
                    if (n.id == notificationId && n.readAtEpochSeconds == null) {
                        n.copy(readAtEpochSeconds = now)
                    } else {
                        n
                    }
                }
                // The count is recomputed from the local list instead of reloading the inbox.
                pushUnreadCount = pushNotifications.count { it.readAtEpochSeconds == null }
            }
        }
    }

    /**
     * Login details on the security screen: shown for 60 seconds after the account password is
     * entered again. The password is the one just typed, kept in memory only while shown.
     */
    var loginDetailsUnlocked by mutableStateOf(false)
        private set
    var loginDetailsExpiresAtMillis by mutableStateOf(0L)
        private set
    private var revealedOwnerPassword: String? = null
    val ownerEmail: String get() = initialLoginEmail
    val ownerLoginAlias: String get() = activeCashier?.name.orEmpty()

    /** Checks [password] with a sign-in at the control plane; any session it opens is closed again. */
    suspend fun verifyPasswordForLoginDetails(password: String): Boolean {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (base.isBlank() || ownerEmail.isBlank()) return false
        val result = withContext(Dispatchers.IO) { MerchantAuthClient.login(base, ownerEmail, password.toCharArray(), null) }
        val ok = result is RemoteLoginResult.Success || result is RemoteLoginResult.RequiresEmail2fa
        if (result is RemoteLoginResult.Success) withContext(Dispatchers.IO) { MerchantAuthClient.logout(base, result.sessionToken) }
        if (!ok) return false
        withContext(Dispatchers.Main) {
            revealedOwnerPassword = password
            loginDetailsExpiresAtMillis = System.currentTimeMillis() + 60_000L
            loginDetailsUnlocked = true
            viewModelScope.launch {
                delay(60_000L)
                loginDetailsUnlocked = false
                revealedOwnerPassword = null
            }
        }
        return true
    }

    fun readSavedOwnerPasswordForDisplay(): String = if (loginDetailsUnlocked) revealedOwnerPassword.orEmpty() else ""

    /** Opens the control plane's password page in the browser. */
    fun changePassword() {
        val base = merchantLicenseConfig()?.licensingBaseUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotBlank() } ?: return
        runCatching {
            getApplication<Application>().startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("$base/account/password")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /*
     * Drives sale-screen actions that need an online session: unlocking the quick lock with a
     * Transaction PIN, setting that PIN, creating branch sub-accounts, and moving money between
     * sub-accounts or out to a bank. Each public method first checks input and role, then reads the
     * licensing base URL and remoteSessionToken. It then sets a busy flag, clears the old error and
     * launches a coroutine in viewModelScope. Network calls run on Dispatchers.IO, and their results
     * become error or banner state once the coroutine resumes. remoteSessionToken must be set
     * beforehand, or each action stops early.
     */

    /**
     * Each action copies the token into a local before launching, so a later change does not
     * affect a request already in flight.
     */

    /**
     * The wallet actions read this before launching and pass that value to their request helpers,
     * and only this class can change it.
     */

    /**
     * Set from SystemClock.elapsedRealtime after a successful PIN unlock; this clock counts from
     * boot and does not move when the wall clock is changed.
     */

    fun unlockWithPin(pin: String) {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        // A missing base URL or token both send the user to password sign-in, since the PIN check
        // needs the server.
        if (base.isBlank() || token.isNullOrBlank()) {
            quickLockError = "Online session unavailable. Sign in with password."
            return
        }
        val clean = pin.trim()
        // Accepts exactly four or six digits after trimming: " 1234 " passes as "1234", while
        // "12345" or "12a4" are rejected before any network call.
        if (!Regex("^(\\d{4}|\\d{6})$").matches(clean)) {
            quickLockError = "Enter your 4 or 6 digit Transaction PIN."
            return
        }
        pinBusy = true
        quickLockError = null
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    verifyPinRequest(base, token, clean)
                }
                when (res) {
                    is WalletApiResult.Ok -> {
                        // Ok carries a Boolean, and false means the server answered but the PIN
                        // did not match, so the lock stays on.
                        if (res.data) {
                            quickLockActive = false
                            lastInteractionElapsedMs = SystemClock.elapsedRealtime()
                        } else {
                            quickLockError = "Incorrect Transaction PIN."
                        }
                    }

                    is WalletApiResult.Error -> quickLockError = res.message
                }
            } finally {
                // Runs on success, error or cancellation, so the busy flag is cleared whenever the
                // coroutine ends.
                pinBusy = false
            }
        }
    }

    fun setMerchantTransactionPin(
        newPin: String,
        currentPin: String? = null,
        currentPassword: String? = null,
        onSuccess: ((String) -> Unit)? = null,
    ) {
        // The role check runs before PIN validation, so a non-owner sees only the permission
        // message.
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            val msg = "Only the Business Owner can set or change the Transaction PIN."
            walletError = msg
            return
        }
        // validateTransactionPin yields a message on failure and null otherwise; the message is
        // shown both as wallet error and status banner.
        validateTransactionPin(newPin)?.let { msg ->
            walletError = msg
            statusBanner = msg
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        // Without a token or base URL the call returns silently, before the busy flag is set, so
        // nothing is shown.
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        pinBusy = true
        walletError = null
        val cleanNewPin = newPin.trim()
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    // An empty current PIN or password is sent as null; the current PIN is
                    // trimmed, but the password is passed as typed.
                    setMerchantTransactionPinRes(
                        baseUrl = base,
                        token = token,
                        cleanNewPin = cleanNewPin,
                        currentPin = currentPin?.trim()?.takeIf { it.isNotEmpty() },
                        currentPassword = currentPassword?.takeIf { it.isNotEmpty() },
                    )
                }
                when (res) {
                    is WalletApiResult.Ok -> {
                        // The server's pinConfigured value is written both to view state and to
                        // preferences.
                        pinConfigured = res.data.pinConfigured
                        preferences.transactionPinConfigured = res.data.pinConfigured
                        walletBanner = "Transaction PIN saved."
                        statusBanner = "Transaction PIN saved."
                        // onSuccess receives the trimmed PIN that was sent, not the raw input.
                        onSuccess?.invoke(cleanNewPin)
                    }

                    is WalletApiResult.Error -> {
                        walletError = res.message
                        statusBanner = res.message
                    }
                }
            } finally {
                pinBusy = false
            }
        }
    }

    fun createBranchSubAccount(label: String) {
        val clean = label.trim()
        // Length is measured after trimming, so "A " becomes "A" with length 1 and is rejected.
        if (clean.length < 2) {
            walletError = "Enter a branch or desk name (at least 2 characters)."
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // The generation is captured now, before launch, and passed with the base URL, token and
        // cleaned label.
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            createBranchSubAccount(gen, base, token, clean)
        }
    }

    fun moveBetweenSubAccounts(
        fromAccountId: String,
        toAccountId: String,
        amountMinor: Long,
        narration: String,
        transactionPin: String?,
        password: String?,
        onSuccess: ((SubAccountTransferOutcome) -> Unit)? = null,
    ) {
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            val msg = "Only the Business Owner can move funds between accounts."
            walletError = msg
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // The key below joins "mov_" with the first 16 of the 32 hex characters left after
        // stripping dashes from a random UUID, giving 20 characters; every call makes a new one.
        val gen = walletSessionGeneration
        // Idempotency key for the transfer request.
        val idemp = "mov_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            moveBetweenSubAccounts(
                gen,
                base,
                token,
                fromAccountId,
                toAccountId,
                amountMinor,
                narration,
                idemp,
                transactionPin,
                password,
                onSuccess
            )
        }
    }

    fun transferOutToBank(
        sourceAccountId: String?,
        bankCode: String,
        accountNumber: String,
        accountName: String?,
        amountMinor: Long,
        narration: String,
        transactionPin: String?,
        password: String?,
        onSuccess: ((MerchantPayoutItem) -> Unit)? = null,
    ) {
        // External payouts use the same owner-only gate as internal moves; sourceAccountId is
        // nullable and is forwarded as given.
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            val msg = "Only the Business Owner can initiate external bank transfers."
            walletError = msg
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // The payout key is "out_" plus 16 hex characters from a fresh UUID, so each call sends a
        // different key.
        val gen = walletSessionGeneration
        // Idempotency key for the payout request.
        val idemp = "out_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            // All caller arguments, PIN and password included, go to transferOutToBank unchanged,
            // and only the session values and key come from here.
            transferOutToBank(
                gen = gen,
                baseUrl = base,
                token = token,
                onSuccess = onSuccess,
                sourceAccountId = sourceAccountId,
                bankCode = bankCode,
                accountNumber = accountNumber,
                accountName = accountName,
                amountMinor = amountMinor,
                narration = narration,
                idemp = idemp,
                transactionPin = transactionPin,
                password = password,
            )
        }
    }


    /*
     * Runs a merchant point-of-sale session: signing a cashier in, keeping the session alive while
     * they interact, and locking it on inactivity or request. Locking saves the entered amount, refund
     * flag, rail, PIN flag and tab as a cart tied to the cashier, then resets nearly all screen,
     * wallet, push and remote-session state. A later sign-in by the same cashier restores that cart.
     * ensureActiveSession gates actions by comparing elapsed realtime with the last interaction, and
     * touchSession refreshes that time. First-run setup creates an administrator off the main thread,
     * then runs a shorter form of the sign-in steps.
     */
    private val tabBackStack = ArrayDeque<MerchantTab>()
    private val destinationBackStack = ArrayDeque<MerchantDestination>()
    /**
     * Set when the session locks and cleared on the next sign-in, whoever signs in.
     */
    private var lockedCart: Cart? = null


    internal val seenTransferLedgerIds = mutableSetOf<String>()
    /**
     * Incremented on every lock, so a value read before a lock never equals the value after it.
     */
    internal var walletLedgerSeeded = false

    /**
     * Zero-filled by wipePending2fa before the reference is dropped.
     */
    internal var pending2faPassword: CharArray? = null
    internal var refundGrant: SupervisorRequest? = null

    /**
     * Uses elapsedRealtime, which counts from boot and ignores wall-clock changes, so moving the
     * clock cannot extend or cut short the idle timeout.
     */

    /**
     * revokeRemote decides whether the server session is revoked and whether biometric unlock
     * stays offered; clearVault decides whether stored vault data is erased.
     */
    internal fun lockSessionInternal(
        reason: String?,
        revokeRemote: Boolean,
        clearVault: Boolean,
    ) {
        if (clearVault) {
            MerchantSessionVault.clear(getApplication())
        }
        pendingPosCartSale = null
        val sessionToRevoke = remoteSessionToken?.takeIf { revokeRemote && it.isNotBlank() }
        // With no license config or a blank base URL this is empty, and the revoke call is
        // skipped.
        val apiForRevoke =
            sessionToRevoke?.let { merchantLicenseConfig()?.licensingBaseUrl.orEmpty() }
                .orEmpty()
        if (sessionToRevoke != null && apiForRevoke.isNotBlank()) {
            // The token was copied into a local first because remoteSessionToken is nulled further
            // down; the revoke runs on IO so the lock does not wait for the network.
            viewModelScope.launch(Dispatchers.IO) {
                ng.com.gwabs.merchant.ui.lockSessionInternal(apiForRevoke, sessionToRevoke)
            }
        }
        leaveTransfer()
        val actor = activeCashier
        // Only an EnterAmount state keeps its amount; any other state saves 0.
        val amount = (state as? SaleState.EnterAmount)?.amountMinor ?: 0L
        // With no signed-in cashier the cart is null, so any earlier saved cart is dropped.
        lockedCart =
            actor?.let {
                Cart(
                    actor = it.id,
                    amount = amount,
                    refund = refund,
                    rail = selectedRail,
                    pin = requirePin,
                    tab = activeTab,
                )
            }
        shiftStartedAtMs = null
        refundAvailable = false
        gatewayProbe = null
        gatewayCheckedAt = 0L
        gatewayChecked = null
        requirePin = false
        state = SaleState.EnterAmount(0)
        idleSecondsLeft = 0
        clearDiagnostics()
        activeCashier = null
        approval = null
        refundGrant = null
        refund = false
        ledgerSearch = ""
        transactions = emptyList()
        selectedTx = null
        canVoidSelectedTx = false
        tabBackStack.clear()
        destinationBackStack.clear()
        exitArmedUntilMs = 0L
        activeTab = MerchantTab.SALE
        currentDestination = MerchantDestination.HOME
        accountsTab = AccountsSectionTab.OVERVIEW
        teasySecretDraft = ""
        teasyTpkHexDraft = ""
        authError = reason
        authInfo = null
        wipePending2fa()
        pushStreamJob?.cancel()
        pushStreamJob = null
        pushNotifications = emptyList()
        pushUnreadCount = 0
        showNotificationsSheet = false
        remoteSessionToken = null
        hasRemoteSession = false
        remoteSessionRole = null
        remotePermissions = emptySet()
        remotePermissionsLoaded = false
        remoteLoginMode = "EMAIL_PASSWORD"
        // An idle lock (revokeRemote false) with biometrics enabled leaves a saved biometric
        // session available; a revoking lock never does.
        savedBiometricSessionAvailable = !revokeRemote && preferences.biometricUnlockEnabled
        walletSessionGeneration++
        setupCodeSentEmail = null
        showDeviceSetup = false
        showActivationScreen = false
        showWalletScreen = false
        showDevicesScreen = false
        merchantDevices = emptyList()
        merchantDevicesLoaded = false
        walletBusy = false
        walletBanner = null
        walletError = null
        walletSnapshot = null
        cloudTransactions = emptyList()
        seenTransferLedgerIds.clear()
        walletLedgerSeeded = false
        walletDisputes = emptyList()
        walletRequery = null
        walletVerifiedBank = null
        bootstrapSnapshot = null
        subAccountReconciliation = null
        aiStudioOverview = null
        lastBalanceEnquiryResult = null
        pendingWithdrawCoordinator.onLockOrSessionExpired()
        syncPendingWithdrawState()
    }

    internal fun wipePending2fa() {
        pending2faPassword?.fill('\u0000')
        pending2faPassword = null
        pending2fa = null
    }

    fun openDeviceSetup() {
        // This call may itself lock the session on timeout, in which case setup is not opened.
        ensureActiveSession() ?: return
        if (state.isInFlight()) return
        showDeviceSetup = true
    }

    fun closeDeviceSetup() {
        showDeviceSetup = false
    }

    fun clearAuthMessages() {
        authError = null
        authInfo = null
    }

    internal fun ensureActiveSession(): CashierAccount? {
        val actor = activeCashier ?: return null
        val now = SystemClock.elapsedRealtime()
        // Locks once the gap reaches the timeout exactly (>=), but never while a flow is in
        // flight, so a payment in progress is not cut off.
        if (!isAnyFlowInFlight() && now - lastInteractionElapsedMs >= SESSION_IDLE_TIMEOUT_MS) {
            lockSessionInternal("Session locked due to inactivity.", revokeRemote = false, clearVault = false)
            return null
        }
        idleSecondsLeft = 0
        lastInteractionElapsedMs = now
        return actor
    }

    internal fun touchSession() {
        idleSecondsLeft = 0
        lastInteractionElapsedMs = SystemClock.elapsedRealtime()
    }

    /** First run: create the administrator account on this device. */
    fun completeInitialAdminSetup(name: String, pin: CharArray) {
        // Rejects re-entry while another action is loading, and still wipes the PIN the caller
        // handed over.
        if (actionLoading != null) {
            pin.fill('\u0000')
            return
        }
        actionLoading = "Setting up administrator"
        authError = null
        viewModelScope.launch {
            try {
                // Setup runs on IO; on success the new administrator becomes the active cashier
                // without any saved cart being restored.
                withContext(Dispatchers.IO) { completeInitialAdminSetupResult(this@SaleViewModel, name, pin) }
                    .onSuccess { account ->
                        activeCashier = account
                        shiftStartedAtMs = System.currentTimeMillis()
                        checkReadiness()
                        touchSession()
                        refreshFromStore()
                        statusBanner = "Administrator ${account.name} created."
                    }
                    .onFailure { authError = it.message ?: "Could not configure administrator" }
            } finally {
                actionLoading = null
                // Wipes the PIN once the body has run, whether it succeeded or failed.
                pin.fill('\u0000')
            }
        }.invokeOnCompletion {
            // Also runs if the job is cancelled before its body starts, when the finally block
            // never executes.
            pin.fill('\u0000')
        }
    }

    private suspend fun onAuthenticated(cashier: CashierAccount, showSetupIfNeeded: Boolean) {
        activeCashier = cashier
        // Restore the locked cart, but only for the signed-in actor.
        val restored = lockedCart?.takeIf { it.actor == cashier.id }
        val restoredAmount = restored?.amount ?: 0L
        state = SaleState.EnterAmount(restoredAmount)
        refund = restored?.refund ?: false
        requirePin = restored?.pin ?: false
        // The rail always returns to card tap, even though the saved cart holds a rail.
        selectedRail = PaymentRailChoice.CARD_TAP
        // AccessPolicy picks the tab from the saved tab and the cashier's role.
        activeTab = AccessPolicy.tabToRestore(restored?.tab, cashier.role)
        destinationBackStack.clear()
        // A restored cart returns to its tab's destination; a fresh sign-in starts at HOME.
        currentDestination =
            if (restored != null) {
                destinationForTab(activeTab)
            } else {
                MerchantDestination.HOME
            }
        shiftStartedAtMs = System.currentTimeMillis()
        checkReadiness()
        // Cleared even when the saved cart belonged to another cashier, so that cart is discarded.
        lockedCart = null
        touchSession()
        authError = null
        authInfo = null
        refreshFromStore()
        sendHeartbeatAsync()
        if (showSetupIfNeeded) {
            val readiness = readDeviceReadiness(getApplication(), this)
            showDeviceSetup = readiness.needsSetupAttention
        }
        // Counts unknown-outcome payments created within the last 24 hours: one made 23 hours ago
        // counts, one made 25 hours ago does not.
        val unresolved =
            transactions.count {
                it.status == StoredTxnStatus.OUTCOME_UNKNOWN &&
                    System.currentTimeMillis() - it.createdAtMs < 24 * 60 * 60_000L
            }
        if (unresolved > 0) {
            statusBanner =
                "$unresolved recent card payment(s) have an unknown outcome. Verify with the bank " +
                    "(History → Pending) before charging those customers again."
        }
        // Forces a reconcile of pending outcomes straight after sign-in.
        reconcilePendingTeasyOutcomes(force = true)
    }

    /*
     * Handles merchant email/password sign-in against the remote control service, including an
     * optional emailed six-digit code step. signInWithEmail and verifyEmail2fa each launch a coroutine
     * that calls MerchantAuthClient on the IO dispatcher, then map every RemoteLoginResult variant
     * onto UI state such as authError and authInfo. Both paths end a successful login in
     * completeRemoteLogin, which caches the cashier, saves profile preferences, records the session,
     * bumps walletSessionGeneration and prepares the terminal. authBusy keeps two attempts from
     * overlapping. Between the password step and the code step, the password lives only as a private
     * copy in pending2faPassword.
     */

    /**
     * Assigned only by completeRemoteLogin, from the token of a successful login.
     */

    /**
     * Holds the password copied when the server asks for an email code, so verifyEmail2fa can pass
     * it on to completeRemoteLogin.
     */

    /**
     * Rises by one on each completed login. Starting from 0, a second sign-in leaves it at 2.
     * Other code in the module can read it, but only this class writes it.
     */



    internal suspend fun completeRemoteLogin(
        acc: RemoteMerchantProfile,
        sessionToken: String,
        passwordUsed: CharArray?,
    ) {
        // Runs on the IO dispatcher. passwordUsed is null when a code login had no stored password
        // copy; an operator's PIN is no password, so only the profile is cached then.
        val cached: CashierAccount = withContext(Dispatchers.IO) {
            completeRemoteLoginCached(passwordUsed?.takeIf { CashierPinHasher.validateNewPassword(it) == null }, acc)
        }
        preferences.lastMerchantEmail = acc.email
        preferences.lastMerchantEmail2faEnabled = acc.email2faEnabled
        preferences.merchantAvatarBase64 = acc.avatarBase64
        preferences.merchantPhoneCached = acc.phone
        merchantAvatarBase64 = acc.avatarBase64
        merchantPhoneCached = acc.phone
        preferences.saveAccountIdForEmail(acc.email, acc.id)
        pendingWithdrawCoordinator.onSignedIn(acc.email)
        syncPendingWithdrawState()
        preferences.pendingSignupEmail = ""
        pendingSignupEmail = null
        setupCodeSentEmail = null
        // From here the in-memory session fields are set before the vault save, the push stream
        // and terminal bootstrap, so those steps see a signed-in state.
        remoteSessionToken = sessionToken
        hasRemoteSession = true
        remoteSessionRole = acc.role
        remotePermissions = acc.permissions
        remotePermissionsLoaded = true
        remoteLoginMode = acc.loginMode
        // Rises on every login, including a repeat login by the same account.
        walletSessionGeneration += 1L
        email2faEnabled = acc.email2faEnabled
        MerchantSessionVault.save(getApplication<Application>(), sessionToken, acc)
        savedBiometricSessionAvailable = preferences.biometricUnlockEnabled
        quickLockActive = false
        quickLockError = null
        startPushStreamIfSignedIn(sessionToken)
        syncNdpaConsentAsync(acc.email, sessionToken)
        // Terminal bootstrap finishes before onAuthenticated, and its result chooses which banner
        // is shown.
        val managedReady = bootstrapManagedTerminal(sessionToken)
        onAuthenticated(cached, true)
        if (managedReady) {
            // If no internal terminal ID is known, an em dash stands in its place in the banner
            // text.
            statusBanner = "Terminal ready \u00b7 ${managedInternalTid ?: "\u2014"} (${managedConnectorLabel()})"
        } else if (!managedActivated) {
            // Remind the merchant to activate a terminal that the server already assigned.
            if (!acc.cradleTerminalId.isNullOrBlank() && !partnerActivated) {
                statusBanner = "Assigned Terminal ID ${acc.cradleTerminalId} is linked to your account. " +
                    "Complete activation in Device Setup."
            }
        }
    }

    /**
     * Takes ownership of password: every exit path wipes it, either right away or when the
     * launched job completes.
     */
    fun signInWithEmail(email: String, password: CharArray) {
        // A busy call returns without any message, but the password is still zeroed.
        if (authBusy || actionLoading != null) {
            password.fill('\u0000')
            return
        }
        // Locale.US keeps lowercasing the same on every device, whatever its locale.
        val trimmedEmail = email.trim().lowercase(Locale.US)
        if (trimmedEmail.isBlank() || password.isEmpty()) {
            password.fill('\u0000')
            authError = "Enter your email address and password."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        // The flow maps every RemoteLoginResult onto auth state and clears authBusy when it ends.
        viewModelScope.launch {
            signInWithEmailFlow(password, baseUrl, trimmedEmail)
        }.invokeOnCompletion {
            // invokeOnCompletion fires however the job ends, so the caller's array is zeroed even
            // if the coroutine is cancelled.
            password.fill('\u0000')
        }
    }

    fun cancelEmail2fa() {
        // Leaves the code screen and clears any messages shown for it.
        wipePending2fa()
        authError = null
        authInfo = null
    }

    fun verifyEmail2fa(otpCode: String) {
        // Without an active challenge there is nothing to verify, and the call does nothing.
        val currentChallenge = pending2fa ?: return
        val cleanOtp = otpCode.trim()
        // The code is checked after trimming, so " 123456 " passes and "12345" sets the error. A
        // busy call with a valid code returns without a message.
        if (authBusy || cleanOtp.length != 6) {
            if (cleanOtp.length != 6) authError = "Enter the 6-digit verification code."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }

        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                when (val res = withContext(Dispatchers.IO) {
                    MerchantAuthClient.verifyEmail2fa(
                        baseUrl,
                        currentChallenge.challengeToken,
                        cleanOtp,
                    )
                }) {
                    is RemoteLoginResult.Success -> {
                        // A copy is taken before wipePending2fa, and the finally block below
                        // zeroes that copy once login handling ends.
                        val pwCopy = pending2faPassword?.copyOf()
                        wipePending2fa()
                        try {
                            completeRemoteLogin(res.account, res.sessionToken, pwCopy)
                        } finally {
                            pwCopy?.fill('\u0000')
                        }
                    }

                    is RemoteLoginResult.SetupComplete -> {
                        authError = "Unexpected setup response."
                    }

                    is RemoteLoginResult.RequiresEmail2fa -> {
                        // The challenge is kept, so the user can type a newer code.
                        authError = "Please enter the latest code."
                    }

                    is RemoteLoginResult.Suspended -> {
                        // Suspended, DeviceRejected, PendingApproval and PasswordNotSet drop the
                        // challenge, so the user must sign in again.
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.DeviceRejected -> {
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.PendingApproval -> {
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.PasswordNotSet -> {
                        wipePending2fa()
                        authError = res.message
                    }

                    is RemoteLoginResult.RateLimited -> {
                        // Rate-limit, service, credential and network failures keep the challenge,
                        // so the same code step can be retried.
                        authError = res.message
                    }

                    is RemoteLoginResult.ServiceUnavailable -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.InvalidCredentials -> {
                        authError = res.message
                    }

                    is RemoteLoginResult.NetworkError -> {
                        authError = res.message
                    }
                }
            } finally {
                authBusy = false
            }
        }
    }

    /*
     * Runs the owner-login and sign-up flows against a remote control service whose base URL comes
     * from merchantLicenseConfig. Each public call checks its inputs and that URL, sets authBusy, runs
     * the network request on Dispatchers.IO inside viewModelScope, then maps the sealed result into
     * authInfo, authError or a caller callback, and clears authBusy in a finally block.
     * remoteSessionToken is written by the setup and settings-change flows and read by the disable-2FA
     * and settings-change flows. Password CharArrays passed in are zero-filled on every exit path,
     * including early returns.
     */

    /**
     * Holds the session token from the last successful setup or settings change.
     * requestDisable2faCode and updateOwnLoginDetails refuse to run when it is null or blank.
     */

    /** Re-sends the email 2FA code for the pending challenge. */
    fun resendEmail2fa() {
        // There is nothing to resend without a pending challenge, so the call returns silently in
        // that case and also while another auth request is running.
        val challenge = pending2fa ?: return
        if (authBusy) return
        // A null config and a missing URL both become an empty string, so one isBlank check covers
        // both cases.
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        // Setting busy before the launch and clearing it in finally keeps a thrown network error
        // from leaving the UI locked. Clearing the messages stops stale text from showing.
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                // The request runs on the IO dispatcher and the when block assigns state after
                // returning to the scope's dispatcher. Every non-Sent variant carries a message
                // that is shown as the error.
                when (val result = withContext(Dispatchers.IO) { resendEmail2faCall(baseUrl, challenge) }) {
                    is RemoteOtpSentResult.Sent -> {
                        authInfo = "Sent a fresh 6-digit code to ${result.maskedEmail}."
                    }
                    is RemoteOtpSentResult.RateLimited -> authError = result.message
                    is RemoteOtpSentResult.Error -> authError = result.message
                    is RemoteOtpSentResult.NetworkError -> authError = result.message
                }
            } finally {
                authBusy = false
            }
        }
    }

    /** Asks the control service to email a 6-digit setup code. */
    fun requestAppLoginSetupCode(email: String) {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        if (authBusy || normalizedEmail.isBlank() || !normalizedEmail.contains('@')) {
            // Only a missing '@' sets a message, and a blank email also has none, so it gets the
            // same text. A busy state with a valid email returns without any message.
            if (!normalizedEmail.contains('@')) authError = "Enter a valid email address."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            try {
                when (val result = withContext(Dispatchers.IO) {
                    requestAppLoginSetupCodeCall(baseUrl, normalizedEmail)
                }) {
                    is RemoteOtpSentResult.Sent -> {
                        // Records which address received the code. A successful
                        // completeAppLoginSetup clears it again.
                        setupCodeSentEmail = normalizedEmail
                        // The wording does not confirm that an account exists for the address.
                        authInfo = "If an active merchant account exists for ${result.maskedEmail}, a 6-digit setup code has been emailed."
                    }
                    is RemoteOtpSentResult.RateLimited -> authError = result.message
                    is RemoteOtpSentResult.Error -> authError = result.message
                    is RemoteOtpSentResult.NetworkError -> authError = result.message
                }
            } finally {
                authBusy = false
            }
        }
    }

    /** Completes the password setup/reset using an emailed setup code. */
    fun completeAppLoginSetup(
        email: String,
        otpCode: String,
        newPassword: CharArray,
        enable2fa: Boolean,
        onSuccess: () -> Unit,
    ) {
        val normalizedEmail = email.trim().lowercase(Locale.US)
        val cleanOtp = otpCode.trim()
        // The when below reports the first failed rule. For example, email "a@b", code "12345" and
        // a 10-character password produce the 6-digit code message.
        if (authBusy || normalizedEmail.isBlank() || cleanOtp.length != 6 || newPassword.size < 8) {
            // The caller hands over the array, so it is wiped before the early return.
            newPassword.fill('\u0000')
            authError = when {
                normalizedEmail.isBlank() -> "Enter your email address."
                cleanOtp.length != 6 -> "Enter the 6-digit email verification code."
                else -> "New password must be at least 8 characters."
            }
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            newPassword.fill('\u0000')
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            // The setup flow maps the result onto auth state, runs onSuccess once the password is
            // saved, and in its finally block wipes the password and clears authBusy.
            ng.com.gwabs.merchant.ui.completeAppLoginSetup(
                this@SaleViewModel, newPassword, onSuccess, baseUrl, normalizedEmail, cleanOtp, enable2fa,
            )
        }.invokeOnCompletion { newPassword.fill('\u0000') }
    }

    /** Requests an email code before turning off Email 2FA. */
    fun requestDisable2faCode(onResult: (Boolean, String) -> Unit) {
        // The token is read once into a local, so the IO call uses the value present when the
        // request was made.
        val token = remoteSessionToken
        if (token.isNullOrBlank()) {
            onResult(false, "Sign in online before turning off Email 2FA.")
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            onResult(false, "Control service URL is missing in this build.")
            return
        }
        // Neither authError nor authInfo is touched here. The early exits and the service reply
        // are reported only through onResult.
        authBusy = true
        viewModelScope.launch {
            // The block reports the service reply through onResult and clears authBusy on every
            // path.
            requestDisable2faCodeBlock(this@SaleViewModel, baseUrl, token, onResult)
        }
    }

    /** Signed-in owner only; an operator PIN session must use the emailed setup code instead. */
    fun updateOwnLoginDetails(
        currentPassword: CharArray?,
        newPassword: CharArray?,
        enable2fa: Boolean,
        otpCode: String? = null,
        onResult: (Boolean, String) -> Unit,
    ) {
        // Without a session token, or in an operator PIN session, the caller is sent to the
        // email-code flow. Both arrays are wiped before this and every other early return.
        val token = remoteSessionToken
        if (token.isNullOrBlank() || remoteLoginMode == "OPERATOR_CODE") {
            currentPassword?.fill('\u0000')
            newPassword?.fill('\u0000')
            onResult(false, "Use \"Set / Reset via Email Code\" below when signed in with an operator PIN.")
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            currentPassword?.fill('\u0000')
            newPassword?.fill('\u0000')
            onResult(false, "Control service URL is missing in this build.")
            return
        }
        authBusy = true
        viewModelScope.launch {
            // otpCode may be null and is passed through unchanged, as are the nullable password
            // arrays; the runner wipes both arrays and clears authBusy in its finally block.
            runUpdateOwnLoginDetails(
                currentPassword = currentPassword,
                newPassword = newPassword,
                baseUrl = baseUrl,
                token = token,
                enable2fa = enable2fa,
                otpCode = otpCode,
                onResult = onResult,
            )
        }
    }

    /**
     * Submits a merchant sign-up request to the control service.
     * [password] is wiped once the request completes.
     */
    fun signUpMerchant(
        fullName: String,
        businessName: String,
        email: String,
        phone: String,
        password: CharArray,
        bvn: String? = null,
        nin: String? = null,
        rcNumber: String? = null,
        businessAddress: String? = null,
        businessCategory: String? = null,
        onSubmitted: (String) -> Unit,
    ) {
        // A busy state returns without a message but still wipes the password.
        if (authBusy) { password.fill('\u0000'); return }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank()) {
            password.fill('\u0000')
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo = null
        viewModelScope.launch {
            // The sign-up work maps the result onto auth state, hands the submitted email to
            // onSubmitted, and wipes the password and clears authBusy in its finally block.
            signUpMerchantWork(
                password, this@SaleViewModel, onSubmitted, baseUrl, fullName, businessName, email, phone,
                bvn = bvn, nin = nin, rcNumber = rcNumber,
                businessAddress = businessAddress, businessCategory = businessCategory,
            )
        }.invokeOnCompletion {
            // Still runs if the coroutine is cancelled before its body starts, when the work's
            // finally block never runs.
            password.fill('\u0000')
        }
    }


    /*
     * Drives the merchant sign-up and operator sign-in screens by sending email verification, code
     * resend, signup status and operator credential checks to the licensing control service. Every
     * public method follows the same order: normalise input, refuse when a request is already running
     * or the input is blank, read the base URL from merchantLicenseConfig, then set authBusy and clear
     * authError and authInfo. Each then launches a coroutine that makes the remote call on
     * Dispatchers.IO. Results come back as a success message in authInfo or a failure message in
     * authError, and some also update pendingSignupEmail and MerchantPreferences.
     */


    fun verifySignupEmail(
        email: String,
        otpCode: String,
        onVerified: () -> Unit,
    ) {
        val cleanEmail = email.trim().lowercase(java.util.Locale.US)
        // authBusy acts as a single-flight guard, so a second tap while a request is running is
        // dropped silently with no error shown.
        if (authBusy || cleanEmail.isBlank()) return
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        // Without a base URL no request can be built, so the user gets an error and authBusy is
        // never set.
        if (base.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    MerchantAuthClient.verifySignupEmail(base, cleanEmail, otpCode)
                }
                when (result) {
                    is RemoteSignupResult.Submitted -> {
                        val submittedEmail = result.account.email.ifBlank { cleanEmail }
                        pendingSignupNeedsEmailVerification = false
                        // Persisting before updating in-memory state means the pending email
                        // survives a process restart even if the UI never observes the change.
                        preferences.pendingSignupEmail = submittedEmail
                        pendingSignupEmail = submittedEmail
                        authInfo = "Email verified for $submittedEmail. Admin can now provision your Cradle TID and approve access."
                        // onVerified runs on the main coroutine, after state and preferences are
                        // updated, so the callback sees the new pendingSignupEmail.
                        onVerified()
                    }
                    is RemoteSignupResult.Rejected      -> authError = result.message
                    is RemoteSignupResult.NetworkError  -> authError = result.message
                }
            } finally {
                // The finally block releases the busy flag even when the remote call throws or the
                // coroutine is cancelled, so later actions are not locked out.
                authBusy  = false
            }
        }
    }

    fun resendSignupVerificationCode(email: String) {
        val cleanEmail = email.trim().lowercase(java.util.Locale.US)
        if (authBusy || cleanEmail.isBlank()) return
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        if (base.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            try {
                // Sent, RateLimited, Error and NetworkError are all handled, and only Sent
                // produces an info message with the masked address.
                when (val result = withContext(Dispatchers.IO) { resendSignupVerificationCodeCall(base, cleanEmail) }) {
                    is RemoteOtpSentResult.Sent       -> authInfo  = "A new verification code was sent to ${result.maskedEmail}."
                    is RemoteOtpSentResult.RateLimited -> authError = result.message
                    is RemoteOtpSentResult.Error       -> authError = result.message
                    is RemoteOtpSentResult.NetworkError -> authError = result.message
                }
            } finally {
                authBusy  = false
            }
        }
    }

    fun checkPendingSignupStatus(email: String) {
        val cleanEmail = email.trim().lowercase(java.util.Locale.US)
        if (authBusy || cleanEmail.isBlank()) return
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        if (base.isBlank()) {
            authError = "Control service URL is missing in this build."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            try {
                when (val result = withContext(Dispatchers.IO) {
                    MerchantAuthClient.checkStatus(base, cleanEmail, tmsLab.identity?.deviceSerial)
                }) {
                    is RemoteStatusResult.Found -> {
                        // Status is compared as exact strings, so any value other than "ACTIVE" or
                        // "SUSPENDED", including unknown ones, is reported as still awaiting
                        // approval.
                        when (result.status) {
                            "ACTIVE" -> {
                                // Activation ends the pending state: the stored pending email is
                                // overwritten, the in-memory one dropped, and the email remembered
                                // for the sign-in form.
                                preferences.pendingSignupEmail = ""
                                pendingSignupEmail = null
                                preferences.lastMerchantEmail = cleanEmail
                                authInfo = if (result.hasPassword) {
                                    "Your merchant account is active! Sign in with your email and password."
                                } else {
                                    // Active but no password yet
                                    "Your account is active, but an administrator must set your password first."
                                }
                            }
                            "SUSPENDED" -> authError = "This merchant account is suspended. Contact Kestrel Support."
                            else        -> authInfo  = "Still awaiting approval from the Kestrel Admin Console."
                        }
                    }
                    is RemoteStatusResult.Error -> authError = result.message
                }
            } finally {
                authBusy  = false
            }
        }
    }

    fun signInAsOperator(operatorCode: String, operatorPin: CharArray) {
        // Every early return zeroes the PIN array so the digits do not stay in memory after being
        // rejected.
        if (authBusy || actionLoading != null) { operatorPin.fill('\u0000'); return }
        val cleanCode = operatorCode.trim().uppercase(java.util.Locale.US)
        // Example: code " op-12 " becomes "OP-12" (length 5, accepted), while PIN "12a4" fails the
        // digit check and "123" fails the 4..6 size range.
        if (cleanCode.length < 4 || operatorPin.size !in 4..6 || !operatorPin.all { it.isDigit() }) {
            operatorPin.fill('\u0000')
            authError = "Enter your Operator Login Code (e.g. OP-XXXXXX) and 4–6 digit Operator PIN."
            return
        }
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        if (base.isBlank()) {
            operatorPin.fill('\u0000')
            authError = "Control server URL is not configured."
            return
        }
        authBusy = true
        authError = null
        authInfo  = null
        viewModelScope.launch {
            // The PIN array and this view model go to the operator sign-in flow inside the
            // coroutine; its finally block resets authBusy and wipes the PIN.
            ng.com.gwabs.merchant.ui.signInAsOperator(this@SaleViewModel, operatorPin, base, cleanCode)
        }
    }

    /*
     * Signs an operator in by checking a cashier ID and PIN off the main thread, then either hands the
     * cashier to the authenticated-session path or shows an error message. It also moves the user
     * between merchant screens. Every move goes through navigateTo. It needs an active session and no
     * sale in flight, and it only allows destinations visible for the role, the permissions and the
     * enabled services. Before switching, it clears per-screen state, keeps the current tab in step
     * with the destination and records a bounded back stack. After switching, it starts whatever
     * refresh the new destination needs.
     */

    /**
     * Supervisor grant for a refund; every permitted navigateTo call sets it to null, so a grant
     * never carries over to another screen.
     */

    /**
     * Previous non-root destinations, newest last; a root-tab destination empties it, and it never
     * grows past 16 entries.
     */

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
                when (val outcome = withContext(Dispatchers.IO) { signInOutcome(this@SaleViewModel, cashierId, pin) }) {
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
        if (state.isInFlight()) return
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
        statusBanner = null
        showWalletScreen = false
        showDevicesScreen = false

        // Going from A to a non-root B pushes A, unless A is already on top; calling again for the
        // current destination leaves the stack alone.
        if (pushHistory && dest != currentDestination) {
            if (dest.isRootTab) {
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


    /*
     * Gates merchant navigation, terminal diagnostics, transaction detail, checkout and supervisor
     * approvals behind an active session from ensureActiveSession, and most actions are refused while
     * a sale is in flight. Tab changes record history on a bounded stack, clear diagnostics, the
     * transfer subflow and pending approvals, then refresh the wallet and ledger where needed.
     * Diagnostics echo and card probe calls store a fresh Pending marker, and SoftPos callbacks are
     * accepted only while that exact marker is still current, so clearing or replacing it drops late
     * results. Refund and void flows place a SupervisorRequest in approval, which approve verifies in
     * a coroutine before wiping the PIN. Status checks map a stored transaction's type to a payment
     * rail and id before querying it or retrying its reversal.
     */



    /**
     * Deadline on the SystemClock.elapsedRealtime scale: a matching refundGrant skips a new
     * approval only while the current time is below it, so the default of zero leaves any grant
     * expired.
     */
    internal var grantUntil: Long = 0L
    /**
     * Compared against the acting cashier's id and the entered amount in requestRefundApproval;
     * cleared on every tab change, new checkout and cancelled approval.
     */

    /**
     * Holds at most 12 previous tabs; the oldest entry is dropped first when full.
     */
    /**
     * Popped by navigateBack for non-root destinations; when empty, back falls through to HOME.
     */

    /**
     * Pass pushHistory = false to switch tabs without recording the current one in tabBackStack.
     */
    fun selectTab(tab: MerchantTab, pushHistory: Boolean = true) {
        val actor = ensureActiveSession() ?: return
        if (state.isInFlight()) return

        // With a remote session, administrator-only tabs also require the remote
        // role (or the actor's role when none is reported) to be admin or owner.
        val accountAllows = !hasRemoteSession ||
            (remoteSessionRole ?: actor.role).isAdminOrOwner
        if (
            !AccessPolicy.mayOpen(tab, actor.role) ||
            (AccessPolicy.requiresAdmin(tab) && !accountAllows)
        ) {
            statusBanner =
                if (tab == MerchantTab.TMS_LAB) {
                    "Administrator access is required for Terminal Diagnostics."
                } else {
                    "Administrator access is required for terminal & operator settings."
                }
            return
        }

        // Reselecting the open tab records no history and starts no refresh; only Sale re-runs its
        // readiness check.
        if (tab == activeTab) {
            if (tab == MerchantTab.SALE) checkReadiness()
            return
        }

        // Leaving the current tab ends any transfer subflow and pending supervisor approval.
        if (activeTab == MerchantTab.DIAGNOSTICS) clearDiagnostics()
        leaveTransfer()
        approval = null
        refundGrant = null
        // Consecutive duplicates are skipped; for example, with 12 entries stored, pushing removes
        // the first so the size stays 12.
        if (pushHistory && tabBackStack.lastOrNull() != activeTab) {
            if (tabBackStack.size >= 12) tabBackStack.removeFirst()
            tabBackStack.addLast(activeTab)
        }
        // Disarms a pending double-press exit so the next back press on the new tab does not close
        // the app.
        exitArmedUntilMs = 0L
        if (tab == MerchantTab.SALE) checkReadiness()
        activeTab = tab
        currentDestination = destinationForTab(tab)
        // The wallet is fetched only when entering Dashboard with no snapshot yet and no fetch
        // already running.
        if (
            tab == MerchantTab.DASHBOARD &&
            hasRemoteSession &&
            walletSnapshot == null &&
            !walletBusy
        ) {
            refreshWallet()
        }
        if (
            tab == MerchantTab.DASHBOARD ||
            tab == MerchantTab.HISTORY ||
            tab == MerchantTab.DIAGNOSTICS
        ) {
            // Resetting ledgerRefreshing in finally keeps the flag from sticking if
            // refreshFromStore throws.
            viewModelScope.launch {
                ledgerRefreshing = true
                try {
                    refreshFromStore()
                } finally {
                    ledgerRefreshing = false
                }
            }
        }
    }

    /**
     * System/top-bar back: leave the sale subflow first, otherwise pop sub-pages.
     * Returns false only when a second press at Home should exit the app.
     */
    fun navigateBack(): Boolean {
        // Returning true consumes the press without navigating, so back cannot interrupt a running
        // sale or key sync.
        if (state.isInFlight() || keyExchangeState == KeyExchangeState.SYNCING) return true
        if (state is SaleState.Done) {
            reset()
            return true
        }
        if (state is SaleState.TransferCollection) {
            leaveTransfer()
            return true
        }
        // Sub-pages unwind through destinationBackStack before any root tab is left for Home.
        if (!currentDestination.isRootTab) {
            val prev =
                if (destinationBackStack.isNotEmpty()) {
                    destinationBackStack.removeLast()
                } else {
                    MerchantDestination.HOME
                }
            navigateTo(prev, false)
            return true
        }
        if (currentDestination != MerchantDestination.HOME) {
            navigateTo(MerchantDestination.HOME, false)
            return true
        }
        // A second back press within 2.5 seconds exits.
        val now = SystemClock.elapsedRealtime()
        if (now < exitArmedUntilMs) {
            exitArmedUntilMs = 0L
            return false
        }
        exitArmedUntilMs = now + 2500L
        statusBanner = "Press back again to exit GWABS SoftPOS"
        return true
    }

    /**
     * Because of short-circuit evaluation, ensureActiveSession is called only after every cheaper
     * condition has passed.
     */
    private fun canRunDiagnostics(): Boolean =
        sdkInitFailure == null &&
            activeTab == MerchantTab.DIAGNOSTICS &&
            isAppInForeground &&
            !state.isInFlight() &&
            ensureActiveSession() != null

    internal fun checkGateway() {
        // A Pending echo blocks duplicate checks, so only one gateway check runs at a time.
        if (!canRunDiagnostics() || echo is DiagnosticReading.Pending) return
        val pending = DiagnosticReading.Pending<DiagnosticsEcho>()
        echo = pending
        SoftPos.checkDiagnostics(object : DiagnosticsEchoListener {
            override fun onDiagnostics(echo: DiagnosticsEcho) {
                // Results of a superseded or cleared check are ignored.
                if (this@SaleViewModel.echo === pending) {
                    // Refund availability needs both connectivity and an advertised REFUND
                    // capability, and a failed check revokes it, so startCheckout(credit = true)
                    // depends on the last successful echo.
                    refundAvailable = online && echo.capabilities.contains("REFUND")
                    this@SaleViewModel.echo = DiagnosticReading.Result(echo)
                }
            }

            override fun onDiagnosticsFailed(error: ErrorCode) {
                if (this@SaleViewModel.echo === pending) {
                    refundAvailable = false
                    this@SaleViewModel.echo = DiagnosticReading.Failed(error)
                }
            }
        })
    }

    /**
     * A finishing or destroyed activity is rejected because the SDK probe is bound to the activity
     * passed in.
     */
    internal fun startCardProbe(activity: Activity) {
        if (
            !canRunDiagnostics() ||
            !canProbe ||
            probe is DiagnosticReading.Pending ||
            activity.isFinishing ||
            activity.isDestroyed
        ) return
        val pending = DiagnosticReading.Pending<List<String>>()
        probe = pending
        SoftPos.probeCardForDiagnostics(activity, object : CardProbeListener {
            override fun onProbeComplete(lines: List<String>) {
                if (probe === pending) {
                    // Stores a snapshot of the SDK's lines rather than the list object it handed
                    // over.
                    probe = DiagnosticReading.Result(lines.toList())
                }
            }

            override fun onProbeFailed(error: ErrorCode) {
                if (probe === pending) {
                    probe = DiagnosticReading.Failed(error)
                }
            }
        })
    }

    internal fun clearProbe() {
        // Whether a probe was running must be captured before probe is overwritten; setting Idle
        // first also makes any callback caused by the cancellation fail its identity check.
        val cancelReader = probe is DiagnosticReading.Pending
        probe = DiagnosticReading.Idle
        if (cancelReader) SoftPos.cancelCardProbe()
    }

    /**
     * Also resets echo, so a gateway check still in progress is ignored when it completes.
     */
    internal fun clearDiagnostics() {
        echo = DiagnosticReading.Idle
        clearProbe()
    }

    fun selectHistoryFilter(filter: HistoryFilter) {
        if (ensureActiveSession() == null) return
        historyFilter = filter
    }

    fun openTransactionDetail(tx: StoredTransaction) {
        val actor = ensureActiveSession() ?: return
        // Cashiers who are not admin or owner may open only transactions they performed; other
        // requests are ignored.
        if (!actor.role.isAdminOrOwner && actor.id != tx.cashierId) return
        selectedTx = tx
        // SDK voids need a request id; Teasy voids apply to records without one but with an RRN.
        val eligibleSdkVoid = !tx.requestId.isBlank() &&
            tx.status in setOf(
                StoredTxnStatus.APPROVED,
                StoredTxnStatus.APPROVED_NOT_REVERSED,
                StoredTxnStatus.VOID_PENDING,
            )
        val eligibleTeasyVoid = teasyActivated &&
            tx.requestId.isBlank() &&
            !tx.rrn.isNullOrBlank() &&
            tx.status in setOf(
                StoredTxnStatus.APPROVED,
                StoredTxnStatus.APPROVED_NOT_REVERSED,
                StoredTxnStatus.VOID_PENDING,
            )
        // Whatever the eligibility, only PURCHASE records can be voided.
        canVoidSelectedTx = tx.txnType == "PURCHASE" && (eligibleSdkVoid || eligibleTeasyVoid)
    }

    /**
     * Selects the transaction, then runs a plain status query on it rather than a reversal retry.
     */
    fun checkOutcomeStatus(txn: StoredTransaction) {
        openTransactionDetail(txn)
        checkSelectedOperation(false)
    }

    fun closeTransactionDetail() {
        selectedTx = null
        canVoidSelectedTx = false
    }

    /**
     * Credit selects a refund, which is refused unless the last diagnostics echo advertised a
     * refund service.
     */
    internal fun startCheckout(credit: Boolean) {
        if (ensureActiveSession() == null || state.isInFlight()) return
        if (credit && !refundAvailable) {
            statusBanner = "This terminal has no advertised refund service."
            return
        }
        // Any state other than amount entry is reset so the checkout starts clean.
        if (state !is SaleState.EnterAmount) reset()
        refund = credit
        refundGrant = null
        // Refunds are card-only; sales start on the saved rail.
        selectedRail =
            if (!credit) {
                // The saved rail is matched by enum name; a missing or unknown name falls back to
                // CARD_TAP.
                PaymentRailChoice.entries.firstOrNull { it.name == preferences.rail }
                    ?: PaymentRailChoice.CARD_TAP
            } else {
                PaymentRailChoice.CARD_TAP
            }
        selectTab(MerchantTab.SALE)
    }

    /** Returns true when the refund must wait for (or cannot get) supervisor approval. */
    internal fun requestRefundApproval(): Boolean {
        // Non-refund checkouts never need approval.
        if (!refund) return false
        if (!refundAvailable) {
            cancelApproval()
            statusBanner = "This terminal has no advertised refund service."
            return true
        }
        val actor = ensureActiveSession() ?: return true
        // Outside the amount-entry state there is nothing to approve, so the refund stays blocked.
        val amount = (state as? SaleState.EnterAmount)?.amountMinor ?: return true
        // An unexpired grant for the same actor and amount skips a new approval.
        val grant = refundGrant
        // Example: a grant for actor A and 5000 minor units still allows a refund by A of 5000
        // before grantUntil, but not one of 6000.
        if (
            grant != null &&
            grant.actorId == actor.id &&
            grant.amount == amount &&
            SystemClock.elapsedRealtime() < grantUntil
        ) return false
        // A zero amount keeps the refund blocked without opening an approval prompt.
        if (amount > 0L) {
            approval = SupervisorRequest(actor.id, amount, null)
        }
        return true
    }

    /**
     * Voids are approved only for the transaction currently open whose void eligibility was
     * computed; the reference, unlike the null passed for refunds, marks the request as a void.
     */
    internal fun requestVoidApproval(tx: StoredTransaction) {
        val actor = ensureActiveSession() ?: return
        if (selectedTx?.reference == tx.reference && canVoidSelectedTx) {
            statusBanner = null
            approval = SupervisorRequest(actor.id, tx.amountMinor, tx.reference)
        }
    }

    internal fun cancelApproval() {
        approval = null
        refundGrant = null
    }

    /**
     * Runs only with a pending approval, no other action loading, the requesting actor still
     * signed in and canAttemptPayment; on every path the PIN is zeroed, after the coroutine
     * completes or at once when rejected.
     */
    internal fun approve(
        supervisorId: String,
        pin: CharArray,
        onRefund: () -> Unit,
        allowPin: Boolean = true,
    ) {
        val req = approval
        if (req != null && actionLoading == null) {
            val account = ensureActiveSession()
            if (account?.id == req.actorId && canAttemptPayment) {
                actionLoading = "Verifying supervisor"
                viewModelScope.launch {
                    approveBlock(req, onRefund, pin, supervisorId, allowPin)
                }.invokeOnCompletion {
                    // The PIN is wiped once verification has finished.
                    pin.fill('\u0000')
                }
                return
            }
        }
        pin.fill('\u0000')
    }

    /** Queries the selected transaction's status, or retries its queued reversal when [reversal]. */
    fun checkSelectedOperation(reversal: Boolean) {
        val actor = ensureActiveSession() ?: return
        val tx = selectedTx ?: return
        if (
            !online ||
            actionLoading != null ||
            !(actor.role.isAdminOrOwner || actor.id == tx.cashierId)
        ) return
        // Transfers are synced through the Sale tab rather than an SDK status query, and they have
        // no reversal retry.
        if (tx.txnType == "TRANSFER_PURCHASE") {
            if (!reversal) {
                closeTransactionDetail()
                selectTab(MerchantTab.SALE)
                syncTransfer(tx)
            }
            return
        }
        // Any other transaction type leaves the function without a query.
        val rail = when (tx.txnType) {
            "REFUND" -> PaymentRail.CARD
            "PURCHASE" -> PaymentRail.CARD
            "QR_PURCHASE" -> PaymentRail.QR
            "RTP_PURCHASE" -> PaymentRail.RTP
            else -> return
        }
        // Card operations are identified by requestId, while QR and RTP use intentId; a null
        // intentId becomes blank and stops the check.
        val id = if (rail == PaymentRail.CARD) tx.requestId else tx.intentId ?: ""
        if (id.isBlank()) return
        // Only card operations with a queued retry can have their reversal retried.
        if (reversal && !(rail == PaymentRail.CARD && retries.containsKey(tx.reference))) return
        // Setting actionLoading before the SDK call makes the guard above reject concurrent
        // checks.
        actionLoading = if (reversal) "Retrying queued reversal" else "Verifying status (TSQ)"
        // The actor, transaction, rail and id captured here are handed to handleOperationStatus,
        // so a later change of selection does not change how this result is applied.
        val listener = OperationStatusListener { result ->
            viewModelScope.launch {
                CheckSelectedOperationListener(actor, tx, result, rail, id)
            }
        }
        if (reversal) {
            SoftPos.retryPendingReversal(id, listener)
        } else {
            SoftPos.queryTransactionStatus(id, rail, listener)
        }
    }

    /*
     * Queries the Teasy payment service for the current status of a stored sale, saves the answer and
     * refreshes what the sale screen shows. Guards run first on the calling thread; then a coroutine
     * loads the partner secret, sends the query and applies the result to the transaction store, all
     * off the main thread. The actionLoading field acts as a busy lock: it is set before the launch
     * and cleared only when the coroutine ends.
     */

    fun checkTeasyTransactionStatus(tx: StoredTransaction) {
        // With no active session the call returns with no banner, as the next guards also do.
        val actor = ensureActiveSession() ?: return
        // A non-null actionLoading means another action is running, so overlapping queries are
        // refused.
        if (!teasyActivated || !online || actionLoading != null) return
        // Cashiers may only query their own transactions; admins and owners may query any.
        if (!actor.role.isAdminOrOwner && actor.id != tx.cashierId) return

        val rrn = tx.rrn?.trim().orEmpty()
        // The transaction's own terminal ID wins; a null or blank one such as " " falls back to
        // the configured teasyTerminalId.
        val tid = tx.terminalId?.trim()?.takeIf { it.isNotBlank() } ?: teasyTerminalId.orEmpty()
        if (rrn.isBlank() || tid.isBlank() || teasyBaseUrl.isNullOrBlank() || teasyApiKey.isNullOrBlank()) {
            statusBanner = "Missing Teasy RRN, TID, or credentials for status check."
            return
        }

        actionLoading = "Checking Teasy status (TSQ)"
        // The coroutine works from values captured here, even if the settings change while it
        // runs.
        val baseUrlSnapshot = teasyBaseUrl.orEmpty()
        val apiKeySnapshot = teasyApiKey.orEmpty()
        viewModelScope.launch {
            try {
                val secrets = withContext(Dispatchers.IO) { loadTeasySecrets() }
                if (secrets == null) {
                    statusBanner = "Teasy partner secret is unavailable. Re-activate Teasy in Settings."
                    return@launch
                }
                // The partner secret is wiped as soon as the query has finished, whatever its outcome.
                val res = try {
                    withContext(Dispatchers.IO) {
                        // runCatching turns a failed query into a Result, so the error reaches the
                        // banner below.
                        TeasyTransactionStatusResult(baseUrlSnapshot, apiKeySnapshot, secrets, tid, rrn)
                    }
                } finally {
                    secrets.wipe()
                }

                val err = res.exceptionOrNull()
                if (err != null) {
                    // A TeasyApiException shows its userMessage; any other error shows its
                    // message, or its class name when there is no message.
                    statusBanner = (err as? TeasyApiException)?.userMessage
                        ?: "Could not query Teasy status: ${err.message ?: err::class.simpleName}"
                    return@launch
                }
                val st = res.getOrThrow()

                // The store is refreshed even when this returns null, but then neither the
                // selected transaction nor the done state is replaced.
                val updated = withContext(Dispatchers.IO) { UpdatedTeasyTransaction(tx, st) }
                refreshFromStore()

                // Only touch the UI if the same cashier is still signed in.
                if (activeCashier?.id == actor.id) {
                    if (selectedTx?.reference == tx.reference && updated != null) {
                        selectedTx = updated
                    }
                    val currentDone = state as? SaleState.Done
                    if (currentDone != null && currentDone.txn?.reference == tx.reference && updated != null) {
                        state = applyTeasyResolvedToDoneState(updated, st, currentDone)
                    }
                    val rc = st.responseCode?.let { " (RC $it)" }.orEmpty()
                    statusBanner = "Teasy status: ${st.status}$rc \u00b7 ${st.description}"
                }
            } finally {
                // Running this in finally frees the busy lock after early returns and failures
                // too.
                actionLoading = null
            }
        }
    }

    /*
     * Runs a sale reversal from the UI. It checks the session token and base URL and sets the
     * in-progress flag, then calls the switch and updates the store on the IO dispatcher. The outcome
     * is sorted into reversed, pending or other, the store is reloaded, the selected row is replaced,
     * and a banner reports the result.
     */
    /**
     * A null or blank value stops every reversal at the sign-in banner.
     */

    /**
     * Sends a reversal of a managed sale to the switch, updates the stored row and
     * the selected transaction, and reports the outcome in the status banner.
     */
    internal fun submitManagedReversal(tx: StoredTransaction) {
        // Drops repeat taps; the flag is set below and cleared only in the finally block.
        if (voidInProgress) return
        val baseUrl =
            merchantLicenseConfig()?.licensingBaseUrl.orEmpty().trim()
        val token = remoteSessionToken?.takeIf { it.isNotBlank() } ?: run {
            statusBanner = "Sign in to submit reversal to GWABS Switch."
            return
        }
        if (baseUrl.isBlank()) {
            statusBanner = "Sign in to submit reversal to GWABS Switch."
            return
        }
        // A missing RRN becomes an empty string, so the pending banner falls back to the sale
        // reference.
        val rrn = tx.rrn?.trim().orEmpty()
        voidInProgress = true
        viewModelScope.launch {
            try {
                val reversal = withContext(Dispatchers.IO) {
                    managedReversalResult(baseUrl, token, tx, rrn)
                }
                reversal
                    .onFailure { err ->
                        val msg =
                            (err as? ManagedSwitchApiException)?.userMessage
                                ?: "Switch reversal failed: ${err.message ?: err::class.simpleName}"
                        statusBanner = msg
                        // Leaves the coroutine early; the finally block still clears the
                        // in-progress flag.
                        return@launch
                    }
                val rev = reversal.getOrThrow()
                // RC 09 or a "pending" message means the switch has not settled the reversal yet
                val pending =
                    !rev.reversed &&
                        (rev.responseCode == "09" ||
                            rev.message.contains("pending", ignoreCase = true))
                val updated = withContext(Dispatchers.IO) {
                    applyManagedReversal(tx, rev, pending)
                }
                refreshFromStore()
                // Compared by reference, so a reversal that finishes after the user has picked
                // another sale leaves that selection alone.
                if (updated != null && selectedTx?.reference == tx.reference) {
                    selectedTx = updated
                    if (rev.reversed) {
                        canVoidSelectedTx = false
                    }
                }
                statusBanner =
                    when {
                        rev.reversed ->
                            "Sale ${tx.reference} reversed on switch " +
                                "(${rev.connectorId ?: managedConnectorLabel()})."
                        pending ->
                            "Reversal pending on switch for RRN ${rrn.ifBlank { tx.reference }}."
                        else ->
                            "Switch reversal: RC ${rev.responseCode} · ${rev.message}"
                    }
            } finally {
                // Runs on failure, early return or cancellation alike, so a new reversal can be
                // started afterwards.
                voidInProgress = false
            }
        }
    }


    /*
     * Runs a merchant's terminal actions in the background: reversing a stored sale on Teasy,
     * acknowledging a reconciliation alert, activating the terminal and syncing its parameters. Each
     * action first checks a busy flag, either voidInProgress or actionLoading, and where needed an
     * active session. It then launches a coroutine in viewModelScope, runs store and network calls on
     * Dispatchers.IO, and reports the outcome through statusBanner. Secret material, meaning the Teasy
     * partner secrets and the activation code, is wiped in finally blocks or when the job completes.
     * Activation and sync hand off to SoftPos with listeners built from this view model.
     */


    // ── actions ──────────────────────────────────────────────────────────

    internal fun submitTeasyReversal(tx: StoredTransaction) {
        // Ignores a second reversal while one runs; the flag is set only after validation passes
        // and is cleared in the outer finally.
        if (voidInProgress) return

        val rrn = tx.rrn?.trim().orEmpty()
        // The terminal ID falls back from the transaction's trimmed value to teasyTerminalId, then
        // to an empty string, which the check below rejects.
        val terminalId = tx.terminalId?.trim()?.takeIf { it.isNotBlank() }
            ?: teasyTerminalId
            ?: ""

        if (rrn.isBlank() || terminalId.isBlank() || teasyBaseUrl.isNullOrBlank() || teasyApiKey.isNullOrBlank()) {
            statusBanner = "Missing Teasy RRN, TID, or credentials for reversal."
            return
        }

        // Setting the flag before launching blocks a repeat tap before the coroutine starts; the
        // URL and key are captured so the request uses the values that were validated.
        voidInProgress = true
        val baseUrl = teasyBaseUrl.orEmpty()
        val apiKey = teasyApiKey.orEmpty()
        viewModelScope.launch {
            try {
                val secrets = withContext(Dispatchers.IO) {
                    loadTeasySecrets()
                }
                // Returning here still passes through the outer finally, so voidInProgress is
                // cleared.
                if (secrets == null) {
                    statusBanner = "Teasy partner secret is unavailable. Re-activate Teasy in Settings."
                    return@launch
                }

                // The partner secret is wiped as soon as the request returns or fails.
                val result = try {
                    withContext(Dispatchers.IO) {
                        teasyReversalResult(baseUrl, apiKey, secrets, terminalId, rrn)
                    }
                } finally {
                    // The wipe runs whether teasyReversalResult returns or throws.
                    secrets.wipe()
                }

                // Pending means not reversed and a status equal to "pending" in any case:
                // reversed=false with status "PENDING" is pending, and reversed=true never is.
                result.onSuccess { reversal ->
                    val pending = !reversal.reversed && reversal.status.equals("pending", ignoreCase = true)
                    val updated = withContext(Dispatchers.IO) {
                        applyTeasyReversal(tx, reversal, pending)
                    }
                    refreshFromStore()
                    // The detail view is replaced only if it still shows this reference, since
                    // another transaction may have been selected while the request ran.
                    if (updated != null && selectedTx?.reference == tx.reference) {
                        selectedTx = updated
                        if (reversal.reversed) canVoidSelectedTx = false
                    }
                    statusBanner = when {
                        reversal.reversed -> "Sale ${tx.reference} reversed on Teasy (RRN $rrn)."
                        pending -> "Reversal pending on Teasy for RRN $rrn. Check Status (TSQ) shortly."
                        else -> "Teasy reversal status: ${reversal.status} · ${reversal.description}"
                    }
                }.onFailure { t ->
                    statusBanner = (t as? TeasyApiException)?.userMessage
                        ?: "Teasy reversal failed: ${t.message ?: t::class.simpleName}"
                }
            } finally {
                voidInProgress = false
            }
        }
    }

    fun acknowledgeReconciliationAlert() {
        val actor = ensureActiveSession() ?: return
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) { domain().acknowledgeReconciliationAlert(actor.id) }
            if (!ok) {
                statusBanner = "Only an active Administrator can acknowledge reconciliation alerts."
                return@launch
            }
            refreshFromStore()
            statusBanner = "Reconciliation alert acknowledged."
        }
    }

    fun activate(code: CharArray) {
        if (actionLoading != null || sdkInitFailure != null) {
            // The caller's array is zeroed even when the action is refused.
            code.fill('\u0000')
            return
        }
        actionLoading = "Activating terminal"
        // A private copy is kept because the coroutine needs the code later; the finally zeroes
        // the caller's array even if copyOf throws.
        val owned = try {
            code.copyOf()
        } finally {
            code.fill('\u0000')
        }
        viewModelScope.launch {
            val actor = ensureActiveSession() ?: run {
                actionLoading = null
                return@launch
            }
            val allowed = withContext(Dispatchers.IO) { isActivationAllowed(this@SaleViewModel, actor) }
            // Checks the session again after the IO call, so activation does not start if the
            // actor changed or the session ended meanwhile.
            if (ensureActiveSession()?.id != actor.id) {
                actionLoading = null
                return@launch
            }
            if (!allowed) {
                actionLoading = null
                statusBanner = "Administrator role required to activate terminal."
                return@launch
            }
            statusBanner = "Activating terminal…"
            // On this path actionLoading is left set when control passes to SoftPos.
            SoftPos.activateTerminal(owned, SaleViewModelActivationListener(this@SaleViewModel))
        }.invokeOnCompletion {
            // Wipe the copied code once the activation job has finished.
            owned.fill('\u0000')
        }
    }

    fun syncParameters() {
        val actor = ensureActiveSession() ?: return
        // The session is checked before the busy flag, so with no session the method returns
        // without touching actionLoading.
        if (actionLoading != null || sdkInitFailure != null) return
        actionLoading = "Synchronizing parameters"
        viewModelScope.launch {
            val allowed = withContext(Dispatchers.IO) { canManageTerminalFor(actor) }
            if (!allowed) {
                actionLoading = null
                statusBanner = "Administrator role required to sync parameters."
                return@launch
            }
            statusBanner = "Syncing terminal parameters…"
            SoftPos.syncParameters(SaleViewModelSyncParametersListener(this@SaleViewModel))
        }
    }

    /*
     * Connects the merchant UI to the SoftPOS engine and manages terminal activation, reset and
     * deactivation. When built, it initializes the engine once, or reads the engine's status if it is
     * already running, and records either that status in tmsLab or a failure message.
     * openActivationScreen checks the session and role, then copies the committed Cradle and Teasy
     * settings into editable drafts. The update methods bound and filter each draft and refresh the
     * session. resetTerminal and deactivateCradleTerminal run their role checks on Dispatchers.IO,
     * clear the stored state and finish with refreshFromStore; deactivation holds keyExchangeMutex
     * while it clears.
     */
    internal val teasySecrets = TeasySecretStore(getApplication())
    /**
     * Null means the engine came up; otherwise this holds the thrown message or a fallback text.
     * Property initializers run in declaration order, so tmsLab must be declared above this one
     * for the headlessStatus write to work.
     */

    /**
     * When non-null, this serial takes precedence over the identity serial when the activation
     * serial draft is seeded.
     */
    internal var cradleSerialOverride: String? = null

    fun resetTerminal() {
        val actor = ensureActiveSession() ?: return
        // Reset does nothing while the engine failed to initialize.
        if (sdkInitFailure != null) {
            return
        }
        viewModelScope.launch {
            // The role check runs on the IO dispatcher, and its result is used back in
            // viewModelScope, where the banner is set.
            val allowed = withContext(Dispatchers.IO) { resetTerminalAllowedCheck(this@SaleViewModel, actor) }
            if (!allowed) {
                statusBanner = "Administrator role required to reset terminal."
                return@launch
            }
            withContext(Dispatchers.IO) {
                resetTerminalBlock()
            }
            // Reloads view state from storage so the UI matches the cleared data.
            refreshFromStore()
            statusBanner = "Terminal activation cleared."
        }
    }

    fun setActivationFeedback(msg: String) {
        // A new status message clears any earlier activationError, so both are never shown at
        // once.
        activationStatusMessage = msg
        activationError = null
    }

    // The base URL draft is not editable here; the input is ignored.
    fun updateActivationBaseUrlDraft(value: String) = Unit

    fun updateActivationSerialDraft(value: String) {
        if (activeCashier != null) touchSession()
        // Longer input is cut, so a 40-character paste keeps only its first 32 characters.
        activationSerialDraft = value.take(32)
    }

    fun openActivationScreen() {
        val actor = ensureActiveSession() ?: return
        if (state.isInFlight()) return
        // A remote session without the device-management role is refused before any local role
        // check runs.
        if (hasRemoteSession && !AccessPolicy.canManageDevices(remoteSessionRole)) {
            statusBanner = "Only the Business Owner can manage terminal activation."
            return
        }
        // An already activated partner needs an asynchronous admin check. Otherwise the screen
        // opens at once.
        if (partnerActivated) {
            viewModelScope.launch {
                val allowed = withContext(Dispatchers.IO) { isActivationAllowed(this@SaleViewModel, actor) }
                // If the session ended or changed during the IO check, the result is dropped.
                if (ensureActiveSession()?.id != actor.id) return@launch
                if (!allowed) {
                    statusBanner = "Administrator role required to open terminal activation."
                    return@launch
                }
                showActivationWithCommittedInputs()
            }
            return
        }
        showActivationWithCommittedInputs()
    }

    private fun showActivationWithCommittedInputs() {
        // Any processor other than TEASY, including NONE, seeds the draft as CRADLE.
        activationProcessorDraft = if (activeProcessor == ActiveProcessor.TEASY) {
            ActiveProcessor.TEASY
        } else {
            ActiveProcessor.CRADLE
        }
        activationBaseUrlDraft = cradleBaseUrl
        // Precedence is the override first, then the lab identity's device serial, then an empty
        // string.
        activationSerialDraft = cradleSerialOverride
            ?: tmsLab.identity?.deviceSerial
            ?: ""
        teasyBaseUrlDraft = teasyBaseUrl
        teasyTerminalIdDraft = teasyTerminalId ?: ""
        teasyMerchantIdDraft = preferences.teasyMerchantId ?: ""
        teasyMerchantNameDraft = teasyMerchantName ?: ""
        teasyApiKeyDraft = teasyApiKey
        teasyRequirePinDraft = teasyRequirePin
        // Secret and TPK fields always start blank. Only the presence flags below reveal whether
        // stored values exist.
        teasySecretDraft = ""
        teasyTpkHexDraft = ""
        val storedTeasy = teasySecrets.load()
        hasStoredTeasySecret = storedTeasy != null
        hasStoredTeasyTpk = !storedTeasy?.tpkHex.isNullOrBlank()
        // The loaded secret is wiped once both flags have been derived from it.
        storedTeasy?.wipe()
        activationError = null
        activationStatusMessage = null
        showActivationScreen = true
    }

    fun selectActivationProcessorDraft(processor: ActiveProcessor) {
        // NONE cannot be picked as a draft, and changes are ignored while activation is busy.
        if (processor == ActiveProcessor.NONE || activationBusy) return
        if (activeCashier != null) touchSession()
        activationProcessorDraft = processor
        activationError = null
        activationStatusMessage = null
    }

    fun updateTeasyBaseUrlDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasyBaseUrlDraft = value.take(200)
    }

    fun updateTeasyTerminalIdDraft(value: String) {
        if (activeCashier != null) touchSession()
        // For example " ab-12 cd " becomes "AB12CD". Locale.US keeps upper-casing independent of
        // the device language.
        teasyTerminalIdDraft = value
            .filter(Char::isLetterOrDigit)
            .uppercase(Locale.US)
            .take(16)
    }

    fun updateTeasyMerchantIdDraft(value: String) {
        if (activeCashier != null) touchSession()
        // Trimming happens before the 24-character cut, so spaces do not count toward the limit.
        teasyMerchantIdDraft = value.trim().take(24)
    }

    fun updateTeasyMerchantNameDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasyMerchantNameDraft = value.take(64)
    }

    fun updateTeasyApiKeyDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasyApiKeyDraft = value.trim().take(80)
    }

    fun updateTeasySecretDraft(value: String) {
        if (activeCashier != null) touchSession()
        teasySecretDraft = value.take(256)
    }

    fun updateTeasyRequirePinDraft(enabled: Boolean) {
        if (activeCashier != null) touchSession()
        teasyRequirePinDraft = enabled
    }

    // Keeps only hex digits, at most 48 of them.
    fun updateTeasyTpkHexDraft(value: String) {
        if (activeCashier != null) touchSession()
        // For example "0x1F:zz" becomes "01F".
        teasyTpkHexDraft = value
            .filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
            .take(48)
    }

    fun closeActivationScreen() {
        // Secret drafts are blanked on close so they do not remain in memory for the next time the
        // screen opens.
        teasySecretDraft = ""
        teasyTpkHexDraft = ""
        showActivationScreen = false
    }

    fun deactivateCradleTerminal() {
        // Deactivation silently does nothing unless a partner is activated and no activation,
        // zero-touch probe or transaction is in progress.
        if (!partnerActivated || activationBusy || zeroTouchProbing || state.isInFlight()) return
        val actor = ensureActiveSession()
        if (actor == null) {
            activationError = "Sign in as an administrator to deactivate this terminal."
            return
        }
        viewModelScope.launch {
            val allowed = withContext(Dispatchers.IO) { deactivateCradleAllowed(actor) }
            // Drops the result if the signed-in session changed while the role check was running.
            if (ensureActiveSession()?.id != actor.id) return@launch
            if (!allowed) {
                activationError = "Administrator role required to deactivate this terminal."
                return@launch
            }
            // Holding keyExchangeMutex keeps this clearing from interleaving with other code that
            // holds the same lock.
            keyExchangeMutex.withLock {
                // Both Cradle and Teasy settings, managed identifiers and the stored Teasy secret
                // are cleared, and the manual-deactivation flag is set.
                preferences.cradleManuallyDeactivated = true
                preferences.activeProcessor = ActiveProcessor.NONE.name
                preferences.cradleActivated = false
                preferences.cradleTerminalId = null
                preferences.cradleMerchantId = null
                preferences.cradleMerchantName = null
                preferences.teasyBaseUrl = null
                preferences.teasyApiKey = null
                preferences.teasyTerminalId = null
                preferences.teasyMerchantId = null
                preferences.teasyMerchantName = null
                preferences.teasyRequirePin = false
                preferences.managedInternalTid = null
                preferences.managedLogicalSerial = null
                preferences.managedMerchantId = null
                preferences.managedMerchantName = null
                preferences.managedConnectorId = null
                teasySecrets.clear()

                // The in-memory state, including geofence, key-exchange state and lab prep
                // results, is reset to match the cleared preferences.
                activeProcessor = ActiveProcessor.NONE
                managedInternalTid = null
                managedLogicalSerial = null
                managedMerchantName = null
                managedConnectorId = null
                geofenceRegistered = false
                geofenceRegisteredLat = null
                geofenceRegisteredLng = null
                geofenceRegisteredAddress = null
                geofenceRelocationPending = false
                geofenceMessage = null
                cradleTerminalId = null
                cradleMerchantName = null
                teasyBaseUrl = ""
                teasyApiKey = ""
                teasyTerminalId = null
                teasyMerchantName = null
                teasyRequirePin = false
                teasySecretDraft = ""
                teasyTpkHexDraft = ""
                hasStoredTeasySecret = false
                hasStoredTeasyTpk = false
                tmsLab.prepResult = null
                tmsLab.prepOrigin = null
                keyExchangeState = KeyExchangeState.IDLE
                keyExchangeMessage = null
                activationStatusMessage =
                    "Terminal deactivated. Activate Cradle or Teasy again when ready."
                activationError = null
                // The activation screen is shown again with the deactivation message.
                showActivationScreen = true
                SoftPosEngine.clearKeys()
                // Status is read after clearKeys so headlessStatus reflects the engine without
                // keys.
                tmsLab.headlessStatus = SoftPosEngine.status()
            }
            // Runs after the lock is released and reloads view state from the cleared store.
            refreshFromStore()
        }
    }


    /*
     * Syncs managed-terminal keys for the sale screen. syncManagedTerminalKeys uses the session token
     * and the SoftPosEngine status to choose one path: report the keys as ready, ask the merchant to
     * sign in, or run a bootstrap against the licensing base URL. The bootstrap runs under a mutex and
     * calls bootstrapManagedTerminal on the IO dispatcher. On success it replaces any cradle or
     * Teasy setup with the managed terminal's identity and geofence data, both in MerchantPreferences
     * and in this view model's fields. Every path reports its outcome through keyExchangeState,
     * keyExchangeMessage and statusBanner.
     */

    /**
     * Read once at construction, so a non-null value turns off key sync for the whole life of this
     * view model.
     */
    /**
     * Serializes bootstraps so two launched syncs cannot interleave their rewrites of preferences
     * and state.
     */

    fun syncManagedTerminalKeys(force: Boolean) {
        if (sdkInitFailure != null) return
        // Does nothing while state.isInFlight() holds or a sync is already running.
        if (state.isInFlight() || keyExchangeState == KeyExchangeState.SYNCING) return
        viewModelScope.launch {
            val token = ensureRemoteSessionToken()
            // Without a token there is no network call, and the result comes only from the keys
            // already loaded on the device.
            if (token.isNullOrBlank()) {
                val status = SoftPosEngine.status()
                if (status.terminalConfigured && status.cardKeyLoaded && status.pinKeyLoaded) {
                    keyExchangeState = KeyExchangeState.READY
                    keyExchangeMessage = "Terminal keys ready on device · ${managedInternalTid ?: "—"}"
                    statusBanner = "Terminal keys ready on device."
                } else {
                    keyExchangeState = KeyExchangeState.FAILED
                    keyExchangeMessage = "Sign in with merchant email to sync terminal keys."
                    statusBanner = "Sign in with your merchant email & password to sync terminal keys."
                }
                return@launch
            }

            val status = SoftPosEngine.status()
            // An unforced call returns early only if the terminal is activated, already READY, and
            // all three engine flags are set; force=true always re-bootstraps.
            if (
                !force &&
                managedActivated &&
                keyExchangeState == KeyExchangeState.READY &&
                status.terminalConfigured &&
                status.cardKeyLoaded &&
                status.pinKeyLoaded
            ) {
                statusBanner = "Keys ready · ${managedInternalTid ?: "—"} (${managedConnectorLabel()})"
                return@launch
            }

            keyExchangeState = KeyExchangeState.SYNCING
            keyExchangeMessage = "Syncing terminal keys from GWABS Switch…"
            val ok = bootstrapManagedTerminal(token)
            if (ok) {
                statusBanner = "Keys ready · ${managedInternalTid ?: "—"} (${managedConnectorLabel()})"
            } else {
                // On failure, keyExchangeMessage holds the text set by the bootstrap's failure
                // handler or its not-ready branch, so the banner shows that text.
                statusBanner = keyExchangeMessage ?: "Unable to sync terminal keys. Check connectivity or sign in."
            }
        }
    }

    private suspend fun bootstrapManagedTerminal(sessionToken: String): Boolean {
        if (sdkInitFailure != null) return false
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl?.trim().orEmpty()
        if (baseUrl.isBlank() || sessionToken.isBlank()) return false
        // A failed Result updates state in onFailure and then turns into false through
        // getOrDefault.
        return keyExchangeMutex.withLock {
            bootstrapManagedTerminalLocked(baseUrl, sessionToken).onFailure { error ->
                keyExchangeState = KeyExchangeState.FAILED
                // The message comes from the ManagedSwitchApiException userMessage first, then
                // from a non-blank exception message, then from the fixed fallback.
                keyExchangeMessage = (error as? ManagedSwitchApiException)?.userMessage
                    ?: error.message?.takeIf { it.isNotBlank() }
                    ?: "Switch key bootstrap failed"
            }.getOrDefault(false)
        }
    }

    private suspend fun bootstrapManagedTerminalLocked(
        baseUrl: String,
        sessionToken: String,
    ): Result<Boolean> {
        keyExchangeState = KeyExchangeState.SYNCING
        // The bootstrap call runs on the IO dispatcher, not on the caller's dispatcher.
        val res = withContext(Dispatchers.IO) {
            bootstrapManagedTerminal(baseUrl, sessionToken)
        }
        val engineStatus = SoftPosEngine.status()
        // The engine status goes to tmsLab before the failure check, so it is recorded even when
        // the bootstrap failed.
        tmsLab.headlessStatus = engineStatus
        res.exceptionOrNull()?.let { return Result.failure(it) }
        val boot = res.getOrThrow()

        // Selecting the managed processor wipes every cradle and Teasy setting, so only the
        // managed configuration is left.
        preferences.activeProcessor = "GWABS_MANAGED"
        preferences.cradleActivated = false
        preferences.cradleManuallyDeactivated = false
        preferences.cradleTerminalId = null
        preferences.cradleMerchantId = null
        preferences.cradleMerchantName = null
        preferences.teasyBaseUrl = null
        preferences.teasyApiKey = null
        preferences.teasyTerminalId = null
        preferences.teasyMerchantId = null
        preferences.teasyMerchantName = null
        preferences.teasyRequirePin = false

        preferences.managedInternalTid = boot.internalTid
        preferences.managedLogicalSerial = boot.logicalSerial
        preferences.managedMerchantId = boot.merchantId
        preferences.managedMerchantName = boot.merchantName
        preferences.managedConnectorId = boot.preferredConnectorId
        // Clears stored Teasy secrets, their flags and their unsaved drafts together, so the UI
        // shows no secret once the store is empty.
        teasySecrets.clear()
        hasStoredTeasySecret = false
        hasStoredTeasyTpk = false
        teasySecretDraft = ""
        teasyTpkHexDraft = ""

        cradleTerminalId = null
        cradleMerchantName = null
        teasyBaseUrl = ""
        teasyApiKey = ""
        teasyTerminalId = null
        teasyMerchantName = null
        teasyRequirePin = false

        activeProcessor = ActiveProcessor.GWABS_MANAGED
        managedInternalTid = boot.internalTid
        managedLogicalSerial = boot.logicalSerial
        managedMerchantName = boot.merchantName
        managedConnectorId = boot.preferredConnectorId
        geofenceEnabled = boot.geofenceEnabled
        geofenceRegistered = boot.geofenceRegistered
        geofenceRadiusMeters = boot.geofenceRadiusMeters
        geofenceRegisteredLat = boot.registeredLatitude
        geofenceRegisteredLng = boot.registeredLongitude
        geofenceRegisteredAddress = boot.registeredAddress
        geofenceRelocationPending = boot.geoRelocationPending
        // Readiness needs both the server and the engine. For example, boot.ready=true with
        // pinKeyLoaded=false gives FAILED with "Terminal refresh needed" when boot.message is
        // blank.
        val ready = boot.ready &&
            engineStatus.terminalConfigured &&
            engineStatus.cardKeyLoaded &&
            engineStatus.pinKeyLoaded
        if (ready) {
            keyExchangeState = KeyExchangeState.READY
            keyExchangeMessage = boot.message.ifBlank { "Terminal Ready" }
            showActivationScreen = false
        } else {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = boot.message.ifBlank { "Terminal refresh needed" }
        }
        // Runs after all preferences are written, so the reload sees the managed values.
        refreshFromStore()
        // Result.success(false) means the bootstrap came back but the terminal is not ready, and
        // the caller gets false.
        return Result.success(ready)
    }


    /*
     * Drives the terminal key exchange with the Cradle host through two entry points: an operator or
     * startup sync and an unattended zero-touch recovery. Both entry points read the base URL, serial
     * override and prep origin on the calling thread, then launch a coroutine that takes
     * keyExchangeMutex and runs refreshTmsKeys on the IO dispatcher. The returned keys count as
     * usable only when cardKeyId is not the literal "pending" and the session token is non-blank. Only
     * then is the terminal binding written to preferences, mirrored into observable fields, reloaded
     * via refreshFromStore and followed by a heartbeat. Because the two flows share the mutex, their
     * exchanges never overlap.
     */
    /**
     * Persistent store for the bound terminal, merchant, active processor and activation flags;
     * both flows write it before updating the in-memory mirrors.
     */



    /**
     * Startup key sync. Re-runs the terminal key exchange against the Cradle host and, on success,
     * persists the bound terminal and merchant. Serialized by [keyExchangeMutex]; skipped while the
     * SDK failed to initialise, while Cradle isn't activated ([cradleActivated]), while a payment in
     * [state] is in flight, or while a sync is already running.
     *
     * [force] re-runs even when keys are already READY (manual "Retry Key Sync" path). Without it,
     * the exchange is skipped only when the in-process flag says READY, the engine itself still
     * reports a card key loaded, and a payment session token exists.
     */
    fun runStartupKeyExchange(force: Boolean = false) {
        // These cheap guards run before the identity lookup, so an uninitialised SDK, an inactive
        // Cradle or an in-flight payment exits without touching keyExchangeState.
        if (sdkInitFailure != null || !cradleActivated || state.isInFlight()) return
        // Concurrency guard: if a sync is already running, drop this re-entrant call.
        if (keyExchangeState == KeyExchangeState.SYNCING) return
        // A missing identity fails immediately instead of launching a coroutine that could not
        // call the host.
        val id = tmsLab.identity ?: run {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = "Device identity unavailable — restart the app"
            return
        }
        // Skip only when the in-process flag, the engine's card-key flag and the session token
        // all agree we have working keys; otherwise run the exchange to recover.
        val status = SoftPosEngine.status()
        // For example, with force false, state READY and cardKeyLoaded true but no session token,
        // the call falls through and runs the exchange. With all three present, it returns.
        if (!force && keyExchangeState == KeyExchangeState.READY && status.cardKeyLoaded && paymentSessionToken(id) != null) return

        // Values are captured here so the coroutine uses the settings as they were when the sync
        // was requested.
        val baseUrlSnapshot = cradleBaseUrl.orEmpty()
        val serialOverride = paymentSerialOverride()
        val origin = paymentPrepOrigin(id)
        // SYNCING is set before launch, so a second call arriving before the coroutine starts hits
        // the SYNCING guard and returns.
        keyExchangeState = KeyExchangeState.SYNCING
        keyExchangeMessage = "Exchanging terminal keys…"

        viewModelScope.launch {
            keyExchangeMutex.withLock {
                // refreshTmsKeys yields a Result, so host errors arrive as onFailure rather
                // than as thrown exceptions.
                val result = withContext(Dispatchers.IO) {
                    refreshTmsKeys(this@SaleViewModel, baseUrlSnapshot, id, serialOverride)
                }
                // Always reflect the fresh SDK state, whichever transition below we take.
                tmsLab.headlessStatus = SoftPosEngine.status()
                result
                    .onSuccess { prep ->
                        tmsLab.prepResult = prep.prepResult
                        tmsLab.prepOrigin = origin
                        // Never mark READY or persist a binding while the card key is pending
                        // or without a session token.
                        if (prep.prepResult.cardKeyId != "pending" && !prep.prepResult.sessionToken.isNullOrBlank()) {
                            // Persist the bound terminal and merchant and mirror them into state.
                            preferences.cradleTerminalId = prep.terminalProfile.terminalId
                            preferences.cradleMerchantId = prep.terminalProfile.merchantId
                            preferences.cradleMerchantName = prep.terminalProfile.merchantName
                            cradleTerminalId = prep.terminalProfile.terminalId
                            cradleMerchantName = prep.terminalProfile.merchantName
                            keyExchangeState = KeyExchangeState.READY
                            keyExchangeMessage =
                                "Keys ready · TID ${prep.terminalProfile.terminalId}"
                            // Reload from the store and send a heartbeat while still holding
                            // the key-exchange lock.
                            refreshFromStore()
                            sendHeartbeatAsync()
                        } else {
                            // The prep result is still recorded above, but nothing is persisted;
                            // the state stays FAILED until a later retry returns a non-pending key
                            // and a token.
                            keyExchangeState = KeyExchangeState.FAILED
                            keyExchangeMessage =
                                "Keys provisioning on host — tap Retry Key Sync"
                        }
                    }
                    .onFailure { err ->
                        keyExchangeState = KeyExchangeState.FAILED
                        // Fallback order: the user-facing message of a CradleApiException, else a
                        // non-blank exception message, else a generic text. For example, an
                        // exception with a blank message shows "Key exchange failed".
                        keyExchangeMessage =
                            (err as? CradleApiException)?.userMessage
                                ?: err.message?.takeIf { it.isNotBlank() }
                                ?: "Key exchange failed"
                    }
            }
        }
    }

    /**
     * Zero-touch recovery: without an operator tap, re-runs the key exchange and, when the host
     * returns usable keys, makes Cradle the active processor, persists the bound terminal and
     * merchant, and hides the activation screen. Skipped when the SDK failed to initialise, the
     * partner is already activated, a probe is already running, or Cradle was deactivated manually.
     */
    private fun attemptZeroTouchRecovery() {
        // Unlike the startup sync, this path does not check keyExchangeState. A concurrent sync is
        // serialized by waiting on keyExchangeMutex instead.
        if (sdkInitFailure != null || partnerActivated || zeroTouchProbing ||
            preferences.cradleManuallyDeactivated
        ) return
        val id = tmsLab.identity ?: run {
            // The error is reported on the activation screen, and keyExchangeState is left as it
            // was.
            activationError = "Device identity unavailable — restart the app, then activate."
            return
        }
        val baseUrlSnapshot = cradleBaseUrl.orEmpty()
        val serialOverride = paymentSerialOverride()
        val origin = paymentPrepOrigin(id)
        // This is set before launch, so repeated calls return at the zeroTouchProbing guard until
        // the finally block clears it.
        zeroTouchProbing = true

        viewModelScope.launch {
            try {
            keyExchangeMutex.withLock {
                val result = withContext(Dispatchers.IO) {
                    refreshTmsKeys(this@SaleViewModel, baseUrlSnapshot, id, serialOverride)
                }
                tmsLab.headlessStatus = SoftPosEngine.status()
                // A failed exchange gives null here and updates nothing but the headless status;
                // no error message is shown for this path.
                result.getOrNull()?.let { prep ->
                    tmsLab.prepResult = prep.prepResult
                    tmsLab.prepOrigin = origin
                    if (prep.prepResult.cardKeyId != "pending" && !prep.prepResult.sessionToken.isNullOrBlank()) {
                        // Activation is written first (profile, active processor, activated flag)
                        // and then the terminal binding, so the stored processor and terminal
                        // agree once recovery completes.
                        tmsLab.updateProfile(TmsProfileType.CRADLE_STAGING, true)
                        preferences.activeProcessor = "CRADLE"
                        preferences.cradleActivated = true
                        preferences.cradleTerminalId = prep.terminalProfile.terminalId
                        preferences.cradleMerchantId = prep.terminalProfile.merchantId
                        preferences.cradleMerchantName = prep.terminalProfile.merchantName
                        // The in-memory processor, binding and key state are mirrored so the UI
                        // reflects the recovery without waiting for refreshFromStore.
                        activeProcessor = ActiveProcessor.CRADLE
                        cradleTerminalId = prep.terminalProfile.terminalId
                        cradleMerchantName = prep.terminalProfile.merchantName
                        keyExchangeState = KeyExchangeState.READY
                        keyExchangeMessage =
                            "Keys ready · TID ${prep.terminalProfile.terminalId}"
                        // Hiding the activation screen and posting the banner happen only on
                        // usable keys. Otherwise the screen stays up for manual activation.
                        showActivationScreen = false
                        statusBanner = "Terminal auto-recovered (TID ${prep.terminalProfile.terminalId}) — fresh keys injected"
                        refreshFromStore()
                        sendHeartbeatAsync()
                    }
                }
            }
            } finally {
                // Disarm the probe guard on every exit path, including exceptions.
                zeroTouchProbing = false
            }
        }
    }


    /*
     * Starts terminal activation against Cradle TMS or the Teasy switch, keeps Teasy engine keys
     * loaded or re-verified, and creates or resets cashier operator PINs. Each public handler first
     * checks its drafts and the session on the calling thread. It then sets busy or sync flags and
     * launches a viewModelScope coroutine that hands the work to a flow function, passing this view
     * model along. activationBusy blocks a second activation, while keyExchangeState SYNCING and
     * keyExchangeMutex keep Teasy key checks from overlapping. Secret bytes and PIN arrays are
     * zero-filled on every early exit once they exist, and PIN arrays are also zeroed when the
     * launched work ends.
     */
    // This file holds one section of the SaleViewModel class: the handlers that start
    // Cradle and Teasy activation, verify or load Teasy keys, and manage cashier operator
    // PINs. The members below are declared in other sections of the class.
    //
    // val state: SaleState
    // var activationBusy: Boolean
    // val zeroTouchProbing: Boolean
    // val partnerActivated: Boolean
    // val teasyActivated: Boolean
    // val teasyBaseUrl: String
    // val teasyApiKey: String
    // val teasyTerminalId: String?
    // val teasyMerchantName: String?
    // val teasyRequirePin: Boolean
    // var keyExchangeState: KeyExchangeState
    // val activationBaseUrlDraft: String
    // val activationSerialDraft: String
    // val teasyBaseUrlDraft: String
    // val teasyTerminalIdDraft: String
    // val teasyMerchantIdDraft: String
    // val teasyMerchantNameDraft: String
    // val teasyApiKeyDraft: String
    // val teasySecretDraft: String
    // val teasyRequirePinDraft: Boolean
    // val teasyTpkHexDraft: String
    // val keyExchangeMutex: Mutex
    // fun ensureActiveSession(): CashierAccount?
    // fun sendHeartbeatAsync()
    // var activationStatusMessage: String?
    // var activationError: String?
    // var keyExchangeMessage: String?

    /**
     * When non-null, both activation handlers and the Teasy key loader return at once without any
     * message.
     */

    fun activateWithCradle() {
        // Returns silently on re-entry: a failed SDK init, a running activation, zero-touch
        // probing or an in-flight sale all make a tap do nothing.
        if (sdkInitFailure != null || activationBusy || zeroTouchProbing || state.isInFlight()) return
        val id = tmsLab.identity ?: run {
            activationError = "Device identity unavailable — restart the app and try again."
            return
        }
        val baseUrlDraft = activationBaseUrlDraft.orEmpty().trim()
        val serialDraft = activationSerialDraft.orEmpty().trim()
        // Plain HTTP is refused for Cradle in every build, while the Teasy handler allows it in
        // debug builds.
        activationInputError(baseUrlDraft, serialDraft, allowLocalCleartext = false)?.let {
            activationError = it
            return
        }
        // The typed serial only replaces the device serial in debug builds, and only when it is
        // non-empty and different. A draft equal to the device serial gives null, so the real
        // serial is used and no override is reported to the flow.
        val serialOverride = serialDraft.takeIf {
            BuildConfig.DEBUG && it.isNotEmpty() && it != id.deviceSerial
        }
        val effectiveSerial = serialOverride ?: id.deviceSerial
        // A first activation runs with no actor. Once the terminal is partner-activated,
        // refreshing or changing it needs a signed-in session, and the flow receives that account.
        val actor = if (partnerActivated) {
            ensureActiveSession() ?: run {
                activationError = "Sign in as an administrator to refresh or change this terminal's activation."
                return
            }
        } else {
            null
        }
        // The busy flag is set before launching, so a second tap arriving before the coroutine
        // starts is stopped by the guard above.
        activationBusy = true
        activationError = null
        activationStatusMessage = "Contacting Cradle TMS for key exchange..."
        viewModelScope.launch {
            ActivateWithCradleTask(actor, this@SaleViewModel, baseUrlDraft, id, serialOverride, effectiveSerial).run()
        }
    }

    /** Validates the Teasy drafts and starts activation against the Teasy switch. */
    fun activateWithTeasy() {
        if (sdkInitFailure != null || activationBusy || zeroTouchProbing || state.isInFlight()) return
        tmsLab.identity ?: run {
            activationError = "Device identity unavailable — restart the app and try again."
            return
        }
        val baseUrlDraft = teasyBaseUrlDraft.orEmpty().trim().trimEnd('/')
        activationInputError(baseUrlDraft, "", allowLocalCleartext = BuildConfig.DEBUG)?.let {
            // The shared validator's field label is rewritten so the error names the Teasy field.
            activationError = it.replace("TMS Base URL", "Teasy Switch Base URL")
            return
        }
        // The TID is uppercased before matching. For example, " t1234 " becomes "T1234" and
        // passes, while "T-12" fails on the hyphen.
        val tidDraft = teasyTerminalIdDraft.orEmpty().trim().uppercase(Locale.US)
        if (!Regex("^[A-Za-z0-9]{4,16}$").matches(tidDraft)) {
            activationError = "Teasy Terminal ID (TID) must be 4 to 16 alphanumeric characters."
            return
        }
        val apiKeyDraft = teasyApiKeyDraft.orEmpty().trim()
        if (apiKeyDraft.isEmpty()) {
            activationError = "Teasy Partner API Key is required."
            return
        }
        // A blank merchant ID defaults from the TID, so TID "T1234" gives "TEASY-T1234".
        val midDraft = teasyMerchantIdDraft.orEmpty().trim().ifBlank { "TEASY-$tidDraft" }
        val mNameDraft = teasyMerchantNameDraft.orEmpty().trim().ifBlank { "Teasy Partner SoftPOS" }
        val pinRequiredDraft = teasyRequirePinDraft

        val existingSecrets = teasySecrets.load()
        val typedSecret = teasySecretDraft?.takeIf { it.isNotEmpty() }
        // A typed secret wins over the stored one. copyOf gives an array separate from the stored
        // object, which is wiped just below, before these bytes are used.
        val secretBytesToUse = when {
            typedSecret != null -> typedSecret.toByteArray(Charsets.UTF_8)
            existingSecrets != null -> existingSecrets.partnerSecretUtf8?.copyOf()
            else -> null
        }
        val typedTpk = teasyTpkHexDraft.orEmpty().trim()
        // A typed TPK wins over the stored one. A blank result becomes null, so the PIN-mode check
        // treats it as missing.
        val tpkToUse = (if (typedTpk.isNotBlank()) typedTpk else existingSecrets?.tpkHex)?.takeIf { it.isNotBlank() }
        existingSecrets?.wipe()

        // An empty draft already fell back to the stored secret, so this only fails when neither
        // source yields any bytes.
        if (secretBytesToUse == null || secretBytesToUse.isEmpty()) {
            activationError = "Teasy Partner Secret is required."
            return
        }

        // Validate TPK if PIN is required
        if (pinRequiredDraft) {
            if (tpkToUse == null) {
                secretBytesToUse.fill(0)
                activationError = "Online PIN mode requires a valid 32 or 48 hex character 3DES TPK."
                return
            }
            // The key must be exactly 32 or 48 hex characters, which is 16 or 24 bytes, a double-
            // or triple-length 3DES key. Any other length or a non-hex character is rejected.
            val tpkValid = Regex("^[0-9A-Fa-f]{32}$|^[0-9A-Fa-f]{48}$").matches(tpkToUse)
            if (!tpkValid) {
                secretBytesToUse.fill(0)
                activationError = "Online PIN mode requires a valid 32 or 48 hex character 3DES TPK."
                return
            }
        }

        // The same administrator rule as Cradle applies here. The secret is zeroed before
        // returning, because no flow will take it.
        val actor = if (partnerActivated) {
            ensureActiveSession() ?: run {
                secretBytesToUse.fill(0)
                activationError = "Sign in as an administrator to update or switch this terminal's activation."
                return
            }
        } else {
            null
        }
        activationBusy = true
        activationError = null
        activationStatusMessage = "Verifying Teasy switch & injecting keys..."
        // From here the secret array is handed to the flow, and this method does not zero it.
        viewModelScope.launch {
            activateWithTeasyBody(
                actor = actor,
                secretBytesToUse = secretBytesToUse,
                baseUrlDraft = baseUrlDraft,
                apiKeyDraft = apiKeyDraft,
                tidDraft = tidDraft,
                midDraft = midDraft,
                pinRequiredDraft = pinRequiredDraft,
                tpkToUse = tpkToUse,
                mNameDraft = mNameDraft
            )
        }
    }

    /** Re-verifies the Teasy switch with the stored configuration, without re-entering credentials. */
    fun verifyTeasyConnection() {
        // verifyEcho forces a round-trip to the switch even when the engine already reports loaded
        // keys and READY.
        ensureTeasyKeysLoaded(verifyEcho = true)
    }

    /**
     * Loads Teasy keys into the engine, or re-verifies the switch, from the stored configuration.
     * It snapshots that configuration, marks SYNCING, runs ensureTeasyKeysLoadedRes on IO under
     * keyExchangeMutex, then records the engine status and sets READY or FAILED.
     */
    private fun ensureTeasyKeysLoaded(verifyEcho: Boolean) {
        if (sdkInitFailure != null) return
        if (!teasyActivated) return
        // Skipped during a sale or while another sync is running, so a call here never cancels or
        // doubles one.
        if (state.isInFlight() || keyExchangeState == KeyExchangeState.SYNCING) return
        val status = SoftPosEngine.status()
        // The PIN key only counts when the stored configuration requires online PIN.
        val hasEngineKeys = status.terminalConfigured && status.cardKeyLoaded && (!teasyRequirePin || status.pinKeyLoaded)
        if (!verifyEcho && hasEngineKeys && keyExchangeState == KeyExchangeState.READY) return

        val baseUrlSnapshot = teasyBaseUrl.orEmpty()
        val apiKeySnapshot = teasyApiKey.orEmpty()
        val tidSnapshot = teasyTerminalId.orEmpty()
        val midSnapshot = preferences.teasyMerchantId.orEmpty()
        val mNameSnapshot = teasyMerchantName ?: "Teasy Partner SoftPOS"
        val pinSnapshot = teasyRequirePin

        // Incomplete configuration fails at once, without a network call.
        if (baseUrlSnapshot.isBlank() || apiKeySnapshot.isBlank() || tidSnapshot.isBlank()) {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = "Teasy configuration incomplete — open Activation"
            return
        }

        // SYNCING is set synchronously so that the guard above rejects further calls before the
        // coroutine starts.
        keyExchangeState = KeyExchangeState.SYNCING
        keyExchangeMessage = if (verifyEcho) "Verifying Teasy switch…" else "Loading Teasy keys…"

        viewModelScope.launch {
            keyExchangeMutex.withLock {
                // Network work runs on the IO dispatcher. It returns a Result that is handled back
                // in the launched coroutine.
                val result = withContext(Dispatchers.IO) {
                    ensureTeasyKeysLoadedRes(
                        verifyEcho = verifyEcho,
                        baseUrlSnapshot = baseUrlSnapshot,
                        apiKeySnapshot = apiKeySnapshot,
                        tidSnapshot = tidSnapshot,
                        midSnapshot = midSnapshot,
                        pinSnapshot = pinSnapshot,
                        mNameSnapshot = mNameSnapshot
                    )
                }
                // The engine status is refreshed after both success and failure, so the lab view
                // shows what actually got loaded.
                tmsLab.headlessStatus = SoftPosEngine.status()
                result.onSuccess { result ->
                    tmsLab.prepResult = result
                    tmsLab.prepOrigin = null
                    keyExchangeState = KeyExchangeState.READY
                    keyExchangeMessage = "Teasy Ready · TID $tidSnapshot"
                    if (verifyEcho) {
                        // A heartbeat is only sent after an explicit verification, not after a
                        // routine key load.
                        sendHeartbeatAsync()
                    }
                }.onFailure { err ->
                    keyExchangeState = KeyExchangeState.FAILED
                    // The message is chosen in this order: the API exception's user message, then
                    // any non-blank error message, then a fixed fallback.
                    val message = (err as? TeasyApiException)?.userMessage
                        ?: err.message?.takeIf { it.isNotBlank() }
                        ?: "Teasy switch check failed"
                    keyExchangeMessage = message
                }
            }
        }
    }

    // --- Cashier operator PIN management.
    // These callbacks only carry a human-readable status line back to UI;
    // the PIN array is wiped once the work completes.

    /** Creates an operator account and reports a status line via [onResult], null on success. */
    fun createOperator(
        name: String,
        role: CashierRole,
        pin: CharArray,
        onResult: (String?) -> Unit
    ) {
        // The PIN is wiped even when there is no session, because no flow will receive it.
        val actor = ensureActiveSession()
        if (actor == null) {
            pin.fill('\u0000')
            onResult("Session expired. Sign in again.")
            return
        }
        viewModelScope.launch {
            // invokeOnCompletion also runs on cancellation, so the PIN is zeroed however the
            // coroutine ends.
            createOperator(pin, actor, name, role, onResult)
        }.invokeOnCompletion { pin.fill('\u0000') }
    }

    /** Resets the PIN of an existing operator and reports a status line via [onResult], null on success. */
    fun resetOperatorPin(
        targetId: String,
        newPin: CharArray,
        onResult: (String?) -> Unit
    ) {
        // Mirrors createOperator: without a session the new PIN is zeroed at once and the expiry
        // message is reported.
        val actor = ensureActiveSession()
        if (actor == null) {
            newPin.fill('\u0000')
            onResult("Session expired. Sign in again.")
            return
        }
        viewModelScope.launch {
            // The reset runs in viewModelScope, and the PIN array is cleared only after the flow
            // has finished with it.
            resetOperatorPinBlock(this@SaleViewModel, actor, targetId, newPin, onResult)
        }.invokeOnCompletion { newPin.fill('\u0000') }
    }


    /*
     * Drives a merchant sale screen: keypad entry of an amount in minor units, rail, account type,
     * transaction mode and theme selection, plus operator, branding and POS cart actions. Almost every
     * user action first calls ensureActiveSession and returns silently on null. Remote work runs on
     * Dispatchers.IO inside viewModelScope, and the results are applied back on the launching context
     * by setting statusBanner and refreshing from the store. A cart checkout stores a pending sale
     * that commitPendingPosSaleIfAny later commits only when the paid amount matches the cart total.
     */

    /**
     * A null token means there is no remote session, and refreshBootstrap then returns without
     * doing anything.
     */
    /**
     * refreshBootstrap snapshots this value before launching and passes it on together with the
     * token.
     */

    fun toggleOperatorActive(target: CashierAccount) {
        // A null actor means no active session, so the call is dropped without setting a banner.
        val actor = ensureActiveSession() ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Requests the opposite of the target's current flag, so an active cashier is
                // asked to become inactive and an inactive one active.
                toggleOperatorResult(actor, target)
            }
            // On success the store is re-read before the banner names the updated cashier; on
            // failure a fixed text is used when the exception has no message.
            result.fold(
                onSuccess = { updated ->
                    refreshFromStore()
                    statusBanner = "${updated.name} is now ${if (updated.active) "active" else "inactive"}."
                },
                onFailure = { statusBanner = it.message ?: "Cannot change operator state" },
            )
        }
    }

    fun updateBranding(updatedBranding: TenantBranding) {
        val actor = ensureActiveSession() ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                updateBrandingRequest(actor, updatedBranding)
            }
            result.fold(
                onSuccess = {
                    refreshFromStore()
                    statusBanner = "Merchant branding saved."
                },
                onFailure = { statusBanner = it.message ?: "Could not save branding" },
            )
        }
    }

    fun updateRequirePin(enabled: Boolean) {
        if (ensureActiveSession() == null) return
        requirePin = enabled
    }

    // Entered amounts are capped at 9,999,999,999 minor units.
    fun onDigit(d: Int) {
        if (d !in 0..9) return
        if (ensureActiveSession() == null) return
        val s = state as? SaleState.EnterAmount ?: return
        // Checks amount*10+d against the cap without overflowing: for d=9 the limit is
        // (9_999_999_999-9)/10 = 999_999_999, so 999_999_999 grows to 9_999_999_999, while
        // 1_000_000_000 is rejected.
        if (s.amountMinor > (9_999_999_999L - d) / 10) return
        state = s.copy(amountMinor = s.amountMinor * 10 + d)
    }

    fun onBackspace() {
        if (ensureActiveSession() == null) return
        val s = state as? SaleState.EnterAmount ?: return
        // Integer division drops the last digit, so 12345 becomes 1234, and 0 stays 0.
        state = s.copy(amountMinor = s.amountMinor / 10)
    }

    fun onClearAmount() {
        if (ensureActiveSession() == null) return
        // Only the keypad state is reset; any other state is left unchanged.
        if (state is SaleState.EnterAmount) {
            state = SaleState.EnterAmount(0L)
        }
    }

    fun onQuickAmount(addMinor: Long) {
        if (ensureActiveSession() == null) return
        if (addMinor <= 0) return
        val s = state as? SaleState.EnterAmount ?: return
        val maxMinor = 9_999_999_999L
        // The addition is clipped to the remaining headroom: at 9_999_999_000, adding 5_000 adds
        // only 999 and lands on the cap. coerceAtLeast keeps the delta at zero or above.
        val maxDelta = (maxMinor - s.amountMinor).coerceAtLeast(0L)
        state = s.copy(amountMinor = s.amountMinor + addMinor.coerceAtMost(maxDelta))
    }

    fun selectRail(rail: PaymentRailChoice) {
        if (ensureActiveSession() == null) return
        // During a refund only CARD_TAP is accepted; any other rail leaves both the selection and
        // the stored preference unchanged.
        if (refund && rail != PaymentRailChoice.CARD_TAP) return
        selectedRail = rail
        preferences.rail = rail.name
    }

    fun selectAccountType(type: AccountType) {
        if (ensureActiveSession() == null) return
        selectedAccountType = type
    }

    fun updateThemeMode(mode: String) {
        // Uppercasing with Locale.US lets "dark" match on any device locale; unknown values become
        // SYSTEM. This runs without a session check.
        val cleanMode = when (mode.uppercase(Locale.US)) {
            "LIGHT" -> "LIGHT"
            "DARK" -> "DARK"
            else -> "SYSTEM"
        }
        themeMode = cleanMode
        preferences.themeMode = cleanMode
        // Only DARK sets darkThemeEnabled to true; SYSTEM stores false.
        darkThemeEnabled = cleanMode == "DARK"
        preferences.darkMode = darkThemeEnabled
    }

    // Flips between light and dark only; any mode other than DARK (including SYSTEM)
    // switches to DARK.
    fun toggleTheme() {
        if (ensureActiveSession() == null) return
        val next = if (themeMode == "DARK") "LIGHT" else "DARK"
        updateThemeMode(next)
    }

    fun selectTxMode(mode: String) {
        // Unknown modes fall back to PURCHASE.
        val cleanMode = when (mode.uppercase(Locale.US)) {
            "PURCHASE" -> "PURCHASE"
            "CASHOUT" -> "CASHOUT"
            "BALANCE_ENQUIRY" -> "BALANCE_ENQUIRY"
            else -> "PURCHASE"
        }
        selectedTxMode = cleanMode
        // A balance enquiry zeroes the keypad amount; switching to any other mode discards the
        // last enquiry result.
        if (cleanMode == "BALANCE_ENQUIRY") {
            if (state is SaleState.EnterAmount) {
                state = SaleState.EnterAmount(0L)
            }
        } else {
            lastBalanceEnquiryResult = null
        }
    }

    fun openNewShiftNow() {
        // Records wall-clock milliseconds, with no session check.
        shiftStartedAtMs = System.currentTimeMillis()
        statusBanner = "New cashier shift opened."
    }

    internal fun startPosCartCheckout(
        amountMinor: Long,
        rail: PaymentRailChoice,
        pendingSale: PendingPosCartSale? = null,
    ) {
        if (ensureActiveSession() == null) return
        // Zero or negative totals are ignored before any state changes.
        if (amountMinor <= 0L) return
        pendingPosCartSale = pendingSale
        selectedTxMode = "PURCHASE"
        lastBalanceEnquiryResult = null
        refund = false
        // refund is cleared first because selectRail rejects every rail except CARD_TAP while
        // refund is set, and TRANSFER would otherwise be dropped.
        selectRail(rail)
        activeTab = MerchantTab.SALE
        currentDestination = MerchantDestination.PAYMENTS
        state = SaleState.EnterAmount(amountMinor)
        // Passes the code "566" to the formatter unchanged.
        statusBanner =
            "POS Pro Cart loaded (${ReceiptFormatter.formatMinorUnits(amountMinor, "566")}) — ready for ${if (rail == PaymentRailChoice.TRANSFER) "Bank Transfer" else "Card Tap"}."
    }

    internal fun commitPendingPosSaleIfAny(paymentReference: String, paidMinor: Long) {
        val pending = pendingPosCartSale ?: return
        // A mismatch discards the pending sale without committing it: for example, a 5000 cart
        // paid with 4000 is dropped.
        if (pending.totalMinor != paidMinor) {
            pendingPosCartSale = null
            return
        }
        // When no base URL or token is available, the method returns before clearing, so the
        // pending sale stays for a later call.
        val (baseUrl, token) = commerceBaseUrlAndToken() ?: return
        // The pending sale is cleared before launching, so a repeated call finds nothing to
        // commit.
        pendingPosCartSale = null
        viewModelScope.launch {
            when (val outcome = withContext(Dispatchers.IO) {
                recordPendingPosSale(
                    baseUrl = baseUrl,
                    token = token,
                    pending = pending,
                    paymentReference = paymentReference,
                )
            }) {
                is CommerceApiResult.Ok -> {
                    // Bumped on each successful commit.
                    posCartClearedNonce++
                    val msg = "POS Pro Sale ${outcome.data.reference} settled & logged (${ReceiptFormatter.formatMinorUnits(outcome.data.totalMinor, "566")})!"
                    posCartStatusMessage = msg
                    statusBanner = msg
                    if (hasRemoteSession) {
                        refreshWallet()
                    }
                }
                is CommerceApiResult.Error -> {
                    // A 401 locks the session and clears the vault without revoking remotely;
                    // other errors keep the approved payment and report that the sync was
                    // deferred.
                    if (outcome.code == 401) {
                        lockSessionInternal(
                            "Session expired. Sign in online again.",
                            revokeRemote = false,
                            clearVault = true,
                        )
                    } else {
                        statusBanner = "Payment approved ($paymentReference); inventory sync deferred: ${outcome.message}"
                    }
                }
            }
        }
    }

    fun clearBalanceEnquiryResult() {
        lastBalanceEnquiryResult = null
    }

    fun clearAiStudioMessages() {
        aiStudioError = null
        aiStudioBanner = null
    }

    fun refreshBootstrap() {
        // Becomes empty when the license config is null, and the blank check below then stops the
        // refresh.
        val licensingBase = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (licensingBase.isBlank()) return
        // Snapshots the generation before launching, so the refresh receives the value that was
        // current when it started.
        val gen = walletSessionGeneration
        viewModelScope.launch {
            refreshBootstrapInternal(licensingBase, token, gen)
        }
    }


    /*
     * Runs the merchant's server-backed account actions: bootstrap refresh, profile edits, facial
     * liveness, sub-account sweeps, the AI studio section and per-merchant or per-device service
     * toggles. Each public action reads the licensing base URL and the session token, sets a busy
     * flag, and calls the server on Dispatchers.IO inside viewModelScope. When the response comes
     * back, it compares a saved copy of walletSessionGeneration with the current value, so a reply
     * that arrives after the generation changes is never applied. Successful replies update the
     * bootstrap snapshot or service state, and several then trigger a follow-up refresh.
     */
    /**
     * Shared state lives in the fields below. tmsLab is read by refreshBootstrapInternal and both
     * liveness launch paths, so it must be initialized before they run, or the lateinit access throws.
     */
    /**
     * Each request copies this value before it starts and compares it again after the network
     * call; a mismatch means the result is stale.
     */


    /**
     * The key fingerprint may be null when tmsLab has no identity, and it is passed through as
     * null. The generation check happens only after the IO call returns.
     */
    internal suspend fun refreshBootstrapInternal(base: String, token: String, gen: Long) {
        val fp = tmsLab.identity?.keyFingerprintSha256
        val api = withContext(Dispatchers.IO) { fetchBootstrapResult(base, token, fp) }
        when (api) {
            is CommerceApiResult.Ok -> {
                // A stale generation drops the whole Ok result, so the snapshot, the PIN flag and
                // the SDK entitlements stay together and are never partly updated.
                if (gen != walletSessionGeneration) return
                bootstrapSnapshot = api.data
                pinConfigured = api.data.pinConfigured
                // The PIN flag is set in state first and then persisted through preferences, both
                // from the same snapshot value.
                preferences.transactionPinConfigured = api.data.pinConfigured
                syncSdkEntitlementsFromBootstrap(api.data)
            }
            is CommerceApiResult.Error -> { /* A failed bootstrap refresh is ignored. */ }
        }
    }

    /**
     * Turns the server's role string and service codes into the SoftPosEngine's partnership type
     * and capability set.
     */
    private fun syncSdkEntitlementsFromBootstrap(snap: MerchantBootstrapSnapshot) {
        // Matching ignores case, and Locale.US keeps the upper-casing free of locale-specific
        // letter rules. Any role other than HYBRID or AGENT, including an empty one, falls back to
        // DIRECT_MERCHANT.
        val partnership = when (snap.accountModeRole.uppercase(Locale.US)) {
            "HYBRID" -> SoftPosPartnershipType.HYBRID_MERCHANT_AGENT
            "AGENT" -> SoftPosPartnershipType.AGENCY_AGENT
            else -> SoftPosPartnershipType.DIRECT_MERCHANT
        }
        // Unknown codes are dropped, and aliases point to the same capability. For example,
        // ["balance_enquiry", "TRANSFER_IN", "STOREFRONT", "SOCIAL_STOREFRONT", "foo"] becomes
        // {CARD_BALANCE_ENQUIRY, PAY_BY_TRANSFER, SOCIAL_STOREFRONT}. If nothing matches, null is
        // passed instead of an empty set.
        val caps = snap.enabledServices.mapNotNull { code ->
            when (code.uppercase(Locale.US)) {
                "CARD_PURCHASE" -> SoftPosServiceCapability.CARD_PURCHASE
                "BILL_PAYMENT" -> SoftPosServiceCapability.BILL_PAYMENT
                "SUB_WALLET_SWEEP" -> SoftPosServiceCapability.SUB_WALLET_SWEEP
                "CARD_BALANCE_ENQUIRY", "BALANCE_ENQUIRY" -> SoftPosServiceCapability.CARD_BALANCE_ENQUIRY
                "PAY_BY_TRANSFER", "TRANSFER_IN" -> SoftPosServiceCapability.PAY_BY_TRANSFER
                "AGENCY_BANKING", "AGENCY_CASHOUT" -> SoftPosServiceCapability.AGENCY_CASHOUT
                "POS_PRO" -> SoftPosServiceCapability.POS_PRO
                "SOCIAL_STOREFRONT", "STOREFRONT" -> SoftPosServiceCapability.SOCIAL_STOREFRONT
                "LIVENESS_KYC" -> SoftPosServiceCapability.LIVENESS_KYC
                "INVOICING_CRM" -> SoftPosServiceCapability.INVOICING_CRM
                "AI_MARKETING_STUDIO", "AI_STUDIO" -> SoftPosServiceCapability.AI_MARKETING_STUDIO
                else -> null
            }
        }.toSet().ifEmpty { null }
        // Any exception from the engine is swallowed, so a failed entitlement sync never stops the
        // bootstrap refresh.
        runCatching { SoftPosEngine.setServiceEntitlements(partnership, caps) }
    }

    fun updateMerchantProfile(
        entityClass: String?,
        accountModeRole: String?,
        businessCategory: String?,
        bvn: String?,
        nin: String?,
        cacNumber: String?,
        tin: String?,
        businessAddress: String?,
        stateCode: String?,
    ) {
        // A missing token or a blank base URL returns before the busy flag is set, so the UI is
        // left unchanged.
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        val gen = walletSessionGeneration
        // The busy flag is set and any old message cleared before launching, so the screen shows
        // progress for the whole patch-then-probe sequence.
        profileBusy = true
        profileMessage = null
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                ng.com.gwabs.merchant.tms.MerchantCommerceClient.updateProfile(
                    base,
                    token,
                    entityClass = entityClass,
                    accountModeRole = accountModeRole,
                    businessCategory = businessCategory,
                    bvn = bvn,
                    nin = nin,
                    cacNumber = cacNumber,
                    tin = tin,
                    businessAddress = businessAddress,
                    stateCode = stateCode,
                )
            }
            // The generation is compared after the IO patch, and a stale reply is not applied.
            if (gen != walletSessionGeneration) return@launch
            when (api) {
                is CommerceApiResult.Ok -> {
                    // The success text is a fixed string, not read from the response.
                    profileMessage = "Profile saved. eKYC check passed for this account type."
                    // Re-probe entitlement after the profile changes; the probe also refreshes
                    // the bootstrap snapshot.
                    refreshBootstrapInternal(base, token, gen)
                }
                is CommerceApiResult.Error -> profileMessage = api.message
            }
            // The busy flag is cleared only after both the snapshot update and the entitlement
            // probe have run on the success path.
            profileBusy = false
        }
    }

    fun launchInAppLivenessCheck(activity: Activity) {
        // The nonce is "lv_" plus the first 16 hex characters of a random UUID with the dashes
        // removed. For example, 123e4567-e89b-12d3-… gives "lv_123e4567e89b12d3".
        val nonce = "lv_" + UUID.randomUUID().toString().replace("-", "").take(16)
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        // The session and generation are read here and handed to the session start below.
        val session = remoteSessionToken
        val sessionGen = walletSessionGeneration
        livenessBusy = true
        livenessStatusMessage = "Preparing active facial verification…"
        // With no base URL or session, the SDK still launches. A passing result then goes to
        // submitLivenessVerification, which reports the sign-in message when the token is null.
        if (base.isBlank() || session.isNullOrBlank()) {
            launchLivenessSdk(activity = activity, config = LivenessConfig(nonce))
            return
        }
        viewModelScope.launch {
            // runCatching reports exceptions thrown while starting the liveness session through
            // the status message, and clears the busy flag.
            runCatching {
                livenessBusy = true
                livenessStatusMessage = "Follow on-screen facial cues…"
                // The server's liveness session (its challenges and token) is opened first.
                launchInAppLivenessCheck(sessionGen, nonce, base, session, activity)
            }.onFailure { e ->
                livenessBusy = false
                livenessStatusMessage = e.message ?: "Liveness session failed."
            }
        }
    }

    /**
     * This is the direct launch used when there is no server context. Its callback matches the
     * coroutine path, but without exception handling around the launch.
     */
    internal fun launchLivenessSdk(activity: Activity, config: LivenessConfig) {
        livenessStatusMessage = "Follow on-screen facial cues…"
        LivenessBridge.launch(
            activity = activity,
            config = config,
            deviceSerial = tmsLab.identity?.deviceSerial?.takeIf { it.isNotBlank() } ?: "GW-UNINIT",
        ) { result ->
            if (!result.passed) {
                livenessBusy = false
                livenessStatusMessage =
                    result.errorMessage ?: "Facial liveness check did not pass. Try again in good lighting."
                return@launch
            }
            submitLivenessVerification(result)
        }
    }

    fun submitLivenessVerification(result: LivenessResult) {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        // With no token, the busy flag set by the launch is cleared, so the UI does not stay stuck
        // on a progress indicator.
        val token = remoteSessionToken ?: run {
            livenessBusy = false
            livenessStatusMessage = "Sign in to submit facial liveness verification."
            return
        }
        val gen = walletSessionGeneration
        livenessBusy = true
        livenessStatusMessage = "Submitting verified facial proof…"
        viewModelScope.launch {
            val api = withContext(Dispatchers.IO) {
                livenessCommerceCall(result, base, token)
            }
            // A stale reply clears the busy flag but leaves the status message as it is.
            if (gen != walletSessionGeneration) {
                livenessBusy = false
                return@launch
            }
            when (api) {
                is CommerceApiResult.Ok -> {
                    livenessBusy = false
                    // A blank server status is replaced with a generic confirmation.
                    livenessStatusMessage = api.data.ifBlank { "Liveness verification submitted." }
                    // After a successful submission, the entitlement probe runs again with the
                    // same generation, so verification can change what the merchant may use.
                    refreshBootstrapInternal(base, token, gen)
                }
                is CommerceApiResult.Error -> {
                    livenessBusy = false
                    livenessStatusMessage = api.message
                }
            }
        }
    }

    /**
     * amountMinor, transactionPin and password are all optional and are passed as-is to the sweep
     * call. onSuccess runs only for an Ok reply in the current generation.
     */
    fun sweepSubAccount(
        subAccountId: String,
        amountMinor: Long? = null,
        transactionPin: String? = null,
        password: String? = null,
        onSuccess: ((SubAccountTransferOutcome) -> Unit)? = null,
    ) {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        // The transfer helper applies the result only while the generation is unchanged: stale
        // replies only clear the busy flag, and onSuccess runs only for a current Ok reply.
        viewModelScope.launch {
            sweepSubAccountTransfer(gen, base, token, subAccountId, amountMinor, transactionPin, password, onSuccess)
        }
    }

    /**
     * Null arguments are sent through unchanged to the sub-account config update.
     */
    fun updateSubAccountSweepConfig(
        subAccountId: String,
        sweepMode: String?,
        sweepThresholdMinor: Long?,
        enabledServices: Set<String>?,
        deviceTransactionPin: String?,
    ) {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            runUpdateSubAccountSweepConfig(
                gen = gen,
                baseUrl = base,
                token = token,
                subAccountId = subAccountId,
                sweepMode = sweepMode,
                sweepThresholdMinor = sweepThresholdMinor,
                enabledServices = enabledServices,
                deviceTransactionPin = deviceTransactionPin,
            )
        }
    }

    /**
     * Fetches the AI studio overview into aiStudioOverview.
     */
    fun refreshAiStudio() {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        aiStudioBusy = true
        aiStudioError = null
        viewModelScope.launch { refreshAiStudioOverview(gen, base, token) }
    }

    /**
     * Clears both the error and the banner. The save and apply actions clear them themselves
     * before each request.
     */
    fun clearMerchantServicesMessages() {
        merchantServicesError = null
        merchantServicesBanner = null
    }

    fun refreshMerchantServices() {
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        merchantServicesBusy = true
        // The banner is not cleared here, so a banner set by a save action stays visible through
        // the refresh that follows it.
        merchantServicesError = null
        viewModelScope.launch { refreshMerchantServicesJob(gen, this@SaleViewModel, base, token) }
    }

    fun saveMerchantBusinessServices(enabledServices: Set<String>) {
        // The role check runs before any session or network check, so a user who is not the owner
        // always sees this error, even when signed out.
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            merchantServicesError = "Only the Merchant Owner can manage services across devices."
            return
        }
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        merchantServicesBusy = true
        merchantServicesError = null
        merchantServicesBanner = null
        viewModelScope.launch {
            // The helper stores the returned services, sets the banner and re-runs the bootstrap
            // probe, which pushes the merchant's entitlements to the SDK again.
            saveMerchantBusinessServices(this@SaleViewModel, gen, base, token, enabledServices)
        }
    }

    /**
     * Works like saveMerchantBusinessServices, but the patch is for the single device identified
     * by deviceKey.
     */
    fun saveMerchantDeviceServices(deviceKey: String, enabledServices: Set<String>) {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            merchantServicesError = "Only the Merchant Owner can manage device services."
            return
        }
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        merchantServicesBusy = true
        merchantServicesError = null
        merchantServicesBanner = null
        viewModelScope.launch {
            runSaveMerchantDeviceServices(gen, base, token, deviceKey, enabledServices)
        }
    }

    /**
     * Uses the same owner check and store-banner-then-bootstrap sequence as the save actions.
     */
    fun applyMerchantServicesToAllDevices() {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            merchantServicesError = "Only the Merchant Owner can apply services across all devices."
            return
        }
        val lic = merchantLicenseConfig()
        val base = lic?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        val gen = walletSessionGeneration
        merchantServicesBusy = true
        merchantServicesError = null
        merchantServicesBanner = null
        viewModelScope.launch { applyMerchantServicesToAllDevicesBlock(gen, base, token) }
    }


    /*
     * Drives two merchant actions from the sale screen: AI campaign generation and a card balance
     * enquiry. Campaign generation reads the stored session token, clears the AI studio error and
     * banner, marks it busy, and hands the work to runGenerateAiCampaign in a coroutine. A balance
     * enquiry runs these checks in order before it reads a card: active session, control service URL,
     * remote session token, verified operator, terminal bootstrap under keyExchangeMutex, and a final
     * key check. Each failed check resets the state to EnterAmount(0L) or publishes a failed
     * BalanceEnquiryDisplay and stops.
     */
    /**
     * Holds the reference of the latest balance enquiry. Each tap overwrites it with a new UUID.
     */
    internal var activeAttempt: String? = null

    /**
     * Read by generateAiCampaign when the user taps, and passed along unchanged with that request.
     */

    /**
     * Read directly by generateAiCampaign. While it is null, a campaign request returns before any
     * AI studio state changes.
     */


    /**
     * Starts AI campaign generation for the signed-in merchant session.
     */
    fun generateAiCampaign(
        assetType: String,
        topic: String,
        linkCode: String?,
        sourceAccountId: String?,
        targetPlatform: String = "WHATSAPP_STATUS",
        productId: String? = null
    ) {
        val config = merchantLicenseConfig()
        val baseUrl = config?.licensingBaseUrl ?: ""
        // Exits before the busy flag is set, so a missing token never leaves the studio stuck in
        // the busy state.
        val sessionToken = remoteSessionToken ?: return
        // Captured before the coroutine starts, so the value passed on is the one current at the
        // tap, not at launch.
        val generation = walletSessionGeneration
        aiStudioBusy = true
        aiStudioError = null
        aiStudioBanner = null

        viewModelScope.launch {
            generateAiCampaign(
                gen = generation,
                baseUrl = baseUrl,
                token = sessionToken,
                assetType = assetType,
                topic = topic,
                linkCode = linkCode,
                sourceAccountId = sourceAccountId,
                targetPlatform = targetPlatform,
                productId = productId,
            )
        }
    }

    // ── Balance enquiry ──────────────────────────────────────────────────────

    fun startBalanceEnquiry(activity: Activity) {
        if (sdkInitFailure != null) return
        val sessionActor = ensureActiveSession() ?: return
        val baseUrlAtTap = merchantLicenseConfig()
            ?.licensingBaseUrl
            ?.trim()
            .orEmpty()
        if (baseUrlAtTap.isBlank()) {
            statusBanner = "Control service URL is missing in this build."
            return
        }
        // The same reference goes into activeAttempt, the CardReadRequest and the read listener,
        // which ties the card read to this tap.
        val reference = UUID.randomUUID().toString()
        activeAttempt = reference
        lastBalanceEnquiryResult = null

        viewModelScope.launch {
            // Unlike the AI campaign path, this path obtains the token inside the coroutine
            // through ensureRemoteSessionToken rather than reading the field.
            val sessionTokenAtTap = ensureRemoteSessionToken()
            if (sessionTokenAtTap == null) {
                statusBanner = "Sign in with your merchant email once to enable live balance enquiry."
                // The fixed codes "AUTH", "SETUP" and "KEYS" mark which stage failed, and each
                // comes with its own user-facing text.
                lastBalanceEnquiryResult = BalanceEnquiryDisplay(
                        approved = false,
                        maskedPan = "",
                        scheme = "CARD",
                        availableMinor = null,
                        ledgerMinor = null,
                        rrn = "—",
                        responseCode = "AUTH",
                        message = "Sign in online with your merchant email account to perform card balance enquiry.",
                    )
                return@launch
            }

            // The lookup runs on the IO dispatcher. A null result means the operator is no longer
            // active, so the screen resets and the session is locked.
            val verifiedContext = withContext(Dispatchers.IO) { balanceEnquiryContext(sessionActor) }
            if (verifiedContext == null) {
                state = SaleState.EnterAmount(0L)
                lockSessionInternal("Operator account is no longer active.", revokeRemote = false, clearVault = false)
                return@launch
            }
            val (_, terminalStatus) = verifiedContext

            state = SaleState.InProgress(
                    amountMinor = 0L,
                    message = "Checking card balance…",
                    step = PaymentStep.PREPARING,
                    accountTypeLabel = selectedAccountType.displayLabel(),
                )

            var bootstrapFailureMsg: String? = null
            // The mutex keeps the status check and the bootstrap together, so a concurrent key
            // exchange cannot run between them.
            keyExchangeMutex.withLock {
                val eng = SoftPosEngine.status()
                // Bootstrap runs if any one of the four flags is false. For example, a configured
                // terminal with no PIN key still bootstraps.
                val needsBootstrap = !managedActivated ||
                    !eng.terminalConfigured ||
                    !eng.cardKeyLoaded ||
                    !eng.pinKeyLoaded
                if (needsBootstrap) {
                    bootstrapManagedTerminalLocked(baseUrlAtTap, sessionTokenAtTap)
                        .onFailure { err ->
                            val managed = err as? ManagedSwitchApiException
                            bootstrapFailureMsg = managed?.userMessage
                                ?: err.message?.takeIf { it.isNotBlank() }
                                ?: "Terminal activation failed. Check connection and try again."
                        }
                    // Bootstrap can return success and still leave managedActivated false. In that
                    // case keyExchangeMessage, if not blank, becomes the error, or else a fixed
                    // prompt.
                    if (!managedActivated && bootstrapFailureMsg == null) {
                        bootstrapFailureMsg = keyExchangeMessage
                            ?.takeIf { it.isNotBlank() }
                            ?: "Activate your GWABS terminal before checking card balances."
                    }
                }
            }
            val bootFail = bootstrapFailureMsg
            if (bootFail != null) {
                state = SaleState.EnterAmount(0L)
                lastBalanceEnquiryResult = BalanceEnquiryDisplay(
                        approved = false,
                        maskedPan = "",
                        scheme = "CARD",
                        availableMinor = null,
                        ledgerMinor = null,
                        rrn = "—",
                        responseCode = "SETUP",
                        message = bootFail,
                    )
                statusBanner = bootFail
                return@launch
            }

            // The status is read again after the lock is released. A successful bootstrap, or a
            // skipped one, does not by itself prove all three keys are loaded.
            val postStatus = SoftPosEngine.status()
            if (!postStatus.terminalConfigured || !postStatus.cardKeyLoaded || !postStatus.pinKeyLoaded) {
                val keyMsg = "Terminal keys are not ready — run Key Sync"
                state = SaleState.EnterAmount(0L)
                lastBalanceEnquiryResult = BalanceEnquiryDisplay(
                        approved = false,
                        maskedPan = "",
                        scheme = "CARD",
                        availableMinor = null,
                        ledgerMinor = null,
                        rrn = "—",
                        responseCode = "KEYS",
                        message = keyMsg,
                    )
                statusBanner = keyMsg
                return@launch
            }

            // Runs on IO. The first element becomes the transmission timestamp and the second the
            // trace number.
            val traceData = withContext(Dispatchers.IO) { balanceEnquiryTrace() }
            // Snapshots the account type so the request and the listener both use the same value
            // even if the selection changes during the read.
            val accountAtTap = selectedAccountType
            val accountLabel = accountAtTap.displayLabel()
            val enquiryRequest = CardReadRequest(
                reference = reference,
                amountMinor = 0L,
                transactionType = TxnType.BALANCE_INQUIRY,
                accountType = accountAtTap,
                requirePin = true,
                rrn = traceData.second,
                stan = traceData.first,
            )
            // The result arrives through the listener, which gets the tap-time URL, token, account
            // and verified context rather than re-reading the live values.
            SoftPosEngine.readCard(
                activity,
                enquiryRequest,
                BalanceEnquiryCardListener(
                    viewModel = this@SaleViewModel,
                    reference = reference,
                    accountLabel = accountLabel,
                    trace = traceData,
                    baseUrlAtTap = baseUrlAtTap,
                    sessionTokenAtTap = sessionTokenAtTap,
                    accountAtTap = accountAtTap,
                    verifiedContext = verifiedContext,
                ),
            )
        }
    }

    /**
     * Returns true only for an EnterAmount state with a positive amount and an active session.
     * EnterAmount(0L) and every other state give false. Because && short-circuits,
     * ensureActiveSession runs only when the amount is positive.
     */
    fun hasChargeableAmount(): Boolean {
        val s = state as? SaleState.EnterAmount ?: return false
        return s.amountMinor > 0L && ensureActiveSession() != null
    }

    /*
     * Runs a card sale or refund from an entered amount. charge first checks SDK start-up, the
     * operator session, the amount, the payment gate and refund approval. It then records a fresh
     * attempt reference, shows an in-progress state and re-verifies the session on the IO dispatcher.
     * Purchases go to the first activated route (managed, cradle or teasy), and refunds or unrouted
     * purchases go to the SoftPos SDK. Each route's trace numbers come from its own counter, saved in
     * preferences and guarded by one shared lock.
     */


    private var currentIntent: String? = null
    private var lastTapStartedMs = 0L


    private fun paymentSerialOverride(): String? = if (BuildConfig.DEBUG) cradleSerialOverride else null

    private fun paymentPrepOrigin(id: DeviceIdentityInfo): String =
        prepOriginOf(cradleBaseUrl, paymentSerialOverride(), id.deviceSerial)

    /**
     * Returns a token only when the cached prep result is a cradle staging profile whose card key
     * id is not "pending", was prepared for the same origin this payment would use, and holds a
     * non-blank token. Any other case gives null.
     */
    private fun paymentSessionToken(id: DeviceIdentityInfo): String? {
        val prep = tmsLab.prepResult ?: return null
        if (prep.profileType != TmsProfileType.CRADLE_STAGING || prep.cardKeyId == "pending") return null
        // Comparing origins stops a token prepared for another base URL or serial from being
        // reused, for example after the debug serial override changes.
        if (tmsLab.prepOrigin != paymentPrepOrigin(id)) return null
        return prep.sessionToken?.takeIf { it.isNotBlank() }
    }

    fun charge(activity: Activity) {
        if (sdkInitFailure != null) return
        val sessionActor = ensureActiveSession() ?: return
        val s = state as? SaleState.EnterAmount ?: return
        if (s.amountMinor <= 0) return
        val amount = s.amountMinor
        // A true result from requestRefundApproval ends the call before any attempt state is
        // touched.
        if (!canAttemptPayment || requestRefundApproval()) return

        val type = if (refund) TxnType.REFUND else TxnType.PURCHASE
        // The refund grant and the PIN flag are used up here, before the coroutine starts, so each
        // one applies to a single attempt.
        refundGrant = null
        val pin = requirePin
        requirePin = false
        // The same reference is the merchant reference for every route and the value of
        // activeAttempt, which ties callbacks to this attempt.
        val reference = UUID.randomUUID().toString()
        currentIntent = null
        activeAttempt = reference
        lastTapStartedMs = SystemClock.elapsedRealtime()

        state = SaleState.InProgress(amount, "Starting…")
        viewModelScope.launch {
            val verified =
                withContext(Dispatchers.IO) { chargeVerifiedContext(sessionActor) }
            // If verification fails, amount entry is restored with the same amount so the cashier
            // does not retype it, and the session is locked.
            if (verified == null) {
                state = SaleState.EnterAmount(amount)
                lockSessionInternal("Operator account is no longer active.", revokeRemote = false, clearVault = false)
                return@launch
            }
            val (cashierSnapshot, terminalStatus) = verified
            // Refund availability is checked only after verification, so the banner replaces the
            // in-progress state.
            if (type == TxnType.REFUND && !refundAvailable) {
                state = SaleState.EnterAmount(amount)
                statusBanner = "This terminal has no advertised refund service."
                return@launch
            }
            // Order sets priority: managed beats cradle and cradle beats teasy. Refunds skip all
            // three and always reach SoftPos.
            if (managedActivated && type == TxnType.PURCHASE) {
                chargeViaGwabsManaged(
                    activity,
                    reference,
                    amount,
                    pin,
                    cashierSnapshot,
                    terminalStatus,
                )
                return@launch
            }
            if (cradleActivated && type == TxnType.PURCHASE) {
                chargeViaCradle(
                    activity,
                    reference,
                    amount,
                    pin,
                    cashierSnapshot,
                    terminalStatus,
                )
                return@launch
            }
            if (teasyActivated && type == TxnType.PURCHASE) {
                chargeViaTeasy(
                    activity,
                    reference,
                    amount,
                    pin,
                    cashierSnapshot,
                    terminalStatus,
                )
                return@launch
            }
            SoftPos.startTransaction(
                activity,
                TxnRequest(
                    amountMinor = amount,
                    reference = reference,
                    type = type,
                    requirePin = pin,
                ),
                ChargeTxnListener(this@SaleViewModel, reference, amount, type, cashierSnapshot, terminalStatus),
            )
        }
    }

    internal fun merchantApp(): MerchantApp = getApplication<Application>() as MerchantApp

    /**
     * One lock serialises the read, increment and write of every trace counter, so two callers
     * never get the same number.
     */
    private val traceLock = Any()

    /**
     * A stored value outside 1..999999 reseeds from the time of day. For example, a value of 0 at
     * 10:00:00 gives 36000+1 = 36001 and stan "036001", and on 7 March the result is ("036001",
     * "0307036001"). A value of 999999 wraps to 1.
     */
    internal fun nextManagedTrace(): Pair<String, String> = synchronized(traceLock) {
        val last = preferences.managedStan
        val next = when {
            last !in 1 until 1_000_000 -> LocalTime.now().toSecondOfDay() + 1
            last >= 999_999 -> 1
            else -> last + 1
        }
        preferences.managedStan = next
        val stan = "%06d".format(Locale.US, next)
        stan to LocalDate.now().format(TRACE_DATE) + stan
    }

    /**
     * Same sequence as the managed trace, but it keeps its own counter, so cradle numbers run
     * independently.
     */
    internal fun nextCradleTrace(): Pair<String, String> = synchronized(traceLock) {
        val last = preferences.cradleStan
        val next = when {
            last !in 1 until 1_000_000 -> LocalTime.now().toSecondOfDay() + 1
            last >= 999_999 -> 1
            else -> last + 1
        }
        preferences.cradleStan = next
        val stan = "%06d".format(Locale.US, next)
        stan to LocalDate.now().format(TRACE_DATE) + stan
    }

    /**
     * Teasy keeps a third independent counter with the same reseed and wrap rules.
     */
    internal fun nextTeasyTrace(): Pair<String, String> = synchronized(traceLock) {
        val last = preferences.teasyStan
        val next = when {
            last !in 1 until 1_000_000 -> LocalTime.now().toSecondOfDay() + 1
            last >= 999_999 -> 1
            else -> last + 1
        }
        preferences.teasyStan = next
        val stan = "%06d".format(Locale.US, next)
        stan to LocalDate.now().format(TRACE_DATE) + stan
    }

    /**
     * Returns null when no accessibility service is enabled. Otherwise it returns a message naming
     * each enabled service, separated by commas.
     */
    internal fun accessibilityHint(): String? {
        val enabled = enabledAccessibilityServiceLabels(getApplication<Application>())
        if (enabled.isEmpty()) return null
        return "Accessibility services are switched on (${enabled.joinToString()}). " +
            "Turn them off in Settings → Accessibility to take payments."
    }


    /*
     * Runs a card sale through the GWABS Switch managed flow, from the session check to the start of
     * the card read. The charge path first needs a licensing base URL and a session token. It then
     * makes sure the terminal is configured and both keys are loaded, using a mutex so only one
     * bootstrap runs at a time. Finally it hands a card read request to SoftPosEngine. Each early exit
     * ends the payment through finishPayment with an error code and a status label, and values
     * captured at tap time are passed along unchanged.
     */
    /**
     * Holds the remote session token, the merchant preferences and the key exchange lock that charges
     * share.
     */

    /**
     * A null or blank token makes every charge end at once with TERMINAL_NOT_ACTIVATED and the
     * status "SESSION REQUIRED".
     */

    /**
     * Supplies the managed merchant id, which is used as the base MID on every result this charge
     * reports.
     */


    /**
     * Card charge: syncs terminal keys under [keyExchangeMutex] when they are missing,
     * checks readiness, then starts the card read.
     */
    private suspend fun chargeViaGwabsManaged(
        activity: Activity,
        ref: String,
        amount: Long,
        requirePin: Boolean,
        cashierAtTap: CashierAccount,
        statusAtTap: TerminalStatus,
    ) {
        // The base URL, token and account type are read once here, so later changes to them do not
        // affect this charge or its listener.
        val baseUrlAtTap = merchantLicenseConfig()?.licensingBaseUrl.orEmpty().trim()
        val sessionTokenAtTap = remoteSessionToken?.takeIf { it.isNotBlank() }
        val selectedAccountAtTap = selectedAccountType
        val accountTypeLabelAtTap = selectedAccountAtTap.displayLabel()
        // The session gate runs before any key work, so a signed-out terminal never touches the
        // key exchange lock.
        if (baseUrlAtTap.isBlank() || sessionTokenAtTap == null) {
            finishPayment(
                reference        = ref,
                amount           = amount,
                type           = "PURCHASE",
                cashier          = cashierAtTap,
                terminal           = statusAtTap,
                result           = TxnResult.Error(ref, ErrorCode.TERMINAL_NOT_ACTIVATED),
                overrideTerminalId          = managedInternalTid,
                overrideMerchantId          = preferences.managedMerchantId,
                detailOverride          = "Sign in to sync your GWABS Switch terminal session before taking card payments.",
                responseLabelOverride   = "SESSION REQUIRED",
                accountTypeLabelOverride = accountTypeLabelAtTap,
            )
            return
        }

        // Reflect "preparing" in the in-progress overlay while another sync holds the lock
        if (keyExchangeMutex.isLocked) {
            state = SaleState.InProgress(
                    amountMinor           = amount,
                    message          = "Syncing terminal keys…",
                    step             = PaymentStep.PREPARING,
                    accountTypeLabel = accountTypeLabelAtTap,
                    false,
                )
        }

        // These flags are set inside the lock and acted on after it is released, so finishPayment
        // never runs while the lock is held.
        var chargeKeysErr = false
        var chargeKeysErrMsg = ""

        // Status is checked again after the lock is taken. A charge that waited behind another
        // sync skips the bootstrap if that sync has already loaded the keys.
        keyExchangeMutex.withLock {
            val ks = SoftPosEngine.status()
            if (!ks.terminalConfigured || !ks.cardKeyLoaded || !ks.pinKeyLoaded) {
                state = SaleState.InProgress(
                        amountMinor           = amount,
                        message          = "Syncing terminal keys…",
                        step             = PaymentStep.PREPARING,
                        accountTypeLabel = accountTypeLabelAtTap,
                        false,
                    )
                // Only a success holding true counts. A false value, a failure, or keys still
                // missing afterwards all set the error flag.
                val chargeKeysHadResult = bootstrapManagedTerminalLocked(
                    baseUrl = baseUrlAtTap,
                    sessionToken = sessionTokenAtTap,
                )

                val keyStatus = SoftPosEngine.status()
                if (chargeKeysHadResult.getOrNull() != true ||
                    !keyStatus.terminalConfigured || !keyStatus.cardKeyLoaded || !keyStatus.pinKeyLoaded) {
                    chargeKeysErr = true
                    val ex = chargeKeysHadResult.exceptionOrNull()
                    // The message falls back in order: the API exception's user message, then the
                    // exception message, then the existing keyExchangeMessage, then the fixed
                    // text. For example, a plain failure with no message and no stored key message
                    // shows the fixed text.
                    chargeKeysErrMsg = (ex as? ManagedSwitchApiException)?.userMessage
                        ?: ex?.message
                        ?: keyExchangeMessage
                        ?: "Terminal keys could not be synced from GWABS Switch."
                }
            }
        }

        // The TID and MID are taken after the sync. The same values go into the error results and
        // into the card read listener.
        val tidAtTap     = managedInternalTid
        val midAtTap     = preferences.managedMerchantId

        if (chargeKeysErr) {
            keyExchangeState   = KeyExchangeState.FAILED
            keyExchangeMessage = chargeKeysErrMsg
            finishPayment(
                reference        = ref,
                amount           = amount,
                type           = "PURCHASE",
                cashier          = cashierAtTap,
                terminal           = statusAtTap,
                result           = TxnResult.Error(ref, ErrorCode.GATEWAY_UNAVAILABLE),
                overrideTerminalId          = tidAtTap,
                overrideMerchantId          = midAtTap,
                detailOverride          = chargeKeysErrMsg,
                responseLabelOverride   = "KEY SYNC FAILED",
                accountTypeLabelOverride = accountTypeLabelAtTap,
            )
            return
        }

        // This check is outside the lock and guards the path where no sync error was recorded but
        // the keys are still not ready. That case ends with ENCRYPTION_UNAVAILABLE instead of
        // reading a card.
        val postSyncStatus = SoftPosEngine.status()
        if (!postSyncStatus.terminalConfigured || !postSyncStatus.cardKeyLoaded || !postSyncStatus.pinKeyLoaded) {
            val msg = "Terminal keys are not ready — run Key Sync"
            keyExchangeState   = KeyExchangeState.FAILED
            keyExchangeMessage = msg
            finishPayment(
                reference        = ref,
                amount           = amount,
                type           = "PURCHASE",
                cashier          = cashierAtTap,
                terminal           = statusAtTap,
                result           = TxnResult.Error(ref, ErrorCode.ENCRYPTION_UNAVAILABLE),
                overrideTerminalId          = tidAtTap,
                overrideMerchantId          = midAtTap,
                detailOverride          = msg,
                responseLabelOverride   = "KEYS NOT READY",
                accountTypeLabelOverride = accountTypeLabelAtTap,
            )
            return
        }

        // Any mode other than "CASHOUT" is treated as a purchase. CASHOUT uses processing code
        // "01" and PURCHASE uses "00".
        val txModeAtTap  = if (selectedTxMode == "CASHOUT") "CASHOUT" else "PURCHASE"
        val procCode     = if (txModeAtTap == "CASHOUT") "01" else "00"

        // Trace + stan, both at tap time.
        val trace = withContext(Dispatchers.IO) { nextManagedTrace() }

        // The listener gets every tap-time snapshot, including the account type at capture start
        // and the transaction mode. Completion then reports the same values this charge started
        // with.
        SoftPosEngine.readCard(
            activity = activity,
            request  = CardReadRequest(
                reference      = ref,
                amountMinor    = amount,
                accountType    = selectedAccountAtTap,
                requirePin     = requirePin,
                rrn            = trace.second,
                stan           = trace.first,
                processingCode = procCode + selectedAccountAtTap.isoCode + "00",
            ),
            listener = ChargeViaGwabsManagedListener(
                viewModel = this@SaleViewModel,
                reference = ref, amount = amount,
                accountLabel = accountTypeLabelAtTap,
                cashierSnapshot = cashierAtTap, terminalStatus = statusAtTap,
                tidAtTap = tidAtTap, midAtTap = midAtTap,
                baseUrlAtTap = baseUrlAtTap, sessionTokenAtTap = sessionTokenAtTap,
                accountTypeAtTap = selectedAccountAtTap,
                txModeAtTap = txModeAtTap,
            ),
        )
    }


    /*
     * Runs a managed-switch card sale and turns it into one CradleSaleOutcome with receipt text and a
     * ledger record. authorizeManagedSale first writes the attempt to the domain ledger and stops
     * before any network call if that fails. It then takes an optional GPS fix and calls the adapter.
     * A thrown call is passed to recordManagedFailure, while an outcome-unknown or a normal
     * approve/decline answer is recorded inline. Every path stores its result with runCatching, so a
     * ledger failure never throws; it only marks the RecordedSale as failed.
     */
    /**
     * Each sale call blocks the calling thread. Only the geo-fix update is posted to viewModelScope.
     */

    /**
     * Persisted transaction, or the failed-save state when the ledger write did not happen.
     */
    internal class RecordedSale(
        val stored: StoredTransaction?,
        val failed: Boolean,
        val failureDetail: String? = null,
    )

    /**
     * The attempt is written to the ledger before the switch is called, so a record exists
     * whatever the switch does. The method returns rather than throws on every failure path.
     */
    internal fun authorizeManagedSale(
        host: MerchantApp,
        adapter: GwabsManagedSwitchAdapter,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
        baseUrl: String,
        sessionToken: String,
        accountType: String,
        txMode: String,
    ): CradleSaleOutcome {
        /**
         * An exception from obtainDomain becomes null, which leads to the early return below.
         */
        val domain = runCatching { host.obtainDomain() }.getOrNull()
        val queuedTxn = domain?.let { svc ->
            runCatching {
                svc.recordCardAttempt(
                    reference = reference,
                    amountMinor = amountKobo,
                    currency = "566",
                    cashier = cashier,
                    terminalId = payload.terminalId,
                    merchantId = payload.merchantId,
                    maskedPan = payload.maskedPan,
                    rrn = payload.rrn,
                    stan = payload.stan,
                    scheme = payload.cardScheme,
                    aid = payload.aid,
                    cvmUsed = payload.cvmPerformed,
                    applicationLabel = payload.applicationLabel,
                )
            }.getOrNull()
        }

        /**
         * Returning here means authorize is never reached, so no request leaves the terminal and
         * the receipt can say nothing was charged.
         */
        if (domain == null || queuedTxn == null) {
            return CradleSaleOutcome(
                result = TxnResult.Error(reference, ErrorCode.INTERNAL),
                record = null,
                detail = "The terminal could not save this payment attempt, so it was not sent. " +
                    "Nothing was charged. Check device storage and try again.",
                responseLabel = "NOT SENT · Ledger unavailable",
            )
        }

        // Best-effort GPS fix; the sale goes on without one.
        val capturedGeo = runCatching { DeviceGpsProvider.captureFreshFix(host) }.getOrNull()
        if (capturedGeo != null) {
            // The fix is handed to the main dispatcher. With immediate, it runs inline if already
            // on main and is otherwise queued; authorize does not wait for it.
            viewModelScope.launch(Dispatchers.Main.immediate) { lastCapturedGeoFix = capturedGeo }
        }
        /**
         * Wrapping the call keeps the throwable so recordManagedFailure can classify it instead of
         * letting it escape.
         */
        val switchAttempt = runCatching {
            adapter.authorize(
                baseUrl = baseUrl,
                sessionToken = sessionToken,
                payload = payload,
                accountType = accountType,
                operatorId = cashier.id,
                operatorName = cashier.name,
                location = capturedGeo,
                transactionType = txMode,
            )
        }
        val switchResult = switchAttempt.getOrNull()
        /**
         * A thrown authorize call reaches recordManagedFailure with its exception. A null result
         * with no exception passes a null error, which that method treats as an unknown outcome.
         */
        if (switchResult == null) {
            return recordManagedFailure(
                domain, switchAttempt.exceptionOrNull(), reference, amountKobo, payload, cashier,
            )
        }

        /**
         * A blank connector id counts as no route. For example, "" becomes null, so no gateway
         * route is stored.
         */
        val connectorId = switchResult.connectorId?.takeIf { it.isNotBlank() }
        /**
         * An uncertain switch answer is recorded as an error with fallbackOutcomeUnknown set, and
         * no response code is stored.
         */
        if (switchResult.outcomeUnknown) {
            // Blank switch values fall back to the payload. For example, a switch rrn of "" uses
            // payload.rrn for the receipt and the ledger.
            val rrnForReversal = switchResult.rrn.ifBlank { payload.rrn }
            val stanForReversal = switchResult.stan.ifBlank { payload.stan }
            val unknownDetail =
                "Payment status unknown — do not retry. Check switch status using RRN $rrnForReversal before charging again."
            val unknownResult = TxnResult.Error(
                reference = reference,
                code = ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING,
            )
            val stored = runCatching {
                domain.recordTransactionResult(
                    reference = reference,
                    amountMinor = amountKobo,
                    currency = "566",
                    txnType = "PURCHASE",
                    cashier = cashier,
                    terminalId = payload.terminalId,
                    merchantId = payload.merchantId,
                    result = unknownResult,
                    overrideRrn = rrnForReversal,
                    overrideStan = stanForReversal,
                    outcomeUnknown = true,
                    overrideMaskedPan = switchResult.maskedPan ?: payload.maskedPan,
                    overrideSwitchLeg = connectorId,
                )
            }.getOrNull()
            // This branch returns the raw switch responseCode, while the normal path below returns
            // the normalised info.code.
            return CradleSaleOutcome(
                result = unknownResult,
                record = RecordedSale(stored, failed = (stored == null), failureDetail = unknownDetail),
                detail = unknownDetail,
                responseLabel = "OUTCOME UNKNOWN · Verify with switch",
                responseCode = switchResult.responseCode,
                rrn = rrnForReversal,
                stan = stanForReversal,
                outcomeUnknown = true,
            )
        }

        val rrn = switchResult.rrn.ifBlank { payload.rrn }
        val stan = switchResult.stan.ifBlank { payload.stan }
        /**
         * A connector id "X" gives " · X", which is appended to both the status label and the
         * approval text; null gives "".
         */
        val rail = connectorId?.let { " · $it" } ?: ""
        val info = IsoResponseCodes.describe(switchResult.responseCode, switchResult.responseMessage)
        /**
         * With info.code "05" and rail " · X", the label reads "RC 05 · <title> · X".
         */
        val statusLabel = "RC ${info.code} · ${info.title}$rail"
        val detail = if (switchResult.approved) {
            "Transaction approved$rail"
        } else {
            IsoResponseCodes.formatDetailedMessage(switchResult.responseCode, switchResult.responseMessage)
        }
        /**
         * Telemetry text is built only for declines; approvals leave it null.
         */
        val telemetryDetail = if (switchResult.approved) {
            null
        } else {
            NonPciDeclineTelemetry.format(info.code, payload)
        }

        /**
         * readAtEpochSeconds truncates milliseconds. For example, 1700000123456 ms becomes
         * 1700000123 s.
         */
        val cardDetails = CardTransactionDetails(
            scheme = payload.cardScheme,
            aid = payload.aid,
            cvmUsed = payload.cvmPerformed,
            applicationLabel = payload.applicationLabel,
            timestampEpochSeconds = System.currentTimeMillis() / 1000,
        )
        /**
         * The switch's masked PAN takes priority, and the payload's is used when the switch sends
         * none.
         */
        val maskedPan = switchResult.maskedPan ?: payload.maskedPan
        val cardResult = if (switchResult.approved) {
            TxnResult.Approved(
                reference = reference,
                maskedPan = maskedPan,
                authCode = switchResult.authCode.orEmpty(),
                rrn = rrn,
                details = cardDetails,
            )
        } else {
            // The decline code is the normalised info.code, matching the code stored in the
            // ledger.
            TxnResult.Declined(
                reference = reference,
                maskedPan = maskedPan,
                responseCode = info.code,
                details = cardDetails,
            )
        }
        /**
         * getOrElse { null } behaves like getOrNull here. Any exception from the ledger write
         * yields null.
         */
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountMinor = amountKobo,
                currency = "566",
                txnType = "PURCHASE",
                cashier = cashier,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = cardResult,
                overrideRrn = rrn,
                overrideStan = stan,
                responseCode = info.code,
                overrideSwitchLeg = connectorId,
            )
        }.getOrElse { null }
        /**
         * When the save fails, the real cardResult is still returned. The failure detail repeats
         * the verdict, RC and RRN so the cashier can note them by hand.
         */
        val recorded = if (stored == null) {
            val terminalWord = if (switchResult.approved) "APPROVED" else "DECLINED"
            RecordedSale(
                stored = null,
                failed = true,
                failureDetail = "Switch answered $terminalWord (RC ${info.code}, RRN $rrn) but the terminal could not save it. Write this down and verify before charging again.",
            )
        } else {
            RecordedSale(stored = stored, failed = false)
        }
        return CradleSaleOutcome(
            result = cardResult,
            record = recorded,
            detail = detail,
            responseLabel = statusLabel,
            responseCode = info.code,
            rrn = rrn,
            stan = stan,
            telemetryDetail = telemetryDetail,
        )
    }

    /**
     * Classifies a failed or empty authorize call into receipt text, an ErrorCode and a status
     * label, then records it. The transportUnknown test comes first in every when block, so an
     * uncertain error always reports an unknown outcome, whatever its code.
     */
    private fun recordManagedFailure(
        domain: MerchantDomainService,
        error: Throwable?,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
    ): CradleSaleOutcome {
        // No error at all, or an error the switch flags as uncertain, leaves the charge outcome unknown.
        val apiEx = error as? ManagedSwitchApiException
        // A null error counts as unknown, as does a ManagedSwitchApiException with uncertain set.
        // An exception of any other type counts as a definite failure.
        val transportUnknown =
            error == null ||
                (apiEx != null && apiEx.uncertain)
        val unknownMessage =
            "Payment status unknown — do not retry. Check switch status using RRN ${payload.rrn} before charging again."
        // Host message, with guidance for geofence and GPS faults; generic copy when no host error came back.
        val failureDetail = when {
            transportUnknown -> unknownMessage
            // Reached only for a throwable that is not a ManagedSwitchApiException and not
            // unknown.
            apiEx == null ->
                "The payment could not be sent to Paylane Switch. Nothing was charged."
            apiEx.code == "GEOFENCE_VIOLATION" ->
                apiEx.userMessage +
                    " Open Diagnostics -> CBN PoS Geofence to request relocation if you moved."
            apiEx.code == "MOCK_LOCATION_BLOCKED" ->
                "Mock/fake GPS detected on this phone. Turn off Developer Mock Location apps under " +
                    "Android Settings to take card payments."
            apiEx.code == "GPS_LOCATION_REQUIRED" ->
                "Enable Device GPS and grant Fine Location permission (required by CBN geofencing directive)."
            // Both GPS quality codes share the same refresh guidance after the host message.
            apiEx.code == "GPS_FIX_STALE" || apiEx.code == "GPS_ACCURACY_TOO_LOW" ->
                apiEx.userMessage + " Tap Refresh GPS in Diagnostics and try again."
            apiEx.code == "TERMINAL_GEO_UNREGISTERED" ->
                "This terminal must be geo-pinned by Paylane Admin before live acceptance (CBN directive)."
            else -> apiEx.userMessage
        }
        val errorCode = when {
            transportUnknown -> ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING
            // 401 and 403 map to the same code, but only when the error is not uncertain. An
            // uncertain 401 stays OUTCOME_UNKNOWN_REVERSAL_PENDING.
            apiEx?.httpCode == 401 -> ErrorCode.TERMINAL_BLOCKED
            apiEx?.httpCode == 403 -> ErrorCode.TERMINAL_BLOCKED
            apiEx?.code == "DEVICE_NOT_BOUND" || apiEx?.code == "TERMINAL_NOT_READY" ->
                ErrorCode.TERMINAL_NOT_ACTIVATED
            else -> ErrorCode.GATEWAY_UNAVAILABLE
        }
        val receiptStatus = when {
            // An uncertain 504 shows "HTTP 504 · Outcome unknown". A null error has no HTTP code
            // and shows "OUTCOME UNKNOWN · Check switch".
            transportUnknown -> apiEx?.httpCode?.let { "HTTP $it · Outcome unknown" }
                ?: "OUTCOME UNKNOWN · Check switch"
            // An HTTP 500 with no code gives "HTTP 500 · SWITCH ERROR".
            apiEx?.httpCode != null ->
                "HTTP ${apiEx.httpCode} · ${apiEx.code ?: "SWITCH ERROR"}"
            // An API error without an HTTP code shows just its code. "HOST ERROR" is left for
            // other exception types.
            apiEx != null -> apiEx.code ?: "SWITCH ERROR"
            else -> "HOST ERROR"
        }
        val failedResult = TxnResult.Error(
            reference = reference,
            code = errorCode,
        )
        // With no switch answer, the payload's RRN, STAN and masked PAN are the only identifiers
        // stored.
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountMinor = amountKobo,
                currency = "566",
                txnType = "PURCHASE",
                cashier = cashier,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = failedResult,
                overrideRrn = payload.rrn,
                overrideStan = payload.stan,
                outcomeUnknown = transportUnknown,
                overrideMaskedPan = payload.maskedPan,
                overrideSwitchLeg = managedConnectorId,
            )
        }.getOrNull()
        // The ledger outcome and the receipt copy are independent here. failed reflects only
        // whether the write succeeded, and receiptDetail carries the classified message.
        return CradleSaleOutcome(
            result = failedResult,
            record = RecordedSale(
                stored = stored,
                failed = (stored == null),
                // Only an unknown outcome carries a failure detail.
                failureDetail = (unknownMessage).takeIf { transportUnknown },
            ),
            detail = failureDetail,
            responseLabel = receiptStatus,
            rrn = payload.rrn,
            stan = payload.stan,
            outcomeUnknown = transportUnknown,
        )
    }


    /*
     * Runs a card sale over the Cradle TMS path. It checks the device identity and makes sure the
     * terminal session keys are present, using a shared mutex. It then reads the card through
     * SoftPosEngine, places a hold through Holds and either confirms or voids that hold. At each stage
     * it writes `state`, `keyExchangeState` and `keyExchangeMessage` for the UI, and every exit path
     * ends with a single finishPayment call that carries a TxnResult. The key check must finish before
     * the card read starts, and the card callbacks run their network and state work in coroutines on
     * viewModelScope.
     */

    /**
     * Holds the identity, prepResult, prepOrigin and headlessStatus used by this path; values
     * written here stay for later sales in the same view model.
     */
    /**
     * Serialises key refreshes so that concurrent sales do not refresh at the same time; a waiter
     * re-checks the engine status inside the lock and skips the refresh if the sale before it
     * already loaded the keys.
     */

    /**
     * Supplies cradleMerchantId, which is passed to every finishPayment call on this path.
     */

    // -------- cradle TMS path --------

    /**
     * Runs a sale through Cradle: makes sure the terminal session keys are loaded
     * (refreshing them under the key-exchange lock when needed), then reads the
     * card through the engine. Failures end the payment through [finishPayment].
     */
    private suspend fun chargeViaCradle(
        activity: Activity,
        reference: String,
        amountKobo: Long,
        requirePin: Boolean,
        cashier: CashierAccount,
        terminalConfig: TerminalStatus,
    ) {
        // Without an identity there is no session token to check and nothing to refresh with, so
        // the sale ends at once with INTERNAL, before any key or card work.
        val identity = tmsLab.identity
        if (identity == null) {
            finishPayment(
                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                TxnResult.Error(reference, ErrorCode.INTERNAL),
                cradleTerminalId, preferences.cradleMerchantId,
                detailOverride = "Device identity unavailable",
            )
            return
        }
        // Copied once, so the refresh and every later Holds call in this sale use the same base
        // URL.
        val baseUrl = cradleBaseUrl
        val serialOverride = paymentSerialOverride()
        // The override wins only when it is non-blank after trimming: "  " falls back to
        // identity.deviceSerial, and " ABC " becomes "ABC"; the untrimmed override is what goes to
        // refreshSessionKeys.
        val serial = serialOverride?.trim()?.ifBlank { null } ?: identity.deviceSerial
        val currentOrigin = paymentPrepOrigin(identity)
        val accountType = selectedAccountType
        // The account label stands in for the masked PAN on key failures, before a card has been
        // read.
        val account = accountType.displayLabel()

        // Another key exchange is running: show progress while waiting for the lock.
        if (keyExchangeMutex.isLocked) {
            state = SaleState.InProgress(amountKobo, "Exchanging terminal keys…", PaymentStep.PREPARING, account, false)
        }
        // These flags are set inside the lock and read after it is released, so finishPayment and
        // its state changes run outside the critical section.
        var refreshFailed = false
        var refreshPending = false
        var refreshError: Throwable? = null
        keyExchangeMutex.withLock {
            val liveStatus = SoftPosEngine.status()
            // The session counts as current only if a token exists and the engine reports both
            // keys loaded and the terminal configured; any one missing triggers a full refresh.
            val sessionCurrent = paymentSessionToken(identity) != null &&
                liveStatus.cardKeyLoaded &&
                liveStatus.pinKeyLoaded &&
                liveStatus.terminalConfigured
            if (!sessionCurrent) {
                keyExchangeState = KeyExchangeState.SYNCING
                state = SaleState.InProgress(amountKobo, "Exchanging terminal keys…", PaymentStep.PREPARING, account, false)
                // The refresh runs on the IO dispatcher while the lock stays held across the
                // suspension, so other sales wait for it to finish.
                val refreshedRes = withContext(Dispatchers.IO) {
                    refreshTmsKeys(this@SaleViewModel, baseUrl, identity, serialOverride)
                }
                // The engine status is captured after every refresh attempt, whether it succeeded
                // or not.
                tmsLab.headlessStatus = SoftPosEngine.status()
                val prep = refreshedRes.getOrNull()
                // A placeholder keyset or an empty session token means the host
                // has not finished provisioning the keys yet.
                if (prep == null) {
                    refreshFailed = true
                    refreshError = refreshedRes.exceptionOrNull()
                } else if (prep.prepResult.cardKeyId == "pending") {
                    refreshFailed = true
                    refreshPending = true
                } else if (prep.prepResult.sessionToken.isNullOrBlank()) {
                    refreshFailed = true
                    refreshPending = true
                } else {
                    // Only a full success records prepResult and origin; the failure branches
                    // leave the previous values untouched.
                    tmsLab.prepResult = prep.prepResult
                    tmsLab.prepOrigin = currentOrigin
                    keyExchangeState = KeyExchangeState.READY
                    keyExchangeMessage = "Keys ready · TID ${prep.terminalProfile.terminalId}"
                }
            }
        }
        // Message precedence: pending first, then the CradleApiException userMessage, then a
        // non-blank throwable message, then the generic fallback. In both pending cases
        // refreshError stays null, so the code resolves to GATEWAY_UNAVAILABLE.
        if (refreshFailed) {
            val prepFailure = refreshError
            val message = when {
                refreshPending -> "Terminal keys are still being provisioned on the host. Nothing was charged. Try again in a few seconds."
                prepFailure is CradleApiException -> prepFailure.userMessage
                else -> prepFailure?.message?.takeIf { it.isNotBlank() }
                    ?: "Could not refresh Cradle session keys. Re-run Activation from Settings."
            }
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = message
            // Only the TERMINAL_BLOCKED category gets its own error code; every other failure is
            // reported as the gateway being unavailable.
            val code = if (prepFailure is CradleApiException &&
                prepFailure.category == CradleErrorCategory.TERMINAL_BLOCKED
            ) {
                ErrorCode.TERMINAL_BLOCKED
            } else {
                ErrorCode.GATEWAY_UNAVAILABLE
            }
            finishPayment(
                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                TxnResult.Error(reference, code),
                cradleTerminalId, preferences.cradleMerchantId,
                detailOverride = message, responseCodeOverride = "KEY EXCHANGE FAILED", accountTypeLabelOverride = account,
            )
            return
        }
        // Keys must be loaded and the terminal configured before a card is read.
        val status = SoftPosEngine.status()
        // A refresh that returned a usable token does not by itself show that the engine loaded
        // the keys, so the status is read again here, after the lock is released.
        if (!status.terminalConfigured || !status.cardKeyLoaded || !status.pinKeyLoaded) {
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = "Terminal keys are not ready — run Key Sync"
            finishPayment(
                reference, amountKobo, "PURCHASE", cashier, terminalConfig,
                TxnResult.Error(reference, ErrorCode.ENCRYPTION_UNAVAILABLE),
                cradleTerminalId, preferences.cradleMerchantId,
                detailOverride = "Terminal keys are not ready — run Key Sync",
                responseCodeOverride = "KEYS NOT READY",
                accountTypeLabelOverride = account,
            )
            return
        }
        val gatewayToken = paymentSessionToken(identity) ?: ""

        // first = host trace, second = channel trace
        val trace = withContext(Dispatchers.IO) { cradleTrace() }
        val request = CardReadRequest(
            reference = reference,
            amountMinor = amountKobo,
            accountType = accountType,
            requirePin = requirePin,
            rrn = trace.second,
            stan = trace.first,
        )
        SoftPosEngine.readCard(
            activity,
            request,
            CradleCardReadListener(
                viewModel = this@SaleViewModel,
                reference = reference,
                amount = amountKobo,
                accountLabel = account,
                cashierSnapshot = cashier,
                terminalStatus = terminalConfig,
                baseUrlAtTap = baseUrl,
                sessionTokenAtTap = gatewayToken,
                effectiveSerial = serial,
            ),
        )
    }

    /*
     * Runs a card sale against the Cradle host. It first writes a payment attempt to the local ledger,
     * then submits the encrypted payload, maps the host answer to a TxnResult with display texts,
     * stores that result and starts the deferred completion (COT) in the app scope. When submission
     * fails, recordCradleFailure sorts the error into unknown outcome, session expiry, terminal state
     * or gateway failure and records an Error result. After a session expires,
     * refreshKeysAfterSessionExpiry reloads keys under keyExchangeMutex and moves the key-exchange
     * state through SYNCING to READY or FAILED, storing what it gets in tmsLab. Both sale paths return
     * one CradleSaleOutcome that carries the result, the ledger row or a failure note, and the labels
     * shown to the cashier.
     */

    /**
     * Holds the terminal identity, prep result, prep origin and engine status that
     * refreshKeysAfterSessionExpiry reads and replaces.
     */

    /**
     * failed is true exactly when stored is null in every place this is built. failureDetail is
     * set only when the host decided but the write failed, or when the outcome is unknown.
     */

    /** Cradle authorize → record → deferred COT. */
    internal fun authorizeCradleSale(
        host: MerchantApp,
        adapter: CradleTmsSampleAdapter,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        operator: CashierAccount,
        baseUrl: String,
        sessionToken: String,
        terminalSerial: String,
    ): CradleSaleOutcome {
        // A failure to get the domain service or to record the attempt becomes null here. Either
        // null causes the early return below, so nothing reaches the host unless the attempt is
        // already in the ledger.
        val domain = runCatching { host.obtainDomain() }.getOrNull()
        val attempt = domain?.let {
            runCatching {
                it.recordCardAttempt(
                    reference = reference,
                    amountMinor = amountKobo,
                    currency = "566",
                    cashier = operator,
                    terminalId = payload.terminalId,
                    merchantId = payload.merchantId,
                    maskedPan = payload.maskedPan,
                    rrn = payload.rrn,
                    stan = payload.stan,
                    scheme = payload.cardScheme,
                    aid = payload.aid,
                    cvmUsed = payload.cvmPerformed,
                    applicationLabel = payload.applicationLabel,
                )
            }.getOrNull()
        }
        // recorded is null because no ledger row exists, and the result is an INTERNAL error so
        // the caller treats the sale as not sent.
        if (domain == null || attempt == null) {
            return CradleSaleOutcome(
                result = TxnResult.Error(
                    reference = reference,
                    code = ErrorCode.INTERNAL,
                ),
                record = null,
                detail = "The terminal could not save this payment attempt, so it was not sent. Nothing was charged. Check device storage and try again.",
                responseLabel = "NOT SENT · Ledger unavailable",
            )
        }

        // runCatching catches every throwable, including CradleApiException. The exception is
        // passed on so recordCradleFailure can classify it.
        val submitted = runCatching {
            adapter.submitTransaction(
                baseUrl = baseUrl,
                sessionToken = sessionToken,
                payload = payload,
                serialOverride = terminalSerial,
            )
        }
        val response = submitted.getOrNull()
            ?: return recordCradleFailure(
                domain = domain,
                err = submitted.exceptionOrNull(),
                reference = reference,
                amountKobo = amountKobo,
                payload = payload,
                operator = operator,
            )

        // The host RRN wins unless it is blank. For example, an empty response.rrn falls back to
        // payload.rrn. The STAN also falls back when the host sends null, empty or whitespace.
        val authRrn = response.rrn.ifBlank { payload.rrn }
        val authStan = response.stan?.takeIf { it.isNotBlank() } ?: payload.stan
        // The handoff carries the same RRN and STAN that are stored below, so the completion
        // refers to the identifiers in the ledger row. Approval is passed as 1 or 0.
        val handoff = PendingCot(
            baseUrl = baseUrl,
            sessionToken = sessionToken,
            terminalId = payload.terminalId,
            deviceSerial = terminalSerial,
            rrn = authRrn,
            stan = authStan,
            txnStatus = if (response.approved) 1 else 0,
        )

        // iso.code feeds the label, the Declined responseCode and the stored isoResponseCode, so
        // all three always agree.
        val iso = IsoResponseCodes.describe(response.responseCode, response.message)
        val isoDisplay = "RC ${iso.code} · ${iso.title}"
        val modalDetail = if (response.approved) {
            "Transaction approved"
        } else {
            IsoResponseCodes.formatDetailedMessage(
                rawCode = response.responseCode,
                hostMessage = response.message,
            )
        }
        // Telemetry is built only for declines. Approved sales carry null.
        val declineTelemetry = if (!response.approved) {
            NonPciDeclineTelemetry.format(responseCode = iso.code, payload = payload)
        } else {
            null
        }

        // Integer division truncates to whole seconds. For example, 12_345_678 ms becomes 12_345.
        val details = CardTransactionDetails(
            scheme = payload.cardScheme,
            aid = payload.aid,
            cvmUsed = payload.cvmPerformed,
            applicationLabel = payload.applicationLabel,
            timestampEpochSeconds = System.currentTimeMillis() / 1000L,
        )
        // An approval with no approvalCode gets an empty auth code rather than null.
        val result: TxnResult = if (response.approved) {
            TxnResult.Approved(
                reference = reference,
                maskedPan = payload.maskedPan,
                authCode = response.approvalCode.orEmpty(),
                rrn = authRrn,
                details = details,
            )
        } else {
            TxnResult.Declined(
                reference = reference,
                maskedPan = payload.maskedPan,
                responseCode = iso.code,
                details = details,
            )
        }

        // The write is marked countsTowardLedger, and the authorized RRN and STAN override the
        // ones from the payload.
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountMinor = amountKobo,
                currency = "566",
                txnType = "PURCHASE",
                cashier = operator,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = result,
                overrideRrn = authRrn,
                overrideStan = authStan,
                responseCode = iso.code,
            )
        }.getOrNull()

        // The host has decided, but the ledger write failed: warn the cashier not to charge again.
        if (stored == null) {
            // This outcome has no deferredCot and no postModalEffects, so completion never starts
            // for a host decision that is missing from the ledger.
            val approveWord = if (response.approved) "APPROVED" else "DECLINED"
            return CradleSaleOutcome(
                result = result,
                record = RecordedSale(
                    stored = null,
                    failed = true,
                    failureDetail =
                        "The host answered $approveWord (RC ${iso.code}, RRN $authRrn) but the terminal could not save it. Write this down and do not charge again before checking with the bank.",
                ),
                detail = modalDetail,
                responseLabel = isoDisplay,
                responseCode = iso.code,
                rrn = authRrn,
                stan = authStan,
                telemetryDetail = declineTelemetry,
            )
        }

        // Started in host.appScope rather than viewModelScope, so it keeps running after this
        // ViewModel is cleared. The Deferred is handed back as postModalEffects, and it only runs
        // once the result row exists.
        val cotJob = host.appScope.async(Dispatchers.IO) {
            confirmAndMarkCot(
                adapter = adapter,
                cot = handoff,
                domainRef = domain,
                ref = reference,
            )
        }
        return CradleSaleOutcome(
            result = result,
            record = RecordedSale(stored = stored, failed = false),
            detail = modalDetail,
            responseLabel = isoDisplay,
            responseCode = iso.code,
            rrn = authRrn,
            stan = authStan,
            cot = handoff,
            cotJob = cotJob,
            telemetryDetail = declineTelemetry,
        )
    }

    private fun recordCradleFailure(
        domain: MerchantDomainService,
        err: Throwable?,
        reference: String,
        amountKobo: Long,
        payload: EncryptedTransactionPayload,
        operator: CashierAccount,
    ): CradleSaleOutcome {
        // A null error counts as UNCERTAIN. session needs a known outcome as well as the
        // SESSION_EXPIRED category, so an uncertain expiry is still reported as unknown.
        val cradle = err as? CradleApiException
        val kind = err?.let { cradleSubmitFailureKind(it) } ?: OutcomeKind.UNCERTAIN
        val unknown = err == null || kind == OutcomeKind.UNCERTAIN
        val session = !unknown && cradle?.category == CradleErrorCategory.SESSION_EXPIRED
        val httpCode = cradle?.httpCode

        // unknown is checked first, so an uncertain error in any category maps to
        // OUTCOME_UNKNOWN_REVERSAL_PENDING. Only known outcomes reach the blocked and not-profiled
        // checks.
        val errorCode = when {
            unknown -> ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING
            cradle?.category == CradleErrorCategory.TERMINAL_BLOCKED ->
                ErrorCode.TERMINAL_BLOCKED
            cradle?.category == CradleErrorCategory.DEVICE_NOT_PROFILED ->
                ErrorCode.TERMINAL_NOT_ACTIVATED
            else -> ErrorCode.GATEWAY_UNAVAILABLE
        }

        // Priority runs from unknown outcome (quoting the payload RRN), to session expiry, to the
        // exception's own userMessage, to a generic not-sent text.
        val successModalDetail = when {
            unknown ->
                "Payment status unknown — do not retry. Check with the bank/TMS using RRN ${payload.rrn} before charging again."
            session ->
                "Terminal session expired. Nothing was charged. Refreshing keys — tap Retry tap to charge again."
            cradle != null -> cradle.userMessage
            else -> "The payment could not be sent. Nothing was charged."
        }

        // Examples: an uncertain CradleApiException with httpCode 504 gives "HTTP 504 · Outcome
        // unknown". An uncertain non-Cradle error gives "OUTCOME UNKNOWN · Verify with bank". A
        // known Cradle error in another category with code 500 gives "HTTP 500 · " followed by the
        // category name, or just the name when there is no code.
        val diagnosticsShortLabel = when {
            unknown ->
                if (cradle != null && httpCode != null) {
                    "HTTP $httpCode · Outcome unknown"
                } else {
                    "OUTCOME UNKNOWN · Verify with bank"
                }
            session -> "HTTP 401 · Session expired"
            cradle?.category == CradleErrorCategory.TERMINAL_BLOCKED -> "HTTP 403 · Terminal blocked"
            cradle?.category == CradleErrorCategory.DEVICE_NOT_PROFILED -> "HTTP 404 · Not profiled"
            cradle != null ->
                if (httpCode != null) "HTTP $httpCode · ${cradle.category.name}" else cradle.category.name
            else -> "HOST ERROR"
        }

        // No host response exists here, so the row is stored under the payload's own RRN and STAN,
        // with the masked PAN as receipt diagnostics.
        val result = TxnResult.Error(reference = reference, code = errorCode)
        val stored = runCatching {
            domain.recordTransactionResult(
                reference = reference,
                amountMinor = amountKobo,
                currency = "566",
                txnType = "PURCHASE",
                cashier = operator,
                terminalId = payload.terminalId,
                merchantId = payload.merchantId,
                result = result,
                overrideRrn = payload.rrn,
                overrideStan = payload.stan,
                outcomeUnknown = unknown,
                overrideMaskedPan = payload.maskedPan,
            )
        }.getOrNull()

        // canRetryAfterSessionRefresh mirrors session, so only a known session expiry offers the
        // retry path. The failure note is attached only for unknown outcomes.
        return CradleSaleOutcome(
            result = result,
            record = RecordedSale(
                stored = stored,
                failed = stored == null,
                failureDetail = if (unknown) successModalDetail else null,
            ),
            detail = successModalDetail,
            responseLabel = diagnosticsShortLabel,
            rrn = payload.rrn,
            stan = payload.stan,
            outcomeUnknown = unknown,
            sessionExpired = session,
        )
    }

    /**
     * Without an identity this returns immediately and leaves the key state and prep result
     * untouched.
     */
    internal fun refreshKeysAfterSessionExpiry() {
        val identity = tmsLab.identity ?: return
        // These values are read before launch, so the coroutine uses the settings current at call
        // time.
        val baseUrl = cradleBaseUrl
        val serial = paymentSerialOverride()
        val prepOrigin = paymentPrepOrigin(identity)
        // The old prep is cleared before syncing, and it stays null if the refresh fails.
        tmsLab.prepResult = null
        keyExchangeState = KeyExchangeState.SYNCING
        viewModelScope.launch {
            // The mutex serialises this refresh with any other key exchange that takes
            // keyExchangeMutex.
            keyExchangeMutex.withLock {
                // refresh runs on the IO dispatcher and returns a Result that is inspected below.
                val result = withContext(Dispatchers.IO) {
                    refreshTmsKeys(this@SaleViewModel, baseUrl, identity, serial)
                }
                // The engine status is refreshed whether the key load succeeded or not.
                tmsLab.headlessStatus = SoftPosEngine.status()
                val fresh = result.getOrNull()
                // A prep still marked "pending" or without a session token means keys were not loaded.
                if (fresh != null &&
                    fresh.prepResult.cardKeyId != "pending" &&
                    !fresh.prepResult.sessionToken.isNullOrBlank()
                ) {
                    // The prep result and its origin are stored together, so prepOrigin always
                    // describes the current prepResult.
                    tmsLab.prepResult = fresh.prepResult
                    tmsLab.prepOrigin = prepOrigin
                    keyExchangeState = KeyExchangeState.READY
                    keyExchangeMessage = "Keys ready · TID ${fresh.terminalProfile.terminalId}"
                } else {
                    keyExchangeState = KeyExchangeState.FAILED
                    // The message uses the Cradle userMessage when the refresh threw a
                    // CradleApiException. Any other failure, or a prep that is still pending,
                    // shows the generic text.
                    val message = (result.exceptionOrNull() as? CradleApiException)?.userMessage ?: "Key sync needed"
                    keyExchangeMessage = message
                }
            }
        }
    }

    /*
     * Runs a card sale through SoftPosEngine. It checks the Teasy configuration, makes sure the needed
     * encryption keys are loaded, then starts a card read and sends every outcome to finishPayment.
     * Key loading is serialised by keyExchangeMutex and runs on the IO dispatcher through
     * reloadTeasyKeys, which builds a TeasyKeyProvider. traceTeasy supplies the RRN and STAN values
     * for the request. Engine callbacks launch coroutines in viewModelScope to call finishPayment, and
     * the UI sees progress through setState and the key-exchange state and message setters.
     */

    /**
     * Reads the Teasy merchant ID for each charge, and that ID is passed with every finishPayment
     * call.
     */

    /**
     * After each key reload, receives the latest engine status and, on success, the prep result.
     */


    /**
     * Charge via the Teasy SDK card-read engine.
     * Checks the Teasy configuration, loads the encryption keys when needed, then starts the
     * card read; every outcome is reported through finishPayment.
     */
    private suspend fun chargeViaTeasy(
        activity: Activity, reference: String, amount: Long, requirePin: Boolean,
        account: CashierAccount, status: TerminalStatus,
    ) {
        // These values are read once at the start, so one charge uses the same configuration
        // throughout, including inside the later callbacks.
        val baseUrl = teasyBaseUrl.orEmpty()
        val apiKey = teasyApiKey.orEmpty()
        // A null terminal ID becomes an empty string, so it fails the blank check below instead of
        // reaching the key load.
        val terminalId = teasyTerminalId.orEmpty()
        val merchantId = preferences.teasyMerchantId
        val merchantName = teasyMerchantName ?: "Teasy Partner SoftPOS"
        // Either flag turns PIN on. For example, requirePin false and teasyRequirePin true gives
        // pin true, which then also requires the PIN key to be loaded.
        val pin = requirePin || teasyRequirePin
        val accountTypeAccepted = selectedAccountType
        val accountLabel = accountTypeAccepted.displayLabel()
        // If any one of these three is blank, the charge ends with TERMINAL_NOT_ACTIVATED before
        // the engine is touched.
        if (baseUrl.isBlank() || apiKey.isBlank() || terminalId.isBlank()) {
            finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, ErrorCode.TERMINAL_NOT_ACTIVATED), teasyTerminalId, merchantId, detailOverride = "Teasy configuration is incomplete. Open Activation to configure.", accountTypeLabelOverride = accountLabel)
            return
        }

        // Keys are already being loaded elsewhere; show that while waiting for the lock.
        if (keyExchangeMutex.isLocked) {
            // This check only shows a message while waiting. The lock can change state before
            // withLock runs, so nothing here relies on it.
            state = SaleState.InProgress(amount, "Preparing Teasy keys…", PaymentStep.PREPARING, accountLabel, false)
        }

        // ── 1) KEY LOAD, single-flight. Reuse keys that are already loaded whenever the engine
        //    state shows they are usable; otherwise reload them. ──
        var keyLoadError: Throwable? = null
        // A caller that waited here reads the engine status after the first caller has released
        // the lock. If the first reload made the keys usable, the second caller skips its own
        // reload.
        keyExchangeMutex.withLock {
            val readiness = SoftPosEngine.status()
            // Card key and terminal config are always needed. The PIN key is needed only when pin
            // is true.
            val keysReady = readiness.terminalConfigured &&
                readiness.cardKeyLoaded &&
                (!pin || readiness.pinKeyLoaded)
            if (!keysReady) {
                keyExchangeState = KeyExchangeState.SYNCING
                state = SaleState.InProgress(amount, "Loading Teasy encryption keys…", PaymentStep.PREPARING, accountLabel, false)
                // The network key exchange runs off the main thread, and the lock stays held until
                // it returns.
                val result = withContext(Dispatchers.IO) {
                    TeasyReloadRes(this@SaleViewModel, terminalId, merchantId, apiKey, pin, merchantName).reloadRes()
                }
                // The engine status is stored whether the reload succeeded or failed.
                tmsLab.headlessStatus = SoftPosEngine.status()
                result
                    .onSuccess { prep ->
                        tmsLab.prepResult = prep
                        tmsLab.prepOrigin = null
                        keyExchangeState = KeyExchangeState.READY
                        keyExchangeMessage = "Teasy Ready · TID $terminalId"
                    }
                    .onFailure { keyLoadError = it }
            }
        }
        // The message comes from the TeasyApiException user message if there is one, then from a
        // non-blank exception message, then from the fixed fallback text.
        keyLoadError?.let { error ->
            val msg = (error as? TeasyApiException)?.userMessage
                ?: error.message?.takeIf { it.isNotBlank() }
                ?: "Could not load Teasy keys. Open Activation in Settings."
            keyExchangeState = KeyExchangeState.FAILED
            keyExchangeMessage = msg
            finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, ErrorCode.ENCRYPTION_UNAVAILABLE), terminalId, merchantId, detailOverride = msg, responseLabelOverride = "KEYS NOT READY", accountTypeLabelOverride = accountLabel)
            return
        }
        // Re-check the keys this payment needs after either branch.
        val readiness = SoftPosEngine.status()
        val requiredKeysReady = readiness.terminalConfigured &&
            readiness.cardKeyLoaded &&
            (!pin || readiness.pinKeyLoaded)
        if (!requiredKeysReady) {
            val message = if (pin && !readiness.pinKeyLoaded) {
                "Online PIN requested, but no Teasy 3DES TPK is loaded. Enable TPK in Teasy Activation or tap without PIN."
            } else {
                "Terminal keys are not ready — run Key Sync"
            }
            keyExchangeState = KeyExchangeState.FAILED
            // The key-exchange banner always shows the generic text, while the payment result
            // carries the more specific message.
            keyExchangeMessage = "Terminal keys are not ready — run Key Sync"
            finishPayment(
                reference, amount, "PURCHASE", account,
                status,
                TxnResult.Error(reference, ErrorCode.ENCRYPTION_UNAVAILABLE),
                terminalId, merchantId, detailOverride = message,
                responseLabelOverride = "KEYS NOT READY", accountTypeLabelOverride = accountLabel,
            )
            return
        }

        // ── 2) READ THE CARD. ──
        val trace = withContext(Dispatchers.IO) { nextTeasyTrace() }
        val request = CardReadRequest(
            reference = reference, amountMinor = amount, accountType = accountTypeAccepted,
            requirePin = pin,
            extraEnvelopeFields = mapOf(
                "entry_mode" to "071",
            ),
            stan = trace.first, rrn = trace.second,
        )
        SoftPosEngine.readCard(activity, request, object : CardReadListener {
            override fun onEvent(event: CardReadEvent) {
                if (isAppInForeground) touchSession()
                if (activeAttempt != reference) return
                val (msg, step) = when (event) {
                    CardReadEvent.PresentCard -> "Tap a card" to PaymentStep.CARD
                    CardReadEvent.PresentCardAgain -> "Hold card steady on upper back of phone" to PaymentStep.CARD
                    CardReadEvent.Reading -> "Reading contactless card…" to PaymentStep.CARD
                    CardReadEvent.RemoveCard -> "Remove card" to PaymentStep.CARD
                    CardReadEvent.EnterPin -> "Customer entering PIN…" to PaymentStep.VERIFYING
                    CardReadEvent.Sealing -> "Processing…" to PaymentStep.AUTHORIZING
                }
                state = SaleState.InProgress(amount, msg, step, accountLabel, false)
            }

            override fun onResult(result: CardReadResult) {
                if (activeAttempt != reference) return
                when (result) {
                    is CardReadResult.Error -> {
                        val code = result.code
                        finishPayment(reference, amount, "PURCHASE", account, status, TxnResult.Error(reference, code), terminalId, merchantId,
                            detailOverride = if (code == ErrorCode.ENCRYPTION_UNAVAILABLE) "Terminal keys are not ready — run Key Sync" else result.detail,
                            accountTypeLabelOverride = accountLabel)
                    }
                    is CardReadResult.Success -> {
                        state = SaleState.InProgress(amount, "Processing…", PaymentStep.AUTHORIZING, accountLabel, false)
                        val host = merchantApp()
                        val adapter = tmsLab.teasyAdapter
                        // Authorization runs in the app scope so the sale completes even if this
                        // view model is cleared; the view model scope only renders the outcome.
                        val durable = host.appScope.async(Dispatchers.IO) {
                            authorizeTeasySale(host, adapter, reference, amount, result.payload, account, baseUrl, apiKey)
                        }
                        viewModelScope.launch {
                            ChargeViaTeasyOnResult(durable, this@SaleViewModel, reference, amount, account, status, result.payload, accountLabel).finish()
                        }
                    }
                }
            }
        })
    }


    /*
     * Runs three sale routes and writes each one to the merchant ledger through MerchantDomainService:
     * card sales sent through a Teasy adapter, bank-transfer collections, and dynamic QR payments
     * through SoftPos. Card sales save an attempt before submission and the answer afterwards, and
     * return a CradleSaleOutcome without touching screen state. Transfers and QR payments save or look
     * up ledger data on the IO dispatcher, then push their progress into state. The fields
     * activeAttempt, freshTransfer and transferGeneration act as tokens, so listeners and coroutines
     * that finish after the operator has moved on are dropped.
     */

    /**
     * Reference of the QR attempt whose result is still awaited; onResult handles only a result
     * with this reference and clears it, so each attempt's result is handled once.
     */
    /**
     * Only ever reset to null here, when a QR attempt starts.
     */
    /**
     * Reference of the collection chargeTransfer has just started; leaveTransfer nulls it so the
     * pending save is dropped.
     */
    internal var freshTransfer: String? = null
    /**
     * Bumped by every transfer start, sync and leave, and each async step keeps the value it saw.
     * For example, chargeTransfer keeps 4, the operator leaves and the counter becomes 5, so the
     * finished save is ignored.
     */
    internal var transferGeneration = 0L
    /**
     * Any non-null value blocks chargeTransfer and chargeQr.
     */


    /**
     * Blocking flow: save the attempt, submit it, map the host answer to a TxnResult, then save
     * that result. Each failing step produces its own outcome text instead of throwing.
     */
    internal fun authorizeTeasySale(
        host: MerchantApp,
        adapter: TeasyPartnerSampleAdapter,
        reference: String,
        amount: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
        baseUrl: String,
        apiKey: String,
    ): CradleSaleOutcome {
        // A failure to obtain the service counts the same as a failed attempt save.
        val svc = runCatching { host.obtainDomain() }.getOrNull()
        // The card attempt is saved to the ledger before anything is sent to Teasy;
        // "566" is the ISO 4217 numeric code for NGN.
        val attempt = svc?.let {
            runCatching {
                it.recordCardAttempt(
                    reference, amount, "566", cashier,
                    payload.terminalId, payload.merchantId, payload.maskedPan, payload.rrn,
                    payload.stan, payload.cardScheme, payload.aid, payload.cvmPerformed,
                    payload.applicationLabel,
                )
            }.getOrNull()
        }
        // Either failure happens before any submission, so the outcome is INTERNAL with no
        // RecordedSale.
        if (svc == null || attempt == null) {
            return CradleSaleOutcome(
                TxnResult.Error(reference, ErrorCode.INTERNAL),
                null,
                "The terminal could not save this payment attempt, so it was not sent. Nothing was charged. Check device storage and try again.",
                "NOT SENT \u00b7 Ledger unavailable",
            )
        }
        // Every exception from submission goes to recordTeasyFailure, which decides whether the
        // charge state is unknown.
        val submit = runCatching { adapter.submitTransaction(baseUrl, apiKey, payload) }
        val txnRes = submit.getOrNull()
            ?: return recordTeasyFailure(svc, submit.exceptionOrNull(), reference, amount, payload, cashier)
        // A blank host RRN falls back to the terminal's RRN. A null or blank STAN falls back as
        // well, since "" becomes null and then payload.stan.
        val outRrn = txnRes.rrn.ifBlank { payload.rrn }
        val outStan = txnRes.stan?.ifBlank { null } ?: payload.stan
        // Switch leg "primary" gives " · PRIMARY"; a null leg gives "".
        val legLabel = txnRes.switchLeg?.uppercase(Locale.US)?.let { " \u00b7 $it" } ?: ""
        val info = IsoResponseCodes.describe(txnRes.responseCode, txnRes.message)
        // Built from the normalized code and title returned by describe, not from the raw response
        // code.
        val responseLabel = "RC ${info.code} \u00b7 ${info.title}$legLabel"
        val detail = if (txnRes.approved) {
            "Transaction approved${legLabel.ifBlank { "" }}"
        } else {
            IsoResponseCodes.formatDetailedMessage(txnRes.responseCode, txnRes.message)
        }
        // Telemetry is built only for declines.
        val telemetryDetail = if (txnRes.approved) null else NonPciDeclineTelemetry.format(info.code, payload)
        // The timestamp is in epoch seconds.
        val details = CardTransactionDetails(
            payload.cardScheme,
            payload.aid,
            payload.cvmPerformed,
            payload.applicationLabel,
            null,
            System.currentTimeMillis() / 1000L,
        )
        val mappedResult: TxnResult = if (txnRes.approved) {
            // A missing approval code is stored as an empty string.
            TxnResult.Approved(reference, payload.maskedPan, txnRes.approvalCode ?: "", outRrn, details = details)
        } else {
            TxnResult.Declined(reference, payload.maskedPan, info.code, details = details)
        }
        // This is a fresh purchase, so it is recorded with reversed = false and the host's switch
        // leg.
        val stored = runCatching {
            svc.recordTransactionResult(
                reference, amount, "566", "PURCHASE", cashier,
                payload.terminalId, payload.merchantId, mappedResult,
                overrideRrn = outRrn,
                overrideStan = outStan,
                responseCode = info.code,
                overrideSwitchLeg = txnRes.switchLeg,
            )
        }.getOrNull()
        // The host's real answer is still returned, so the screen matches what happened, but
        // RecordedSale is marked failed with a note giving the RC and RRN to verify.
        if (stored == null) {
            val answer = if (txnRes.approved) "APPROVED" else "DECLINED"
            return CradleSaleOutcome(
                mappedResult,
                RecordedSale(
                    null,
                    true,
                    "Teasy answered $answer (RC ${info.code}, RRN $outRrn) but the terminal could not save it. Write this down and verify before charging again.",
                ),
                detail,
                responseLabel,
                info.code,
                outRrn,
                outStan,
                telemetryDetail = telemetryDetail,
            )
        }
        return CradleSaleOutcome(
            mappedResult,
            RecordedSale(stored, false),
            detail,
            responseLabel,
            info.code,
            outRrn,
            outStan,
            telemetryDetail = telemetryDetail,
        )
    }

    /**
     * Maps a failed or uncertain submission to an Error result, saves it, and picks the operator
     * text and label.
     */
    private fun recordTeasyFailure(
        svc: MerchantDomainService,
        err: Throwable?,
        reference: String,
        amount: Long,
        payload: EncryptedTransactionPayload,
        cashier: CashierAccount,
    ): CradleSaleOutcome {
        val teasy = err as? TeasyApiException
        // A missing exception, or one judged UNCERTAIN, may already have reached the host, so it
        // is treated as outcome unknown.
        val unknown = err == null || teasySubmitFailureKind(err) == OutcomeKind.UNCERTAIN
        // The unknown case wins over any Teasy category, so a blocked-terminal error that is also
        // uncertain still reports OUTCOME_UNKNOWN_REVERSAL_PENDING.
        val code = when {
            unknown -> ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING
            teasy?.category == TeasyErrorCategory.TERMINAL_BLOCKED -> ErrorCode.TERMINAL_BLOCKED
            teasy?.category == TeasyErrorCategory.TERMINAL_NOT_FOUND -> ErrorCode.TERMINAL_NOT_ACTIVATED
            else -> ErrorCode.GATEWAY_UNAVAILABLE
        }
        val detail = when {
            unknown -> "Payment status unknown \u2014 do not retry. Check Teasy status (TSQ) using RRN ${payload.rrn} before charging again."
            teasy != null -> teasy.userMessage
            else -> "The payment could not be sent to Teasy. Nothing was charged."
        }
        val label = when {
            // For example, an unknown outcome with HTTP 504 gives "HTTP 504 · Outcome unknown".
            unknown -> teasy?.httpCode?.let { "HTTP $it \u00b7 Outcome unknown" } ?: "OUTCOME UNKNOWN \u00b7 Check TSQ"
            teasy != null -> teasy.httpCode?.let { "HTTP $it \u00b7 ${teasy.category.name}" } ?: teasy.category.name
            else -> "HOST ERROR"
        }
        val result = TxnResult.Error(reference, code)
        // No host answer exists, so the terminal's own RRN and STAN are saved, with outcomeUnknown
        // marking entries that need a status check.
        val stored = runCatching {
            svc.recordTransactionResult(
                reference, amount, "566", "PURCHASE", cashier,
                payload.terminalId, payload.merchantId, result,
                overrideRrn = payload.rrn,
                overrideStan = payload.stan,
                outcomeUnknown = unknown,
                overrideMaskedPan = payload.maskedPan,
            )
        }.getOrNull()
        // failed is true only when the save failed; failureDetail is set only for unknown
        // outcomes.
        return CradleSaleOutcome(
            result,
            RecordedSale(stored, stored == null, if (unknown) detail else null),
            detail,
            label,
            rrn = payload.rrn,
            stan = payload.stan,
            outcomeUnknown = unknown,
        )
    }

    /**
     * Saves the collection to the ledger first, then hands it to syncTransfer to reach the
     * gateway.
     */
    fun chargeTransfer() {
        val actor = ensureActiveSession() ?: return
        val amount = (state as? SaleState.EnterAmount)?.amountMinor ?: return
        if (refund || !online || amount <= 0L || sdkInitFailure != null) return
        // Two separate IDs: reference keys the ledger entry, and requestId is later passed to
        // startTransferPayment.
        val reference = UUID.randomUUID().toString()
        val requestId = UUID.randomUUID().toString()
        transferGeneration += 1
        val generation = transferGeneration
        freshTransfer = reference
        // checking is true while the save runs, so refreshTransfer does nothing.
        state = SaleState.TransferCollection(amount, null, null, true, "Preparing collection")
        viewModelScope.launch {
            val stored = withContext(Dispatchers.IO) {
                saveTransferRequest(actor, reference, requestId, amount)
            }
            // The result is dropped if the operator left or another collection started meanwhile.
            if (generation != transferGeneration || freshTransfer != reference) return@launch
            if (stored == null) {
                state = SaleState.TransferCollection(amount, null, null, false, "The collection could not be saved. Try again.")
                return@launch
            }
            syncTransfer(stored)
        }
    }

    /**
     * Ignored while a check is running or before a stored collection exists.
     */
    fun refreshTransfer() {
        val current = state as? SaleState.TransferCollection ?: return
        if (!current.checking) current.txn?.let(::syncTransfer)
    }

    fun leaveTransfer() {
        val current = state as? SaleState.TransferCollection ?: return
        // Bumping the counter drops any gateway reply still in flight.
        transferGeneration += 1
        freshTransfer = null
        state = SaleState.EnterAmount(current.amountMinor)
        statusBanner = "Check the original transfer in Ledger before starting another collection."
    }

    /**
     * Checks ownership and terminal, then either starts the transfer payment or queries its
     * status.
     */
    internal fun syncTransfer(tx: StoredTransaction) {
        val actor = ensureActiveSession() ?: return
        val terminal = SoftPos.status()
        // && binds before ||, so the banner shows when a non-admin is not the collection's
        // cashier, or the terminal identity is missing or different.
        if (!actor.role.isAdminOrOwner && actor.id != tx.cashierId ||
            terminal.terminalId == null || terminal.merchantId == null ||
            tx.terminalId != terminal.terminalId ||
            tx.merchantId != terminal.merchantId
        ) {
            statusBanner = "The collection belongs to a different terminal or operator."
            return
        }
        // A collection without an intent can only start one while it is PENDING_PAYMENT.
        if (tx.intentId == null && tx.status != StoredTxnStatus.PENDING_PAYMENT) {
            statusBanner = "This collection has no active transfer account."
            if (state is SaleState.TransferCollection) leaveTransfer()
            return
        }
        // Each sync supersedes the previous one, so only the latest query's reply is applied.
        transferGeneration += 1
        val generation = transferGeneration
        val current = state as? SaleState.TransferCollection
        // Instructions on screen are only reused for the same collection.
        val instructions = current?.instructions?.takeIf { current.txn?.reference == tx.reference }
        // checking follows online, so an offline collection can be refreshed again later.
        state = SaleState.TransferCollection(
            tx.amountMinor,
            tx,
            instructions,
            online,
            if (online) "Checking transfer with the gateway" else "Reconnect and check this collection again.",
        )
        if (!online) return
        // A reply is applied only while no newer sync or leave happened and the same operator is
        // still signed in.
        val listener = TransferIntentListener { result ->
            viewModelScope.launch {
                if (generation != transferGeneration || ensureActiveSession()?.id != actor.id) return@launch
                settleSyncTransfer(result, actor, generation, tx)
            }
        }
        val intentId = tx.intentId
        // No intent yet means a new transfer is started under the stored requestId; otherwise the
        // existing intent is queried.
        if (intentId == null) {
            SoftPos.startTransferPayment(
                TxnRequest(tx.amountMinor, tx.reference, currency = tx.currency),
                tx.requestId,
                listener,
            )
        } else {
            SoftPos.queryTransferStatus(intentId, listener)
        }
    }

    /**
     * Starts a dynamic QR payment and saves whatever result the listener delivers.
     */
    fun chargeQr() {
        if (!canAttemptPayment || refund || sdkInitFailure != null) return
        val sessionActor = ensureActiveSession() ?: return
        val entry = state as? SaleState.EnterAmount ?: return
        if (entry.amountMinor <= 0L) return
        val amount = entry.amountMinor
        requirePin = false
        val reference = UUID.randomUUID().toString()
        currentIntent = null
        activeAttempt = reference
        state = SaleState.InProgress(amount, "Generating dynamic QR\u2026")
        viewModelScope.launch {
            // The cashier is looked up again on IO. A null result means the operator was
            // deactivated, so the amount is restored and the session is locked.
            val verifiedContext = withContext(Dispatchers.IO) { chargeQrVerifiedContext(sessionActor) }
            if (verifiedContext == null) {
                state = SaleState.EnterAmount(amount)
                lockSessionInternal("Operator account is no longer active.", revokeRemote = false, clearVault = false)
                return@launch
            }
            val (cashierSnapshot, terminalStatus) = verifiedContext
            SoftPos.requestPayment(
                TxnRequest(amount, reference),
                ChargeQrListener(this@SaleViewModel, reference, amount, cashierSnapshot, terminalStatus),
            )
        }
    }

    /*
     * Drives a merchant sale screen: it starts Request-to-Pay charges, records each payment outcome,
     * reports telemetry and heartbeats, and retries checkout COT delivery. chargeRtp claims a fresh
     * attempt reference in activeAttempt and launches runRtpCharge. rememberPendingIntent holds the
     * checkout intent id in currentIntent. finishPayment accepts an outcome only while its reference
     * is still the active attempt, then hands it to the FinishPayment.kt step, which saves it, shows
     * the outcome and sends telemetry. retryCheckoutCot runs delivery on the app-wide scope and hands the result
     * to applyCotResult, which changes the Done state only if it still shows the same transaction.
     */

    /**
     * Reference of the one attempt whose outcome may still be applied. finishPayment drops any
     * outcome with another reference and then clears this, so a duplicate callback for the same
     * attempt is ignored.
     */

    /**
     * Checkout intent id of the active attempt. rememberPendingIntent sets it, chargeRtp resets
     * it, and finishPayment reads it once and clears it.
     */

    /**
     * Elapsed-realtime mark of the last tap start, where 0 means none is pending.
     * reportTelemetryAsync turns it into a latency and resets it.
     */

    /**
     * Supplies the prep session token and the cradle adapter that retryCheckoutCot uses.
     */

    /**
     * While non-null, chargeRtp does nothing and no heartbeat is sent.
     */


    /**
     * Starts a charge only when there is an active session, the screen is on EnterAmount with a
     * positive amount, payment is allowed, this is not a refund, and the SDK initialised. On every
     * path the caller's phone buffer ends up zero-filled.
     */
    fun chargeRtp(customerPhone: CharArray) {
        val sessionActor = ensureActiveSession()
        val s = state as? SaleState.EnterAmount
        if (sessionActor != null && s != null && s.amountMinor > 0L && canAttemptPayment && !refund &&
            sdkInitFailure == null
        ) {
            val amount = s.amountMinor
            requirePin = false
            // activeAttempt is set before the launch, so outcomes from any earlier attempt no
            // longer match in finishPayment. currentIntent is reset so a stale intent cannot
            // attach to this sale.
            val reference = UUID.randomUUID().toString()
            currentIntent = null
            activeAttempt = reference
            // The coroutine works on its own copy; the caller's buffer is wiped right away.
            val phoneCopy = customerPhone.copyOf()
            customerPhone.fill('\u0000')
            state = SaleState.InProgress(amount, "Sending Request-to-Pay prompt\u2026")
            viewModelScope.launch {
                runRtpCharge(phoneCopy, amount, reference, sessionActor)
            }.invokeOnCompletion {
                phoneCopy.fill('\u0000')
            }
            return
        }
        /**
         * A rejected request still wipes the number.
         */
        customerPhone.fill('\u0000')
    }

    /**
     * Persists the pending checkout intent so the result can be looked up later.
     */
    internal fun rememberPendingIntent(
        reference: String,
        intentId: String,
        amount: Long,
        type: String,
        cashier: CashierAccount,
        terminal: TerminalStatus,
    ) {
        // This is set synchronously, before the IO save, so finishPayment can see the intent even
        // if the save has not finished.
        currentIntent = intentId
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    rememberPendingIntentRecord(reference, intentId, amount, type, cashier, terminal)
                }
            } catch (e: Exception) {
                statusBanner =
                    "The terminal could not save the payment lookup. Keep this screen open until the result arrives."
            }
        }
    }

    internal fun finishPayment(
        reference: String,
        amount: Long,
        type: String,
        cashier: CashierAccount,
        terminal: TerminalStatus,
        result: TxnResult,
        overrideTerminalId: String? = null,
        overrideMerchantId: String? = null,
        overrideRrn: String? = null,
        overrideStan: String? = null,
        detailOverride: String? = null,
        telemetryDetailOverride: String? = null,
        responseCodeOverride: String? = null,
        responseLabelOverride: String? = null,
        pendingCot: PendingCot? = null,
        cotConfirmed: Boolean? = null,
        accountTypeLabelOverride: String? = null,
        outcomeUnknown: Boolean = false,
        cotInFlight: Boolean = false,
        recorded: RecordedSale? = null,
    ) {
        // This returns early for outcomes that do not belong to the current attempt. Clearing
        // activeAttempt makes the method act only once per attempt.
        if (activeAttempt != reference) return
        activeAttempt = null
        val intentId = currentIntent
        currentIntent = null

        // An explicit override wins. Otherwise the terminal's own ids are used.
        val effTerminalId  = overrideTerminalId  ?: terminal.terminalId
        val effMerchantId  = overrideMerchantId  ?: terminal.merchantId
        // The session is refreshed only while the app is visible.
        if (isAppInForeground) touchSession()

        // Saving (unless already recorded), the Done screen, feedback, telemetry and the store
        // refresh all run in the FinishPayment.kt step.
        viewModelScope.launch {
            ng.com.gwabs.merchant.ui.finishPayment(
                viewModel = this@SaleViewModel,
                recorded = recorded,
                amountMinor = amount,
                result = result,
                kind = type,
                approvalDetail = detailOverride,
                approvedRc = responseCodeOverride,
                approvedRcLabel = responseLabelOverride,
                cotOffered = pendingCot,
                cotConfirmed = cotConfirmed,
                cotInFlight = cotInFlight,
                methodLabelOverride = accountTypeLabelOverride,
                declineTelemetryDetail = telemetryDetailOverride,
                declineOutcomeUnknown = outcomeUnknown,
                qrIntent = intentId,
                terminal = terminal,
                reference = reference,
                cashier = cashier,
                effectiveTerminalId = effTerminalId,
                effectiveMerchantId = effMerchantId,
                readRrn = overrideRrn,
                readStan = overrideStan,
            )
        }
    }

    internal fun sendHeartbeatAsync() {
        if (sdkInitFailure != null) return
        // Each identity value falls back to diagnostic or branding data when no active value
        // exists.
        val tid      = activeTerminalId ?: diagnosticTerminal?.terminalId
        val mName    = activeMerchantName ?: branding.merchantDisplayName
        val op       = activeCashier
        val merchant = merchantApp()

        viewModelScope.launch(Dispatchers.IO) {
            // Refreshes the licence lease, sends the heartbeat and records whether it was
            // accepted, so the licence state the screens read stays current.
            runSendHeartbeat(merchant, tid, mName, op)
        }
    }

    /**
     * Without an active session, no heartbeat is sent.
     */
    fun refreshLicenseStatus() {
        if (ensureActiveSession() == null) return
        sendHeartbeatAsync()
    }

    internal fun reportTelemetryAsync(
        stored: StoredTransaction,
        result: TxnResult?,
        detail: String?,
        accountType: String?,
        cotConfirmed: Boolean?,
    ) {
        // For example, if the tap started at 10_000 ms and the clock now reads 12_500 ms, the
        // latency is 2_500 ms. Values are clamped to between 0 and 600_000 ms.
        val tapLatency = if (lastTapStartedMs > 0L)
            (SystemClock.elapsedRealtime() - lastTapStartedMs).coerceIn(0L, 600_000L)
        else null
        // The mark is reset, so only the first report after a tap carries a latency. Later
        // reports, such as a COT confirmation, send null.
        lastTapStartedMs = 0L

        // The checks run in order: approved, declined, reversed, outcome unknown. After those, an
        // error code of TIMEOUT or OUTCOME_UNKNOWN_REVERSAL_PENDING is reported as TIMEOUT, and
        // anything else as ERROR.
        val status = when {
            result is TxnResult.Approved ||
                stored.status == StoredTxnStatus.APPROVED ->
                ReportedTransactionStatus.APPROVED
            result is TxnResult.Declined ||
                stored.status == StoredTxnStatus.DECLINED ->
                ReportedTransactionStatus.DECLINED
            stored.status == StoredTxnStatus.REVERSED ->
                ReportedTransactionStatus.REVERSED
            stored.status == StoredTxnStatus.OUTCOME_UNKNOWN ->
                ReportedTransactionStatus.TIMEOUT
            else -> when ((result as? TxnResult.Error)?.code) {
                ErrorCode.TIMEOUT,
                ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING ->
                    ReportedTransactionStatus.TIMEOUT
                else -> ReportedTransactionStatus.ERROR
            }
        }

        // A blank scheme becomes CARD and a null account type becomes DEFAULT. Without a
        // timestamp, createdAtMs is converted to seconds, so 12_345_678 ms becomes 12_345.
        val report = TransactionTelemetryReport(
            reference = stored.reference,
            amountMinor          = stored.amountMinor,
            status               = status,
            cardScheme         = stored.scheme?.takeIf { it.isNotBlank() } ?: "CARD",
            operatorId            = stored.cashierId,
            operatorName          = stored.cashierName,
            terminalId           = stored.terminalId,
            merchantId           = stored.merchantId,
            merchantName         = cradleMerchantName ?: branding.merchantDisplayName,
            rrn                  = stored.rrn,
            stan                 = stored.stan,
            accountType          = accountType?.uppercase() ?: "DEFAULT",
            maskedPan            = stored.maskedPan,
            responseCode         = stored.responseCode,
            responseMessage            = detail ?: stored.errorCode,
            latencyMs         = tapLatency,
            cotConfirmed         = cotConfirmed,
            currency             = stored.currency,
            timestampEpochSeconds = stored.timestampEpochSeconds ?: (stored.createdAtMs / 1000L),
        )
        viewModelScope.launch(Dispatchers.IO) {
            reportTelemetry(report)
        }
    }

    /**
     * This works only from a Done state that has a pending COT and no retry already running.
     */
    fun retryCheckoutCot() {
        val done = state as? SaleState.Done ?: return
        val pending = done.pendingCot ?: return
        if (done.cotRetrying) return
        val txn = done.txn
        val targetRef = txn?.reference
        val prep = tmsLab.prepResult
        // A non-blank prep session token replaces the token saved with the pending COT.
        val pendingWithToken = pending.copy(
            sessionToken = prep?.sessionToken?.takeIf { it.isNotBlank() } ?: pending.sessionToken,
        )
        // cotRetrying is set before the work starts, so a second tap returns early at the check
        // above.
        state = done.copy(cotRetrying = true)

        val host = merchantApp()
        val adapter = tmsLab.cradleAdapter
        // Running on the app scope lets delivery continue even if this view model is cleared. Only
        // the result handling is tied to viewModelScope.
        val job = host.appScope.async(Dispatchers.IO) {
            // Confirms the COT through the cradle adapter and, on success, marks the sale's
            // ledger row confirmed.
            retryCheckoutCotJob(adapter, pendingWithToken, targetRef, host)
        }
        viewModelScope.launch {
            applyCotResult(targetRef, job.await(), manualRetry = true)
        }
    }

    internal fun applyCotResult(targetRef: String?, cotRes: Result<Boolean>, manualRetry: Boolean) {
        val done = state as? SaleState.Done ?: return
        // A result is ignored if the screen has since moved on to another transaction or left
        // Done.
        if (done.txn?.reference != targetRef) return
        cotRes.fold(
            onSuccess = {
                val newDetail = if (done.kind == OutcomeKind.SUCCESS) "Payment approved · COT confirmed" else done.detail
                val newTxn = done.txn?.let {
                    // Only the COT_PENDING marker is cleared. Other error codes stay.
                    if (it.errorCode == "COT_PENDING")
                        it.copy(errorCode = null) else it
                }
                val updated = done.copy(
                    detail = newDetail,
                    txn = newTxn,
                    pendingCot = null,
                    cotConfirmed = true,
                    cotRetrying = false,
                )
                state = updated
                if (manualRetry) statusBanner = null
                updated.txn?.let {
                    // A null result makes the status come from the stored transaction's status.
                    reportTelemetryAsync(
                        it, null,
                        updated.telemetryDetail ?: updated.detail,
                        updated.accountTypeLabel, true
                    )
                }
            },
            onFailure = { err ->
                state = done.copy(cotRetrying = false)
                if (manualRetry) {
                    // The message falls back from the cradle user message to the exception message
                    // and then to the class name.
                    val msg = (err as? CradleApiException)?.userMessage ?: err.message ?: err::class.simpleName
                    statusBanner = "COT retry failed: $msg"
                }
            },
        )
    }

    fun restoreAmount() {
        val done = state as? SaleState.Done ?: return
        // The amount is restored only for recoverable outcomes and only while a session is active.
        val allow = done.kind == OutcomeKind.RECOVERABLE &&
            ensureActiveSession() != null
        if (!allow) return
        state = SaleState.EnterAmount(amountMinor = done.amountMinor)
    }

    fun cancel() {
        if (isAppInForeground) touchSession()
        // Both the SDK facade and the engine are told to cancel.
        SoftPos.cancel()
        SoftPosEngine.cancel()
    }


    /*
     * Resets the sale flow, reloads stored operator and terminal data, turns payment events and error
     * codes into operator-facing text, and runs wallet actions that list, approve and release merchant
     * devices. The reset returns the sale to amount entry and, only when a session is active, loads a
     * store snapshot on the IO dispatcher and copies it into view-model state. Each device action
     * reads the licensing base URL and captures walletSessionGeneration before launching. It then sets
     * walletBusy and clears walletError, and applies results only while that generation is unchanged.
     * Wallet failures pass through handleWalletError, which may lock the session. The QR and
     * Request-to-Pay error helpers override only timeout and cancel wording and fall back to the card
     * error text.
     */
    /**
     * Supervisor grant for refund mode; reset discards it together with the refund flag, so a
     * later refund needs a fresh grant.
     */
    /**
     * Cached remote token read directly by approve and release, which silently do nothing while it
     * is null. refreshDevices instead goes through ensureRemoteSessionToken.
     */
    /**
     * Each wallet call copies this before launching and applies busy, error or data updates only
     * while the field still equals that copy. Results that arrive after the value has moved on are
     * dropped.
     */

    /**
     * Clears refund state and the chosen account type, then puts the sale back at amount entry
     * with zero. This happens even when no session is active, because the session check comes
     * after.
     */
    fun reset() {
        refund = false
        refundGrant = null
        selectedAccountType = AccountType.DEFAULT
        state = SaleState.EnterAmount(0L)
        // Without an active operator session there is nothing to refresh for, so the store reload
        // is skipped.
        if (ensureActiveSession() == null) return
        viewModelScope.launch {
            refreshFromStore()
        }
    }

    /**
     * Captures the operator id before the IO load so the result can be matched against whoever is
     * active when it returns. All fields except transactions are applied unconditionally.
     */
    internal suspend fun refreshFromStore() {
        val operatorId = activeCashier?.id
        // Store reads run on the IO dispatcher. The assignments below run back on the launching
        // coroutine's context.
        val snapshot = withContext(Dispatchers.IO) { buildStoreSnapshot(this@SaleViewModel, operatorId) }
        needsAdminSetup = snapshot.needsSetup
        cashiers = snapshot.cashiers
        branding = snapshot.branding
        reconciliationAlertRequired = snapshot.reconciliationAlert
        staleReversals = snapshot.staleReversals
        // Only apply the loaded transactions if the operator did not change during the load.
        if (activeCashier?.id == operatorId) {
            // For example, if the load starts for cashier A and the session switches to B before
            // it returns, A's transactions are not shown under B.
            transactions = snapshot.transactions
        }
        retries = snapshot.attempts
        reportMerchantId = snapshot.merchantId
        terminalLine = snapshot.terminalLine
        terminalActivated = snapshot.terminalActivated
        diagnosticTerminal = snapshot.diagnosticTerminal
        // Keep the session on the refreshed account; lock it when the account is gone or
        // inactive, unless a payment is in flight.
        val current = activeCashier
        if (current != null) {
            val refreshedCurrent = snapshot.cashiers.firstOrNull { it.id == current.id }
            if (refreshedCurrent != null && refreshedCurrent.active) {
                activeCashier = refreshedCurrent
            } else if (!state.isInFlight()) {
                lockSessionInternal("Operator session ended because account was deactivated.", revokeRemote = false, clearVault = false)
            }
        }
    }

    /**
     * The when has no else branch, so every TxnEvent must be listed here, and a new event needs
     * its own message.
     */
    internal fun message(e: TxnEvent): String = when (e) {
        TxnEvent.PresentCard -> SoftPos.cardPromptCopy()
        TxnEvent.PresentCardAgain -> "${SoftPos.cardPromptCopy()}. Hold the card still and try again."
        TxnEvent.Reading -> "Reading card…"
        TxnEvent.RemoveCard -> "Card read. You can remove it"
        TxnEvent.EnterPin -> "Customer enters PIN"
        TxnEvent.Processing -> "Processing…"
    }

    /**
     * Unlisted codes fall to the generic else message. Only DEVICE_NOT_TRUSTED uses
     * lastTicketRefusal.
     */
    internal fun errorText(code: ErrorCode, lastTicketRefusal: String?): String = when (code) {
        ErrorCode.NFC_DISABLED -> "Turn on NFC in settings"
        ErrorCode.NFC_UNAVAILABLE -> "This phone cannot read cards"
        ErrorCode.DEVICE_NOT_TRUSTED -> "This device failed security checks" +
            (lastTicketRefusal?.let { " ($it)" } ?: "")
        ErrorCode.SIGNATURE_NOT_SUPPORTED -> "This card requires a signature. Use another card or payment method"
        ErrorCode.ODA_FAILED -> "Card authentication failed. Use another card"
        ErrorCode.CARD_DECLINED_OFFLINE -> "The card declined this payment before it reached the bank"
        ErrorCode.TRY_ANOTHER_INTERFACE -> "Use a chip terminal or another payment method"
        ErrorCode.AMOUNT_OVER_CONTACTLESS_LIMIT -> "Amount exceeds this card’s contactless limit"
        ErrorCode.TERMINAL_BLOCKED -> "This terminal is blocked. Contact your administrator"
        ErrorCode.UNKNOWN -> "Unable to read this card. Check terminal diagnostics"
        ErrorCode.CARD_NOT_SUPPORTED -> "Card not supported"
        ErrorCode.TIMEOUT -> "No card was presented"
        ErrorCode.CANCELLED -> "Cancelled"
        ErrorCode.PIN_CANCELLED -> "PIN entry cancelled"
        ErrorCode.TERMINAL_NOT_ACTIVATED -> "Activate this terminal first"
        ErrorCode.CVM_NOT_POSSIBLE -> "This card cannot take a PIN here. Try again without PIN, or another card"
        ErrorCode.PIN_REQUIRED -> "A PIN is required for this payment. Tap again and the customer enters their PIN"
        ErrorCode.RISK_REFUSED -> "Payment refused by platform policy. Nothing was charged. Contact support"
        ErrorCode.GATEWAY_REFUSED -> "This terminal is not accepted by the server. Contact support"
        ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING -> "Payment not completed. It will be reversed automatically"
        ErrorCode.GATEWAY_UNAVAILABLE -> "Could not reach the gateway. Check network connectivity before retrying."
        ErrorCode.OPERATION_UNAVAILABLE -> "This operation is unavailable on the configured processor."
        ErrorCode.BUSY -> "Another payment session is active. Wait for its result."
        ErrorCode.ENCRYPTION_UNAVAILABLE -> "Payment encryption is unavailable. Contact terminal support."
        else -> "The terminal could not complete the payment. Check diagnostics or use another payment method."
    }

    /**
     * QR payments reword only timeout and cancel; every other code gets the card wording from
     * errorText.
     */
    internal fun qrErrorText(code: ErrorCode, lastTicketRefusal: String?): String = when (code) {
        ErrorCode.TIMEOUT -> "QR code expired before payment"
        ErrorCode.CANCELLED -> "QR payment cancelled"
        else -> errorText(code, lastTicketRefusal)
    }

    /**
     * Same delegation as the QR helper, with Request-to-Pay wording for timeout and cancel.
     */
    internal fun rtpErrorText(code: ErrorCode, lastTicketRefusal: String?): String = when (code) {
        ErrorCode.TIMEOUT -> "Request-to-Pay expired before customer approval"
        ErrorCode.CANCELLED -> "Request-to-Pay cancelled"
        else -> errorText(code, lastTicketRefusal)
    }

    fun openWalletScreen() = openAccounts(AccountsSectionTab.OVERVIEW)
    fun openDevicesScreen() = navigateTo(MerchantDestination.TERMINALS_HARDWARE)
    /**
     * The Boolean from navigateBack is discarded, so closing does nothing visible when there is no
     * history to go back to.
     */
    fun closeDevicesScreen() {
        navigateBack()
    }

    /**
     * Sets walletBusy before the coroutine starts and clears it in the finally block. This
     * includes the early sign-in return and any exception, but only for the same generation.
     */
    fun refreshDevices() {
        val licenseConfig = merchantLicenseConfig()
        val baseUrl = licenseConfig?.licensingBaseUrl.orEmpty()
        // Results are applied only while the wallet session generation is unchanged.
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            try {
                val token = ensureRemoteSessionToken()
                // A blank base URL and a missing token both produce the same sign-in message, and
                // no network call is made.
                if (baseUrl.isBlank() || token.isNullOrBlank()) {
                    if (gen == walletSessionGeneration) {
                        walletError = "Sign in with merchant email to refresh registered terminals."
                    }
                    return@launch
                }
                when (val res = withContext(Dispatchers.IO) { MerchantWalletClient.fetchDevices(baseUrl, token) }) {
                    is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                        // Marks the roster as loaded so filterScopedHierarchy, called with true,
                        // scopes the hierarchy to these devices. An existing hierarchy is
                        // re-filtered only when one is present.
                        merchantDevicesLoaded = true
                        merchantDevices = res.data
                        // Re-scope the hierarchy to the fresh device roster.
                        walletHierarchy?.let { h -> walletHierarchy = filterScopedHierarchy(h, res.data, true) }
                    }
                    is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
                }
            } finally {
                // The generation check keeps a stale call from clearing the busy flag of a newer
                // wallet session.
                if (gen == walletSessionGeneration) walletBusy = false
            }
        }
    }

    /**
     * The role check runs before any state change, so a refused caller only gets walletError set.
     * A missing token or blank base URL returns before walletBusy is set, leaving the busy flag
     * untouched.
     */
    fun approveMerchantDevice(fingerprint: String) {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            walletError = "Only the Business Owner can approve terminals."
            return
        }
        val licenseConfig = merchantLicenseConfig()
        val baseUrl = licenseConfig?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            // The helper receives the captured generation, base URL, token and fingerprint, so it
            // works with the values taken before launch.
            approveMerchantDeviceAndRefresh(
                myWalletGenAtLaunch = gen,
                startBaseUrl = baseUrl,
                startToken = token,
                fpOverride = fingerprint,
            )
        }
    }

    /**
     * Same guard order as approval: role first, then token and base URL. Only when all pass is
     * walletBusy set and the release request launched with the captured generation.
     */
    fun releaseMerchantDevice(fingerprint: String) {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            walletError = "Only the Business Owner can release terminals."
            return
        }
        val licenseConfig = merchantLicenseConfig()
        val baseUrl = licenseConfig?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            releaseMerchantDeviceFlow(gen, baseUrl, token, fingerprint)
        }
    }

    fun closeWalletScreen() {
        showWalletScreen = false
        // Returns to home without pushing history, and only when the accounts destination is
        // showing. Otherwise only the wallet flag is cleared.
        if (currentDestination == MerchantDestination.ACCOUNTS) navigateTo(MerchantDestination.HOME, false)
    }

    /**
     * Clears both the success banner and the error so neither is shown again after dismissal.
     */
    fun clearWalletMessages() {
        walletBanner = null
        walletError = null
    }

    /**
     * Routes a wallet-call error: auth dead-ends lock the session and clear the vault;
     * other errors set the wallet error and, when [alsoStatusBanner] is true, the status
     * banner as well.
     */
    internal fun handleWalletError(err: WalletApiResult.Error, alsoStatusBanner: Boolean = false) {
        // On an auth dead end the session is locked with revokeRemote false and clearVault true,
        // so local secrets are cleared without asking for remote revocation.
        MerchantWalletClient.routeWalletError(err,
            onUnauthorized = { msg -> lockSessionInternal(msg, revokeRemote = false, clearVault = true) },
            onError = { msg ->
                walletError = msg
                if (alsoStatusBanner) statusBanner = msg
            },
        )
    }

    /*
     * Refreshes wallet and terminal state in a coroutine, syncing with the licensing service when a
     * base URL and session token exist and otherwise refreshing local records only. A generation value
     * captured before launch guards every result: busy flags, errors and banners are applied only
     * while it is unchanged.
     */


    fun refreshWallet() {
        // A missing config yields a blank URL, which routes the run to the local branch.
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            try {
                refreshFromStore()
                val token = ensureRemoteSessionToken()
                if (baseUrl.isNotBlank() && !token.isNullOrBlank()) {
                    refreshWalletInternal(baseUrl, token, gen)
                    // Terminal bootstrap runs only for managed activation whose key exchange is
                    // not yet ready.
                    if (managedActivated && keyExchangeState != KeyExchangeState.READY) {
                        bootstrapManagedTerminal(token)
                    }
                    if (gen == walletSessionGeneration && walletError == null) {
                        statusBanner = "Account & terminal synced."
                    }
                } else {
                    refreshLicenseStatus()
                    // Operator-mode sessions get no error or banner here.
                    if (gen == walletSessionGeneration && !isOperatorModeSession) {
                        walletError =
                            "Local operator PIN session active. Sign in with merchant email & " +
                            "password to sync live cloud balances."
                        statusBanner = "Local records refreshed."
                    }
                }
            } finally {
                // This runs even when a step throws, but skips clearing busy once the generation
                // has changed.
                if (gen == walletSessionGeneration) {
                    walletBusy = false
                }
            }
        }
    }


    /*
     * Holds Compose-observable wallet, device, dispute, hierarchy and history state for a remote
     * merchant session, and refreshes it from the licensing base URL. refreshWalletInternal runs
     * permission-gated fetches one after another on the IO dispatcher. Each fetch writes its result
     * only while the generation captured at launch still equals walletSessionGeneration, so replies
     * that belong to another session are dropped. Public actions check the role, session token and
     * URL, capture the generation, set the busy and error fields, and then launch work in
     * viewModelScope. handleWalletError turns failures into user-facing text and locks the session
     * when the token has expired.
     */
    /**
     * Every async job captures this value before it starts and compares it again before writing
     * state. A mismatch means the reply belongs to a different session and is discarded.
     */
    /**
     * Stays false until the first successful wallet fetch, which records ledger ids without
     * raising any transfer feedback.
     */
    /**
     * Ledger entry ids already observed. Only ids that are not yet in this set can trigger
     * incoming-transfer feedback.
     */
    /**
     * Tells a device list that was never fetched apart from one that was fetched and came back
     * empty. filterScopedHierarchy treats these two cases differently.
     */













    internal suspend fun refreshWalletInternal(
        baseUrl: String,
        token: String,
        gen: Long,
    ) {
        // Returns before any network call if the session changed between launch and start.
        if (gen != walletSessionGeneration) return
        val canWallet = hasPermission("VIEW_WALLET_BALANCE")
        val canHistory =
            hasPermission("VIEW_OWN_HISTORY") ||
                hasPermission("VIEW_ALL_HISTORY_EOD")
        val canDevices = AccessPolicy.canManageDevices(remoteSessionRole)
        // Banks are fetched only while the list is empty. Errors are ignored, so the next refresh
        // tries again.
        if (canWallet && walletBanks.isEmpty()) {
            when (val result = withContext(Dispatchers.IO) { loadSupportedBanks(baseUrl) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) walletBanks = result.data
                is WalletApiResult.Error -> { }
            }
        }
        // Devices are fetched before the hierarchy so that filterScopedHierarchy in the same pass
        // can use them.
        if (canDevices || canWallet) {
            when (val result = withContext(Dispatchers.IO) { loadDevices(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                    merchantDevicesLoaded = true
                    merchantDevices = result.data
                }
                is WalletApiResult.Error -> { }
            }
        }
        if (canWallet) {
            when (val result = withContext(Dispatchers.IO) { loadWallet(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                    walletSnapshot = result.data
                    // On the first wallet snapshot, all existing entries are marked as seen.
                    // Without this, the whole past ledger would be announced as new transfers.
                    if (!walletLedgerSeeded) {
                        result.data.ledger.forEach { seenTransferLedgerIds.add(it.entryId) }
                        walletLedgerSeeded = true
                    } else {
                        result.data.ledger.forEach { entry ->
                            if (seenTransferLedgerIds.add(entry.entryId)) {
                                // A credit needs a positive amount and a type that contains CREDIT
                                // or TRANSFER, ignoring case. For example, 5000 with
                                // "wallet_transfer" qualifies, while -5000 with "TRANSFER" does
                                // not.
                                val isCredit =
                                    entry.amountMinor > 0L &&
                                        (
                                            entry.entryType.contains("CREDIT", ignoreCase = true) ||
                                                entry.entryType.contains("TRANSFER", ignoreCase = true)
                                            )
                                if (isCredit) {
                                    MerchantFeedback.incomingTransfer(
                                        getApplication(),
                                        entry.amountMinor,
                                        MerchantFeedback.extractTransferSender(entry.description),
                                    )
                                }
                            }
                        }
                    }
                    // Pending withdraw state is checked against the returned payouts before it is
                    // synced to the UI.
                    pendingWithdrawCoordinator.reconcileWithPayouts(result.data.payouts)
                    syncPendingWithdrawState()
                }
                is WalletApiResult.Error -> {
                    // A stale error returns from the whole refresh, which skips the later fetches
                    // and the bootstrap refresh.
                    if (gen != walletSessionGeneration) return
                    handleWalletError(result)
                    // A 401 ends the refresh, because the later calls would use the same token.
                    // Other error codes go on to disputes and the fetches after it.
                    if (result.code == 401) return
                }
            }
            when (val result = withContext(Dispatchers.IO) { loadDisputes(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) walletDisputes = result.data
                is WalletApiResult.Error -> if (gen == walletSessionGeneration && walletError == null) {
                    handleWalletError(result)
                }
            }
            when (
                val result = withContext(Dispatchers.IO) {
                    // The key fingerprint comes from the TMS lab identity and may be null when no
                    // identity exists.
                    loadWalletHierarchy(
                        baseUrl,
                        token,
                        tmsLab.identity?.keyFingerprintSha256,
                    )
                }
            ) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                    val raw = result.data
                    // Sub-accounts are filtered against the device list held at this moment. That
                    // list may come from this pass or an earlier one.
                    walletHierarchy = filterScopedHierarchy(
                        hierarchy = raw,
                        devices = merchantDevices,
                        devicesLoaded = merchantDevicesLoaded,
                    )
                    pinConfigured = raw.pinConfigured
                    // The PIN flag is also written to preferences, so it persists beyond this view
                    // model.
                    preferences.transactionPinConfigured = raw.pinConfigured
                }
                is WalletApiResult.Error -> if (gen == walletSessionGeneration && walletError == null) {
                    handleWalletError(result)
                }
            }
            when (val result = withContext(Dispatchers.IO) { loadReconciliation(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) subAccountReconciliation = result.data
                is WalletApiResult.Error -> { }
            }
        }
        if (canHistory) {
            when (val result = withContext(Dispatchers.IO) { loadCloudTransactions(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) cloudTransactions = result.data
                is WalletApiResult.Error -> { }
            }
        }
        // Runs only when no early return happened above. It receives the same generation for its
        // own staleness checks.
        refreshBootstrapInternal(baseUrl, token, gen)
    }

    fun refreshCloudHistory(days: Int? = null) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        // With no session token or a blank base URL, the call does nothing and shows no error.
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        viewModelScope.launch { refreshCloudHistoryTransactions(gen, baseUrl, token, days) }
    }

    fun verifyWalletBank(bankCode: String, accountNumber: String) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        // The busy flag and the cleared messages are set on the calling thread before the
        // coroutine starts.
        walletBusy = true
        walletError = null
        walletBanner = null
        verifyWalletBank(baseUrl, token, bankCode, accountNumber)
    }

    fun saveWalletBank(bankCode: String, accountNumber: String, cycle: String, password: String) {
        // The role check comes first, so a non-owner sees the message even when there is no
        // session.
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            walletError = "Only the Business Owner can update the settlement bank account."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch { runSaveWalletBank(gen, cycle, baseUrl, token, bankCode, accountNumber, password) }
    }

    /*
     * Starts wallet, KYC, dispute, gateway-verification and shift Z-report requests against the
     * licensing backend. Each public method checks the caller's role where required, reads the base
     * URL from the license config and the remote session token, sets busy and error UI state, and then
     * launches work in viewModelScope. Wallet requests capture walletSessionGeneration before
     * launching and hand it, with the URL and token, to a run helper. The verification and Z-report
     * calls instead run their fetch on Dispatchers.IO and map the WalletApiResult into UI state
     * themselves. A missing token or blank base URL ends any call silently, before a busy flag is set.
     */

    /**
     * Null until a session is set; every request method returns early without an error message
     * while it is null.
     */

    /**
     * Built over the same preferences instance that the view model reads lastMerchantEmail from.
     */

    fun withdrawFromWallet(amountMinor: Long, narration: String, idempotencyKey: String, password: String?) {
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            walletError = "Only the Business Owner can withdraw settlement funds."
            return
        }
        // A missing license config becomes an empty string, which the blank check two lines down
        // rejects; the token check runs first, so a null token returns before the URL is examined.
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        // Read before launch, so the coroutine carries the generation in effect when the request
        // began rather than a value read later.
        val gen = walletSessionGeneration
        // The pending withdraw is recorded under the last merchant email and idempotency key
        // before the network call starts, and syncPendingWithdrawState follows at once so the
        // state it reads already includes this withdraw.
        pendingWithdrawCoordinator.beginWithdraw(preferences.lastMerchantEmail, amountMinor, idempotencyKey)
        syncPendingWithdrawState()
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            withdrawFromWalletTask(gen, baseUrl, token, amountMinor, narration, idempotencyKey, password)
        }
    }


    fun submitWalletKycTier1(fullName: String, bvn: String?, nin: String?) {
        // KYC submission is gated by canManageDevices, not the canManageMoney check used for
        // withdrawals; a refused role gets an error message and nothing is launched.
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            walletError = "Only the Business Owner can submit KYC verification."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            submitWalletKycTier1(gen, baseUrl, token, fullName, bvn, nin)
        }
    }


    fun uploadWalletKycDocument(docType: String, fileName: String, contentBase64: String) {
        if (!AccessPolicy.canManageDevices(remoteSessionRole)) {
            walletError = "Only the Business Owner can upload KYB documents."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        walletBusy = true
        walletError = null
        uploadWalletKycDocument(baseUrl, token, docType, fileName, contentBase64)
    }


    /**
     * Requery needs only a token and base URL; unlike the withdraw and KYC calls it applies no
     * role check.
     */
    fun requeryWalletTransaction(reference: String?, rrn: String?) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            requeryWalletTransactionFlow(gen, baseUrl, token, reference, rrn)
        }
    }


    fun openWalletDispute(
        reference: String,
        rrn: String?,
        amountMinor: Long,
        rail: String,
        reasonCode: String,
        description: String
    ) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        viewModelScope.launch {
            // Here the reference is passed right after the generation, ahead of baseUrl and token,
            // an argument order that differs from the other run helpers.
            runWalletDispute(
                gen, reference, baseUrl, token, rrn, amountMinor, rail, reasonCode, description
            )
        }
    }

    fun clearVerifyProof() {
        verifyProofResult = null
    }

    /** Asks the gateway to verify a transaction, or to reverse it when [requestReversal] is set. */
    fun verifyOrReverseTxn(reference: String?, rrn: String?, requestReversal: Boolean) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        verifyProofBusy = true
        walletError = null
        // The fingerprint is null when tmsLab has no identity and is passed on as null rather than
        // stopping the request.
        val fp = tmsLab.identity?.keyFingerprintSha256
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        MerchantOperationsClient.verifyOrReverseTransaction(baseUrl, token, reference, rrn, requestReversal, fp)
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        verifyProofResult = res.data
                        statusBanner = "Gateway verified: ${res.data.authoritativeStatus}"
                    }
                    is WalletApiResult.Error -> handleWalletError(res, alsoStatusBanner = true)
                }
            } finally {
                // Clears the busy flag after success, an error result, or an exception or
                // cancellation thrown from the fetch.
                verifyProofBusy = false
            }
        }
    }
fun closeShiftZReportRemote(
        cashierName: String,
        terminalId: String,
        startedAtMs: Long,
        closedAtMs: Long,
        approvedCount: Int,
        declinedCount: Int,
        cardVolumeMinor: Long,
        transferVolumeMinor: Long,
        estimatedFeesMinor: Long,
        netExpectedMinor: Long,
        declaredCashDropMinor: Long,
        handoverNote: String,
    ) {
        // No busy flag, error state or session generation is set for the Z-report sync.
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        viewModelScope.launch {
            when (
                val res = withContext(Dispatchers.IO) {
                    closeShiftZReport(
                        baseUrl = baseUrl,
                        token = token,
                        cashierName = cashierName,
                        terminalId = terminalId,
                        startedAtMs = startedAtMs,
                        closedAtMs = closedAtMs,
                        approvedCount = approvedCount,
                        declinedCount = declinedCount,
                        cardVolumeMinor = cardVolumeMinor,
                        transferVolumeMinor = transferVolumeMinor,
                        estimatedFeesMinor = estimatedFeesMinor,
                        netExpectedMinor = netExpectedMinor,
                        declaredCashDropMinor = declaredCashDropMinor,
                        handoverNote = handoverNote,
                    )
                }
            ) {
                is WalletApiResult.Ok -> {
                    // For example, with closed shifts [A for shift 1, B for shift 2] and a new
                    // report for shift 2, the list becomes [new, A]; a report for a shift not yet
                    // listed is simply added at the front.
                    val newReport = res.data
                    // Put the synced report first, replacing any older entry for the same shift
                    closedShiftsRemote = listOf(newReport) + closedShiftsRemote.filter { it.shiftId != newReport.shiftId }
                    statusBanner = "Shift Z-Report synced & Owner notified."
                }
                is WalletApiResult.Error -> { /* Errors leave the list unchanged */ }
            }
        }
    }


    /*
     * Saves the merchant profile, loads the staff team and invites staff against a licensing server,
     * using the base URL from merchantLicenseConfig and remoteSessionToken. Each remote call runs its
     * request on the IO dispatcher inside viewModelScope. It raises staffBusy for the call's duration
     * and lowers it in a finally block, then writes the result into state or into staffBanner. Profile
     * saves fall back to local preferences when there is no server or token, while the staff calls
     * need the token set first.
     */

    /**
     * Only code inside the module can set this. While it is null, loadStaffTeam and
     * inviteStaffMember return without doing anything, and saveMerchantProfile takes its
     * local-only path.
     */

    fun saveMerchantProfile(
        fullName: String,
        businessName: String?,
        phone: String,
        avatarBase64: String?,
        onDone: () -> Unit,
    ) {
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        // This is cleared before either path so that an error message from an earlier call does
        // not stay on screen after this save.
        staffBanner = null
        // Without a licensing server or session, the profile is only stored locally.
        if (base.isBlank() || token.isNullOrBlank()) {
            preferences.merchantAvatarBase64 = avatarBase64
            preferences.merchantPhoneCached = phone
            // Preferences get the values exactly as passed, but in memory a blank value becomes
            // null; for example, phone "" leaves merchantPhoneCached null.
            merchantAvatarBase64 = avatarBase64?.takeIf { it.isNotBlank() }
            merchantPhoneCached = phone.takeIf { it.isNotBlank() }
            onDone()
            return
        }
        staffBusy = true
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        requestMerchantProfileUpdate(
                            base, token,
                            fullName = fullName,
                            businessName = businessName,
                            phone = phone,
                            avatarBase64 = avatarBase64,
                        )
                    }
                ) {
                    is WalletApiResult.Error -> staffBanner = res.message
                    is WalletApiResult.Ok -> {
                        // On success the server's returned profile, not the caller's arguments,
                        // becomes the stored avatar and phone, so whatever the server sends back
                        // is what gets cached.
                        val profile = res.data
                        preferences.merchantAvatarBase64 = profile.avatarBase64
                        preferences.merchantPhoneCached = profile.phone
                        merchantAvatarBase64 = profile.avatarBase64
                        merchantPhoneCached = profile.phone
                        withContext(Dispatchers.IO) {
                            runSaveMerchantProfileUpdate(profile)
                        }
                        // This runs only after the side-effect hook has finished on the IO
                        // dispatcher. onDone is reached only here on the remote path, and an Error
                        // result sets staffBanner without calling it.
                        refreshFromStore()
                        statusBanner = "Profile updated cleanly."
                        onDone()
                    }
                }
            } finally {
                // Because this is in a finally block, the busy flag drops even if the request
                // throws or the coroutine is cancelled.
                staffBusy = false
            }
        }
    }

    fun loadStaffTeam() {
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        // Unlike saveMerchantProfile, a missing token or base URL makes this a silent no-op.
        // staffBusy is never raised, staffBanner is left as it was, and staffTeam is unchanged.
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        staffBusy = true
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        loadStaffTeamRes(base, token)
                    }
                ) {
                    is WalletApiResult.Ok -> staffTeam = res.data
                    is WalletApiResult.Error -> staffBanner = res.message
                }
            } finally {
                staffBusy = false
            }
        }
    }

    fun inviteStaffMember(
        fullName: String,
        email: String,
        phone: String,
        role: String,
        initialPassword: String?,
        customPermissions: Set<String>? = null,
        allowedDeviceFingerprints: Set<String> = emptySet(),
        enableOperatorLogin: Boolean = true,
        operatorPin: String? = null,
        onCreated: () -> Unit = {},
    ) {
        val config = merchantLicenseConfig()
        val base = config?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        staffBusy = true
        staffBanner = null
        // All three one-time invite values are cleared before the request, so a failed invite
        // never shows credentials left over from the previous invite.
        staffInviteTempPassword = null
        staffInviteOperatorCode = null
        staffInviteTempOperatorPin = null
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        inviteStaffRes(
                            base, token,
                            fullName = fullName,
                            email = email,
                            phone = phone,
                            role = role,
                            initialPassword = initialPassword,
                            customPermissions = customPermissions,
                            allowedDeviceFingerprints = allowedDeviceFingerprints,
                            enableOperatorLogin = enableOperatorLogin,
                            operatorPin = operatorPin,
                        )
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        val outcome = res.data
                        // The new member is added to the in-memory team instead of reloading it
                        // through loadStaffTeam.
                        staffTeam = staffTeam + outcome.member
                        staffInviteTempPassword = outcome.temporaryPassword
                        staffInviteOperatorCode = outcome.operatorLoginCode
                        staffInviteTempOperatorPin = outcome.temporaryOperatorPin
                        // The banner shows the role's name property as written, next to the
                        // member's full name.
                        staffBanner = "${outcome.member.fullName} added (${outcome.member.role.name})."
                        onCreated()
                    }
                    is WalletApiResult.Error -> staffBanner = res.message
                }
            } finally {
                staffBusy = false
            }
        }
    }

    /*
     * Sale-screen view model that sends staff access changes to a licensing server, keeps consent
     * status in step with it, records the customer display status and auto-prints approved receipts.
     * Staff and consent work first reads the licensing base URL and a token and returns quietly when
     * either is missing. Network calls run on the IO dispatcher inside viewModelScope, and their
     * results are written back through state setters after withContext returns. Auto-printing depends
     * on the caller passing every observed sale state to onSaleStateObserved.
     */

    /**
     * While this is null, updateStaffAccess returns at once, so no staff change is sent.
     */

    /**
     * Kept only in memory, so a new instance of this view model starts with no reference and can
     * print again.
     */
    private var lastAutoPrintedReference: String? = null

    fun updateStaffAccess(
        memberId: String,
        role: String? = null,
        status: String? = null,
        customPermissions: Set<String>? = null,
        allowedDeviceFingerprints: Set<String>? = null,
        operatorLoginEnabled: Boolean? = null,
        newOperatorPin: String? = null,
        regenerateOperatorCode: Boolean = false,
        onUpdated: () -> Unit = {},
    ) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        // Both guards run before setStaffBusy, so a missing token or URL leaves the busy flag and
        // banner untouched and never calls onUpdated.
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        staffBusy = true
        staffBanner = null
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        staffUpdateRequest(
                            baseUrl = baseUrl,
                            token = token,
                            memberId = memberId,
                            role = role,
                            status = status,
                            customPermissions = customPermissions,
                            allowedDeviceFingerprints = allowedDeviceFingerprints,
                            operatorLoginEnabled = operatorLoginEnabled,
                            newOperatorPin = newOperatorPin,
                            regenerateOperatorCode = regenerateOperatorCode,
                        )
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        val updated = res.data
                        // Replaces only the member whose id matches with the server's copy and
                        // keeps list order; if no id matches, the list keeps the same members.
                        staffTeam = staffTeam.map { member ->
                            if (member.id == memberId) updated else member
                        }
                        staffBanner =
                            "${updated.fullName} access updated (${updated.role.name} · ${updated.status})."
                        // Runs only on success; an error result shows its message in the banner
                        // and skips the callback.
                        onUpdated()
                    }
                    is WalletApiResult.Error -> staffBanner = res.message
                }
            } finally {
                // In finally so the busy flag clears after an error result, an exception or
                // cancellation of the coroutine.
                staffBusy = false
            }
        }
    }

    fun toggleStaffStatus(memberId: String, nextStatus: String) {
        // Passes only the status, so every other access field keeps its default argument.
        updateStaffAccess(memberId = memberId, status = nextStatus)
    }

    /**
     * Compares the cached NDPA consent with the required version, pushes a consent
     * still pending sync, then reads the consent status from the server.
     */
    fun syncNdpaConsentAsync(email: String, token: String) {
        val requiredVersion = "2026-12-v1"
        val localVersion = MerchantSessionVault.loadNdpaConsent(getApplication(), email)
        // Set before any network work, so a null or different cached version shows consent as
        // required right away and stays that way if the guard below returns.
        ndpaConsentRequired = localVersion != requiredVersion
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank() || token.isBlank()) return
        val fp = tmsLab.identity?.keyFingerprintSha256
        viewModelScope.launch {
            // A successful push saves the server's version, clears the pending flag and skips the
            // status fetch.
            if (MerchantSessionVault.isNdpaConsentPendingSync(getApplication(), email)) {
                when (
                    val syncRes = withContext(Dispatchers.IO) {
                        ndpaSyncRes(baseUrl, token, localVersion, requiredVersion, fp)
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        val data = syncRes.data
                        MerchantSessionVault.saveNdpaConsent(getApplication(), email, data.policyVersion)
                        MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), email, false)
                        ndpaConsentRequired = false
                        return@launch
                    }
                    is WalletApiResult.Error -> {
                        // Any other error code falls through to the status fetch below with the
                        // pending flag still set.
                        if (syncRes.code == 404 || syncRes.code == 0) {
                            // On 404 or code 0 the consent state is left as it is.
                            return@launch
                        }
                    }
                }
            }
            when (
                val res = withContext(Dispatchers.IO) {
                    ndpaConsentRes(baseUrl, token)
                }
            ) {
                is WalletApiResult.Ok -> {
                    val data = res.data
                    // A blank required version from the server falls back to the local constant.
                    val policyVersion = data.requiredPolicyVersion.ifBlank { requiredVersion }
                    ndpaConsentPolicyVersion = policyVersion
                    if (data.accepted && data.policyVersion == policyVersion) {
                        MerchantSessionVault.saveNdpaConsent(
                            getApplication(),
                            email,
                            policyVersion,
                        )
                        MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), email, false)
                        ndpaConsentRequired = false
                    } else if (localVersion != policyVersion) {
                        ndpaConsentRequired = true
                    }
                }
                is WalletApiResult.Error -> {
                    if (res.code == 404 || res.code == 0) {
                        if (localVersion == requiredVersion) {
                            ndpaConsentRequired = false
                        }
                    }
                }
            }
        }
    }

    /** Records whether a secondary customer display is connected and its name. */
    fun updateSecondaryDisplayStatus(connected: Boolean, displayName: String?) {
        secondaryDisplayConnected = connected
        secondaryDisplayName = displayName
    }

    /** Stores the auto-print setting and applies it to the current state. */
    fun updateAutoPrintOnApproval(enabled: Boolean) {
        // Saved first, then mirrored into the field that onSaleStateObserved checks.
        preferences.autoPrintOnApproval = enabled
        autoPrintOnApproval = enabled
    }

    /**
     * Prints the receipt of an approved sale when auto-print is enabled and a printer
     * is set. Dedupes by transaction reference so a repeated Done state does not print twice.
     */
    internal fun onSaleStateObserved(observed: SaleState) {
        if (observed !is SaleState.Done) return
        if (observed.kind != OutcomeKind.SUCCESS || observed.reprint) return
        val txn = observed.txn ?: return
        if (!autoPrintOnApproval) return
        val printerId = preferences.printer ?: return
        if (printerId.isBlank()) return
        // Only the latest reference is compared, so states for A, then B, then A again print A
        // twice.
        if (lastAutoPrintedReference == txn.reference) return
        // Recorded before the print is launched, so a failed print is not retried when the same
        // Done state is observed again.
        lastAutoPrintedReference = txn.reference
        // Branding, paper width and context are read before the IO coroutine starts, so the print
        // uses the values in effect when the sale was observed.
        val receiptBranding = branding
        val paperMm = preferences.paperWidthMm
        val ctx = getApplication<Application>()
        viewModelScope.launch(Dispatchers.IO) {
            printReceipt(
                vm = this@SaleViewModel,
                transaction = txn,
                branding = receiptBranding,
                printerId = printerId,
                appCtx = ctx,
                paperWidthMm = paperMm,
            )
        }
    }

    /*
     * Records NDPA privacy consent, opens the privacy policy page and exports the end-of-day
     * settlement statement for the merchant UI. Consent and export both read the licensing base URL
     * from the license config and the remote session token, and go to the network only when both are
     * non-blank. Network calls run on the IO dispatcher, and their WalletApiResult is turned into
     * vault writes and status banners. A busy flag is raised before each coroutine starts and cleared
     * in finally. preferences and tmsLab must be assigned before acceptNdpaConsent runs.
     */

    private data class Cart(
        val actor: String,
        val amount: Long,
        val refund: Boolean,
        val rail: PaymentRailChoice,
        val pin: Boolean,
        val tab: MerchantTab,
    )

    /**
     * A null or blank token makes consent fall back to local storage and makes export refuse to
     * run.
     */
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */

    fun acceptNdpaConsent() {
        val cfg = merchantLicenseConfig()
        val baseUrl = cfg?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        // Falls back in order: the last merchant email if not blank, then the active cashier's
        // name, then an empty string.
        val account = preferences.lastMerchantEmail?.takeIf { it.isNotBlank() }
            ?: activeCashier?.name
            ?: ""
        val version = ndpaConsentPolicyVersion.orEmpty().ifBlank { "2026-12-v1" }
        val binding = tmsLab.identity?.keyFingerprintSha256
        // Clears any earlier error first, so a stale message does not outlive a retry on either
        // path.
        ndpaConsentError = null
        // Offline path: consent is stored under the requested version and flagged for later sync,
        // with no busy state.
        if (baseUrl.isBlank() || token.isNullOrBlank()) {
            MerchantSessionVault.saveNdpaConsent(getApplication(), account, version)
            MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), account, true)
            ndpaConsentRequired = false
            return
        }
        // Set before the launch; the finally block clears it even if the request throws or the
        // scope is cancelled.
        ndpaConsentBusy = true
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    MerchantOperationsClient.acceptNdpaConsent(baseUrl, token, version, binding)
                }
                when (result) {
                    is WalletApiResult.Ok -> {
                        val status = result.data
                        // Stores the policy version the server returned, not the one that was
                        // requested.
                        MerchantSessionVault.saveNdpaConsent(
                            getApplication(),
                            account,
                            status.policyVersion,
                        )
                        MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), account, false)
                        ndpaConsentRequired = false
                        statusBanner = "Northwind SoftPOS privacy & NDPA disclosures recorded."
                    }
                    is WalletApiResult.Error -> {
                        // Endpoint missing or unreachable: keep consent locally and sync it later.
                        if (result.code == 404 || result.code == 0) {
                            MerchantSessionVault.saveNdpaConsent(getApplication(), account, version)
                            MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), account, true)
                            ndpaConsentRequired = false
                            statusBanner = "Privacy consent saved on device (will sync automatically)."
                        } else {
                            // Any other error leaves consent required and shows the server
                            // message.
                            ndpaConsentError = result.message
                        }
                    }
                }
            } finally {
                ndpaConsentBusy = false
            }
        }
    }

    fun openPrivacyPolicyExternal(context: Context) {
        val base = merchantLicenseConfig()?.licensingBaseUrl?.trim()?.trimEnd('/')
            ?.takeIf { it.isNotBlank() }
            ?: "https://softpos.example"
        // A failed launch, such as no app able to view the URL, is swallowed silently.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("$base/privacy.html#deletion")).apply {
                    // Needed when the context is not an Activity, which cannot start activities
                    // without a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
        }
    }

    fun exportEodStatement(context: Context, format: String) {
        val cfg = merchantLicenseConfig()
        val baseUrl = cfg?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        if (baseUrl.isBlank() || token.isNullOrBlank()) {
            statusBanner = "Sign in while online to export your EOD settlement statement."
            return
        }
        // Ignores repeat taps while an export is running, so two requests never overlap.
        if (statementExportBusy) return
        statementExportBusy = true
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    exportEodStatementRes(baseUrl, token, format)
                }
                when (result) {
                    is WalletApiResult.Error -> statusBanner = result.message
                    is WalletApiResult.Ok -> {
                        val (fileName, bytes) = result.data
                        // The share intent is built off the main thread.
                        val intent = withContext(Dispatchers.IO) {
                            exportEodStatementShared(context, fileName, bytes)
                        }
                        // A failed share launch is ignored, and the ready banner still appears.
                        runCatching { context.startActivity(intent) }
                        statusBanner = "Statement ready: $fileName"
                    }
                }
            } finally {
                statementExportBusy = false
            }
        }
    }

    /*
     * Holds the sale screen's view model, whose companion gathers pure helpers that work only on their
     * arguments. These helpers update a wallet snapshot after a tier-1 KYC result, check a transaction
     * PIN, pick the visible wallet accounts and a default transfer pair, and resolve drawer
     * destinations by role. activeWalletAccounts is the shared rule: filterScopedHierarchy and
     * defaultTransferAccountIds both build on its list, which always starts with the main account. The
     * private classes carry the result of recording a sale and of a cradle card sale.
     */
    /**
     * The helpers below keep no state, so they can be called without an instance.
     */
    companion object {
        /** Time a permission prompt may take before quick unlock is required. */
        private val PERMISSION_PROMPT_TIMEOUT_MS = 2 * 60 * 1000L

        /** Idle and background lock timeouts; longer in debug builds. */
        private val SESSION_IDLE_TIMEOUT_MS: Long = if (BuildConfig.DEBUG) 30L * 60_000L else 5L * 60_000L
        private val BACKGROUND_LOCK_TIMEOUT_MS: Long = if (BuildConfig.DEBUG) 15L * 60_000L else 3L * 60_000L

        /** Month and day in front of the six-digit trace number. */
        private val TRACE_DATE = DateTimeFormatter.ofPattern("MMdd")

        fun applyTier1Outcome(
            current: MerchantWalletSnapshot?,
            outcome: Tier1KycOutcome,
        ): MerchantWalletSnapshot? {
            // A null snapshot gives null, and the outcome is dropped.
            if (current == null) return null
            val approved =
                outcome.submissionStatus.equals("APPROVED", ignoreCase = true) ||
                    outcome.submissionStatus.equals("APPROVED_AUTO", ignoreCase = true)
            // Only an approved outcome on a TIER_0 wallet takes effectiveTier exactly as given;
            // any other case keeps the current tier when effectiveTier is blank, e.g. TIER_1 with
            // a pending outcome and blank tier stays TIER_1.
            val newTier =
                if (approved && current.kycTier.equals("TIER_0", ignoreCase = true)) {
                    outcome.effectiveTier
                } else {
                    outcome.effectiveTier.ifBlank { current.kycTier }
                }
            // A limit that is null, zero or negative keeps the current value, so an outcome with
            // singleLimitMinor 0 leaves the existing single limit in place.
            return current.copy(
                kycTier = newTier,
                kybStatus = outcome.submissionStatus.ifBlank { current.kybStatus },
                singleLimitMinor = outcome.singleLimitMinor?.takeIf { it > 0L } ?: current.singleLimitMinor,
                dailyLimitMinor = outcome.dailyLimitMinor?.takeIf { it > 0L } ?: current.dailyLimitMinor,
            )
        }

        /** Credential updates (password / 2FA) that should clear the remote session. */
        fun shouldClearRemoteSessionOnCredentialUpdate(
            passwordChanged: Boolean,
            twoFaChanged: Boolean,
        ): Boolean = passwordChanged || twoFaChanged

        /**
         * Returns null when the PIN is accepted, otherwise a message to show.
         */
        fun validateTransactionPin(pin: String): String? {
            val clean = pin.trim()
            // The check runs on the trimmed text, so " 2468 " passes while 5 digits or any
            // non-digit fails.
            if (!clean.matches(Regex("^(\\d{4}|\\d{6})$"))) {
                return "Transaction PIN must be exactly 4 or 6 digits."
            }
            val weak =
                setOf(
                    "0000", "1111", "2222", "3333", "4444", "5555", "6666", "7777", "8888", "9999",
                    "1234", "4321", "0123", "2580", "1122",
                    "000000", "111111", "222222", "123456", "654321", "012345",
                )
            // Only exact matches with this list are refused; "1357" is accepted.
            if (clean in weak) {
                return "Choose a stronger PIN (avoid repeated or sequential digits)."
            }
            return null
        }

        /**
         * The main account followed by the visible sub-accounts. A DEVICE-scoped account
         * with no available or pending balance shows only once the device list is loaded
         * and its fingerprint matches one of the bound devices; while the device list is
         * not loaded, DEVICE-scoped accounts stay visible.
         */
        fun activeWalletAccounts(
            hierarchy: MerchantWalletHierarchySnapshot?,
            devices: List<MerchantDeviceItem> = emptyList(),
            devicesLoaded: Boolean = devices.isNotEmpty(),
        ): List<MerchantSubAccountItem> {
            // devicesLoaded defaults to devices.isNotEmpty(), so an empty list counts as not
            // loaded unless the caller passes true.
            if (hierarchy == null) return emptyList()
            // Normalised fingerprints of the devices currently bound.
            val boundFingerprints =
                devices
                    .filter { it.status.equals("BOUND", ignoreCase = true) }
                    .map { it.fingerprint.trim().lowercase(Locale.ROOT) }
                    .toSet()
            // The branches are tried in order: accounts that are not DEVICE-scoped are always
            // kept, and a funded device account is kept whether or not it is bound. A blank
            // fingerprint never matches.
            val subs =
                hierarchy.subAccounts.filter { sub ->
                    when {
                        !sub.scopeType.equals("DEVICE", ignoreCase = true) -> true
                        sub.availableMinor > 0L || sub.pendingMinor > 0L -> true
                        !devicesLoaded -> true
                        else -> {
                            val fp = sub.deviceFingerprint?.trim()?.lowercase(Locale.ROOT).orEmpty()
                            fp.isNotEmpty() && fp in boundFingerprints
                        }
                    }
                }
            // The main account is never filtered and always comes first.
            return listOf(hierarchy.mainAccount) + subs
        }

        /** The hierarchy with its sub-account list reduced to the visible sub-accounts. */
        internal fun filterScopedHierarchy(
            hierarchy: MerchantWalletHierarchySnapshot,
            devices: List<MerchantDeviceItem>,
            devicesLoaded: Boolean,
        ): MerchantWalletHierarchySnapshot {
            // activeWalletAccounts prepends the main account, so it is removed here to keep only
            // sub-accounts; a sub-account sharing the main id is removed too.
            val visible =
                activeWalletAccounts(
                    hierarchy = hierarchy,
                    devices = devices,
                    devicesLoaded = devicesLoaded,
                ).filterNot { it.subAccountId == hierarchy.mainAccount.subAccountId }
            return hierarchy.copy(subAccounts = visible)
        }

        /**
         * Source defaults to the highest-balance active account; destination defaults
         * to main if that's not already the source, otherwise to the first other account.
         * With fewer than two active accounts, only a source (if any) is returned.
         */
        fun defaultTransferAccountIds(
            hierarchy: MerchantWalletHierarchySnapshot?,
            devices: List<MerchantDeviceItem> = emptyList(),
        ): Pair<String, String> {
            // With no hierarchy, both ids are empty strings.
            if (hierarchy == null) return "" to ""
            val mainId = hierarchy.mainAccount.subAccountId
            // An empty device list counts as not loaded here, so every DEVICE-scoped account stays
            // eligible.
            val eligible =
                activeWalletAccounts(
                    hierarchy = hierarchy,
                    devices = devices,
                    devicesLoaded = devices.isNotEmpty(),
                )
            val subs = eligible.filterNot { it.subAccountId == mainId }
            // With one eligible account, e.g. only main, the result is (mainId, "").
            if (eligible.size < 2) {
                val only = eligible.firstOrNull()?.subAccountId.orEmpty()
                return only to ""
            }
            // Sorted by available balance descending, with ties broken by lower pending first. For
            // A 500/0, B 500/100 and main 200, A becomes the source.
            val source =
                eligible
                    .sortedWith(
                        compareByDescending<MerchantSubAccountItem> { it.availableMinor }
                            .thenBy { it.pendingMinor },
                    )
                    .first()
            // When main is the source, the destination is the first sub-account in list order;
            // otherwise it is main, as in the A example above.
            val destination = if (source.subAccountId != mainId) hierarchy.mainAccount else subs.first()
            return source.subAccountId to destination.subAccountId
        }

        /**
         * Drawer destinations for the remote role when it is a known role, otherwise for
         * the local [role] (cashier by default), filtered by the enabled services.
         */
        fun visibleDrawerDestinations(
            role: CashierRole?,
            remoteRole: String?,
            remotePermissions: Set<String>? = null,
            useRemotePermissionsDirectly: Boolean = false,
            enabledServices: Collection<String>? = null,
        ): Set<MerchantDestination> {
            // The remote role is trimmed and uppercased with Locale.US; a null or unknown value
            // falls back to the local role, then to CASHIER.
            val effectiveRole =
                when (remoteRole?.trim()?.uppercase(Locale.US)) {
                    "OWNER" -> CashierRole.OWNER
                    "ADMIN" -> CashierRole.ADMIN
                    "SUPERVISOR" -> CashierRole.SUPERVISOR
                    "CASHIER" -> CashierRole.CASHIER
                    else -> role ?: CashierRole.CASHIER
                }
            // Destinations allowed for the role and permissions are then narrowed by the enabled
            // services.
            return AccessPolicy.allowedDestinations(
                role = effectiveRole,
                remotePermissions = remotePermissions,
                useRemotePermissionsDirectly = useRemotePermissionsDirectly,
            ).let { AccessPolicy.filterDestinationsByEnabledServices(it, enabledServices) }
        }

        /**
         * The factory ignores modelClass and always builds a SaleViewModel, cast unchecked to T.
         */
        fun factory(application: Application): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T = SaleViewModel(application) as T
            }
    }

    /**
     * An open email 2FA step, keeping the token with both the masked and the full address.
     */
    data class PendingEmail2faChallenge(
        val challengeToken: String,
        val maskedEmail: String,
        val email: String,
    )

    /** Outcome of a card sale run on the cradle, with its recorded sale if any. */
    internal class CradleSaleOutcome(
        val result: TxnResult,
        val record: RecordedSale?,
        val detail: String,
        val responseLabel: String,
        val responseCode: String? = null,
        val rrn: String? = null,
        val stan: String? = null,
        val outcomeUnknown: Boolean = false,
        val sessionExpired: Boolean = false,
        val cot: PendingCot? = null,
        val cotJob: Deferred<Result<Boolean>>? = null,
        val telemetryDetail: String? = null,
    )

    /*
     * Declares SaleViewModel, which carries a private snapshot type grouping store setup, cashier,
     * branding, reconciliation, transaction and terminal state into one value.
     */
    /**
     * Extending AndroidViewModel passes the Application into the base class, so app-wide resources are
     * reachable without holding an Activity. Because StoreSnapshot is a data class, it gets generated
     * equals and copy, so a changed state is built by copying instead of mutating.
     */

    // Bundles the store's setup state, cashiers, branding, reconciliation and transaction
    // lists, and terminal details into one immutable value.
    internal data class StoreSnapshot(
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

    // ── Boot: lifecycle + engine listeners ──────────────────────────────
    // Declared last in the class, so every field above is initialised before the boot coroutine,
    // which starts running inside the constructor until its first suspension, reads them.

    /**
     * Registered with SoftPos only after the boot coroutine has finished its session restore. Each
     * callback hops onto viewModelScope, which dispatches on the main thread, so the handlers update
     * snapshot state there whichever thread the SDK calls back on.
     */
    private val reversalListener = object : ReversalListener {
        // Forwards to the request-id variant, so both callbacks share one code path.
        override fun onReversalResolved(reference: String, resolution: ReversalResolution) {
            onReversalResolvedWithRequestId(reference, "", resolution)
        }

        override fun onReversalResolvedWithRequestId(
            reference: String,
            requestId: String,
            resolution: ReversalResolution,
        ) {
            viewModelScope.launch { reversalResolvedStatus(this@SaleViewModel, resolution, reference, requestId) }
        }

        override fun onReversalStoreUnreadable() {
            viewModelScope.launch { reversalStoreUnreadableStatus(this@SaleViewModel) }
        }
    }

    init {
        // Boot: hydrate UI state from the store, restore a saved session if present,
        // then wire the reversal listener and the processor key state.
        viewModelScope.launch {
            // When the app reported an SDK init failure, boot only clears loading and stops: no
            // store refresh, no session restore, no reversal listener and no key setup.
            if (sdkInitFailure != null) {
                loading = false
                return@launch
            }
            refreshFromStore()
            // Try to restore a saved session before showing the login screen.
            if (activeCashier == null) {
                // The vault read and the cached-account load both run on the IO dispatcher, then
                // resume on the main thread before any state is assigned.
                val restored = restoreSavedSessionFlow()
                // True only when a session was restored and biometric unlock is enabled.
                savedBiometricSessionAvailable = restored != null && preferences.biometricUnlockEnabled
                if (restored != null) {
                    // No password at boot, so only the profile is cached locally.
                    val acc = withContext(Dispatchers.IO) { completeRemoteLoginCached(null, restored.profile) }
                    remoteSessionToken = restored.sessionToken
                    hasRemoteSession = true
                    remoteSessionRole = restored.profile.role
                    remotePermissions = restored.profile.permissions
                    remotePermissionsLoaded = true
                    remoteLoginMode = restored.profile.loginMode
                    // Profile values win over cached preferences; a blank phone falls back to the
                    // cached value.
                    merchantAvatarBase64 = restored.profile.avatarBase64 ?: preferences.merchantAvatarBase64
                    merchantPhoneCached =
                        restored.profile.phone.takeIf { it.isNotBlank() } ?: preferences.merchantPhoneCached
                    // Bumped before onAuthenticated, so anything that call triggers already sees
                    // the new generation.
                    walletSessionGeneration += 1
                    onAuthenticated(acc, showSetupIfNeeded = false)
                    // Boot behind the quick lock only when unlock-on-resume is on and a PIN or
                    // biometric unlock is configured.
                    quickLockActive = preferences.requireUnlockOnResume &&
                        (preferences.transactionPinConfigured || preferences.biometricUnlockEnabled)
                    bootstrapManagedTerminal(restored.sessionToken)
                    refreshWallet()
                    syncNdpaConsentAsync(restored.profile.email, restored.sessionToken)
                    startPushStreamIfSignedIn(restored.sessionToken)
                    // The rest of the restored-session refresh (as in tryRestoreCloudSession) runs
                    // in its own coroutine, so boot goes on without waiting for it.
                    viewModelScope.launch {
                        refreshAiStudio()
                        refreshBootstrap()
                    }
                }
            }
            // loading is cleared only after the restore attempt, so the UI does not show the login
            // screen before a saved session has had a chance to load.
            loading = false
            SoftPos.setReversalListener(reversalListener)
            when (activeProcessor) {
                ActiveProcessor.GWABS_MANAGED -> {
                    val status = SoftPosEngine.status()
                    // The managed processor counts as ready only when the SDK reports a configured
                    // terminal and both card and PIN keys loaded.
                    if (status.terminalConfigured && status.cardKeyLoaded && status.pinKeyLoaded) {
                        keyExchangeState = KeyExchangeState.READY
                        keyExchangeMessage = "Keys ready · ${managedInternalTid ?: "—"} (${managedConnectorLabel()})"
                    } else {
                        keyExchangeState = KeyExchangeState.IDLE
                        keyExchangeMessage = "Sign in to sync terminal keys"
                    }
                }
                // Both partner branches start key work without forcing; NONE attempts zero-touch
                // recovery instead.
                ActiveProcessor.CRADLE -> runStartupKeyExchange(force = false)
                ActiveProcessor.TEASY -> ensureTeasyKeysLoaded(verifyEcho = false)
                ActiveProcessor.NONE -> attemptZeroTouchRecovery()
            }
        }

        // 1 Hz session watchdog. Idle time is checked only while a cashier is signed in and no
        // flow is in flight; the countdown is shown only in the foreground during the last 30
        // seconds.
        viewModelScope.launch {
            while (true) {
                delay(1_000)
                if (activeCashier != null && !isAnyFlowInFlight()) {
                    val idleMs = SystemClock.elapsedRealtime() - lastInteractionElapsedMs
                    val remainingMs = SESSION_IDLE_TIMEOUT_MS - idleMs
                    // Rounds up to whole seconds: 12_001 ms left shows 13, 30_000 shows 30.
                    idleSecondsLeft =
                        if (isAppInForeground && remainingMs in 1..30_000) {
                            ((remainingMs + 999) / 1000).toInt()
                        } else {
                            0
                        }
                    if (remainingMs <= 0) {
                        // Clears the permission-prompt tracking before locking.
                        permissionPromptInFlight = false
                        permissionPromptStartedElapsedMs = 0L
                        lockSessionInternal("Session locked due to inactivity.", revokeRemote = false, clearVault = false)
                    }
                }
            }
        }

        // 3-minute licence heartbeat while the app is in the foreground; skipped beats are not
        // made up later.
        viewModelScope.launch {
            while (true) {
                delay(180_000)
                if (isAppInForeground) sendHeartbeatAsync()
            }
        }
    }
}
