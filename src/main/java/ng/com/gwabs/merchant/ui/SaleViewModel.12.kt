/*
 * Drives sale-screen actions that need an online session: unlocking the quick lock with a
 * Transaction PIN, setting that PIN, creating branch sub-accounts, and moving money between
 * sub-accounts or out to a bank. Each public method first checks input and role, then reads the
 * licensing base URL and remoteSessionToken. It then sets a busy flag, clears the old error and
 * launches a coroutine in viewModelScope. Network calls run on Dispatchers.IO, and their results
 * become error or banner state once the coroutine resumes. remoteSessionToken must be set
 * beforehand, or each action stops early.
 */
package ng.com.gwabs.merchant.ui

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.tms.MerchantPayoutItem
import ng.com.gwabs.merchant.tms.SubAccountTransferOutcome
import ng.com.gwabs.merchant.tms.WalletApiResult
import java.util.UUID

class SaleViewModel(application: Application, private val preferences: MerchantPreferences) :
    AndroidViewModel(application) {

    /**
     * Each action copies the token into a local before launching, so a later change does not
     * affect a request already in flight.
     */
    internal var remoteSessionToken: String? = null

    /**
     * The wallet actions read this before launching and pass that value to their request helpers,
     * and only this class can change it.
     */
    internal var walletSessionGeneration: Long = 0L
        private set

    /**
     * Set from SystemClock.elapsedRealtime after a successful PIN unlock; this clock counts from
     * boot and does not move when the wall clock is changed.
     */
    private var lastInteractionElapsedMs = 0L

    fun unlockWithPin(pin: String) {
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken
        // A missing base URL or token both send the user to password sign-in, since the PIN check
        // needs the server.
        if (base.isBlank() || token.isNullOrBlank()) {
            setQuickLockError("Online session unavailable. Sign in with password.")
            return
        }
        val clean = pin.trim()
        // Accepts exactly four or six digits after trimming: " 1234 " passes as "1234", while
        // "12345" or "12a4" are rejected before any network call.
        if (!Regex("^(\\d{4}|\\d{6})$").matches(clean)) {
            setQuickLockError("Enter your 4 or 6 digit Transaction PIN.")
            return
        }
        setPinBusy(true)
        setQuickLockError(null)
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    BolaDirectPosService.Companion.unlockWithPin(serverBase = base, sessionToken = token, pin = clean)
                }
                when (res) {
                    is WalletApiResult.Ok -> {
                        // Ok carries a Boolean, and false means the server answered but the PIN
                        // did not match, so the lock stays on.
                        if (res.data) {
                            setQuickLockActive(false)
                            lastInteractionElapsedMs = SystemClock.elapsedRealtime()
                        } else {
                            setQuickLockError("Incorrect Transaction PIN.")
                        }
                    }

                    is WalletApiResult.Error -> setQuickLockError(res.message)
                }
            } finally {
                // Runs on success, error or cancellation, so the busy flag is cleared whenever the
                // coroutine ends.
                setPinBusy(false)
            }
        }
    }

    fun setMerchantTransactionPin(
        newPin: String,
        currentPin: String? = null,
        currentPassword: String? = null,
        onSuccess: ((String) -> Unit)? = null,
    ) {
        // The role check runs before PIN validation, so a non-owner sees only the permission
        // message.
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            val msg = "Only the Business Owner can set or change the Transaction PIN."
            setWalletError(msg)
            return
        }
        // validateTransactionPin yields a message on failure and null otherwise; the message is
        // shown both as wallet error and status banner.
        validateTransactionPin(newPin)?.let { msg ->
            setWalletError(msg)
            setStatusBanner(msg)
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        // Without a token or base URL the call returns silently, before the busy flag is set, so
        // nothing is shown.
        val token = remoteSessionToken ?: return
        if (base.isBlank()) return
        setPinBusy(true)
        setWalletError(null)
        val cleanNewPin = newPin.trim()
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    // An empty current PIN or password is sent as null; the current PIN is
                    // trimmed, but the password is passed as typed.
                    BolaDirectPosService.Companion.setMerchantTransactionPin(
                        serverBase = base,
                        sessionToken = token,
                        pin = cleanNewPin,
                        currentPin = currentPin?.trim()?.takeIf { it.isNotEmpty() },
                        currentPassword = currentPassword?.takeIf { it.isNotEmpty() },
                    )
                }
                when (res) {
                    is WalletApiResult.Ok -> {
                        // The server's pinConfigured value is written both to view state and to
                        // preferences.
                        setPinConfigured(res.data.pinConfigured)
                        preferences.setTransactionPinConfigured(res.data.pinConfigured)
                        setWalletBanner("Transaction PIN saved.")
                        setStatusBanner("Transaction PIN saved.")
                        // onSuccess receives the trimmed PIN that was sent, not the raw input.
                        onSuccess?.invoke(cleanNewPin)
                    }

                    is WalletApiResult.Error -> {
                        setWalletError(res.message)
                        setStatusBanner(res.message)
                    }
                }
            } finally {
                setPinBusy(false)
            }
        }
    }

    fun createBranchSubAccount(label: String) {
        val clean = label.trim()
        // Length is measured after trimming, so "A " becomes "A" with length 1 and is rejected.
        if (clean.length < 2) {
            setWalletError("Enter a branch or desk name (at least 2 characters).")
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // The generation is captured now, before launch, and passed with the base URL, token and
        // cleaned label.
        val gen = walletSessionGeneration
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            createBranchSubAccountRequest(gen, base, token, clean)
        }
    }

    fun moveBetweenSubAccounts(
        fromAccountId: String,
        toAccountId: String,
        amountMinor: Long,
        narration: String,
        transactionPin: String?,
        password: String?,
        onSuccess: ((SubAccountTransferOutcome) -> Unit)? = null,
    ) {
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            val msg = "Only the Business Owner can move funds between accounts."
            setWalletError(msg)
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // The key below joins "mov_" with the first 16 of the 32 hex characters left after
        // stripping dashes from a random UUID, giving 20 characters; every call makes a new one.
        val gen = walletSessionGeneration
        // Idempotency key for the transfer request.
        val idemp = "mov_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            moveBetweenSubAccountsRequest(
                gen,
                base,
                token,
                fromAccountId,
                toAccountId,
                amountMinor,
                narration,
                idemp,
                transactionPin,
                password,
                onSuccess
            )
        }
    }

    fun transferOutToBank(
        sourceAccountId: String?,
        bankCode: String,
        accountNumber: String,
        accountName: String?,
        amountMinor: Long,
        narration: String,
        transactionPin: String?,
        password: String?,
        onSuccess: ((MerchantPayoutItem) -> Unit)? = null,
    ) {
        // External payouts use the same owner-only gate as internal moves; sourceAccountId is
        // nullable and is forwarded as given.
        if (!AccessPolicy.canManageMoney(remoteSessionRole)) {
            val msg = "Only the Business Owner can initiate external bank transfers."
            setWalletError(msg)
            return
        }
        val base = merchantLicenseConfig()?.licensingBaseUrl.orEmpty()
        val token = remoteSessionToken ?: return
        // The payout key is "out_" plus 16 hex characters from a fresh UUID, so each call sends a
        // different key.
        val gen = walletSessionGeneration
        // Idempotency key for the payout request.
        val idemp = "out_${UUID.randomUUID().toString().replace("-", "").take(16)}"
        setWalletBusy(true)
        setWalletError(null)
        viewModelScope.launch {
            // All caller arguments, PIN and password included, go to transferOutToBankRequest
            // unchanged, and only the session values and key come from here.
            transferOutToBankRequest(
                gen,
                base,
                token,
                sourceAccountId,
                bankCode,
                accountNumber,
                accountName,
                amountMinor,
                narration,
                idemp,
                transactionPin,
                password,
                onSuccess
            )
        }
    }

}
