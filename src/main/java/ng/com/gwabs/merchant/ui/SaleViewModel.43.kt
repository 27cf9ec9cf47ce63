/*
 * Records NDPA privacy consent, opens the privacy policy page and exports the end-of-day
 * settlement statement for the merchant UI. Consent and export both read the licensing base URL
 * from the license config and the remote session token, and go to the network only when both are
 * non-blank. Network calls run on the IO dispatcher, and their WalletApiResult is turned into
 * vault writes and status banners. A busy flag is raised before each coroutine starts and cleared
 * in finally. preferences and tmsLab must be assigned before acceptNdpaConsent runs.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.MerchantSessionVault
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.WalletApiResult

class SaleViewModel(application: Application) : AndroidViewModel(application) {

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
    private var remoteSessionToken: String? = null
    /**
     * Reading either lateinit field before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var preferences: MerchantPreferences
    private lateinit var tmsLab: TmsLabState

    fun acceptNdpaConsent() {
        val cfg = merchantLicenseConfig()
        val baseUrl = cfg?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        // Falls back in order: the last merchant email if not blank, then the active cashier's
        // name, then an empty string.
        val account = preferences.lastMerchantEmail?.takeIf { it.isNotBlank() }
            ?: getActiveCashier()?.name
            ?: ""
        val version = getNdpaConsentPolicyVersion().ifBlank { "2026-12-v1" }
        val binding = tmsLab.identity?.keyFingerprintSha256
        // Clears any earlier error first, so a stale message does not outlive a retry on either
        // path.
        setNdpaConsentError(null)
        // Offline path: consent is stored under the requested version and flagged for later sync,
        // with no busy state.
        if (baseUrl.isBlank() || token.isNullOrBlank()) {
            MerchantSessionVault.saveNdpaConsent(getApplication(), account, version)
            MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), account, true)
            setNdpaConsentRequired(false)
            return
        }
        // Set before the launch; the finally block clears it even if the request throws or the
        // scope is cancelled.
        setNdpaConsentBusy(true)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    requestNdpaConsent(baseUrl, token, version, binding)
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
                        setNdpaConsentRequired(false)
                        setStatusBanner("Northwind SoftPOS privacy & NDPA disclosures recorded.")
                    }
                    is WalletApiResult.Error -> {
                        // Endpoint missing or unreachable: keep consent locally and sync it later.
                        if (result.code == 404 || result.code == 0) {
                            MerchantSessionVault.saveNdpaConsent(getApplication(), account, version)
                            MerchantSessionVault.setNdpaConsentPendingSync(getApplication(), account, true)
                            setNdpaConsentRequired(false)
                            setStatusBanner("Privacy consent saved on device (will sync automatically).")
                        } else {
                            // Any other error leaves consent required and shows the server
                            // message.
                            setNdpaConsentError(result.message)
                        }
                    }
                }
            } finally {
                setNdpaConsentBusy(false)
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
            setStatusBanner("Sign in while online to export your EOD settlement statement.")
            return
        }
        // Ignores repeat taps while an export is running, so two requests never overlap.
        if (getStatementExportBusy()) return
        setStatementExportBusy(true)
        viewModelScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    requestEodStatement(baseUrl, token, format)
                }
                when (result) {
                    is WalletApiResult.Error -> setStatusBanner(result.message)
                    is WalletApiResult.Ok -> {
                        val (fileName, bytes) = result.data
                        // The share intent is built off the main thread.
                        val intent = withContext(Dispatchers.IO) {
                            createEodShareIntent(context, fileName, bytes)
                        }
                        // A failed share launch is ignored, and the ready banner still appears.
                        runCatching { context.startActivity(intent) }
                        setStatusBanner("Statement ready: $fileName")
                    }
                }
            } finally {
                setStatementExportBusy(false)
            }
        }
    }
}
