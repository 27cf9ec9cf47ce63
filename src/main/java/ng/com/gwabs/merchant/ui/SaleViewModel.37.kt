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
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult
import ng.com.gwabs.softpos.sdk.AccountType
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.TxnEvent

// Part 34 of a larger class: this excerpt holds SaleViewModel's wallet, device and
// session-refresh actions, plus the text helpers that turn payment events and errors
// into messages. Members used here and declared in other parts:
//   var needsAdminSetup: Boolean (private set)
//   var activeCashier: CashierAccount? (private set)
//   var cashiers: List<CashierAccount> (private set)
//   var branding: TenantBranding (private set)
//   var reconciliationAlertRequired: Boolean (private set)
//   var staleReversals: List<StoredTransaction> (private set)
//   var transactions: List<StoredTransaction>
//   var state: SaleState
//   var terminalLine: String
//   var terminalActivated: Boolean
//   var diagnosticTerminal: TerminalReadiness (private set)
//   var retries: Map<String, Int> (private set)
//   var reportMerchantId: String (private set)
//   var selectedAccountType: AccountType (private set)
//   var refund: Boolean (private set)
//   var showWalletScreen: Boolean (private set)
//   var merchantDevices: List<MerchantDeviceItem>
//   var merchantDevicesLoaded: Boolean
//   var walletBusy: Boolean
//   var walletBanner: String?
//   var walletError: String?
//   var statusBanner: String?
//   val remoteSessionRole: CashierRole
//   var walletHierarchy: MerchantWalletHierarchySnapshot?
//   val currentDestination: MerchantDestination
//   suspend fun ensureRemoteSessionToken(): String?
//   fun ensureActiveSession(): CashierAccount?
//   fun openAccounts(section: AccountsSectionTab)
//   fun navigateTo(dest: MerchantDestination, pushHistory: Boolean) (pushHistory has a default)
//   fun navigateBack(): Boolean
//   private fun lockSessionInternal(reason: String, revokeRemote: Boolean, clearVault: Boolean) (both flags have defaults)
//   companion fun filterScopedHierarchy(hierarchy: MerchantWalletHierarchySnapshot, devices: List<MerchantDeviceItem>, devicesLoaded: Boolean): MerchantWalletHierarchySnapshot
//   class StoreSnapshot
//   top-level fun isInFlight(state: SaleState): Boolean
class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Supervisor grant for refund mode; reset discards it together with the refund flag, so a
     * later refund needs a fresh grant.
     */
    private var refundGrant: SupervisorRequest? = null
    /**
     * Cached remote token read directly by approve and release, which silently do nothing while it
     * is null. refreshDevices instead goes through ensureRemoteSessionToken.
     */
    private var remoteSessionToken: String? = null
    /**
     * Each wallet call copies this before launching and applies busy, error or data updates only
     * while the field still equals that copy. Results that arrive after the value has moved on are
     * dropped.
     */
    private var walletSessionGeneration: Long = 0L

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
    private suspend fun refreshFromStore() {
        val operatorId = activeCashier?.id
        // Store reads run on the IO dispatcher. The assignments below run back on the launching
        // coroutine's context.
        val snapshot = withContext(Dispatchers.IO) { loadStoreSnapshot(operatorId) }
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
            } else if (!isInFlight(state)) {
                lockSessionInternal("Operator session ended because account was deactivated.")
            }
        }
    }

    /**
     * The when has no else branch, so every TxnEvent must be listed here, and a new event needs
     * its own message.
     */
    private fun message(e: TxnEvent): String = when (e) {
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
    private fun errorText(code: ErrorCode, lastTicketRefusal: String?): String = when (code) {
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
    private fun qrErrorText(code: ErrorCode, lastTicketRefusal: String?): String = when (code) {
        ErrorCode.TIMEOUT -> "QR code expired before payment"
        ErrorCode.CANCELLED -> "QR payment cancelled"
        else -> errorText(code, lastTicketRefusal)
    }

    /**
     * Same delegation as the QR helper, with Request-to-Pay wording for timeout and cancel.
     */
    private fun rtpErrorText(code: ErrorCode, lastTicketRefusal: String?): String = when (code) {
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
            // The helper is called with viewModelScope as receiver and receives the captured
            // generation, base URL, token and fingerprint, so it works with the values taken
            // before launch.
            viewModelScope.approveMerchantDeviceRequest(
                expectedGeneration = gen,
                baseUrl = baseUrl,
                token = token,
                fingerprint = fingerprint,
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
            releaseMerchantDeviceRequest(gen, baseUrl, token, fingerprint)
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
    private fun handleWalletError(err: WalletApiResult.Error, alsoStatusBanner: Boolean = false) {
        // On an auth dead end the session is locked with revokeRemote false and clearVault true,
        // so local secrets are cleared without asking for remote revocation.
        MerchantWalletClient.routeWalletError(err,
            authDeadEnd = { msg -> lockSessionInternal(msg, revokeRemote = false, clearVault = true) },
            transientError = { msg ->
                walletError = msg
                if (alsoStatusBanner) statusBanner = msg
            },
        )
    }
}
