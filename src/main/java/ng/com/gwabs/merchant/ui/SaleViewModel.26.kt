/*
 * Drives a merchant sale screen: keypad entry of an amount in minor units, rail, account type,
 * transaction mode and theme selection, plus operator, branding and POS cart actions. Almost every
 * user action first calls ensureActiveSession and returns silently on null. Remote work runs on
 * Dispatchers.IO inside viewModelScope, and the results are applied back on the launching context
 * by setting statusBanner and refreshing from the store. A cart checkout stores a pending sale
 * that commitPendingPosSaleIfAny later commits only when the paid amount matches the cart total.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.CashierAccount
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.softpos.sdk.AccountType

class SaleViewModel(
    application: Application,
    private val preferences: MerchantPreferences,
) : AndroidViewModel(application) {

    /**
     * A null token means there is no remote session, and refreshBootstrap then returns without
     * doing anything.
     */
    private var remoteSessionToken: String? = null
    /**
     * refreshBootstrap snapshots this value before launching and passes it on together with the
     * token.
     */
    private var walletSessionGeneration = 0L

    fun toggleOperatorActive(target: CashierAccount) {
        // A null actor means no active session, so the call is dropped without setting a banner.
        val actor = ensureActiveSession() ?: return
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                // Requests the opposite of the target's current flag, so an active cashier is
                // asked to become inactive and an inactive one active.
                toggleCashierActiveResult(
                    merchantId = actor.merchantId,
                    cashierId = target.id,
                    active = !target.active,
                )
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
                updateMerchantBrandingResult(
                    tenantId = actor.tenantId,
                    branding = updatedBranding,
                )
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
        preferences.setRail(rail.name)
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
        preferences.setThemeMode(cleanMode)
        // Only DARK sets darkThemeEnabled to true; SYSTEM stores false.
        darkThemeEnabled = cleanMode == "DARK"
        preferences.setDarkMode(darkThemeEnabled)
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

    private fun commitPendingPosSaleIfAny(paymentReference: String, paidMinor: Long) {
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
                commitPendingPosSaleResult(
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

}
