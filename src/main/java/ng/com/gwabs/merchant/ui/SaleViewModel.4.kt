/*
 * Holds the screen state of a merchant payment terminal app: sales and history, shell navigation,
 * sign-in and lock, wallet, staff, terminal activation, key exchange and geofence. Most fields are
 * Compose snapshot state from mutableStateOf, so composables that read them recompose when a field
 * is reassigned, while plain vars keep bookkeeping that no UI observes. Setter visibility decides
 * who writes: private set keeps writes inside this class, internal set opens them to the module,
 * and draft fields with public setters take form input directly. Construction needs
 * MerchantHome.tabs and SUPPORTED_APP_LANGUAGES to be non-empty, because first() throws
 * NoSuchElementException on an empty list.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Mutex
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.PendingWithdrawSecretStore
import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.output.MerchantPreferences

/**
 * AndroidViewModel passes the Application into the constructor, and its lifetime covers any
 * Activity, so handing it on (as TeasySecretStore receives it below) does not hold on to a
 * destroyed screen. The instance survives configuration changes such as rotation, so the state
 * kept here carries across them.
 */
class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Starts true, so the first composition sees a loading state until module code clears it
     * through the internal setter.
     */
    var loading by mutableStateOf(true)
        internal set
    var needsAdminSetup by mutableStateOf(false)
        private set
    var activeCashier by mutableStateOf<Cashier?>(null)
        private set
    /**
     * Holds a read-only List, and snapshot state notifies only when a new value is assigned.
     * Changes must therefore replace the whole list rather than mutate it in place. The same holds
     * for every List and Map field below.
     */
    internal var cashiers by mutableStateOf<List<Cashier>>(emptyList())
    var branding by mutableStateOf(BusinessBranding())
        private set
    var reconciliationAlertRequired by mutableStateOf(false)
        private set
    var staleReversals by mutableStateOf<List<LocalTransaction>>(emptyList())
        private set
    var transactions by mutableStateOf<List<LocalTransaction>>(emptyList())
        private set
    var historyFilter by mutableStateOf(TransactionFilter())
        private set
    var selectedTx by mutableStateOf<LocalTransaction?>(null)
        private set
    var canVoidSelectedTx by mutableStateOf(false)
        private set
    var voidInProgress by mutableStateOf(false)
        private set

    // --- Main-shell navigation ---
    var activeTab by mutableStateOf(MerchantHome.tabs.first())
        private set
    /**
     * Kotlin's ArrayDeque is not snapshot state. Pushing or popping does not recompose anything by
     * itself; only reassigning activeTab moves the UI.
     */
    private val tabBackStack = ArrayDeque<MerchantTab>()

    /** Current hub destination; [destinationBackStack] holds the routes to return to. */
    var currentDestination by mutableStateOf<MerchantDestination?>(null)
        private set
    /**
     * Same split as the tab stack: the deque is plain memory and only currentDestination is
     * observed. Both start empty, with the destination set to null.
     */
    private val destinationBackStack = ArrayDeque<MerchantDestination>()
    var accountsTab by mutableStateOf(AccountsTab.Subaccounts)
        private set
    var activeServiceSectionKey by mutableStateOf<String?>(null)
        private set
    /**
     * 0L lies before any real clock reading, so a comparison against the current time starts out
     * expired.
     */
    var exitArmedUntilMs by mutableStateOf(0L)
        private set
    var state by mutableStateOf<TxnUiState>(TxnUiState.Idle)
        private set

    // --- Settings / diagnostics ---
    var terminalLine by mutableStateOf("Terminal: checking…")
        private set
    var terminalActivated by mutableStateOf(false)
        private set

    /** Terminal status shown on the Diagnostics screen. */
    var diagnosticTerminal by mutableStateOf<ng.com.gwabs.merchant.terminal.AppTerminalStatus?>(null)
        private set
    var echo by mutableStateOf("Echo not run yet")
        private set
    var probe by mutableStateOf("Probe not run yet")
        private set
    // --- Auth / security ---
    var statusBanner by mutableStateOf<String?>(null)
        private set
    var authError by mutableStateOf<String?>(null)
        internal set

    var requirePin by mutableStateOf(true)
        private set

    // --- Payment method selection ---
    internal val preferences = MerchantPreferences(application)
    var selectedRail by mutableStateOf(PaymentRail.Card)
        private set
    private var selectedAccountType by mutableStateOf(3)

    // --- Theme + language ---
    var themeMode by mutableStateOf(ThemeMode.System)
        private set

    /** Resolved dark-mode flag. */
    var darkThemeEnabled by mutableStateOf(false)

    /** Active UI language. */
    var appLanguage by mutableStateOf(SUPPORTED_APP_LANGUAGES.first())
        private set

    // --- Merchant profile ---
    var merchantAvatarBase64 by mutableStateOf<String?>(null)
        private set
    var merchantPhoneCached by mutableStateOf<String?>(null)
        private set

    // --- Staff team ---
    var staffTeam by mutableStateOf<List<MerchantStaff>>(emptyList())
        internal set
    var staffBusy by mutableStateOf(false)
        private set
    var staffBanner by mutableStateOf<String?>(null)
        private set
    /**
     * Invite credentials are kept as observed String? state with private setters, so only this
     * class can set or clear them.
     */
    var staffInviteTempPassword by mutableStateOf<String?>(null)
        private set
    var staffInviteOperatorCode by mutableStateOf<String?>(null)
        private set
    var staffInviteTempOperatorPin by mutableStateOf<String?>(null)
        private set
    var closedShiftsRemote by mutableStateOf<List<ng.com.gwabs.merchant.api.MerchantShiftHistoryItem>>(emptyList())
        private set
    var verifyProofResult by mutableStateOf<ng.com.gwabs.merchant.api.MirrorTxVerifyResult?>(null)
        private set
    var verifyProofBusy by mutableStateOf(false)
        private set

    // --- NDPA cloud-processing consent ---
    var ndpaConsentRequired by mutableStateOf<Boolean?>(null)
        private set
    var ndpaConsentPolicyVersion by mutableStateOf<String?>(null)
        private set
    var ndpaConsentBusy by mutableStateOf(false)
        private set
    var ndpaConsentError by mutableStateOf<String?>(null)
        private set
    // --- Statement export ---
    var statementExportBusy by mutableStateOf(false)
        private set

    // --- Saved-session biometric unlock ---
    var savedBiometricSessionAvailable by mutableStateOf(false)
        private set

    // --- Platform notification inbox ---
    var pushNotifications by mutableStateOf<List<ng.com.gwabs.merchant.api.PushNotificationDto>>(emptyList())
        private set
    var pushUnreadCount by mutableStateOf(0)
        private set
    var pushInboxBusy by mutableStateOf(false)
        private set
    var showNotificationsSheet by mutableStateOf(false)
        private set

    // --- Ledger search + refresh ---
    var ledgerRefreshing by mutableStateOf(false)
        private set
    var ledgerSearch by mutableStateOf("")
        private set

    // --- Report problem form state ---
    var reportMerchantId by mutableStateOf("")
        private set

    // --- Internals ---
    private var lastAutoPrintedReference: String? = null
    /**
     * retries, refund and approval all start as null, and each reassignment notifies observers.
     * Refund and retries can also be replaced from module code, while approval cannot.
     */
    internal var retries by mutableStateOf<RetryIntent?>(null)
        internal set
    var refundAvailable by mutableStateOf(false)
        private set
    var refund by mutableStateOf<RefundIntent?>(null)
        internal set
    internal var approval by mutableStateOf<ApprovalIntent?>(null)
        private set
    var soundbox by mutableStateOf<Soundbox?>(null)
        private set

    /** Print the receipt automatically on approval. */
    var autoPrintOnApproval by mutableStateOf(true)
        private set

    /** True while a customer secondary display is attached. */
    var secondaryDisplayConnected by mutableStateOf(false)
        private set

    /** Name of the attached secondary display. */
    var secondaryDisplayName by mutableStateOf("")
        private set

    /**
     * Private and observed, with no getter outside the class. Its snapshot notifications can only
     * matter to reads made within this class.
     */
    private var online by mutableStateOf(false)
    var idleSecondsLeft by mutableStateOf(0)
        internal set
    /**
     * Plain vars from here on. Writing them triggers no recomposition, so a UI that depends on one
     * of them sees a change only when a state field also changes.
     */
    internal var activeAttempt: String? = null
    /**
     * Starts at 0L, so, like exitArmedUntilMs, it reads as already lapsed against any real clock
     * value.
     */
    internal var grantUntil = 0L
    /**
     * Held as a CharArray rather than a String, because its contents can be zero-filled in place
     * when no longer needed, which a String cannot be.
     */
    internal var pending2faPassword: CharArray? = null
    /**
     * Keeping the Job reference lets a running coroutine be stopped with cancel(). A null value
     * means no Job is held.
     */
    private var pushStreamJob: Job? = null
    private var currentIntent: String? = null
    private var lastTapStartedMs = 0L
    private var lockedCart: Cart? = null
    internal var refundGrant: SupervisorRequest? = null
    internal var remoteSessionToken: String? = null

    /**
     * Private and created eagerly, so its state lives exactly as long as this ViewModel instance.
     */
    private val tmsLab = TmsLabState()

    /** Store for TEASY terminal secrets. */
    internal val teasySecrets = TeasySecretStore(application)

    /** Active processor routing. */
    var activeProcessor by mutableStateOf(TerminalProcessor.TeasyPos)
        private set

    /** Internal TEASY terminal id. */
    var managedInternalTid by mutableStateOf<String?>(null)
        private set
    /** Logical terminal serial. */
    var managedLogicalSerial by mutableStateOf<String?>(null)
        private set
    var managedMerchantName by mutableStateOf<String?>(null)
        private set
    var managedConnectorId by mutableStateOf<String?>(null)
        private set

    // --- Geofence ---
    var geofenceEnabled by mutableStateOf(BuildConfig.GEOFENCE_ENABLED)
        /**
         * Seeded from the build's BuildConfig flag, so each build variant starts enabled or
         * disabled. The private setter confines later changes to this class.
         */
        private set
    var geofenceRegistered by mutableStateOf(false)
        private set
    var geofenceRadiusMeters by mutableStateOf<Int?>(null)
        private set
    var geofenceRegisteredLat by mutableStateOf<Double?>(null)
        private set
    var geofenceRegisteredLng by mutableStateOf<Double?>(null)
        private set
    var geofenceRegisteredAddress by mutableStateOf<String?>(null)
        private set
    var geofenceRelocationPending by mutableStateOf(false)
        private set
    var lastCapturedGeoFix by mutableStateOf<ng.com.gwabs.merchant.location.Fix?>(null)
        private set
    var geofenceBusy by mutableStateOf(false)
        private set
    var geofenceMessage by mutableStateOf<String?>(null)
        private set

    /** Pending POS cart sale handed to the POS screen. */
    var pendingPosCartSale by mutableStateOf<ng.com.gwabs.merchant.sync.PendingPosCartSale?>(null)
        private set
    /**
     * Snapshot state notifies only when the new value differs from the old one. A counter that
     * keeps increasing can therefore signal the same event repeatedly, where a Boolean set to true
     * twice would notify only once.
     */
    var posCartClearedNonce by mutableStateOf(0)
        private set
    var posCartStatusMessage by mutableStateOf<String?>(null)
        private set

    // Saved values
    var cradleTerminalId by mutableStateOf<String?>(null)
        private set
    var cradleMerchantName by mutableStateOf<String?>(null)
        private set
    /** TEASY base URL. */
    var teasyBaseUrl by mutableStateOf<String?>(null)
        private set
    var teasyApiKey by mutableStateOf<String?>(null)
        private set
    var teasyTerminalId by mutableStateOf<String?>(null)
        private set
    var teasyMerchantName by mutableStateOf<String?>(null)
        private set
    var teasyRequirePin by mutableStateOf(false)
        private set

    // Editor visibility
    var showActivationScreen by mutableStateOf(false)
        internal set
    internal var showDeviceSetup by mutableStateOf(true)

    /** Full-screen wallet surface. */
    var showWalletScreen by mutableStateOf(false)
        internal set

    /** Full-screen devices surface. */
    var showDevicesScreen by mutableStateOf(false)
        internal set

    /** Device enrollments for this business. */
    internal var merchantDevices by mutableStateOf<List<ng.com.gwabs.merchant.api.MerchantDeviceEnrollment>>(emptyList())
        private set

    /** True once the device list has loaded. */
    var merchantDevicesLoaded by mutableStateOf(false)
        private set

    internal var walletBusy by mutableStateOf(false)
        private set
    var walletBanner by mutableStateOf<String?>(null)
        private set
    internal var walletError by mutableStateOf<String?>(null)
        private set
    var walletSnapshot by mutableStateOf<WalletSnapshot?>(null)
        private set
    /**
     * null and an empty list are distinct values here. A consumer can tell "nothing assigned yet"
     * apart from "assigned, with no rows".
     */
    var cloudTransactions by mutableStateOf<List<ng.com.gwabs.merchant.api.MerchantTransactionDto>?>(null)
        private set

    /** Payout banks on file. */
    var walletBanks by mutableStateOf<List<ng.com.gwabs.merchant.api.MerchantBankDto>>(emptyList())
        private set
    internal var walletDisputes by mutableStateOf<List<ng.com.gwabs.merchant.api.MerchantDisputeDto>?>(null)
        private set

    /** Last requery result per transaction id. */
    internal var walletRequery by mutableStateOf<Map<String, ng.com.gwabs.merchant.api.RequeryResult>>(emptyMap())
        /**
         * The Map is read-only, so recording one more result means assigning a new map, for
         * example walletRequery + (id to result). Only reassignment notifies observers.
         */
        private set

    /** Verified bank account name. */
    internal var walletVerifiedBank by mutableStateOf<String?>(null)
        private set

    /** Pending-withdrawal coordinator. */
    internal val pendingWithdrawCoordinator = PendingWithdrawCoordinator(PendingWithdrawSecretStore(application))

    /** Mirror of the coordinator's pending key and amount. */
    internal var pendingWithdrawKey by mutableStateOf<String?>(null)
        /**
         * Both mirror fields have private setters, so only this class can copy the coordinator's
         * key and amount into them. The starting pair is a null key with an amount of 0L.
         */
        private set
    internal var pendingWithdrawAmountMinor by mutableStateOf(0L)
        private set

    // Auth UX
    var authBusy by mutableStateOf(false)
        private set

    /** Success message on the auth screen; errors use [authError]. */
    var authInfo by mutableStateOf<String?>(null)
        private set
    internal var pendingSignupEmail by mutableStateOf<String?>(null)
    internal var pendingSignupNeedsEmailVerification by mutableStateOf(false)
    internal var pending2fa by mutableStateOf(false)

    /** Whether a remote session is signed in. */
    var hasRemoteSession by mutableStateOf(false)
        private set

    /** Role of the signed-in session. */
    var remoteSessionRole by mutableStateOf<ng.com.gwabs.merchant.api.AdminRole?>(null)
        private set

    /** Effective permissions of the signed-in session. */
    internal var remotePermissions by mutableStateOf<List<String>>(emptyList())
        private set

    /** True once [remotePermissions] has been loaded. */
    var remotePermissionsLoaded by mutableStateOf(false)
        private set

    /** Display-only login mode of the current session. */
    var remoteLoginMode by mutableStateOf<ng.com.gwabs.merchant.api.RemoteLoginMode?>(null)
        private set

    // --- Transfer ledger ---
    /** Transfer ledger ids already seen. */
    internal val seenTransferLedgerIds = mutableSetOf<String>()

    /** Scoped wallet hierarchy. */
    internal var walletHierarchy by mutableStateOf<ng.com.gwabs.merchant.api.WalletHierarchySnapshot?>(null)
        private set

    /** Sub-account reconciliation results. */
    internal var subAccountReconciliation by mutableStateOf<ng.com.gwabs.merchant.api.SubAccountReconciliationSnapshot?>(null)
        private set

    // --- Bootstrap snapshot + AI Studio ---
    var bootstrapSnapshot by mutableStateOf<ng.com.gwabs.merchant.api.MerchantBootstrapSnapshot?>(null)
        private set
    internal var aiStudioOverview by mutableStateOf<ng.com.gwabs.merchant.api.AiStudioOverview?>(null)
        private set
    var aiStudioBusy by mutableStateOf(false)
        private set
    internal var aiStudioError by mutableStateOf<String?>(null)
        private set
    internal var aiStudioBanner by mutableStateOf<String?>(null)
        private set
    var merchantServicesSnapshot by mutableStateOf<ng.com.gwabs.merchant.api.MerchantServicesSnapshot?>(null)
        private set
    var merchantServicesBusy by mutableStateOf(false)
        private set
    var merchantServicesError by mutableStateOf<String?>(null)
        private set
    var merchantServicesBanner by mutableStateOf<String?>(null)
        private set

    /** Modes of the selected transaction. */
    internal var selectedTxMode by mutableStateOf(
        ng.com.gwabs.merchant.api.TransactionModes(
            sourceOfFundsTags = emptyList(),
            issuerScheme = null,
            entryMode = null,
            cardKind = null,

        )
    )
        private set

    /** Last balance enquiry result. */
    internal var lastBalanceEnquiryResult by mutableStateOf<String?>(null)
        private set
    var livenessBusy by mutableStateOf(false)
        private set
    var livenessStatusMessage by mutableStateOf<String?>(null)
        private set
    var profileBusy by mutableStateOf(false)
        private set
    var profileMessage by mutableStateOf<String?>(null)
        private set

    internal var freshTransfer: String? = null

    /** True when a local PIN is set on this device. */
    internal var pinConfigured by mutableStateOf(false)
        private set
    var pinBusy by mutableStateOf(false)
        private set
    internal var biometricUnlockEnabled by mutableStateOf(false)
        private set
    var requireUnlockOnResume by mutableStateOf(false)
        private set

    /** Whether the quick lock is showing. */
    var quickLockActive by mutableStateOf(false)
        private set
    var quickLockError by mutableStateOf<String?>(null)
        private set
    var email2faEnabled by mutableStateOf(false)
        private set

    /** Address a setup code was sent to. */
    var setupCodeSentEmail by mutableStateOf<String?>(null)
        private set

    // Activation
    var activationBusy by mutableStateOf(false)
        private set
    var activationStatusMessage by mutableStateOf<String?>(null)
        private set
    var activationError by mutableStateOf<String?>(null)
        private set

    /** Last key-exchange outcome. */
    var keyExchangeState by mutableStateOf(KeyExchangeState.IDLE)
        private set
    var keyExchangeMessage by mutableStateOf<String?>(null)
        private set

    /** True while the zero-touch probe runs. */
    internal var zeroTouchProbing by mutableStateOf(false)
        private set

    /** Set when the SDK init failed at boot; `null` when it initialised cleanly. */
    private val sdkInitFailure: String? = (application as? MerchantApp)?.sdkInitFailure

    /** Cradle overrides. */
    var cradleBaseUrl by mutableStateOf<String?>(null)
        private set
    internal var cradleSerialOverride: String? = null

    // Activation wizard inputs
    var activationProcessorDraft by mutableStateOf<String?>(null)
    /**
     * Draft fields have public setters so text fields can write each keystroke straight into
     * state. Their saved counterparts, such as teasyBaseUrl and teasyApiKey, keep private setters.
     */
    var activationBaseUrlDraft by mutableStateOf("")

    /** Device serial number shown on activation. */
    var activationSerialDraft by mutableStateOf("")

    var teasyBaseUrlDraft by mutableStateOf("")

    var teasyTerminalIdDraft by mutableStateOf("")
    var teasyMerchantIdDraft by mutableStateOf("")
    var teasyMerchantNameDraft by mutableStateOf("")
    var teasyApiKeyDraft by mutableStateOf("")
    var teasySecretDraft by mutableStateOf("")
    /**
     * This draft defaults to true while the saved teasyRequirePin starts false, so a fresh form
     * and the saved value begin out of step.
     */
    var teasyRequirePinDraft by mutableStateOf(true)

    /** Setup-only TPK in hex. */
    var teasyTpkHexDraft by mutableStateOf("")
    /**
     * Only whether a secret or TPK is stored is exposed, as a Boolean; the values themselves are
     * not.
     */
    var hasStoredTeasySecret by mutableStateOf(false)
        private set
    var hasStoredTeasyTpk by mutableStateOf(false)
        private set

    /**
     * A kotlinx Mutex suspends the caller instead of blocking a thread, and it is not reentrant. A
     * coroutine that calls lock() again while already holding it waits forever.
     * teasyReconcileMutex follows the same rules.
     */
    private val keyExchangeMutex = Mutex()

    // --- Trace capture ---
    private val traceLock = Any()
    /**
     * An Int counter for the same reason given at posCartClearedNonce: an ever-changing value
     * notifies observers each time, where a repeated equal value would not.
     */
    var licenseRefresh by mutableStateOf(0)
        private set
    var lastHeartbeatAccepted by mutableStateOf<Boolean?>(null)
        private set

    var licenseCheckTick by mutableStateOf(0)
        internal set
    /**
     * Follows the geofenceEnabled pattern: the BuildConfig flag of the build seeds the value, and
     * the private setter limits later writes to this class.
     */
    var allowScreenCapture by mutableStateOf(BuildConfig.ALLOW_SCREEN_CAPTURE)
        private set

    /** Epoch ms when the current shift opened; null when unknown. */
    private var shiftStartedAtMs by mutableStateOf<Long?>(null)
    var gatewayChecked by mutableStateOf(true)
        private set
    /**
     * Typed Any?, so whatever is stored needs a type check or cast before use.
     */
    private var gatewayProbe: Any? = null
    private var gatewayCheckedAt = 0L

    /** True while an action runs. */
    internal var actionLoading by mutableStateOf(false)
        private set

    /** Serialises Teasy reconcile runs. */
    private val teasyReconcileMutex = Mutex()

    /** Time of the last Teasy reconcile. */
    private var lastTeasyReconcileAtMs: Long = 0L
    /**
     * Elapsed-time bookkeeping is kept in plain fields starting at 0L, so writing them causes no
     * recomposition.
     */
    private var lastInteractionElapsedMs = 0L
    internal var backgroundedAtElapsedMs = 0L
    private var permissionPromptInFlight = false
    private var permissionPromptStartedElapsedMs = 0L
    internal var isAppInForeground = false
    /**
     * Long counters starting at 0. Even at one increment per millisecond, Long.MAX_VALUE (about
     * 9.2 × 10^18) would take roughly 292 million years to reach.
     */
    internal var transferGeneration = 0L
    internal var walletSessionGeneration = 0L
    internal var walletLedgerSeeded = false

    /** Receives reversal callbacks. */
    private val reversalListener = object : ReversalListener {}

    /** Advances on each resume. */
    var resumeTick by mutableStateOf(0L)
        private set

    /**
     * Constants shared by every instance. MAX_AMOUNT_MINOR is 9,999,999,999, well above
     * Int.MAX_VALUE (2,147,483,647), so amounts must be handled as Long; at 100 minor units per
     * major unit it equals 99,999,999.99. RECENT_UNKNOWN_WINDOW_MS works out to 86,400,000 ms. A
     * 1,000 ms watchdog poll means a 300,000 ms timeout spans 300 polls.
     */
    companion object {
        /** Largest accepted amount in minor units. */
        const val MAX_AMOUNT_MINOR = 9_999_999_999L

        /** Poll interval of the idle watchdog. */
        private const val IDLE_WATCHDOG_POLL_MS = 1_000L

        /** 24 hours. */
        private const val RECENT_UNKNOWN_WINDOW_MS = 24L * 60L * 60L * 1000L
        /**
         * Keeping the wording as one constant gives a single definition of the missing-keys
         * message.
         */
        private const val KEYS_NOT_READY = "Terminal keys are not ready — run Key Sync"

        /** Idle and background lock timeouts; longer in debug builds. */
        private val SESSION_IDLE_TIMEOUT_MS: Long = if (BuildConfig.DEBUG) 30L * 60_000L else 5L * 60_000L
        /**
         * Both timeouts use if-expressions, which are not compile-time constants, so they are
         * plain vals rather than const. Idle is 1,800,000 ms in debug or 300,000 ms in release.
         * Background is 900,000 ms in debug or 180,000 ms in release, so in release the background
         * lock fires 120,000 ms sooner than the idle one.
         */
        private val BACKGROUND_LOCK_TIMEOUT_MS: Long = if (BuildConfig.DEBUG) 15L * 60_000L else 3L * 60_000L
        /**
         * A public const val, so the Kotlin compiler inlines the literal into calling code.
         * Changing the text needs those callers rebuilt before they show the new wording.
         */
        const val NO_CONNECTION_SIGN_IN_MESSAGE = "No connection. Connect to the internet to sign in."

        /**
         * Formats as a two-digit year, month and day, six characters in all, and Locale.US fixes
         * the formatter's locale whatever the device uses. DateTimeFormatter is immutable, so this
         * single shared instance can serve every thread.
         */
        private val TRACE_DATE: DateTimeFormatter = DateTimeFormatter.ofPattern("yyMMdd", Locale.US)
    }

}
