/*
 * Drives two merchant actions from the sale screen: AI campaign generation and a card balance
 * enquiry. Campaign generation reads the stored session token, clears the AI studio error and
 * banner, marks it busy, and hands the work to runGenerateAiCampaign in a coroutine. A balance
 * enquiry runs these checks in order before it reads a card: active session, control service URL,
 * remote session token, verified operator, terminal bootstrap under keyExchangeMutex, and a final
 * key check. Each failed check resets the state to EnterAmount(0L) or publishes a failed
 * BalanceEnquiryDisplay and stops.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.merchantLicenseConfig
import ng.com.gwabs.merchant.tms.ManagedSwitchApiException
import ng.com.gwabs.softpos.sdk.CardReadRequest
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TxnType

class SaleViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Holds the reference of the latest balance enquiry. Each tap overwrites it with a new UUID.
     */
    private var activeAttempt: String? = null

    /**
     * Read by generateAiCampaign when the user taps, and passed along unchanged with that request.
     */
    private var walletSessionGeneration = 0L

    /**
     * Read directly by generateAiCampaign. While it is null, a campaign request returns before any
     * AI studio state changes.
     */
    private var remoteSessionToken: String? = null

    // ── SDK init failure ──────────────────────────────────────────────────────
    val sdkInitFailure: String? = null

    /**
     * Starts AI campaign generation for the signed-in merchant session.
     */
    fun generateAiCampaign(
        assetType: String,
        topic: String,
        linkCode: String?,
        sourceAccountId: String?,
        targetPlatform: String = "WHATSAPP_STATUS",
        productId: String? = null
    ) {
        val config = merchantLicenseConfig()
        val baseUrl = config?.licensingBaseUrl ?: ""
        // Exits before the busy flag is set, so a missing token never leaves the studio stuck in
        // the busy state.
        val sessionToken = remoteSessionToken ?: return
        // Captured before the coroutine starts, so the value passed on is the one current at the
        // tap, not at launch.
        val generation = walletSessionGeneration
        setAiStudioBusy(true)
        setAiStudioError(null)
        setAiStudioBanner(null)

        viewModelScope.launch {
            runGenerateAiCampaign(
                vm = this@SaleViewModel,
                baseUrl = baseUrl,
                sessionToken = sessionToken,
                assetType = assetType,
                topic = topic,
                linkCode = linkCode,
                sourceAccountId = sourceAccountId,
                targetPlatform = targetPlatform,
                productId = productId,
                generation = generation,
            )
        }
    }

    // ── Balance enquiry ──────────────────────────────────────────────────────

    fun startBalanceEnquiry(activity: Activity) {
        if (sdkInitFailure != null) return
        val sessionActor = ensureActiveSession() ?: return
        val baseUrlAtTap = merchantLicenseConfig()
            ?.licensingBaseUrl
            ?.trim()
            .orEmpty()
        if (baseUrlAtTap.isBlank()) {
            setStatusBanner("Control service URL is missing in this build.")
            return
        }
        // The same reference goes into activeAttempt, the CardReadRequest and the read listener,
        // which ties the card read to this tap.
        val reference = UUID.randomUUID().toString()
        activeAttempt = reference
        setLastBalanceEnquiryResult(null)

        viewModelScope.launch {
            // Unlike the AI campaign path, this path obtains the token inside the coroutine
            // through ensureRemoteSessionToken rather than reading the field.
            val sessionTokenAtTap = ensureRemoteSessionToken()
            if (sessionTokenAtTap == null) {
                setStatusBanner("Sign in with your merchant email once to enable live balance enquiry.")
                // The fixed codes "AUTH", "SETUP" and "KEYS" mark which stage failed, and each
                // comes with its own user-facing text.
                setLastBalanceEnquiryResult(
                    BalanceEnquiryDisplay(
                        approved = false,
                        maskedPan = "",
                        panSource = "CARD",
                        accountSuffix = null,
                        availableBalanceMinor = null,
                        holderName = "—",
                        "AUTH",
                        "Sign in online with your merchant email account to perform card balance enquiry.",
                    ),
                )
                return@launch
            }

            // The lookup runs on the IO dispatcher. A null result means the operator is no longer
            // active, so the screen resets and the session is locked.
            val verifiedContext1 = withContext(Dispatchers.IO) { verifiedContext(sessionActor) }
            if (verifiedContext1 == null) {
                setState(SaleState.EnterAmount(0L))
                lockSessionInternal("Operator account is no longer active.")
                return@launch
            }
            val (_, terminalStatus) = verifiedContext1

            setState(
                SaleState.InProgress(
                    amountMinor = 0L,
                    label = "Checking card balance…",
                    step = PaymentStep.PREPARING,
                    username = displayLabel(selectedAccountType),
                    isBalanceEnquiry = true,
                ),
            )

            var bootstrapFailureMsg: String? = null
            // The mutex keeps the status check and the bootstrap together, so a concurrent key
            // exchange cannot run between them.
            keyExchangeMutex.withLock {
                val eng = SoftPosEngine.status()
                // Bootstrap runs if any one of the four flags is false. For example, a configured
                // terminal with no PIN key still bootstraps.
                val needsBootstrap = !managedActivated ||
                    !eng.terminalConfigured ||
                    !eng.cardKeyLoaded ||
                    !eng.pinKeyLoaded
                if (needsBootstrap) {
                    bootstrapManagedTerminalLocked(baseUrlAtTap, sessionTokenAtTap)
                        .onFailure { err ->
                            val managed = err as? ManagedSwitchApiException
                            bootstrapFailureMsg = managed?.userMessage
                                ?: err.message?.takeIf { it.isNotBlank() }
                                ?: "Terminal activation failed. Check connection and try again."
                        }
                    // Bootstrap can return success and still leave managedActivated false. In that
                    // case keyExchangeMessage, if not blank, becomes the error, or else a fixed
                    // prompt.
                    if (!managedActivated && bootstrapFailureMsg == null) {
                        bootstrapFailureMsg = keyExchangeMessage
                            ?.takeIf { it.isNotBlank() }
                            ?: "Activate your GWABS terminal before checking card balances."
                    }
                }
            }
            val bootFail = bootstrapFailureMsg
            if (bootFail != null) {
                setState(SaleState.EnterAmount(0L))
                setLastBalanceEnquiryResult(
                    BalanceEnquiryDisplay(
                        approved = false,
                        maskedPan = "",
                        panSource = "CARD",
                        accountSuffix = null,
                        availableBalanceMinor = null,
                        holderName = "—",
                        "SETUP",
                        bootFail,
                    ),
                )
                setStatusBanner(bootFail)
                return@launch
            }

            // The status is read again after the lock is released. A successful bootstrap, or a
            // skipped one, does not by itself prove all three keys are loaded.
            val postStatus = SoftPosEngine.status()
            if (!postStatus.terminalConfigured || !postStatus.cardKeyLoaded || !postStatus.pinKeyLoaded) {
                val keyMsg = "Terminal keys are not ready — run Key Sync"
                setState(SaleState.EnterAmount(0L))
                setLastBalanceEnquiryResult(
                    BalanceEnquiryDisplay(
                        approved = false,
                        maskedPan = "",
                        panSource = "CARD",
                        accountSuffix = null,
                        availableBalanceMinor = null,
                        holderName = "—",
                        "KEYS",
                        keyMsg,
                    ),
                )
                setStatusBanner(keyMsg)
                return@launch
            }

            // Runs on IO. The first element becomes the transmission timestamp and the second the
            // trace number.
            val traceData = withContext(Dispatchers.IO) { trace() }
            // Snapshots the account type so the request and the listener both use the same value
            // even if the selection changes during the read.
            val accountAtTap = selectedAccountType
            val accountLabel = displayLabel(accountAtTap)
            val enquiryRequest = CardReadRequest(
                reference = reference,
                amountMinor = 0L,
                txnType = TxnType.BALANCE_INQUIRY,
                accountType = accountAtTap,
                pinRequired = true,
                traceNumber = traceData.second,
                transmissionTimestamp = traceData.first,
                processingCode = "31",
            )
            // The result arrives through the listener, which gets the tap-time URL, token, account
            // and verified context rather than re-reading the live values.
            SoftPosEngine.readCard(
                activity,
                enquiryRequest,
                balanceEnquiryCardReadListener(
                    reference = reference,
                    accountLabel = accountLabel,
                    trace = traceData,
                    baseUrlAtTap = baseUrlAtTap,
                    sessionTokenAtTap = sessionTokenAtTap,
                    accountAtTap = accountAtTap,
                    context = verifiedContext1,
                ),
            )
        }
    }

    /**
     * Returns true only for an EnterAmount state with a positive amount and an active session.
     * EnterAmount(0L) and every other state give false. Because && short-circuits,
     * ensureActiveSession runs only when the amount is positive.
     */
    fun hasChargeableAmount(): Boolean {
        val s = state as? SaleState.EnterAmount ?: return false
        return s.amountMinor > 0L && ensureActiveSession() != null
    }
}
