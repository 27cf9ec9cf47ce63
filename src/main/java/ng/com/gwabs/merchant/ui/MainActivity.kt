/*
 * The app's start: the launcher Activity that owns SaleViewModel (made by its factory), forwards
 * the lifecycle and connectivity to it, keeps screen capture off unless AccessPolicy allows it,
 * asks for the runtime permissions the app uses, runs the customer display on a second screen, and
 * shows the root: the sign-in gate, the terminal-activation gate, then the drawer, the bottom bar and
 * the current destination's screen. Each sale state is handed to the view model's observer
 * (auto-print) and to the customer display.
 */
package ng.com.gwabs.merchant.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.output.CustomerDisplayController
import ng.com.gwabs.merchant.output.CustomerDisplaySnapshot
import ng.com.gwabs.softpos.sdk.SoftPos

/**
 * The activity only forwards events: lifecycle callbacks, network changes and the permission
 * prompt go to the view model, and each sale state goes to the view model and the customer
 * display.
 */
class MainActivity : ComponentActivity() {

    /**
     * viewModels creates the view model lazily through the factory. The same instance is kept
     * across configuration changes such as rotation.
     */
    private val vm: SaleViewModel by viewModels { SaleViewModel.factory(application) }

    /**
     * This registers for the default network, so each gain or loss of it reaches the view model as
     * true or false.
     */
    private val connectivityCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = vm.updateConnectivity(true)
        override fun onLost(network: Network) = vm.updateConnectivity(false)
    }

    /**
     * Set in onCreate before setContent, so the render effect and onDestroy always find it set.
     */
    private lateinit var customerDisplay: CustomerDisplayController

    /**
     * Registered while the activity is being built, as the result API requires. The granted map is
     * ignored; the view model is only told the prompt has ended, whatever was granted.
     */
    private val permissionRequest =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { vm.onPermissionPromptFinished() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps screenshots and screen recording off, and keeps the window off
        // non-secure displays, unless AccessPolicy allows capture for this build.
        if (!AccessPolicy.screenCaptureAllowed(BuildConfig.ALLOW_SCREEN_CAPTURE)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
        }
        // If the service is missing, no callback is registered and connectivity is never pushed
        // from here.
        getSystemService(ConnectivityManager::class.java)?.registerDefaultNetworkCallback(connectivityCallback)
        // Asked before setContent, so the view model can be marked as prompting before the first
        // frame.
        requestRuntimePermissions()
        // Started before setContent, so the first sale state already has a running display to
        // render on. Its status callback feeds the view model.
        customerDisplay = CustomerDisplayController(this, vm::updateSecondaryDisplayStatus).also { it.start() }
        setContent {
            val sale = vm.state
            // Keyed on the state value, so the effect runs once for each state that differs by
            // equality. An equal state set again does not print or render twice.
            LaunchedEffect(sale) {
                vm.onSaleStateObserved(sale)
                // The amount shown comes from whichever sale state is current, formatted with the
                // same helper the app screens use.
                customerDisplay.render(CustomerDisplaySnapshot.fromUi(vm.branding.merchantDisplayName, sale, formatNairaUi(sale.amountMinor())))
            }
            MerchantRoot(vm, this)
        }
    }

    override fun onStart() {
        super.onStart()
        vm.onAppStarted()
    }

    override fun onResume() {
        super.onResume()
        vm.onAppResumed()
    }

    override fun onPause() {
        super.onPause()
        vm.onAppPaused()
    }

    override fun onStop() {
        super.onStop()
        // isChangingConfigurations lets the view model tell a rotation apart from a real stop.
        vm.onAppStopped(isChangingConfigurations)
    }

    override fun onDestroy() {
        // The display is stopped before super.onDestroy. Unregistering a callback that was never
        // registered throws, and runCatching swallows that.
        customerDisplay.stop()
        runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(connectivityCallback) }
        super.onDestroy()
    }

    /**
     * Only permissions not yet granted are asked for. When all are granted, the view model is
     * never marked as prompting, so the start and finish calls stay paired.
     */
    private fun requestRuntimePermissions() {
        val wanted = buildList {
            add(Manifest.permission.CAMERA)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            // BLUETOOTH_CONNECT exists only from API 31 and POST_NOTIFICATIONS only from API 33,
            // so older devices never ask for them.
            if (Build.VERSION.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
            if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
        }.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isEmpty()) return
        vm.onPermissionPromptStarted()
        permissionRequest.launch(wanted.toTypedArray())
    }
}

/**
 * The when has no else branch, so a new SaleState subtype fails to compile here until it is
 * handled.
 */
private fun SaleState.amountMinor(): Long = when (this) {
    is SaleState.EnterAmount -> amountMinor
    is SaleState.AwaitingQrScan -> amountMinor
    is SaleState.AwaitingRtpApproval -> amountMinor
    is SaleState.InProgress -> amountMinor
    is SaleState.Done -> amountMinor
    is SaleState.TransferCollection -> amountMinor
}

/** The root the screens imply: theme and strings, then the sign-in and activation gates, then the shell. */
@Composable
internal fun MerchantRoot(vm: SaleViewModel, activity: Activity) {
    // Theme and localization wrap every branch below, including the device setup sheet and the
    // approval dialog.
    MerchantTheme(branding = vm.branding, darkTheme = vm.darkThemeEnabled) {
        ProvideGwabsLocalization(vm.appLanguage) {
            val cashier = vm.activeCashier
            // The order sets precedence: no cashier means sign-in, then a quick lock covers
            // everything, then activation, and only then the shell. A locked session therefore
            // never shows the activation screen.
            when {
                cashier == null -> SignInScreen(vm)
                vm.quickLockActive -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { QuickLockScreen(vm) }
                vm.showActivationScreen -> Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { TerminalActivationScreen(vm) }
                else -> MerchantShell(vm, activity, cashier)
            }
            // The setup sheet and the approval dialog are composed over whichever branch is
            // showing. Only active cashiers whose role is not CASHIER are offered as approvers,
            // and an approved refund goes on to charge with this activity.
            DeviceSetupSheet(vm)
            // A void or refund waits on a supervisor's approval.
            vm.approval?.let { request ->
                SupervisorApprovalDialog(
                    request, vm.cashiers.filter { it.active && it.role != CashierRole.CASHIER }, vm.actionLoading ?: vm.statusBanner,
                    onApprove = { id, pin -> vm.approve(id, pin, onRefund = { vm.charge(activity) }) },
                    onDismiss = vm::cancelApproval,
                )
            }
        }
    }
}

/**
 * The drawer, the bottom bar and the content area. The content is chosen from the sale state, then
 * the selected transaction, then the destination.
 */
@Composable
private fun MerchantShell(vm: SaleViewModel, activity: Activity, cashier: CashierAccount) {
    val strings = LocalGwabsStrings.current
    // The drawer state and a coroutine scope are needed because closing the drawer is a suspend
    // call, launched from the navigation callback.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // On HOME the handler is off, so the system's default back applies; everywhere else back goes
    // to the view model's navigateBack.
    BackHandler(enabled = vm.currentDestination != MerchantDestination.HOME) { vm.navigateBack() }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // A null login mode is shown as EMAIL_PASSWORD. Navigation with an accounts tab
                // opens Accounts on that tab; otherwise it goes to the destination. Either way the
                // drawer then closes.
                MerchantNavigationDrawerSheet(
                    businessName = vm.branding.merchantDisplayName,
                    operatorName = cashier.name,
                    operatorRole = cashier.role,
                    remoteRole = vm.remoteSessionRole?.name,
                    avatarBase64 = vm.merchantAvatarBase64,
                    terminalId = vm.activeTerminalId,
                    terminalReady = vm.terminalActivated,
                    pinConfigured = vm.pinConfigured,
                    currentDestination = vm.currentDestination,
                    currentAccountsTab = vm.accountsTab,
                    remotePermissions = vm.remotePermissions.orEmpty(),
                    remotePermissionsLoaded = vm.remotePermissionsLoaded,
                    enabledServices = vm.bootstrapSnapshot?.enabledServices.orEmpty(),
                    loginMode = vm.remoteLoginMode ?: "EMAIL_PASSWORD",
                    themeMode = vm.themeMode,
                    onSelectThemeMode = vm::updateThemeMode,
                    onNavigate = { dest, tab ->
                        if (tab != null) vm.openAccounts(tab) else vm.navigateTo(dest)
                        scope.launch { drawerState.close() }
                    },
                    onLock = vm::lockSession,
                    onSignOut = vm::signOutExplicitly,
                )
            }
        },
    ) {
        // The padding from Scaffold keeps the content clear of the bottom bar.
        Scaffold(bottomBar = { MerchantRootNavBar(vm, cashier, compactNavHeight = false, strings = strings) }) { padding ->
            Box(Modifier.fillMaxSize().padding(padding)) {
                val selected = vm.selectedTx
                val sale = vm.state
                // A transfer collection in progress covers any open transaction detail, and an
                // open detail covers the destination screen.
                when {
                    sale is SaleState.TransferCollection ->
                        TransferCollectionScreen(sale, onCheck = vm::refreshTransfer, onLeave = vm::leaveTransfer)
                    // Every action reads the selected transaction captured in this composition,
                    // and back closes the detail through the view model.
                    selected != null -> TransactionDetailScreen(
                        tx = selected,
                        canVoid = vm.canVoidSelectedTx,
                        canTeasyStatus = vm.activeProcessor == ActiveProcessor.TEASY,
                        voidInProgress = vm.voidInProgress,
                        pendingAttempts = vm.pendingAttempts(selected.reference),
                        operationBusy = vm.actionLoading != null,
                        hasRemoteSession = vm.hasRemoteSession,
                        canOpenDispute = vm.hasRemoteSession,
                        walletBusy = vm.walletBusy,
                        requeryResult = vm.walletRequery,
                        walletError = vm.walletError,
                        message = vm.statusBanner,
                        verifyProofResult = vm.verifyProofResult,
                        verifyProofBusy = vm.verifyProofBusy,
                        onVerifyOrReverse = { reverse -> vm.verifyOrReverseTxn(selected.reference, selected.rrn, reverse) },
                        onBack = vm::closeTransactionDetail,
                        onStatus = { vm.checkOutcomeStatus(selected) },
                        onReversal = { vm.submitManagedReversal(selected) },
                        onVoid = { vm.requestVoidApproval(selected) },
                        onServerRequery = { vm.requeryWalletTransaction(selected.reference, selected.rrn) },
                        onOpenDispute = vm::openWalletDispute,
                    )
                    else -> Column {
                        // Home and Payments show the status banner themselves; elsewhere, one written while the screen is open.
                        val entryBanner = remember(vm.currentDestination) { vm.statusBanner }
                        // entryBanner is the banner held when this destination was entered. Only a
                        // different, later banner is shown, and never on HOME or PAYMENTS. For
                        // example, a banner written before moving to TEAM stays hidden there; one
                        // written while on TEAM shows.
                        vm.statusBanner?.takeIf { it != entryBanner && vm.currentDestination != MerchantDestination.HOME && vm.currentDestination != MerchantDestination.PAYMENTS }
                            ?.let { Text(it, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) }
                        DestinationScreen(vm, activity, cashier)
                    }
                }
            }
        }
    }
}

/** Each destination's screen. */
@Composable
private fun DestinationScreen(vm: SaleViewModel, activity: Activity, cashier: CashierAccount) {
    // One back lambda shared by the screens that take an onBack.
    val back: () -> Unit = { vm.navigateBack() }
    when (vm.currentDestination) {
        MerchantDestination.HOME -> HomeScreen(vm, cashier)
        // SaleSurfaceContent returns a composable function, which the trailing () calls right
        // away.
        MerchantDestination.PAYMENTS -> SaleSurfaceContent(vm, cashier, LocalGwabsStrings.current, activity)()
        // If the view model has no terminal or merchant id, the SDK's status is read instead, and
        // an empty string is used when that is null too.
        MerchantDestination.EOD_REPORT -> ShiftReportScreen(
            actor = cashier,
            terminalId = vm.activeTerminalId ?: SoftPos.status().terminalId.orEmpty(),
            merchantId = vm.getActiveMerchantId() ?: SoftPos.status().merchantId.orEmpty(),
            shiftStartedAtMs = vm.shiftStartedAtMs,
            onRemoteShiftHandover = vm::closeShiftZReportRemote,
            onExportStatement = { format -> vm.exportEodStatement(activity, format) },
            statementExportBusy = vm.statementExportBusy,
            onBack = back,
        )
        // The allowed set is worked out the same way as the drawer's, and owner status is read
        // from whether MANAGE_SERVICES is in it.
        MerchantDestination.MERCHANT_SERVICES_HUB -> {
            // The tiles navigateTo lets through: the same check, so none is shown that then refuses.
            val allowed = SaleViewModel.visibleDrawerDestinations(
                cashier.role, vm.remoteSessionRole?.name, vm.remotePermissions, vm.remotePermissionsLoaded, vm.bootstrapSnapshot?.enabledServices,
            )
            MerchantServicesHubScreen(
                onOpenService = { vm.navigateTo(it) },
                allowedDestinations = allowed,
                isOwner = MerchantDestination.MANAGE_SERVICES in allowed,
            )
        }
        MerchantDestination.TEAM -> TeamManagementScreen(vm)
        MerchantDestination.TERMINALS_HARDWARE -> TerminalsAndHardwareScreen(
            vm,
            onPreviewReceipt = { vm.navigateTo(MerchantDestination.RECEIPT_PREVIEW) },
            onOpenDeviceSetup = vm::openDeviceSetup,
        )
        MerchantDestination.MANAGE_SERVICES -> MerchantServicesManagementScreen(vm)
        MerchantDestination.RECEIPT_PREVIEW ->
            ReceiptPreviewScreen(vm.branding, vm.activeTerminalId, cashier.name, onBack = back)
        // The dialog flag is remembered inside this branch, so it is gone again when the user
        // leaves and comes back to this destination.
        MerchantDestination.SECURITY_PIN -> {
            var loginDetails by remember { mutableStateOf(false) }
            SecurityAndPinScreen(vm, onOpenLoginDetails = { loginDetails = true })
            if (loginDetails) LoginDetailsDialog(vm, onDismiss = { loginDetails = false })
        }
        // Each sheet has its own remembered flag, so both can be open at once, and neither
        // survives leaving the destination.
        MerchantDestination.BUSINESS_PROFILE_KYC -> {
            var profileEditor by remember { mutableStateOf(false) }
            var kycTierSheet by remember { mutableStateOf(false) }
            BusinessProfileKycScreen(vm, onOpenProfileEditor = { profileEditor = true }, onOpenKycTierSheet = { kycTierSheet = true })
            if (profileEditor) ProfileEditorSheet(vm, onDismiss = { profileEditor = false })
            if (kycTierSheet) KycTierSheet(vm, onDismiss = { kycTierSheet = false })
        }
        MerchantDestination.SUPPORT_DISPUTES -> SupportAndDisputesScreen(vm)
        // The guard lets lab builds show the TMS lab on the diagnostics destination only while the
        // TMS_LAB tab is active. In every other case the next branch draws diagnostics.
        MerchantDestination.TERMINAL_DIAGNOSTICS if BuildConfig.LAB_TOOLS && vm.activeTab == MerchantTab.TMS_LAB -> TmsLabScreen(vm)
        // A card probe needs the activity, so the request passes it to the view model.
        MerchantDestination.TERMINAL_DIAGNOSTICS -> DiagnosticsScreen(vm, onRequestProbe = { vm.startCardProbe(activity) })
        // Allowed destinations come from the same visibleDrawerDestinations call as the drawer and
        // hub, so the account hub lists only places navigateTo accepts.
        MerchantDestination.ACCOUNT_HUB -> AccountHubScreen(
            operator = cashier,
            businessName = vm.branding.merchantDisplayName,
            remoteRole = vm.remoteSessionRole?.name,
            avatarBase64 = vm.merchantAvatarBase64,
            terminalId = vm.activeTerminalId,
            terminalActivated = vm.terminalActivated,
            pinConfigured = vm.pinConfigured,
            allowedDestinations = SaleViewModel.visibleDrawerDestinations(
                cashier.role,
                vm.remoteSessionRole?.name,
                vm.remotePermissions,
                vm.remotePermissionsLoaded,
                vm.bootstrapSnapshot?.enabledServices,
            ),
            onNavigate = { vm.navigateTo(it) },
            onLock = vm::lockSession,
            onSignOut = vm::signOutExplicitly,
        )
        // The remaining destinations take only the view model and read everything they need from
        // it.
        MerchantDestination.HISTORY -> HistoryScreen(vm)
        MerchantDestination.ACCOUNTS -> AccountsScreen(vm)
        MerchantDestination.INTERNAL_TRANSFER_FLOW -> InternalTransferScreen(vm)
        MerchantDestination.BANK_TRANSFER_FLOW -> BankTransferFlow(vm)
        MerchantDestination.SERVICE_STORE -> ServiceStoreScreen(vm)
        MerchantDestination.SERVICE_PAYMENT_LINKS -> ServicePaymentLinksScreen(vm)
        MerchantDestination.SERVICE_INVOICES -> ServiceInvoicesScreen(vm)
        MerchantDestination.SERVICE_CATALOGUE -> ServiceCatalogueScreen(vm)
        MerchantDestination.SERVICE_MARKETING -> ServiceMarketingScreen(vm)
        MerchantDestination.SERVICE_ACADEMY -> ServiceAcademyScreen(vm)
        MerchantDestination.APP_PREFERENCES -> AppPreferencesScreen(vm)
    }
}
