/*
 * Sale-screen view model that sends staff access changes to a licensing server, keeps consent
 * status in step with it, records the customer display status and auto-prints approved receipts.
 * Staff and consent work first reads the licensing base URL and a token and returns quietly when
 * either is missing. Network calls run on the IO dispatcher inside viewModelScope, and their
 * results are written back through state setters after withContext returns. Auto-printing depends
 * on the caller passing every observed sale state to onSaleStateObserved.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.WalletApiResult

class SaleViewModel(
    application: Application,
    private val preferences: MerchantPreferences,
    private val tmsLab: TmsLabState,
) : AndroidViewModel(application) {

    /**
     * While this is null, updateStaffAccess returns at once, so no staff change is sent.
     */
    internal var remoteSessionToken: String? = null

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
        setStaffBusy(true)
        setStaffBanner(null)
        viewModelScope.launch {
            try {
                when (
                    val res = withContext(Dispatchers.IO) {
                        requestStaffAccessUpdate(
                            baseUrl = baseUrl,
                            sessionToken = token,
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
                        setStaffBanner(
                            "${updated.fullName} access updated (${updated.role.name} · ${updated.status}).",
                        )
                        // Runs only on success; an error result shows its message in the banner
                        // and skips the callback.
                        onUpdated()
                    }
                    is WalletApiResult.Error -> setStaffBanner(res.message)
                }
            } finally {
                // In finally so the busy flag clears after an error result, an exception or
                // cancellation of the coroutine.
                setStaffBusy(false)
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
        setNdpaConsentRequired(localVersion != requiredVersion)
        val baseUrl = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        if (baseUrl.isBlank() || token.isBlank()) return
        val fp = tmsLab.identity?.keyFingerprintSha256
        viewModelScope.launch {
            // A successful push saves the server's version, clears the pending flag and skips the
            // status fetch.
            if (MerchantSessionVault.isNdpaConsentPendingSync(getApplication(), email)) {
                when (
                    val syncRes = withContext(Dispatchers.IO) {
                        syncNdpaConsentRequest(baseUrl, token, localVersion, requiredVersion, fp)
                    }
                ) {
                    is WalletApiResult.Ok -> {
                        val data = syncRes.data
                        MerchantSessionVault.saveNdpaConsent(getApplication(), email, data.policyVersion)
                        MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), email, false)
                        setNdpaConsentRequired(false)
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
                    fetchNdpaConsentStatus(baseUrl, token)
                }
            ) {
                is WalletApiResult.Ok -> {
                    val data = res.data
                    // A blank required version from the server falls back to the local constant.
                    ndpaConsentPolicyVersion = data.requiredPolicyVersion.ifBlank { requiredVersion }
                    if (data.accepted && data.policyVersion == ndpaConsentPolicyVersion) {
                        MerchantSessionVault.saveNdpaConsent(
                            getApplication(),
                            email,
                            ndpaConsentPolicyVersion,
                        )
                        MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), email, false)
                        setNdpaConsentRequired(false)
                    } else if (localVersion != ndpaConsentPolicyVersion) {
                        setNdpaConsentRequired(true)
                    }
                }
                is WalletApiResult.Error -> {
                    if (res.code == 404 || res.code == 0) {
                        if (localVersion == requiredVersion) {
                            setNdpaConsentRequired(false)
                        }
                    }
                }
            }
        }
    }

    /** Records whether a secondary customer display is connected and its name. */
    fun updateSecondaryDisplayStatus(connected: Boolean, displayName: String?) {
        setSecondaryDisplayConnected(connected)
        setSecondaryDisplayName(displayName)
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
    fun onSaleStateObserved(observed: SaleState) {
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
            printApprovedReceipt(
                txn = txn,
                tenant = receiptBranding,
                printerAddress = printerId,
                context = ctx,
                paperWidthMm = paperMm,
                viewModel = this@SaleViewModel,
            )
        }
    }
}
