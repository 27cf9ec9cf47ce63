/*
 * Holds the observable UI state for the merchant app's sale, wallet, auth, security and activation
 * screens, each as a Compose state field that screens read and that this class alone writes.
 * Derived getters combine fields: the active merchant name follows the active processor, and both
 * the permission check and operator-mode test use the remote session role before falling back to
 * the active cashier's role. Pending-withdraw values live in a coordinator backed by the same
 * preferences, and are mirrored into observable fields by an explicit sync step.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.AiStudioOverviewSnapshot
import ng.com.gwabs.merchant.tms.BankVerifyOutcome
import ng.com.gwabs.merchant.tms.MerchantBankItem
import ng.com.gwabs.merchant.tms.MerchantBootstrapSnapshot
import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem
import ng.com.gwabs.merchant.tms.MerchantDeviceItem
import ng.com.gwabs.merchant.tms.MerchantDisputeItem
import ng.com.gwabs.merchant.tms.MerchantRequeryOutcome
import ng.com.gwabs.merchant.tms.MerchantServicesSnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot
import ng.com.gwabs.merchant.tms.SubAccountReconciliationItem

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Shared store for the last login email and, through the coordinator below, the
     * pending-withdraw record.
     */
    private val preferences = MerchantPreferences(application)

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
        private set
    var showDeviceSetup by mutableStateOf(false)
        private set
    var showWalletScreen by mutableStateOf(false)
        private set
    var showDevicesScreen by mutableStateOf(false)
        private set
    var merchantDevices by mutableStateOf<List<MerchantDeviceItem>?>(null)
        private set
    /**
     * Separate from merchantDevices so that having loaded devices can be tracked apart from the
     * list's null or empty value.
     */
    private var merchantDevicesLoaded by mutableStateOf(false)
    var walletBusy by mutableStateOf(false)
        private set
    var walletBanner by mutableStateOf<String?>(null)
        private set
    var walletError by mutableStateOf<String?>(null)
        private set
    var walletSnapshot by mutableStateOf<MerchantWalletSnapshot?>(null)
        private set
    var cloudTransactions by mutableStateOf<List<MerchantCloudTransactionItem>?>(null)
        private set
    var walletBanks by mutableStateOf<List<MerchantBankItem>?>(null)
        private set
    var walletDisputes by mutableStateOf<List<MerchantDisputeItem>?>(null)
        private set
    var walletRequery by mutableStateOf<MerchantRequeryOutcome?>(null)
        private set
    var walletVerifiedBank by mutableStateOf<BankVerifyOutcome?>(null)
        private set
    /**
     * Built on the same preferences instance, so the pending withdrawal is stored alongside the
     * other merchant preferences.
     */
    private val pendingWithdrawCoordinator = PendingWithdrawCoordinator(preferences)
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
    private fun syncPendingWithdrawState() {
        pendingWithdrawKey = pendingWithdrawCoordinator.currentKey
        pendingWithdrawAmountMinor = pendingWithdrawCoordinator.currentAmountMinor
    }
    var authBusy by mutableStateOf(false)
        private set
    var authInfo by mutableStateOf<String?>(null)
        private set
    /**
     * An empty string, not null, when no email has been saved, so a login field can use it
     * directly.
     */
    val initialLoginEmail: String get() = preferences.lastMerchantEmail ?: ""
    var pendingSignupEmail by mutableStateOf<String?>(null)
        private set
    var pendingSignupNeedsEmailVerification by mutableStateOf(false)
        private set
    internal var pending2fa by mutableStateOf<PendingEmail2faChallenge?>(null)
        private set
    var hasRemoteSession by mutableStateOf(false)
        private set
    var remoteSessionRole by mutableStateOf<CashierRole?>(null)
        private set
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
        private set
    /**
     * This area, like merchant services below, has its own busy flag, error and banner, so a
     * failure in one area does not clear or overwrite another area's messages.
     */
    var aiStudioBusy by mutableStateOf(false)
        private set
    var aiStudioError by mutableStateOf<String?>(null)
        private set
    var aiStudioBanner by mutableStateOf<String?>(null)
        private set
    var merchantServicesSnapshot by mutableStateOf<MerchantServicesSnapshot?>(null)
        private set
    var merchantServicesBusy by mutableStateOf(false)
        private set
    var merchantServicesError by mutableStateOf<String?>(null)
        private set
    var merchantServicesBanner by mutableStateOf<String?>(null)
        private set
    var selectedTxMode by mutableStateOf<String?>(null)
        private set
    var lastBalanceEnquiryResult by mutableStateOf<BalanceEnquiryDisplay?>(null)
        private set
    var livenessBusy by mutableStateOf(false)
        private set
    var livenessStatusMessage by mutableStateOf<String?>(null)
        private set
    var profileBusy by mutableStateOf(false)
        private set
    var profileMessage by mutableStateOf<String?>(null)
        private set
    /**
     * pinConfigured, biometricUnlockEnabled, requireUnlockOnResume, quickLockActive and
     * email2faEnabled all start false until set elsewhere in this class.
     */
    var pinConfigured by mutableStateOf(false)
        private set
    var pinBusy by mutableStateOf(false)
        private set
    var biometricUnlockEnabled by mutableStateOf(false)
        private set
    var requireUnlockOnResume by mutableStateOf(false)
        private set
    var quickLockActive by mutableStateOf(false)
        private set
    var quickLockError by mutableStateOf<String?>(null)
        private set
    var email2faEnabled by mutableStateOf(false)
        private set
    var setupCodeSentEmail by mutableStateOf<String?>(null)
        private set
    var activationBusy by mutableStateOf(false)
        private set
    var activationStatusMessage by mutableStateOf<String?>(null)
        private set
    var activationError by mutableStateOf<String?>(null)
        private set
    /**
     * Starts as null, and keyExchangeMessage holds the text shown with this state.
     */
    var keyExchangeState by mutableStateOf<KeyExchangeState?>(null)
        private set
    var keyExchangeMessage by mutableStateOf<String?>(null)
        private set
}
