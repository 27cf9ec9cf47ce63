/*
 * Holds the observable state of the merchant app's main screen and starts the app up. Most fields
 * are Compose snapshot state with private setters, so the UI reads them and recomposes when this
 * class assigns new values; a few plain fields are read or written from outside. Field
 * initializers read MerchantPreferences, TeasySecretStore and the pending-withdraw coordinator
 * once, at construction, and Kotlin runs them in declaration order, interleaved with the init
 * blocks. The last init block builds a reversal listener and launches a boot coroutine that
 * restores a saved session and sets up processor keys. It also starts two endless loops on
 * viewModelScope: a one-second idle watchdog and a periodic heartbeat.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.PendingWithdrawSecretStore
import ng.com.gwabs.merchant.data.TeasySecretStore
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.ReversalListener
import ng.com.gwabs.softpos.sdk.ReversalResolution
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine

/**
 * Extends AndroidViewModel so the Application is available to the preference and secret stores
 * built below. Everything launched on viewModelScope, including the two infinite loops, ends when
 * that scope is cancelled as the ViewModel is cleared.
 */
class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Plain field, not snapshot state, so changing it recomposes nothing; the boot path sets it
     * from a restored session together with hasRemoteSession.
     */
    var remoteSessionToken: String? = null

    /** Session generation counter, bumped when a saved session is restored. */
    var walletSessionGeneration: Long = 0L

    // ---- app state ----
    private var loading by mutableStateOf(true)
        private set
    private var needsAdminSetup by mutableStateOf(false)
        private set
    private var activeCashier by mutableStateOf<CashierAccount?>(null)
        private set
    private var cashiers by mutableStateOf<List<CashierAccount>>(emptyList())
        private set
    private var branding by mutableStateOf(TenantBranding())
        private set
    private var reconciliationAlertRequired by mutableStateOf(false)
        private set
    private var staleReversals by mutableStateOf<List<ReversalRecord>>(emptyList())
        private set

    // Transaction history.
    private var transactions by mutableStateOf<List<TransactionRecord>>(emptyList())
        private set
    private var historyFilter by mutableStateOf(HistoryFilter.ALL)
        private set

    /** The receipt currently open in the detail screen (null = none). */
    private var selectedTx by mutableStateOf<TransactionRecord?>(null)
        private set

    private var canVoidSelectedTx by mutableStateOf(false)
        private set

    /** True while a void is in flight. */
    private var voidInProgress by mutableStateOf(false)
        private set

    /** Current bottom-nav section. */
    private var activeTab by mutableStateOf(MerchantTab.SALE)
        private set

    /** Back-stack of visited tabs. */
    private val tabBackStack = ArrayDeque<MerchantTab>()
    private var currentDestination by mutableStateOf(MerchantDestination.HOME)
        private set

    /**
     * Both back-stacks are plain ArrayDeque objects, not snapshot state, so pushing or popping
     * them never triggers recomposition by itself; only assigning activeTab or currentDestination
     * does.
     */
    private val destinationBackStack = ArrayDeque<MerchantDestination>()
    private var accountsTab by mutableStateOf(AccountsSectionTab.OVERVIEW)
        private set

    private var activeServiceSectionKey by mutableStateOf("STORE_INVENTORY")
        private set

    /** End of the armed exit window (0 = not armed). */
    private var exitArmedUntilMs by mutableStateOf(0L)

    /**
     * The sale flow starts at the amount-entry step with an amount of zero.
     */
    private var state by mutableStateOf<SaleState>(SaleState.EnterAmount(0))
        private set

    // Terminal status line on the Home screen.
    private var terminalLine by mutableStateOf("Checking terminal…")
        private set
    private var terminalActivated by mutableStateOf(false)
        private set

    private var diagnosticTerminal by mutableStateOf<String?>(null)
        private set

    /** Last network-echo / gateway-probe outcomes. */
    private var echo by mutableStateOf<DiagnosticReading>(DiagnosticReading.Idle)
        private set
    private var probe by mutableStateOf<DiagnosticReading>(DiagnosticReading.Idle)
        private set

    private var statusBanner by mutableStateOf<StatusBanner?>(null)
        private set

    /** Inline authentication error, or null. */
    private var authError by mutableStateOf<StatusBanner?>(null)
        private set

    private var requirePin by mutableStateOf(false)

    // ---- persisted preferences ----
    private val preferences: MerchantPreferences = MerchantPreferences(application).also { it.migrateCradleInputs() }

    // ---- payment rail + account type pickers ----
    private var selectedRail by mutableStateOf(PaymentRailChoice.CARD_TAP)
        private set

    private var selectedAccountType by mutableStateOf(AccountType.DEFAULT)
        private set

    /**
     * Reads preferences during construction. Kotlin runs property initializers top to bottom, so
     * preferences must stay declared above this field and every later field that calls it, or
     * those calls would reach an uninitialized field.
     */
    private var themeMode by mutableStateOf(preferences.getThemeMode())
        private set
    /**
     * Dark theme is on when the stored theme mode is exactly "DARK" or the separate dark-mode flag
     * is set; for example, mode "LIGHT" with the flag true still yields true.
     */
    private var darkThemeEnabled by mutableStateOf(
        preferences.getThemeMode() == "DARK" || preferences.getDarkMode(),
    )
        private set
    private var appLanguage by mutableStateOf(preferences.getAppLanguage())
        private set
    private var merchantAvatarBase64 by mutableStateOf(preferences.getMerchantAvatarBase64())
        private set
    private var merchantPhoneCached by mutableStateOf(preferences.getMerchantPhoneCached())
        private set

    private var staffTeam by mutableStateOf<List<ng.com.teasy.wallet.dto.StaffMember>>(emptyList())
        private set
    private var staffBusy by mutableStateOf(false)
        private set
    private var staffBanner by mutableStateOf<StatusBanner?>(null)
        private set

    private var staffInviteTempPassword by mutableStateOf<String?>(null)
        private set
    private var staffInviteOperatorCode by mutableStateOf<String?>(null)
        private set
    private var staffInviteTempOperatorPin by mutableStateOf<String?>(null)
        private set
    private var closedShiftsRemote by mutableStateOf<List<ng.com.teasy.wallet.dto.MerchantShiftRecord>>(emptyList())
        private set
    private var verifyProofResult by mutableStateOf<String?>(null)
        private set
    private var verifyProofBusy by mutableStateOf(false)
        private set

    private var ndpaConsentRequired by mutableStateOf(false)
        private set
    private var ndpaConsentPolicyVersion by mutableStateOf("2026-12-v1")
        private set
    private var ndpaConsentBusy by mutableStateOf(false)
        private set
    private var ndpaConsentError by mutableStateOf<String?>(null)
        private set

    private var statementExportBusy by mutableStateOf(false)
        private set

    private var savedBiometricSessionAvailable by mutableStateOf(false)
        private set

    private var pushNotifications by mutableStateOf<List<ng.com.teasy.wallet.dto.MerchantPushNotificationRecord>>(emptyList())
        private set
    private var pushUnreadCount by mutableStateOf(0)
        private set
    private var pushInboxBusy by mutableStateOf(false)
        private set
    private var showNotificationsSheet by mutableStateOf(false)
        private set
    private var ledgerRefreshing by mutableStateOf(false)
        private set
    var ledgerSearch by mutableStateOf("")
        /**
         * Public getter with a setter visible only inside the module; refundAvailable below
         * follows the same pattern.
         */
        internal set
    private var reportMerchantId by mutableStateOf<String?>(null)
        private set

    /**
     * Snapshot state notices only reassignment, so updates to this read-only map, and to the list
     * fields, must build a new value and assign it; changing the old value in place would not
     * recompose.
     */
    private var retries by mutableStateOf<Map<String, RetryEntry>>(emptyMap())
        private set

    var refundAvailable by mutableStateOf(false)
        internal set

    private var refund by mutableStateOf(false)

    private var approval by mutableStateOf<Approval?>(null)
        private set

    // ---- optional attachments (SoftPOS settings) -----------------------
    private var soundbox by mutableStateOf(preferences.getSoundbox())
        private set
    private var autoPrintOnApproval by mutableStateOf(preferences.getAutoPrintOnApproval())
        private set
    private var secondaryDisplayConnected by mutableStateOf(false)
        private set
    private var secondaryDisplayName by mutableStateOf<String?>(null)
        private set

    private var online by mutableStateOf(false)
        private set

    /** Whole seconds left before the idle lock, shown only in the final 30 s in the foreground (else 0). */
    private var idleSecondsLeft by mutableStateOf(0)
        private set

    /**
     * Built from preferences and read again further down as the fallback source for the activation
     * serial draft.
     */
    private val tmsLab = TmsLabState(preferences)
    /**
     * Internal so other code in the module can reach the secret store; the two hasStoredTeasy
     * flags further down load from it during construction.
     */
    internal val teasySecrets = TeasySecretStore(application)
    /**
     * Maps the stored processor name back to the enum by exact match on GWABS_MANAGED, TEASY or
     * CRADLE. Any other value, including null, falls back on the cradle-activated flag: a null
     * name with that flag true gives CRADLE, and with it false gives NONE. The result decides
     * which key-setup branch the boot coroutine takes.
     */
    private var activeProcessor by mutableStateOf(run {
        when (preferences.getActiveProcessor()) {
            ActiveProcessor.GWABS_MANAGED.name -> ActiveProcessor.GWABS_MANAGED
            ActiveProcessor.TEASY.name -> ActiveProcessor.TEASY
            ActiveProcessor.CRADLE.name -> ActiveProcessor.CRADLE
            else ->
                if (preferences.getCradleActivated()) ActiveProcessor.CRADLE else ActiveProcessor.NONE
        }
    })
        private set

    private var managedInternalTid by mutableStateOf(preferences.getManagedInternalTid())
        private set
    private var managedLogicalSerial by mutableStateOf(preferences.getManagedLogicalSerial())
        private set
    private var managedMerchantName by mutableStateOf(preferences.getManagedMerchantName())
        private set
    private var managedConnectorId by mutableStateOf(preferences.getManagedConnectorId())
        private set

    /**
     * Geofencing starts enabled but unregistered, with no stored coordinates or address until
     * something assigns them.
     */
    private var geofenceEnabled by mutableStateOf(true)
        private set
    private var geofenceRegistered by mutableStateOf(false)
        private set
    private var geofenceRadiusMeters by mutableStateOf(70)
        private set
    private var geofenceRegisteredLat by mutableStateOf<Double?>(null)
        private set
    private var geofenceRegisteredLng by mutableStateOf<Double?>(null)
        private set
    private var geofenceRegisteredAddress by mutableStateOf<String?>(null)
        private set
    private var geofenceRelocationPending by mutableStateOf(false)
        private set
    private var lastCapturedGeoFix by mutableStateOf<GeoFix?>(null)
        private set
    private var geofenceBusy by mutableStateOf(false)
        private set
    private var geofenceMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Public getter with an internal setter, so code in the same module can hand a pending cart
     * sale to this class directly.
     */
    var pendingPosCartSale by mutableStateOf<PendingPosCartSale?>(null)
        internal set
    private var posCartClearedNonce by mutableStateOf(0)
        private set
    private var posCartStatusMessage by mutableStateOf<String?>(null)
        private set

    private var cradleTerminalId by mutableStateOf(preferences.getCradleTerminalId())
        private set
    private var cradleMerchantName by mutableStateOf(preferences.getCradleMerchantName())
        private set
    private var teasyBaseUrl by mutableStateOf(preferences.getTeasyBaseUrl() ?: "")
        private set
    private var teasyApiKey by mutableStateOf(preferences.getTeasyApiKey() ?: "")
        private set
    private var teasyTerminalId by mutableStateOf(preferences.getTeasyTerminalId())
        private set
    private var teasyMerchantName by mutableStateOf(preferences.getTeasyMerchantName())
        private set
    private var teasyRequirePin by mutableStateOf(preferences.getTeasyRequirePin())
        private set

    private var showActivationScreen by mutableStateOf(false)
        private set
    private var showDeviceSetup by mutableStateOf(false)
    private var showWalletScreen by mutableStateOf(false)
    private var showDevicesScreen by mutableStateOf(false)
        private set
    private var merchantDevices by mutableStateOf<List<ng.com.teasy.wallet.dto.MerchantDeviceRecord>>(emptyList())
        private set
    private var merchantDevicesLoaded by mutableStateOf(false)
        private set
    private var walletBusy by mutableStateOf(false)
        private set
    private var walletBanner by mutableStateOf<StatusBanner?>(null)
        private set
    private var walletError by mutableStateOf<StatusBanner?>(null)
        private set
    private var walletSnapshot by mutableStateOf<ng.com.teasy.wallet.dto.WalletSnapshot?>(null)
        private set
    private var cloudTransactions by mutableStateOf<List<ng.com.teasy.wallet.dto.LedgerTx>>(emptyList())
    private var walletBanks by mutableStateOf<List<ng.com.teasy.wallet.dto.BankOption>>(emptyList())
        private set

    internal var walletDisputes by mutableStateOf<List<ng.com.teasy.wallet.dto.WalletPublicDispute>>(emptyList())
        private set
    internal var walletRequery by mutableStateOf<ng.com.teasy.wallet.dto.WalletRequeryResult?>(null)
        private set
    internal var walletVerifiedBank by mutableStateOf<ng.com.teasy.wallet.dto.WalletVerifyBankResponse?>(null)
        private set
    /**
     * Built before the two fields below, so they can read its current key and amount at
     * construction.
     */
    private val pendingWithdrawCoordinator = PendingWithdrawCoordinator(
        store = PendingWithdrawSecretStore(application),
    )
    /**
     * Both pending-withdraw values are copied once from the coordinator at construction; later
     * changes inside the coordinator reach them only when something assigns them again.
     */
    internal var pendingWithdrawKey by mutableStateOf(pendingWithdrawCoordinator.getCurrentKey())
    internal var pendingWithdrawAmountMinor by mutableStateOf(pendingWithdrawCoordinator.getCurrentAmountMinor())

    /**
     * Runs at this point in construction: after the coordinator above has read its state, and
     * before the auth fields below are initialized.
     */
    init {
        preferences.clearLegacyPendingWithdrawKeys()
    }

    // ---- cloud auth ----
    private var authBusy by mutableStateOf(false)
    private var authInfo by mutableStateOf<StatusBanner?>(null)

    /** Pending signup email, restored from preferences. */
    private var pendingSignupEmail by mutableStateOf(preferences.getPendingSignupEmail())
        private set

    /** True when the email-OTP verification step must run. */
    private var pendingSignupNeedsEmailVerification by mutableStateOf(false)
        private set

    /** A staged sign-in that still needs a 2FA step before the session exists. */
    private var pending2fa by mutableStateOf<Pending2fa?>(null)
        private set
    private var hasRemoteSession by mutableStateOf(false)
        private set

    /** Remote wallet role of the signed-in session (may be null). */
    private var remoteSessionRole by mutableStateOf<String?>(null)
        private set

    private var remotePermissions by mutableStateOf<Set<String>>(emptySet())
        private set

    private var remotePermissionsLoaded by mutableStateOf(false)
        private set

    /**
     * Starts as "EMAIL_PASSWORD" and is replaced by the profile's login mode when the boot
     * coroutine restores a saved session.
     */
    private var remoteLoginMode by mutableStateOf<String?>("EMAIL_PASSWORD")
        private set

    /** Transfer ledger ids already seen. */
    private val seenTransferLedgerIds = mutableSetOf<String>()

    private var walletHierarchy by mutableStateOf<WalletHierarchySnapshot?>(null)
        private set
    private var bootstrapSnapshot by mutableStateOf<MerchantBootstrapSnapshot?>(null)
        private set
    private var subAccountReconciliation by mutableStateOf<SubAccountReconciliationResult?>(null)
        private set


    private var aiStudioOverview by mutableStateOf<MerchantAiStudioOverviewResponse?>(null)
        private set
    private var aiStudioBusy by mutableStateOf(false)
        private set
    private var aiStudioError by mutableStateOf<String?>(null)
        private set
    private var aiStudioBanner by mutableStateOf<String?>(null)
        private set

    private var merchantServicesSnapshot by mutableStateOf<ng.com.teasy.wallet.dto.MerchantServicesSnapshotResponse?>(
        null,
    )
        private set
    private var merchantServicesBusy by mutableStateOf(false)
        private set
    private var merchantServicesError by mutableStateOf<String?>(null)
        private set
    private var merchantServicesBanner by mutableStateOf<String?>(null)
        private set
    private var selectedTxMode by mutableStateOf("PURCHASE")
        private set
    private var lastBalanceEnquiryResult by mutableStateOf<String?>(null)
        private set

    // Liveness.
    private var livenessBusy by mutableStateOf(false)
        private set
    private var livenessStatusMessage by mutableStateOf<String?>(null)
        private set
    private var profileBusy by mutableStateOf(false)
        private set
    private var profileMessage by mutableStateOf<String?>(null)
        private set

    /** Whether this merchant has a transaction PIN configured. */
    private var pinConfigured by mutableStateOf(preferences.getTransactionPinConfigured())
        private set

    /** Busy flag for the Set/Change PIN sheet. */
    private var pinBusy by mutableStateOf(false)
        private set

    /** Whether biometric unlock is enabled. */
    private var biometricUnlockEnabled by mutableStateOf(preferences.getBiometricUnlockEnabled())
        private set

    /** When true, unlock is required after app resume. */
    private var requireUnlockOnResume by mutableStateOf(preferences.getRequireUnlockOnResume())
        private set

    // ---- Quick Lock ----

    /** True while the quick lock is shown. */
    var quickLockActive by mutableStateOf(false)
        private set

    /** Inline error on the quick-lock screen. */
    var quickLockError by mutableStateOf<StatusBanner?>(null)

    /** Whether email 2FA is enabled for the last merchant. */
    private var email2faEnabled by mutableStateOf(preferences.getLastMerchantEmail2faEnabled())
        private set

    /** Email the setup code was sent to. */
    private var setupCodeSentEmail by mutableStateOf<String?>(null)
        private set

    private var activationBusy by mutableStateOf(false)
        private set
    private var activationStatusMessage by mutableStateOf<String?>(null)
        private set
    private var activationError by mutableStateOf<String?>(null)
        private set
    /**
     * Starts IDLE; for the managed processor, the boot coroutine moves it to READY or leaves it
     * IDLE, based on the SDK status.
     */
    internal var keyExchangeState by mutableStateOf(KeyExchangeState.IDLE)
        private set
    internal var keyExchangeMessage by mutableStateOf<String?>(null)
        private set
    private var zeroTouchProbing by mutableStateOf(false)
    /**
     * These two fields are plain vars, not snapshot state; the watchdog clears both just before it
     * locks an idle session.
     */
    private var permissionPromptInFlight = false
    private var permissionPromptStartedElapsedMs = 0L

    /** SDK initialisation failure reported by the app, if any. */
    internal val sdkInitFailure: SdkInitFailure? = (application as? MerchantApp)?.sdkInitFailure

    /**
     * Falls back to a built-in default base URL when no value is stored; the activation base-URL
     * draft below is seeded from this field.
     */
    private var cradleBaseUrl by mutableStateOf(
        preferences.getCradleBaseUrl() ?: "https://stg-cradle.v3.payed.africa",
    )
        private set

    /** Serial override for terminal activation. */
    internal var cradleSerialOverride: String? = preferences.getCradleSerialOverride()

    /** Unsaved processor pick in the activation section (Cradle vs Te'asy). */
    private var activationProcessorDraft by mutableStateOf(
        if (activeProcessor == ActiveProcessor.TEASY) ActiveProcessor.TEASY else ActiveProcessor.CRADLE,
    )
        private set
    /**
     * Drafts are seeded from the committed values above at construction, so they depend on those
     * fields being declared first, and editing a draft leaves the committed value untouched. The
     * processor draft just above maps every processor except TEASY, including GWABS_MANAGED and
     * NONE, to CRADLE.
     */
    private var activationBaseUrlDraft by mutableStateOf(cradleBaseUrl)
        private set
    /**
     * Prefers the stored serial override, then the tmsLab identity's device serial, then an empty
     * string if neither exists.
     */
    private var activationSerialDraft by mutableStateOf(
        cradleSerialOverride ?: tmsLab.identity?.deviceSerial.orEmpty(),
    )
        private set

    /**
     * The teasy drafts mirror the committed teasy fields the same way; the merchant id draft reads
     * preferences directly because no committed field holds that value.
     */
    private var teasyBaseUrlDraft by mutableStateOf(teasyBaseUrl)
        private set
    private var teasyTerminalIdDraft by mutableStateOf(teasyTerminalId.orEmpty())
        private set
    private var teasyMerchantIdDraft by mutableStateOf(preferences.getTeasyMerchantId().orEmpty())
        private set
    private var teasyMerchantNameDraft by mutableStateOf(teasyMerchantName.orEmpty())
        private set
    private var teasyApiKeyDraft by mutableStateOf(teasyApiKey)
        private set
    /**
     * The secret and TPK drafts always start empty instead of being filled from the store, so
     * stored secret material is not copied into UI state at construction.
     */
    private var teasySecretDraft by mutableStateOf("")
        private set
    private var teasyRequirePinDraft by mutableStateOf(teasyRequirePin)
        private set
    private var teasyTpkHexDraft by mutableStateOf("")
        private set
    /**
     * Loads the stored secret only to learn whether one exists, wipes that loaded copy at once,
     * and keeps just the boolean.
     */
    private var hasStoredTeasySecret by mutableStateOf(teasySecrets.load()?.also { it.wipe() } != null)
        private set
    /**
     * Loads the store a second time, records whether tpkHex is non-blank, wipes the copy and
     * returns that flag; the == true comparison turns a null load into false.
     */
    private var hasStoredTeasyTpk by mutableStateOf(teasySecrets.load()?.let { s ->
        val has = !s.tpkHex.isNullOrBlank()
        s.wipe()
        has
    } == true)
        private set
    /**
     * A kotlinx Mutex suspends instead of blocking and is not reentrant, so a coroutine that
     * already holds it must not try to lock it again.
     */
    private val keyExchangeMutex = Mutex()

    private val traceLock = Any()

    /**
     * as? gives null when the Application is not a MerchantApp, so in that case this field starts
     * empty instead of throwing.
     */
    private var licenseRefresh by mutableStateOf((application as? MerchantApp)?.lastLicenseRefresh)
        private set
    /** Last heartbeat outcome. */
    private var lastHeartbeatAccepted by mutableStateOf<Boolean?>(null)
    private var licenseCheckTick by mutableStateOf(0)

    /**
     * Computed once during construction, so computeAllowScreenCapture can rely only on fields
     * declared above this line.
     */
    private var allowScreenCapture by mutableStateOf(computeAllowScreenCapture())
        private set
    private var shiftStartedAtMs by mutableStateOf<Long?>(null)
        private set

    private var gatewayChecked by mutableStateOf<Boolean?>(null)
        private set
    private var actionLoading by mutableStateOf<String?>(null)
        private set
    /**
     * A separate mutex from the key-exchange one, so holding one does not block work guarded by
     * the other.
     */
    private val teasyReconcileMutex = Mutex()
    /**
     * Uses elapsedRealtime, which is monotonic and keeps counting through deep sleep, so
     * wall-clock changes cannot shorten or stretch the idle timeout that the watchdog computes
     * from this field.
     */
    private var lastInteractionElapsedMs = SystemClock.elapsedRealtime()

    /**
     * Plain field set from outside this class; the watchdog reads it to decide whether to show the
     * countdown, and the heartbeat loop reads it to skip beats while the app is in the background.
     */
    var isAppInForeground: Boolean = true

    /** Reversal listener built in the init block below and registered with SoftPos during boot. */
    private val reversalListener: ReversalListener


    // ---- lifecycle + engine listeners --------------------------------------

    init {
        // Built here, but registered with SoftPos only after the boot coroutine has finished its
        // session restore.
        reversalListener = object : ReversalListener {
            // Forwards to the request-id variant, so both callbacks share one code path.
            override fun onReversalResolved(reference: String, resolution: ReversalResolution) {
                onReversalResolvedWithRequestId(reference, "", resolution)
            }

            override fun onReversalResolvedWithRequestId(
                reference: String,
                requestId: String,
                resolution: ReversalResolution,
            ) {
                // Each callback hops onto viewModelScope, which dispatches on the main thread, so
                // the handlers update snapshot state there no matter which thread the SDK calls
                // back on. The unreadable-store callback below does the same.
                viewModelScope.launch { handleReversalResolved(resolution, reference, requestId) }
            }

            override fun onReversalStoreUnreadable() {
                viewModelScope.launch { handleReversalStoreUnreadable() }
            }
        }

        // Boot: hydrate UI state from the store, restore a saved session if present,
        // then wire the reversal listener and the processor key state.
        viewModelScope.launch {
            // viewModelScope uses Main.immediate, so this coroutine starts running inside the
            // constructor until its first suspension. When the app reported an SDK init failure,
            // boot only clears loading and stops: no store refresh, no session restore, no
            // reversal listener and no key setup.
            if (sdkInitFailure != null) {
                loading = false
                return@launch
            }
            refreshFromStore()
            // Try to restore a saved session before showing the login screen.
            if (activeCashier == null) {
                // Session restore and the cached-account load both run on the IO dispatcher, then
                // resume on the main thread before any state is assigned.
                val restored = withContext(Dispatchers.IO) { restoreSavedSession() }
                // True only when a session was restored and biometric unlock is enabled in
                // preferences.
                savedBiometricSessionAvailable = restored != null && preferences.getBiometricUnlockEnabled()
                if (restored != null) {
                    val acc = withContext(Dispatchers.IO) { loadCachedAccount(restored) }
                    remoteSessionToken = restored.sessionToken
                    hasRemoteSession = true
                    remoteSessionRole = restored.profile.role
                    remotePermissions = restored.profile.permissions
                    remotePermissionsLoaded = true
                    remoteLoginMode = restored.profile.loginMode
                    // Profile values win over cached preferences; a phone that is blank or only
                    // whitespace counts as missing and falls back to the cached value.
                    merchantAvatarBase64 = restored.profile.avatarBase64 ?: preferences.getMerchantAvatarBase64()
                    merchantPhoneCached =
                        restored.profile.phone?.takeIf { it.isNotBlank() } ?: preferences.getMerchantPhoneCached()
                    // Bumped before onAuthenticated, so anything that call triggers already sees
                    // the new generation.
                    walletSessionGeneration += 1
                    onAuthenticated(acc, fromSavedSession = true)
                    // Boot behind the quick lock only when unlock-on-resume is on and a
                    // PIN or biometric unlock is configured.
                    val protected = preferences.getRequireUnlockOnResume() &&
                        (preferences.getTransactionPinConfigured() || preferences.getBiometricUnlockEnabled())
                    // For example, with unlock-on-resume on, no PIN and biometric on, boot starts
                    // locked; with unlock-on-resume off, boot never starts locked, whatever PIN or
                    // biometric settings exist.
                    quickLockActive = protected
                    bootstrapManagedTerminal(restored.sessionToken)
                    refreshWallet()
                    syncNdpaConsentAsync(restored.profile.email, restored.sessionToken)
                    startPushStreamIfSignedIn(restored.sessionToken)
                    // afterRestore runs in its own coroutine, so boot goes on to clear loading and
                    // set up keys without waiting for it.
                    viewModelScope.launch { afterRestore(restored) }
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
                    // terminal and both card and PIN keys loaded; if any one is missing, the state
                    // stays IDLE and asks for sign-in.
                    if (status.terminalConfigured && status.cardKeyLoaded && status.pinKeyLoaded) {
                        keyExchangeState = KeyExchangeState.READY
                        // Shows "—" when no managed internal TID is stored.
                        keyExchangeMessage = "Keys ready · ${managedInternalTid ?: "—"} (${managedConnectorLabel()})"
                    } else {
                        keyExchangeState = KeyExchangeState.IDLE
                        keyExchangeMessage = "Sign in to sync terminal keys"
                    }
                }
                // Both processor branches start key work without a blocking error; NONE attempts
                // zero-touch recovery instead.
                ActiveProcessor.CRADLE -> runStartupKeyExchange(showBlockingError = false)
                ActiveProcessor.TEASY -> ensureTeasyKeysLoaded(showBlockingError = false)
                ActiveProcessor.NONE -> attemptZeroTouchRecovery()
            }
        }

        // 1 Hz session watchdog. Idle time is checked only while a cashier is signed in
        // and no flow is in flight; the countdown is shown only in the foreground during
        // the last 30 seconds.
        viewModelScope.launch {
            // Loops until viewModelScope is cancelled; each delay is a cancellation point.
            while (true) {
                delay(1_000)
                if (activeCashier != null && !isAnyFlowInFlight()) {
                    val now = SystemClock.elapsedRealtime()
                    // Idle time is the gap since the last recorded interaction, and remainingMs is
                    // what is left of SESSION_IDLE_TIMEOUT_MS after that gap.
                    val idleMs = now - lastInteractionElapsedMs
                    val remainingMs = SESSION_IDLE_TIMEOUT_MS - idleMs
                    // Rounds up to whole seconds: a remainingMs of 12_001 gives (12_001 + 999) /
                    // 1000 = 13, 30_000 gives 30, and 1 gives 1. Outside 1..30_000, or while the
                    // app is in the background, the value is 0.
                    idleSecondsLeft =
                        if (isAppInForeground && remainingMs in 1..30_000) {
                            ((remainingMs + 999) / 1000).toInt()
                        } else {
                            0
                        }
                    // The lock fires once remainingMs reaches zero or goes below it. While no
                    // cashier is signed in, or a flow is in flight, the whole check is skipped and
                    // idleSecondsLeft keeps its last value.
                    if (remainingMs <= 0) {
                        // Clears the permission-prompt tracking before locking.
                        permissionPromptInFlight = false
                        permissionPromptStartedElapsedMs = 0L
                        lockSessionInternal("Session locked due to inactivity.", false, false)
                    }
                }
            }
        }

        // 3-minute heartbeat while the app is in the foreground.
        viewModelScope.launch {
            while (true) {
                delay(180_000)
                // Skipped beats are not made up later; the next check comes a full period after
                // the previous one.
                if (isAppInForeground) sendHeartbeatAsync()
            }
        }
    }

    /**
     * Declared after both init blocks, so its initializer runs only after they finish; code from
     * those blocks that runs during construction must not read it.
     */
    private var resumeTick by mutableStateOf(0)
}
