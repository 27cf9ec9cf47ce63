/*
 * The view model's jobs as the Activity gets it (SaleViewModel.factory), under Robolectric, against
 * the control-plane, licence and gateway stand-ins on loopback (stubs/run/SignedInApp): sign-in
 * with the mailed code, a sale's outcome stored and shown, a void under the SDK's licence check,
 * wallet fetch and withdraw, the shift report and Z-report, access by role and the idle lock.
 */
package ng.com.gwabs.merchant.ui

import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.LedgerRail
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.MerchantAuthClient
import ng.com.gwabs.merchant.tms.MerchantOperationsClient
import ng.com.gwabs.merchant.tms.WalletApiResult
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import ng.com.gwabs.softpos.sdk.TxnResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.controlplane.ControlPlaneState
import stubs.run.Screen
import stubs.run.SignedInApp

@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class SaleViewModelTest {

    private val cp get() = SignedInApp.controlPlane
    private val app get() = RuntimeEnvironment.getApplication() as MerchantApp

    @Before fun standIns() = SignedInApp.start()

    @After fun sdkDown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    /**
     * Polls cond, calling Screen.settle(100) between checks, until cond holds. Once ms of
     * wall-clock time have passed, check throws IllegalStateException naming what. detail is only
     * evaluated for that message.
     */
    private fun until(what: String, ms: Long = 15_000, detail: () -> Any? = { "" }, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what ${detail()}" }
            Screen.settle(100)
        }
    }

    /**
     * Builds the view model through the same factory the Activity uses. It then waits for loading
     * to clear, so each test starts after boot has finished.
     */
    private fun newVm(): SaleViewModel =
        SaleViewModel.factory(app).create(SaleViewModel::class.java).also { vm -> until("boot") { !vm.loading } }

    /** A new owner account for [email], signed in on a new view model with e-mail, password and the mailed code. */
    private fun ownerVm(email: String): SaleViewModel {
        MerchantAuthClient.signup(SignedInApp.host.origin, "Ada Obi", "Ada Stores", email, "08030000000", "Secret123".toCharArray(), null)
        MerchantAuthClient.verifySignupEmail(SignedInApp.host.origin, email, cp.lastOtp(email)!!)
        val vm = newVm()
        vm.signInWithEmail(email, "Secret123".toCharArray())
        // The password step ends at the code step: either pending2fa or authError is set. No
        // cashier is active yet, as the next line asserts.
        until("code step") { vm.pending2fa != null || vm.authError != null }
        assertNull(vm.activeCashier)
        // lastOtp now returns the newer mailed code, which is the sign-in code this time rather
        // than the signup code.
        vm.verifyEmail2fa(cp.lastOtp(email)!!)
        until("sign-in") { vm.activeCashier != null || vm.authError != null }
        return vm
    }

    /** Finishes an approved card sale of [amount] the way the charge listeners do, and waits for it in history. */
    private fun approvedSale(vm: SaleViewModel, reference: String, amount: Long) {
        vm.activeAttempt = reference
        vm.finishPayment(
            reference, amount, "PURCHASE", vm.activeCashier!!,
            SoftPos.status(),
            TxnResult.Approved(reference, "539983******1234", "A1B2C3", "123456789012", requestId = "REQ-$reference"),
            // The terminal as read at tap time: the processor's own ids when one is active, else the SDK's.
            overrideTerminalId = vm.activeTerminalId, overrideMerchantId = vm.getActiveMerchantId(),
        )
        // Storing the finished sale happens asynchronously. The loop waits for its row, and the
        // current state goes into the timeout message.
        until("sale in history", detail = { vm.state }) { vm.transactions.any { it.reference == reference } }
    }

    @Test
    fun signInWithEmailAndMailedCodeOpensARemoteOwnerSession() {
        val vm = ownerVm("signin@ada.ng")

        assertNull(vm.authError)
        assertEquals("Ada Obi", vm.activeCashier!!.name)
        assertEquals(CashierRole.OWNER, vm.remoteSessionRole)
        assertTrue(vm.hasRemoteSession)
        assertTrue(cp.isSessionToken(vm.remoteSessionToken!!))
    }

    @Test
    fun aFinishedSaleIsStoredAndShownInHistory() {
        val vm = ownerVm("sale@ada.ng")
        // Amounts are in minor units: 250_000 is ₦2,500.00.
        approvedSale(vm, "REF1001", 250_000)

        val row = vm.transactions.single { it.reference == "REF1001" }
        assertEquals(StoredTxnStatus.APPROVED, row.status)
        assertEquals(250_000L, row.amountMinor)
        assertEquals("123456789012", row.rrn)
        // The cast fails the test unless the sale ended in the Done state.
        val done = vm.state as SaleState.Done
        assertEquals(OutcomeKind.SUCCESS, done.kind)
        // The row is in the domain store the screens read.
        assertEquals(StoredTxnStatus.APPROVED, app.obtainDomain().findTransaction("REF1001")!!.status)
    }

    @Test
    fun aVoidRefusedByTheSdkSecurityGateLeavesTheSaleApproved() {
        val vm = ownerVm("void@ada.ng")
        approvedSale(vm, "REF2001", 120_000)

        // The first argument is the requestId that approvedSale gave the approved result, which is
        // "REQ-" followed by the reference.
        vm.submitVoid("REQ-REF2001", "REF2001")
        // Waits for any banner that mentions "void", whatever its case. The exact text is asserted
        // next.
        until("void outcome") { vm.statusBanner?.contains("void", ignoreCase = true) == true }

        // Under the refusing licence stand-in the SDK keeps its security gate shut: the void is refused, nothing changes.
        assertEquals("Gateway or device security policy refused the void.", vm.statusBanner)
        assertEquals(StoredTxnStatus.APPROVED, vm.transactions.single { it.reference == "REF2001" }.status)
        assertFalse(vm.voidInProgress)
    }

    @Test
    fun walletShowsACollectionAndAWithdrawalPaysTheSettlementBank() {
        val email = "wallet@ada.ng"
        val vm = ownerVm(email)
        cp.recordCollection(email, 1_000_000, "COL-1")
        vm.refreshWallet()
        until("wallet") { (vm.walletSnapshot?.availableMinor ?: 0L) > 0L }
        // The credited amount is the gross amount less the MDR in basis points, using integer
        // division. For instance, if CARD_MDR_BPS were 50, the fee would be 1_000_000 × 50 /
        // 10_000 = 5_000, crediting 995_000.
        val credited = 1_000_000L - 1_000_000L * ControlPlaneState.CARD_MDR_BPS / 10_000
        assertEquals(credited, vm.walletSnapshot!!.availableMinor)
        assertTrue(vm.walletSnapshot!!.ledger.any { it.reference == "COL-1" && it.amountMinor == credited })

        val account = (0..9).map { "012345678$it" }.first { ControlPlaneState.nubanValid("058", it) }
        vm.saveWalletBank("058", account, "INSTANT", "Secret123")
        // Waits until the wallet is no longer busy and the saved account appears in the refreshed
        // snapshot.
        until("settlement bank") { !vm.walletBusy && vm.walletSnapshot?.settlementAccountNumber == account }
        vm.withdrawFromWallet(500_000, "Takings", "IK-WD-1", "Secret123")
        until("payout") { !vm.walletBusy && vm.walletSnapshot?.payouts?.isNotEmpty() == true }

        assertNull(vm.walletError)
        val payout = vm.walletSnapshot!!.payouts.single()
        assertEquals(500_000L, payout.amountMinor)
        assertEquals(account, payout.accountNumber)
        // The balance drops by exactly the 500_000 paid out.
        assertEquals(credited - 500_000L, vm.walletSnapshot!!.availableMinor)
    }

    @Test
    fun shiftReportCountsTheSaleAndTheZReportReachesTheControlPlane() {
        val vm = ownerVm("shift@ada.ng")
        approvedSale(vm, "REF3001", 300_000)
        val zone = ZoneId.systemDefault()
        // start and end are local midnight today and tomorrow in epoch milliseconds. Together they
        // form the day window the shift report covers.
        val start = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val end = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()

        // As ShiftReportScreen loads it.
        val report = app.obtainDomain().shiftReport(vm.activeCashier!!.id, start, end, null, null)
        val card = report.rows.single { it.rail == LedgerRail.CARD && it.status == StoredTxnStatus.APPROVED }
        assertEquals(1L, card.count)
        assertEquals(300_000L, card.netAmountMinor)

        // The shift runs one hour (start + 3_600_000). The amounts are consistent: 300_000 − 1_500
        // = 298_500 expected and 298_000 counted, which gives the variance of −500 asserted below.
        vm.closeShiftZReportRemote("Ada Obi", "TID1", start, start + 3_600_000, 1, 0, 300_000, 0, 1_500, 298_500, 298_000, "Till counted")
        until("Z-report") { vm.closedShiftsRemote.isNotEmpty() }
        assertEquals("Shift Z-Report synced & Owner notified.", vm.statusBanner)
        val shift = vm.closedShiftsRemote.single()
        assertEquals(-500L, shift.varianceMinor)
        // Reads the closed shifts straight from the control plane with the session token. The cast
        // fails unless the result is Ok, and the shift id must match the view model's.
        val listed = MerchantOperationsClient.listClosedShifts(SignedInApp.host.origin, vm.remoteSessionToken!!)
        assertEquals(shift.shiftId, ((listed as WalletApiResult.Ok).data).single().shiftId)
    }

    @Test
    fun aCashierIsKeptFromMoneyJobsAndOwnerScreens() {
        val owner = ownerVm("boss@ada.ng")
        // The owner invites a cashier with password Till12345. The cast asserts the invite
        // succeeded.
        MerchantOperationsClient.inviteStaff(
            SignedInApp.host.origin, owner.remoteSessionToken!!, "Bola Ade", "till@ada.ng", "08031234567", "CASHIER", "Till12345",
        ) as WalletApiResult.Ok
        owner.navigateTo(MerchantDestination.ACCOUNTS)
        assertEquals(MerchantDestination.ACCOUNTS, owner.currentDestination)
        // The owner signs out explicitly before a new view model signs in as the cashier.
        owner.signOutExplicitly()

        val vm = newVm()
        vm.signInWithEmail("till@ada.ng", "Till12345".toCharArray())
        until("cashier sign-in", detail = { vm.authError }) { vm.activeCashier != null }
        assertEquals(CashierRole.CASHIER, vm.remoteSessionRole)
        // The refusal is asserted with no wait. The error is already set and walletBusy never
        // becomes true for a cashier.
        vm.withdrawFromWallet(100_000, "Till", "IK-C-1", "Till12345")
        assertEquals("Only the Business Owner can withdraw settlement funds.", vm.walletError)
        assertFalse(vm.walletBusy)
        vm.navigateTo(MerchantDestination.ACCOUNTS)
        // A restricted destination leaves the cashier on HOME, and the banner names the page that
        // was refused.
        assertEquals(MerchantDestination.HOME, vm.currentDestination)
        assertEquals("${MerchantDestination.ACCOUNTS.title} is restricted or disabled for this terminal.", vm.statusBanner)
    }

    @Test
    fun theWatchdogLocksTheSessionAfterTheIdleTimeout() {
        val vm = ownerVm("idle@ada.ng")
        val token = vm.remoteSessionToken!!
        // This matches the app's idle timeout: 30 minutes in debug builds and 5 minutes otherwise,
        // so 300_000 ms in a release build.
        val timeoutMs = if (BuildConfig.DEBUG) 30 * 60_000L else 5 * 60_000L
        vm.isAppInForeground = true
        // Marks the app as in the foreground and touches the session, so the idle clock counts
        // from now.
        vm.touchSession()
        val looper = shadowOf(Looper.getMainLooper())

        // Advances the main looper's clock to 10 s before the timeout. The cashier is still signed
        // in and the countdown reads 10 or 11 s.
        looper.idleFor(Duration.ofMillis(timeoutMs - 10_000))
        assertEquals("Ada Obi", vm.activeCashier?.name)
        assertTrue(vm.idleSecondsLeft in 10..11) // the countdown shows in the last 30 s

        // Eleven more seconds takes the clock 1 s past the timeout.
        looper.idleFor(Duration.ofMillis(11_000))
        assertNull(vm.activeCashier)
        assertEquals("Session locked due to inactivity.", vm.authError)
        assertNull(vm.remoteSessionToken)
        // An idle lock keeps the server session: it is not revoked.
        assertTrue(cp.isSessionToken(token))
    }
}
