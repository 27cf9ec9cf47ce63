/*
 * Starts wallet, KYC, dispute, gateway-verification and shift Z-report requests against the
 * licensing backend. Each public method checks the caller's role where required, reads the base
 * URL from the license config and the remote session token, sets busy and error UI state, and then
 * launches work in viewModelScope. Wallet requests capture walletSessionGeneration before
 * launching and hand it, with the URL and token, to a run helper. The verification and Z-report
 * calls instead run their fetch on Dispatchers.IO and map the WalletApiResult into UI state
 * themselves. A missing token or blank base URL ends any call silently, before a busy flag is set.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.WalletApiResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Null until a session is set; every request method returns early without an error message
     * while it is null.
     */
    private var remoteSessionToken: String? = null
    /** Session generation captured when a wallet request is started. */
    private var walletSessionGeneration: Long = 0L

    private val preferences = MerchantPreferences(application.applicationContext)
    private val tmsLab = TmsLabState(application.applicationContext)
    /**
     * Built over the same preferences instance that the view model reads lastMerchantEmail from.
     */
    private val pendingWithdrawCoordinator = PendingWithdrawCoordinator(preferences)

    fun withdrawFromWallet(amountMinor: Long, narration: String, idempotencyKey: String, password: String?) {
        if (!AccessPolicy.canManageMoney(getRemoteSessionRole())) {
            setWalletError("Only the Business Owner can withdraw settlement funds.")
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
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            runWithdrawFromWallet(gen, baseUrl, token, amountMinor, narration, idempotencyKey, password)
        }
    }


    fun submitWalletKycTier1(fullName: String, bvn: String?, nin: String?) {
        // KYC submission is gated by canManageDevices, not the canManageMoney check used for
        // withdrawals; a refused role gets an error message and nothing is launched.
        if (!AccessPolicy.canManageDevices(getRemoteSessionRole())) {
            setWalletError("Only the Business Owner can submit KYC verification.")
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            runSubmitWalletKycTier1(gen, baseUrl, token, fullName, bvn, nin)
        }
    }


    fun uploadWalletKycDocument(docType: String, fileName: String, contentBase64: String) {
        if (!AccessPolicy.canManageDevices(getRemoteSessionRole())) {
            setWalletError("Only the Business Owner can upload KYB documents.")
            return
        }
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        val gen = walletSessionGeneration
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            runUploadWalletKycDocument(gen, baseUrl, token, docType, fileName, contentBase64)
        }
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
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            runRequeryWalletTransaction(gen, baseUrl, token, reference, rrn)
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
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            // Here the reference is passed right after the generation, ahead of baseUrl and token,
            // an argument order that differs from the other run helpers.
            runOpenWalletDispute(
                gen, reference, baseUrl, token, rrn, amountMinor, rail, reasonCode, description
            )
        }
    }

    fun clearVerifyProof() {
        setVerifyProofResult(null)
    }

    /** Asks the gateway to verify a transaction, or to reverse it when [requestReversal] is set. */
    fun verifyOrReverseTxn(reference: String?, rrn: String?, requestReversal: Boolean) {
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl ?: ""
        val token = remoteSessionToken ?: return
        if (baseUrl.isBlank()) return
        setVerifyProofBusy(true)
        setWalletError(null)
        // The fingerprint is null when tmsLab has no identity and is passed on as null rather than
        // stopping the request.
        val fp = tmsLab.identity?.keyFingerprintSha256
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        fetchVerifyOrReverse(baseUrl, token, reference, rrn, requestReversal, fp)
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        setVerifyProofResult(res.data)
                        setStatusBanner(
                            "Gateway verified: ${res.data.authoritativeStatus}"
                        )
                    }
                    is WalletApiResult.Error -> handleWalletError(res, alsoStatusBanner = true)
                }
            } finally {
                // Clears the busy flag after success, an error result, or an exception or
                // cancellation thrown from the fetch.
                setVerifyProofBusy(false)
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
                    fetchCloseShiftZReport(
                        baseUrl = baseUrl,
                        token = token,
                        cashierDisplayName = cashierName,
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
                    setClosedShiftsRemote(listOf(newReport) + getClosedShiftsRemote().filter { it.shiftId != newReport.shiftId })
                    setStatusBanner(
                        "Shift Z-Report synced & Owner notified."
                    )
                }
                is WalletApiResult.Error -> { /* Errors leave the list unchanged */ }
            }
        }
    }

}
