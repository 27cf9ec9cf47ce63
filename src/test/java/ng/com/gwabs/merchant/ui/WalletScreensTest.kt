/*
 * History, Business Accounts (with a sub-account's sweep to main, sweep settings and the
 * reconciliation), Internal Transfer and Send to Bank, each opened from the app's own navigation
 * after signing in, against the control-plane stand-in (a recorded card collection credits the
 * wallet); a dispute the control plane refuses shows its message on the transaction.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.softpos.sdk.SoftPos
import ng.com.gwabs.softpos.sdk.SoftPosEngine
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.run.Screen
import stubs.run.SignedInApp

/**
 * Each test drives the signed-in merchant app under Robolectric with on-screen taps and typing. It
 * then waits for expected text, and each test starts with a fresh owner and a recorded sale.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = MerchantApp::class)
class WalletScreensTest {

    companion object {
        @BeforeClass @JvmStatic
        fun standIns() = SignedInApp.start()

        /** A valid NUBAN at Access Bank (044) for the stand-in's check digit. */
        const val ACCOUNT = "0000000017"
    }

    /**
     * Runs after every test to shut down both SoftPos singletons, so no engine state set up by one
     * test's sign-in carries into the next.
     */
    @After
    fun shutdown() {
        SoftPos.shutdown()
        SoftPosEngine.shutdown()
    }

    /**
     * Waits for the text instead of reading the screen once; if it never appears, the failure
     * message lists every text that was on screen at the time.
     */
    private fun check(text: String) = assertTrue("$text not in ${Screen.texts()}", Screen.waitFor(text))

    /** Signs in a new owner whose wallet holds a recorded card collection of [naira]. */
    private fun ownerWithSale(email: String, reference: String, naira: Long = 10_000) {
        // Signs in before the sale is recorded, and the sale is recorded under the same email, so
        // it lands in this owner's wallet.
        SignedInApp.signIn(email)
        // The control plane takes the amount in hundredths: the default 10_000 naira is recorded
        // as 1_000_000.
        SignedInApp.controlPlane.recordCollection(email, naira * 100, reference)
    }

    @Test
    fun historyShowsARecordedSaleAndOpensItsDetail() {
        ownerWithSale("history@example.com", "SALE-H1")
        Screen.tap("History")
        check("SALE-H1")
        Screen.tap("SALE-H1")
        check("Transaction Details")
    }

    @Test
    fun accountsShowTheWalletBalanceAndWithdrawToTheSettlementBank() {
        ownerWithSale("accounts@example.com", "SALE-A1")
        Screen.tap("Business Accounts")
        // The expected balance is the 1_000_000 collected less 50 parts in 10_000: 1_000_000 ×
        // 9_950 / 10_000 = 995_000, formatted as the screen shows it.
        check(formatNairaUi(1_000_000L * (10_000 - 50) / 10_000))
        Screen.tap("Settlement Bank")
        check("Access Bank")
        Screen.tap("Access Bank")
        Screen.type("Account", ACCOUNT)
        Screen.type("Password", "Secret123")
        Screen.tap("Save")
        check("Settlement bank saved")
        // "Cycle" must appear once the settlement bank is saved, before the test goes back to
        // Overview to withdraw.
        check("Cycle")
        Screen.tap("Overview")
        Screen.type("Amount", "500")
        Screen.tap("Withdraw")
        check("Payout")
    }

    @Test
    fun internalTransferMovesMoneyToANewSubAccount() {
        ownerWithSale("internal@example.com", "SALE-I1")
        Screen.tap("Business Accounts")
        check("Main wallet")
        Screen.type("Name", "Front desk")
        Screen.tap("Add sub-account")
        check("Front desk")
        Screen.tap("Internal Transfer")
        Screen.type("Amount", "100")
        Screen.tap("Move")
        // "Moved" confirms that 100 left the main wallet for the sub-account created just above.
        check("Moved")
    }

    @Test
    fun aSubAccountSweepsToMainAndKeepsItsSweepSettings() {
        ownerWithSale("sweep@example.com", "SALE-S1")
        Screen.tap("Business Accounts")
        Screen.type("Name", "Front desk")
        Screen.tap("Add sub-account")
        Screen.tap("Internal Transfer")
        Screen.type("Amount", "100")
        Screen.tap("Move")
        check("Moved")
        // Goes back to the accounts list so the new sub-account can be opened by its name.
        Screen.tap("← Back")
        Screen.tap("Front desk")
        Screen.tap("Sweep to main account")
        // The sweep returns the whole 100 moved in earlier, and the sub-account screen also shows
        // its reconciliation.
        check("100.00 to Main Business Account")
        check("Reconciliation")
        Screen.tap("THRESHOLD")
        Screen.type("Sweep threshold", "50")
        Screen.tap("Save sweep settings")
        check("Updated settings for Front desk (THRESHOLD).")
        // The threshold is typed in naira, 50, and shown formatted from hundredths: 50 × 100 =
        // 5_000.
        check(formatNairaUi(5_000))
    }

    @Test
    fun sendToBankPaysAVerifiedAccount() {
        ownerWithSale("sendtobank@example.com", "SALE-B1")
        Screen.tap("Send to Bank (NIP)")
        check("Access Bank")
        Screen.tap("Access Bank")
        Screen.type("Account", ACCOUNT)
        Screen.tap("Verify")
        // Verification names the holder with the account's last four digits, 0017, before any
        // amount can be sent.
        check("ACCOUNT HOLDER 0017")
        Screen.type("Amount", "500")
        Screen.type("Password", "Secret123")
        Screen.tap("Send")
        check("Transfer PROCESSING")
    }

    @Test
    fun refusedDisputeShowsItsMessageOnTheTransaction() {
        ownerWithSale("dispute@example.com", "SALE-D1")
        Screen.tap("History")
        check("SALE-D1")
        Screen.tap("SALE-D1")
        Screen.tap("Open dispute")
        // 20000 naira is above the 10_000 sale, so the control plane refuses the dispute.
        Screen.type("Disputed amount (\u20a6)", "20000")
        Screen.type("Describe the issue", "Charged twice")
        Screen.tap("Submit Dispute")
        check("The disputed amount must be within the transaction amount.")
        // After the refusal the app stays on the transaction's detail screen, showing the refusal
        // message there.
        check("Transaction Details")
    }
}
