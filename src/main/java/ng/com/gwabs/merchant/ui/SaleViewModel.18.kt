/*
 * Gates merchant navigation, terminal diagnostics, transaction detail, checkout and supervisor
 * approvals behind an active session from ensureActiveSession, and most actions are refused while
 * a sale is in flight. Tab changes record history on a bounded stack, clear diagnostics, the
 * transfer subflow and pending approvals, then refresh the wallet and ledger where needed.
 * Diagnostics echo and card probe calls store a fresh Pending marker, and SoftPos callbacks are
 * accepted only while that exact marker is still current, so clearing or replacing it drops late
 * results. Refund and void flows place a SupervisorRequest in approval, which approve verifies in
 * a coroutine before wiping the PIN. Status checks map a stored transaction's type to a payment
 * rail and id before querying it or retrying its reversal.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.softpos.sdk.CardProbeListener
import ng.com.gwabs.softpos.sdk.DiagnosticsEcho
import ng.com.gwabs.softpos.sdk.DiagnosticsEchoListener
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.OperationStatusListener
import ng.com.gwabs.softpos.sdk.PaymentRail
import ng.com.gwabs.softpos.sdk.SoftPos

class SaleViewModel(app: Application) : AndroidViewModel(app) {
    internal val preferences = MerchantPreferences(app.applicationContext)

    /** Null when the process-wide SoftPOS SDK initialized successfully. */
    private val sdkInitFailure: String? = null

    /** SDK diagnostics/probes run only while the app is in the foreground. */
    internal var isAppInForeground = false

    /**
     * Deadline on the SystemClock.elapsedRealtime scale: a matching refundGrant skips a new
     * approval only while the current time is below it, so the default of zero leaves any grant
     * expired.
     */
    internal var grantUntil: Long = 0L
    /**
     * Compared against the acting cashier's id and the entered amount in requestRefundApproval;
     * cleared on every tab change, new checkout and cancelled approval.
     */
    private var refundGrant: SupervisorRequest? = null

    /**
     * Holds at most 12 previous tabs; the oldest entry is dropped first when full.
     */
    private val tabBackStack = ArrayDeque<MerchantTab>()
    /**
     * Popped by navigateBack for non-root destinations; when empty, back falls through to HOME.
     */
    private val destinationBackStack = ArrayDeque<MerchantDestination>()

    /**
     * Pass pushHistory = false to switch tabs without recording the current one in tabBackStack.
     */
    fun selectTab(tab: MerchantTab, pushHistory: Boolean = true) {
        val actor = ensureActiveSession() ?: return
        if (state.isInFlight) return

        // With a remote session, administrator-only tabs also require the remote
        // role (or the actor's role when none is reported) to be admin or owner.
        val accountAllows = !hasRemoteSession ||
            (remoteSessionRole ?: actor.role).isAdminOrOwner()
        if (
            !AccessPolicy.mayOpen(tab, actor.role) ||
            (AccessPolicy.requiresAdmin(tab) && !accountAllows)
        ) {
            statusBanner =
                if (tab == MerchantTab.TMS_LAB) {
                    "Administrator access is required for Terminal Diagnostics."
                } else {
                    "Administrator access is required for terminal & operator settings."
                }
            return
        }

        // Reselecting the open tab records no history and starts no refresh; only Sale re-runs its
        // readiness check.
        if (tab == activeTab) {
            if (tab == MerchantTab.SALE) checkReadiness()
            return
        }

        // Leaving the current tab ends any transfer subflow and pending supervisor approval.
        if (activeTab == MerchantTab.DIAGNOSTICS) clearDiagnostics()
        leaveTransfer()
        approval = null
        refundGrant = null
        // Consecutive duplicates are skipped; for example, with 12 entries stored, pushing removes
        // the first so the size stays 12.
        if (pushHistory && tabBackStack.lastOrNull() != activeTab) {
            if (tabBackStack.size >= 12) tabBackStack.removeFirst()
            tabBackStack.addLast(activeTab)
        }
        // Disarms a pending double-press exit so the next back press on the new tab does not close
        // the app.
        exitArmedUntilMs = 0L
        if (tab == MerchantTab.SALE) checkReadiness()
        activeTab = tab
        currentDestination = destinationForTab(tab)
        // The wallet is fetched only when entering Dashboard with no snapshot yet and no fetch
        // already running.
        if (
            tab == MerchantTab.DASHBOARD &&
            hasRemoteSession &&
            walletSnapshot == null &&
            !walletBusy
        ) {
            refreshWallet()
        }
        if (
            tab == MerchantTab.DASHBOARD ||
            tab == MerchantTab.HISTORY ||
            tab == MerchantTab.DIAGNOSTICS
        ) {
            // Resetting ledgerRefreshing in finally keeps the flag from sticking if
            // refreshFromStore throws.
            viewModelScope.launch {
                ledgerRefreshing = true
                try {
                    refreshFromStore()
                } finally {
                    ledgerRefreshing = false
                }
            }
        }
    }

    /**
     * System/top-bar back: leave the sale subflow first, otherwise pop sub-pages.
     * Returns false only when a second press at Home should exit the app.
     */
    fun navigateBack(): Boolean {
        // Returning true consumes the press without navigating, so back cannot interrupt a running
        // sale or key sync.
        if (state.isInFlight || keyExchangeState == KeyExchangeState.SYNCING) return true
        if (state is SaleState.Done) {
            reset()
            return true
        }
        if (state is SaleState.TransferCollection) {
            leaveTransfer()
            return true
        }
        // Sub-pages unwind through destinationBackStack before any root tab is left for Home.
        if (!currentDestination.isRootTab()) {
            val prev =
                if (destinationBackStack.isNotEmpty()) {
                    destinationBackStack.removeLast()
                } else {
                    MerchantDestination.HOME
                }
            navigateTo(prev, false)
            return true
        }
        if (currentDestination != MerchantDestination.HOME) {
            navigateTo(MerchantDestination.HOME, false)
            return true
        }
        // A second back press within 2.5 seconds exits.
        val now = SystemClock.elapsedRealtime()
        if (now < exitArmedUntilMs) {
            exitArmedUntilMs = 0L
            return false
        }
        exitArmedUntilMs = now + 2500L
        statusBanner = "Press back again to exit GWABS SoftPOS"
        return true
    }

    /**
     * Because of short-circuit evaluation, ensureActiveSession is called only after every cheaper
     * condition has passed.
     */
    private fun canRunDiagnostics(): Boolean =
        sdkInitFailure == null &&
            activeTab == MerchantTab.DIAGNOSTICS &&
            isAppInForeground &&
            !state.isInFlight &&
            ensureActiveSession() != null

    internal fun checkGateway() {
        // A Pending echo blocks duplicate checks, so only one gateway check runs at a time.
        if (!canRunDiagnostics() || echo is DiagnosticReading.Pending) return
        val pending = DiagnosticReading.Pending<DiagnosticsEcho>()
        echo = pending
        SoftPos.checkDiagnostics(object : DiagnosticsEchoListener {
            override fun onDiagnostics(echo: DiagnosticsEcho) {
                // Results of a superseded or cleared check are ignored.
                if (this@SaleViewModel.echo === pending) {
                    // Refund availability needs both connectivity and an advertised REFUND
                    // capability, and a failed check revokes it, so startCheckout(credit = true)
                    // depends on the last successful echo.
                    refundAvailable = online && echo.capabilities.contains("REFUND")
                    this@SaleViewModel.echo = DiagnosticReading.Result(echo)
                }
            }

            override fun onDiagnosticsFailed(error: ErrorCode) {
                if (this@SaleViewModel.echo === pending) {
                    refundAvailable = false
                    this@SaleViewModel.echo = DiagnosticReading.Failed(error)
                }
            }
        })
    }

    /**
     * A finishing or destroyed activity is rejected because the SDK probe is bound to the activity
     * passed in.
     */
    internal fun startCardProbe(activity: Activity) {
        if (
            !canRunDiagnostics() ||
            !canProbe ||
            probe is DiagnosticReading.Pending ||
            activity.isFinishing ||
            activity.isDestroyed
        ) return
        val pending = DiagnosticReading.Pending<List<String>>()
        probe = pending
        SoftPos.probeCardForDiagnostics(activity, object : CardProbeListener {
            override fun onProbeComplete(lines: List<String>) {
                if (probe === pending) {
                    // Stores a snapshot of the SDK's lines rather than the list object it handed
                    // over.
                    probe = DiagnosticReading.Result(lines.toList())
                }
            }

            override fun onProbeFailed(error: ErrorCode) {
                if (probe === pending) {
                    probe = DiagnosticReading.Failed(error)
                }
            }
        })
    }

    internal fun clearProbe() {
        // Whether a probe was running must be captured before probe is overwritten; setting Idle
        // first also makes any callback caused by the cancellation fail its identity check.
        val cancelReader = probe is DiagnosticReading.Pending
        probe = DiagnosticReading.Idle
        if (cancelReader) SoftPos.cancelCardProbe()
    }

    /**
     * Also resets echo, so a gateway check still in progress is ignored when it completes.
     */
    internal fun clearDiagnostics() {
        echo = DiagnosticReading.Idle
        clearProbe()
    }

    fun selectHistoryFilter(filter: HistoryFilter) {
        if (ensureActiveSession() == null) return
        historyFilter = filter
    }

    fun openTransactionDetail(tx: StoredTransaction) {
        val actor = ensureActiveSession() ?: return
        // Cashiers who are not admin or owner may open only transactions they performed; other
        // requests are ignored.
        if (!actor.role.isAdminOrOwner() && actor.id != tx.cashierId) return
        selectedTx = tx
        // SDK voids need a request id; Teasy voids apply to records without one but with an RRN.
        val eligibleSdkVoid = !tx.requestId.isBlank() &&
            tx.status in setOf(
                StoredTxnStatus.APPROVED,
                StoredTxnStatus.APPROVED_NOT_REVERSED,
                StoredTxnStatus.VOID_PENDING,
            )
        val eligibleTeasyVoid = teasyActivated &&
            tx.requestId.isBlank() &&
            !tx.rrn.isNullOrBlank() &&
            tx.status in setOf(
                StoredTxnStatus.APPROVED,
                StoredTxnStatus.APPROVED_NOT_REVERSED,
                StoredTxnStatus.VOID_PENDING,
            )
        // Whatever the eligibility, only PURCHASE records can be voided.
        canVoidSelectedTx = tx.txnType == "PURCHASE" && (eligibleSdkVoid || eligibleTeasyVoid)
    }

    /**
     * Selects the transaction, then runs a plain status query on it rather than a reversal retry.
     */
    fun checkOutcomeStatus(txn: StoredTransaction) {
        openTransactionDetail(txn)
        checkSelectedOperation(false)
    }

    fun closeTransactionDetail() {
        selectedTx = null
        canVoidSelectedTx = false
    }

    /**
     * Credit selects a refund, which is refused unless the last diagnostics echo advertised a
     * refund service.
     */
    internal fun startCheckout(credit: Boolean) {
        if (ensureActiveSession() == null || state.isInFlight) return
        if (credit && !refundAvailable) {
            statusBanner = "This terminal has no advertised refund service."
            return
        }
        // Any state other than amount entry is reset so the checkout starts clean.
        if (state !is SaleState.EnterAmount) reset()
        refund = credit
        refundGrant = null
        // Refunds are card-only; sales start on the saved rail.
        selectedRail =
            if (!credit) {
                // The saved rail is matched by enum name; a missing or unknown name falls back to
                // CARD_TAP.
                PaymentRailChoice.entries.firstOrNull { it.name == preferences.rail }
                    ?: PaymentRailChoice.CARD_TAP
            } else {
                PaymentRailChoice.CARD_TAP
            }
        selectTab(MerchantTab.SALE)
    }

    /** Returns true when the refund must wait for (or cannot get) supervisor approval. */
    internal fun requestRefundApproval(): Boolean {
        // Non-refund checkouts never need approval.
        if (!refund) return false
        if (!refundAvailable) {
            cancelApproval()
            statusBanner = "This terminal has no advertised refund service."
            return true
        }
        val actor = ensureActiveSession() ?: return true
        // Outside the amount-entry state there is nothing to approve, so the refund stays blocked.
        val amount = (state as? SaleState.EnterAmount)?.amountMinor ?: return true
        // An unexpired grant for the same actor and amount skips a new approval.
        val grant = refundGrant
        // Example: a grant for actor A and 5000 minor units still allows a refund by A of 5000
        // before grantUntil, but not one of 6000.
        if (
            grant != null &&
            grant.actorId == actor.id &&
            grant.amount == amount &&
            SystemClock.elapsedRealtime() < grantUntil
        ) return false
        // A zero amount keeps the refund blocked without opening an approval prompt.
        if (amount > 0L) {
            approval = SupervisorRequest(actor.id, amount, null)
        }
        return true
    }

    /**
     * Voids are approved only for the transaction currently open whose void eligibility was
     * computed; the reference, unlike the null passed for refunds, marks the request as a void.
     */
    internal fun requestVoidApproval(tx: StoredTransaction) {
        val actor = ensureActiveSession() ?: return
        if (selectedTx?.reference == tx.reference && canVoidSelectedTx) {
            approval = SupervisorRequest(actor.id, tx.amountMinor, tx.reference)
        }
    }

    internal fun cancelApproval() {
        approval = null
        refundGrant = null
    }

    /**
     * Runs only with a pending approval, no other action loading, the requesting actor still
     * signed in and canAttemptPayment; on every path the PIN is zeroed, after the coroutine
     * completes or at once when rejected.
     */
    internal fun approve(
        supervisorId: String,
        pin: CharArray,
        onRefund: () -> Unit,
        allowPin: Boolean = true,
    ) {
        val req = approval
        if (req != null && actionLoading == null) {
            val account = ensureActiveSession()
            if (account?.id == req.actorId && canAttemptPayment) {
                actionLoading = "Verifying supervisor"
                viewModelScope.launch {
                    verifySupervisor(req, onRefund, pin, supervisorId, allowPin)
                }.invokeOnCompletion {
                    // The PIN is wiped once verification has finished.
                    pin.fill('\u0000')
                }
                return
            }
        }
        pin.fill('\u0000')
    }

    /**
     * voidInProgress is set before the coroutine starts, so repeated calls cannot launch a second
     * void.
     */
    private fun submitVoid(reference: String, requestId: String) {
        if (voidInProgress) return
        voidInProgress = true
        viewModelScope.launch {
            performVoid(requestId, reference)
        }
    }

    /** Queries the selected transaction's status, or retries its queued reversal when [reversal]. */
    fun checkSelectedOperation(reversal: Boolean) {
        val actor = ensureActiveSession() ?: return
        val tx = selectedTx ?: return
        if (
            !online ||
            actionLoading != null ||
            !(actor.role.isAdminOrOwner() || actor.id == tx.cashierId)
        ) return
        // Transfers are synced through the Sale tab rather than an SDK status query, and they have
        // no reversal retry.
        if (tx.txnType == "TRANSFER_PURCHASE") {
            if (!reversal) {
                closeTransactionDetail()
                selectTab(MerchantTab.SALE)
                syncTransfer(tx)
            }
            return
        }
        // Any other transaction type leaves the function without a query.
        val rail = when (tx.txnType) {
            "REFUND" -> PaymentRail.CARD
            "PURCHASE" -> PaymentRail.CARD
            "QR_PURCHASE" -> PaymentRail.QR
            "RTP_PURCHASE" -> PaymentRail.RTP
            else -> return
        }
        // Card operations are identified by requestId, while QR and RTP use intentId; a null
        // intentId becomes blank and stops the check.
        val id = if (rail == PaymentRail.CARD) tx.requestId else tx.intentId ?: ""
        if (id.isBlank()) return
        // Only card operations with a queued retry can have their reversal retried.
        if (reversal && !(rail == PaymentRail.CARD && retries.containsKey(tx.reference))) return
        // Setting actionLoading before the SDK call makes the guard above reject concurrent
        // checks.
        actionLoading = if (reversal) "Retrying queued reversal" else "Verifying status (TSQ)"
        // The actor, transaction, rail and id captured here are handed to handleOperationStatus,
        // so a later change of selection does not change how this result is applied.
        val listener = OperationStatusListener { result ->
            viewModelScope.launch {
                handleOperationStatus(actor, tx, result, rail, id)
            }
        }
        if (reversal) {
            SoftPos.retryPendingReversal(id, listener)
        } else {
            SoftPos.queryTransactionStatus(id, rail, listener)
        }
    }
}
