/*
 * Holds Compose-observable wallet, device, dispute, hierarchy and history state for a remote
 * merchant session, and refreshes it from the licensing base URL. refreshWalletInternal runs
 * permission-gated fetches one after another on the IO dispatcher. Each fetch writes its result
 * only while the generation captured at launch still equals walletSessionGeneration, so replies
 * that belong to another session are dropped. Public actions check the role, session token and
 * URL, capture the generation, set the busy and error fields, and then launch work in
 * viewModelScope. handleWalletError turns failures into user-facing text and, for a critical 401,
 * pins any pending withdraw and signs the seat out.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantFeedback
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.MerchantBankItem
import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem
import ng.com.gwabs.merchant.tms.MerchantDeviceItem
import ng.com.gwabs.merchant.tms.MerchantDisputeItem
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot
import ng.com.gwabs.merchant.tms.SubAccountReconciliationItem
import ng.com.gwabs.merchant.tms.WalletApiResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    private var remoteSessionToken: String? = null
    /**
     * Every async job captures this value before it starts and compares it again before writing
     * state. A mismatch means the reply belongs to a different session and is discarded.
     */
    private var walletSessionGeneration = 0L
    /**
     * Stays false until the first successful wallet fetch, which records ledger ids without
     * raising any transfer feedback.
     */
    private var walletLedgerSeeded = false
    /**
     * Ledger entry ids already observed. Only ids that are not yet in this set can trigger
     * incoming-transfer feedback.
     */
    private val seenTransferLedgerIds = mutableSetOf<String>()
    private val preferences = MerchantPreferences(application)
    private val tmsLab = TmsLabState(application)
    private val pendingWithdrawCoordinator = PendingWithdrawCoordinator(preferences)
    /**
     * Tells a device list that was never fetched apart from one that was fetched and came back
     * empty. filterScopedHierarchy treats these two cases differently.
     */
    private var merchantDevicesLoaded = false

    internal var walletSnapshot by mutableStateOf<MerchantWalletSnapshot?>(null)
    private set

    var merchantDevices by mutableStateOf<List<MerchantDeviceItem>?>(null)
    private set

    var walletBanks by mutableStateOf<List<MerchantBankItem>>(emptyList())
    private set

    private var cloudTransactions by mutableStateOf<List<MerchantCloudTransactionItem>?>(null)

    private var walletDisputes by mutableStateOf<List<MerchantDisputeItem>?>(null)

    private var walletHierarchy by mutableStateOf<MerchantWalletHierarchySnapshot?>(null)

    private var subAccountReconciliation by mutableStateOf<SubAccountReconciliationItem?>(null)

    var walletError by mutableStateOf<String?>(null)
    private set

    var pinConfigured by mutableStateOf(false)
    private set

    private var walletBanner by mutableStateOf<String?>(null)

    private var walletBusy by mutableStateOf(false)

    val remoteSessionRole: CashierRole
        get() {
            // Prefers the role from the remote session state and falls back to the identity role.
            // When that raw value is null or cannot be converted, the login cashierRole is used.
            val raw = remoteSessionState?.cashierRole ?: identity?.role
            return raw.toCashierRoleOrNull() ?: CashierRole.fromLoginValue(cashierRole)
        }

    private suspend fun refreshWalletInternal(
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
            when (val result = withContext(Dispatchers.IO) { fetchBanks(baseUrl) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) walletBanks = result.data
                is WalletApiResult.Error -> { }
            }
        }
        // Devices are fetched before the hierarchy so that filterScopedHierarchy in the same pass
        // can use them.
        if (canDevices || canWallet) {
            when (val result = withContext(Dispatchers.IO) { fetchDevices(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                    merchantDevicesLoaded = true
                    merchantDevices = result.data
                }
                is WalletApiResult.Error -> { }
            }
        }
        if (canWallet) {
            when (val result = withContext(Dispatchers.IO) { fetchWallet(baseUrl, token) }) {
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
            when (val result = withContext(Dispatchers.IO) { fetchDisputes(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) walletDisputes = result.data
                is WalletApiResult.Error -> if (gen == walletSessionGeneration && walletError == null) {
                    handleWalletError(result)
                }
            }
            when (
                val result = withContext(Dispatchers.IO) {
                    // The key fingerprint comes from the TMS lab identity and may be null when no
                    // identity exists.
                    fetchHierarchy(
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
            when (val result = withContext(Dispatchers.IO) { fetchReconciliation(baseUrl, token) }) {
                is WalletApiResult.Ok -> if (gen == walletSessionGeneration) subAccountReconciliation = result.data
                is WalletApiResult.Error -> { }
            }
        }
        if (canHistory) {
            when (val result = withContext(Dispatchers.IO) { fetchCloudTransactions(baseUrl, token) }) {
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
        viewModelScope.launch { fetchCloudHistory(gen, baseUrl, token, days) }
    }

    fun verifyWalletBank(bankCode: String, accountNumber: String) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        // The busy flag and the cleared messages are set on the calling thread before the
        // coroutine starts.
        walletBusy = true
        walletError = null
        walletBanner = null
        viewModelScope.launch { runVerifyWalletBank(gen, baseUrl, token, bankCode, accountNumber) }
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

    fun withdrawFromWallet(
        amountMinor: Long,
        narration: String?,
        idempotencyKey: String?,
        password: String? = null,
    ) {
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            walletError = "Only the Business Owner can withdraw wallet balance."
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // A missing or blank password returns silently, before the busy or error fields change.
        if (baseUrl.isBlank() || password.isNullOrBlank()) return
        val gen = walletSessionGeneration
        walletBusy = true
        walletError = null
        // A fresh request id is made on every call, separate from the idempotency key the caller
        // passes in.
        val requestId = UUID.randomUUID().toString()
        viewModelScope.launch { runWithdrawFromWallet(gen, requestId, amountMinor, narration, idempotencyKey, password, token, baseUrl) }
    }

    private fun handleWalletError(error: WalletApiResult.Error, isCritical: Boolean = false) {
        // Trims the body and strips one outer brace pair. "{}" becomes blank and then null, so the
        // message falls back to "Wallet request failed.", while a JSON object keeps its inner
        // text.
        val body =
            error.body.trim()
                .removePrefix("{").removeSuffix("}")
                .ifBlank { null }
        walletError = when (error.code) {
            401 -> "Session expired — sign out and continue as PIN User."
            403 -> "Wallet access requires Business Owner approval."
            404 -> "Sub-account not found. Check with your administrator."
            else -> {
                // A code of 0 carries no HTTP status. The raw body is searched for
                // connection-failure text to pick the more specific hint.
                if (error.code == 0) {
                    when {
                        error.body.contains("NoRouteToHost", ignoreCase = true) ||
                            error.body.contains("Connection refused", ignoreCase = true) ->
                            "Cannot reach Merchant Control. Check network and cloud URL."
                        else -> "Wallet request failed. Check network and cloud URL."
                    }
                } else {
                    body ?: "Wallet request failed."
                }
            }
        }
        // Only a critical 401 signs out. refreshWalletInternal uses the default false, so a 401
        // during refresh only sets the message.
        if (isCritical && error.code == 401) {
            val pendingSnapshot = pendingWithdrawCoordinator.snapshotOrNull()
            if (pendingSnapshot != null) {
                // The pending withdraw snapshot is pinned before sign-out, so it stays visible
                // after the session state is cleared.
                pinnedPendingPayouts = listOf(pendingSnapshot)
            }
            signOutRemoteSeatPreserveAssignment()
        }
    }

    companion object {
        /**
         * Keeps only the sub-accounts whose walletPersona matches some device's persona. If
         * devices never loaded, the hierarchy is returned unchanged. If they loaded but the list
         * is empty, every sub-account is removed. For example, devices with personas {A} turn
         * sub-accounts A, B into A alone.
         */
        internal fun filterScopedHierarchy(
            hierarchy: MerchantWalletHierarchySnapshot,
            devices: List<MerchantDeviceItem>?,
            devicesLoaded: Boolean,
        ): MerchantWalletHierarchySnapshot {
            val allowedPersonas =
                devices
                    .orEmpty()
                    .map { it.walletPersona() }
                    .toSet()
            return if (!devicesLoaded) {
                hierarchy
            } else {
                hierarchy.copy(
                    subAccounts = hierarchy.subAccounts.filter { it.walletPersona() in allowedPersonas },
                )
            }
        }
    }
}
