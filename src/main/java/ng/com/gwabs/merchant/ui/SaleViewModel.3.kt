/*
 * Runs merchant wallet, transaction and email-verification requests through the Merchant* clients,
 * launching each in viewModelScope and switching to Dispatchers.IO for the network call. The
 * wallet actions share walletSessionGeneration. Each action captures it before launching and
 * applies its banner, error, verified-bank or refresh result only if the value is unchanged when
 * the reply arrives. Busy state is raised before the launch and cleared in finally under the same
 * check.
 */
package ng.com.gwabs.merchant.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.BankVerifyOutcome
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.MerchantSprint2Client
import ng.com.gwabs.merchant.tms.MerchantWalletClient
import ng.com.gwabs.merchant.tms.WalletApiResult

class SaleViewModel : ViewModel() {

    /**
     * Carries the token of a pending email 2FA challenge, which verifyEmail2fa sends along with
     * the OTP.
     */
    data class PendingEmail2faChallenge(
        val challengeToken: String,
    )

    // Bumped when the wallet session changes; stale results are dropped.
    @Volatile
    private var walletSessionGeneration: Long = 0L

    private fun setWalletBusy(busy: Boolean) {}
    private fun setWalletBanner(message: String?) {}
    private fun setWalletVerifiedBank(outcome: BankVerifyOutcome?) {}
    private fun handleWalletError(err: WalletApiResult.Error<*>, forceErrorDialog: Boolean = false) {}
    private suspend fun refreshWalletInternal(base: String, token: String, gen: Long) {}

    /**
     * The requestReversal flag is passed through, so one call serves both verifying and reversing
     * a transaction identified by reference or rrn.
     */
    fun verifyOrReverseTxn(
        baseUrl: String, token: String,
        reference: String?, rrn: String?,
        requestReversal: Boolean, fp: String?,
    ) {
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) {
                MerchantSprint2Client.verifyOrReverseTransaction(baseUrl, token, reference, rrn, requestReversal, fp)
            }
        }
    }

    fun uploadWalletKycDocument(
        baseUrl: String, token: String,
        docType: String, fileName: String, contentBase64: String,
    ) {
        // Captured before the launch so a session change during the upload is detected. For
        // example, if gen is 3 while the field has become 4, no banner, refresh or error is shown.
        val gen = walletSessionGeneration
        setWalletBusy(true)
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    MerchantWalletClient.uploadKycDocument(baseUrl, token, docType, fileName, contentBase64)
                }
                when (res) {
                    is WalletApiResult.Ok -> if (gen == walletSessionGeneration) { setWalletBanner(res.data); refreshWalletInternal(baseUrl, token, gen) }
                    is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
                }
            } finally {
                // Busy is cleared only for the same session, which leaves a newer session's busy
                // state to that session's own calls.
                if (gen == walletSessionGeneration) setWalletBusy(false)
            }
        }
    }

    fun verifyWalletBank(
        baseUrl: String, token: String, bankCode: String, accountNumber: String,
    ) {
        val gen = walletSessionGeneration
        setWalletBusy(true)
        viewModelScope.launch {
            try {
                val res = withContext(Dispatchers.IO) {
                    MerchantWalletClient.verifyBankAccount(baseUrl, token, bankCode, accountNumber)
                }
                when (res) {
                    is WalletApiResult.Ok -> if (gen == walletSessionGeneration) {
                        // The verified outcome is stored first, and the banner then shows its
                        // accountName and bankName.
                        setWalletVerifiedBank(res.data)
                        setWalletBanner("Verified: ${res.data.accountName} (${res.data.bankName})")
                    }
                    is WalletApiResult.Error -> if (gen == walletSessionGeneration) handleWalletError(res)
                }
            } finally {
                if (gen == walletSessionGeneration) setWalletBusy(false)
            }
        }
    }

    fun verifyEmail2fa(
        baseUrl: String,
        currentChallenge: PendingEmail2faChallenge,
        cleanOtp: String,
    ) {
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) {
                // Only the challenge token is taken from currentChallenge and sent together with
                // cleanOtp.
                MerchantAuthClient.verifyEmail2fa(baseUrl, currentChallenge.challengeToken, cleanOtp)
            }
        }
    }

    fun verifySignupEmail(
        baseUrl: String,
        norm: String,
        otpCode: String,
    ) {
        // Because the call runs in viewModelScope, it is cancelled if the ViewModel is cleared
        // before the reply arrives.
        viewModelScope.launch {
            val res = withContext(Dispatchers.IO) {
                MerchantAuthClient.verifySignupEmail(baseUrl, norm, otpCode)
            }
        }
    }
}
