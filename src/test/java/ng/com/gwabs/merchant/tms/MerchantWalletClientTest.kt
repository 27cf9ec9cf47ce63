/*
 * MerchantWalletClient against the control-plane stand-in: the wallet balance from recorded
 * collections, settlement bank verify and save, withdraw (idempotent, lowers the balance), transfer
 * out under the transaction PIN, sub-accounts (create, transfer, sweep, reconciliation) and the
 * error paths (401 with its reason, the server's reason and detail surfaced).
 */
package ng.com.gwabs.merchant.tms

import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MerchantWalletClientTest {

    companion object {
        // Started in the first test, not before the class: Robolectric installs the TLS provider
        // the host's client side needs when it sets up a test.
        private val run by lazy { ControlPlaneRun() }
        /**
         * A getter, so the lazy run starts only when a test first reads the base address.
         */
        private val base get() = run.base
        /**
         * Used with bank code 058. Changing its last digit (0123456789) is refused as
         * INVALID_ACCOUNT_NUMBER.
         */
        private const val GTB_ACCOUNT = "0123456785"

        @AfterClass @JvmStatic
        fun stop() = run.host.stop()
    }

    private fun <T> ok(result: WalletApiResult<T>): T = (result as? WalletApiResult.Ok)?.data ?: throw AssertionError("not Ok: $result")

    /**
     * The opposite of ok: returns the Error or fails, naming the result.
     */
    private fun error(result: WalletApiResult<*>): WalletApiResult.Error = result as? WalletApiResult.Error ?: throw AssertionError("not an Error: $result")

    @Test
    fun walletShowsCollectionsNetOfTheCardFee() {
        // Each test signs in its own owner email, so balances, banks and ledgers do not mix
        // between tests.
        val token = run.ownerSession("wallet@shop.ng")
        run.controlPlane.recordCollection("wallet@shop.ng", 200_000, "SALE-1")
        run.controlPlane.recordCollection("wallet@shop.ng", 50_000, "SALE-2")
        val wallet = ok(MerchantWalletClient.fetchWallet(base, token))
        // Each collection loses 50 basis points: 200_000 − 1_000 = 199_000 and 50_000 − 250 =
        // 49_750. Fees total 1_250.
        assertEquals(199_000L + 49_750L, wallet.availableMinor)
        assertEquals(1_250L, wallet.totalFeesPaidMinor)
        // The ledger lists the newest entry first, and that entry's balance-after is the full
        // 248_750.
        assertEquals(listOf("SALE-2", "SALE-1"), wallet.ledger.map { it.reference })
        assertEquals(248_750L, wallet.ledger.first().balanceAfterMinor)
        assertEquals(50, wallet.cardMdrBps)
    }

    @Test
    fun settlementBankIsVerifiedAndSavedUnderThePassword() {
        val token = run.ownerSession("settle@shop.ng")
        // Listing the supported banks needs no session.
        assertTrue(ok(MerchantWalletClient.fetchSupportedBanks(base)).any { it.code == "058" })
        // The account number is trimmed before it is checked. The account name returned ends in
        // the account's last four digits.
        val verified = ok(MerchantWalletClient.verifyBankAccount(base, token, "058", " $GTB_ACCOUNT "))
        assertEquals("Guaranty Trust Bank", verified.bankName)
        assertEquals("ACCOUNT HOLDER 6785", verified.accountName)
        assertEquals("INVALID_ACCOUNT_NUMBER", error(MerchantWalletClient.verifyBankAccount(base, token, "058", "0123456789")).reason)

        // A wrong password is 403 with INVALID_PASSWORD, and nothing is saved.
        val refused = error(MerchantWalletClient.saveSettlementBank(base, token, "058", GTB_ACCOUNT, "daily", "nope"))
        assertEquals(403 to "INVALID_PASSWORD", refused.code to refused.reason)
        assertEquals("The password is not correct.", refused.message)
        // The cycle is trimmed and stored upper-cased as DAILY. The first save has no hold.
        val saved = ok(MerchantWalletClient.saveSettlementBank(base, token, "058", GTB_ACCOUNT, " daily ", "Secret123"))
        assertEquals(0L, saved.holdUntilEpochSeconds)
        val wallet = ok(MerchantWalletClient.fetchWallet(base, token))
        assertEquals(listOf("058", GTB_ACCOUNT, "DAILY"), listOf(wallet.settlementBankCode, wallet.settlementAccountNumber, wallet.settlementCycle))
        // A second change holds payouts for a day.
        assertTrue(ok(MerchantWalletClient.saveSettlementBank(base, token, "044", "1002003002", "INSTANT", "Secret123")).holdUntilEpochSeconds > 0)
    }

    @Test
    fun withdrawPaysTheSettlementAccountOncePerKeyAndLowersTheBalance() {
        val token = run.ownerSession("withdraw@shop.ng")
        // With no settlement bank saved, a withdrawal is refused before funds are looked at.
        assertEquals("NO_SETTLEMENT_BANK", error(MerchantWalletClient.withdraw(base, token, 10_000, "x", "k0")).reason)
        ok(MerchantWalletClient.saveSettlementBank(base, token, "058", GTB_ACCOUNT, "INSTANT", "Secret123"))
        run.controlPlane.recordCollection("withdraw@shop.ng", 100_000, "SALE-W")

        // 60_000 carries a 5_000 fee, so 55_000 is paid out. The narration and the key are
        // trimmed, and the payout records the key as "key-1".
        val payout = ok(MerchantWalletClient.withdraw(base, token, 60_000, " rent ", " key-1 "))
        assertEquals(listOf(60_000L, 5_000L, 55_000L), listOf(payout.amountMinor, payout.feeMinor, payout.netAmountMinor))
        assertEquals("key-1" to GTB_ACCOUNT, payout.idempotencyKey to payout.accountNumber)
        // Repeating with the same key returns the same payout, and the balance below shows no
        // second debit.
        assertEquals(payout, ok(MerchantWalletClient.withdraw(base, token, 60_000, "rent", "key-1")))
        val wallet = ok(MerchantWalletClient.fetchWallet(base, token))
        // The collection leaves 100_000 − 500 = 99_500. The full 60_000, fee included, is taken
        // once, leaving 39_500.
        assertEquals(99_500L - 60_000L, wallet.availableMinor)
        assertEquals(listOf(payout.payoutId), wallet.payouts.map { it.payoutId })
        // 60_000 under a new key exceeds the 39_500 left, so it is refused with 400
        // INSUFFICIENT_FUNDS.
        val short = error(MerchantWalletClient.withdraw(base, token, 60_000, "again", "key-2"))
        assertEquals(400 to "INSUFFICIENT_FUNDS", short.code to short.reason)
    }

    @Test
    fun transferOutNeedsTheTransactionPinOnceOneIsSet() {
        val token = run.ownerSession("transfer@shop.ng")
        run.controlPlane.recordCollection("transfer@shop.ng", 300_000, "SALE-T")
        ok(MerchantWalletClient.setTransactionPin(base, token, "2580"))
        assertTrue(ok(MerchantWalletClient.fetchPinStatus(base, token)).pinConfigured)

        // Once a PIN is set, a transfer without one is refused with PIN_REQUIRED.
        val noPin = error(MerchantWalletClient.transferOutToBank(base, token, null, "044", "1002003002", null, 50_000, "supplier", "t-1"))
        assertEquals("PIN_REQUIRED", noPin.reason)
        // The same idempotency key t-1 is reused after each refusal, and the successful call below
        // still goes through with it, so refused attempts do not use up the key.
        val wrongPin = error(MerchantWalletClient.transferOutToBank(base, token, null, "044", "1002003002", null, 50_000, "supplier", "t-1", transactionPin = "1111"))
        assertEquals("INVALID_PIN", wrongPin.reason)
        // The bank name comes from code 044. The account name given is carried onto the payout.
        val payout = ok(MerchantWalletClient.transferOutToBank(base, token, null, "044", "1002003002", "Chidi Okafor", 50_000, "supplier", "t-1", transactionPin = "2580"))
        assertEquals(listOf("Access Bank", "Chidi Okafor", "1002003002"), listOf(payout.bankName, payout.accountName, payout.accountNumber))
        // 300_000 less its 1_500 card fee is 298_500. The transfer takes exactly 50_000, with no
        // payout fee as the withdrawal had.
        assertEquals(298_500L - 50_000L, ok(MerchantWalletClient.fetchWallet(base, token)).availableMinor)
    }

    @Test
    fun subAccountTakesATransferAndItsCollectionsAreSweptToMain() {
        val token = run.ownerSession("branches@shop.ng")
        run.controlPlane.recordCollection("branches@shop.ng", 100_000, "SALE-M")
        // The label is stored trimmed.
        val branch = ok(MerchantWalletClient.createBranchSubAccount(base, token, " Ikeja "))
        assertEquals("Ikeja", branch.label)
        // A label differing only in case is refused as LABEL_EXISTS.
        assertEquals("LABEL_EXISTS", error(MerchantWalletClient.createBranchSubAccount(base, token, "ikeja")).reason)
        val main = ok(MerchantWalletClient.fetchWalletHierarchy(base, token)).mainAccount.subAccountId

        val moved = ok(MerchantWalletClient.moveBetweenAccounts(base, token, main, branch.subAccountId, 30_000, "float", "m-1"))
        // Main falls from 99_500 to 69_500, and the branch now holds 30_000.
        assertEquals(99_500L - 30_000L to 30_000L, moved.fromAvailableMinor to moved.toAvailableMinor)
        // The branch holds only 30_000, so moving 40_000 back is refused.
        assertEquals("INSUFFICIENT_FUNDS", error(MerchantWalletClient.moveBetweenAccounts(base, token, branch.subAccountId, main, 40_000, "back", "m-2")).reason)

        // This collection is credited to the branch: 20_000 less a 100 fee gives 19_900.
        run.controlPlane.recordCollection("branches@shop.ng", 20_000, "SALE-B", branch.subAccountId)
        val swept = ok(MerchantWalletClient.sweepSubAccountToMain(base, token, branch.subAccountId))
        // The sweep moves the branch's whole balance: 30_000 + 19_900 = 49_900.
        assertEquals(30_000L + 19_900L, swept.amountMinor)
        // The branch is left at 0, and main at 69_500 + 49_900 = 119_400.
        assertEquals(0L to 99_500L + 19_900L, swept.fromAvailableMinor to swept.toAvailableMinor)

        val hierarchy = ok(MerchantWalletClient.fetchWalletHierarchy(base, token))
        // The swept total counts the moved float as well as the branch's own collection.
        assertEquals(49_900L, hierarchy.subAccounts.single().totalSweptToMainMinor)
        assertEquals(119_400L, hierarchy.consolidatedAvailableMinor)
        val reconciliation = ok(MerchantWalletClient.fetchReconciliation(base, token))
        // Card credits are the two collections net of fees: 99_500 + 19_900 = 119_400. This
        // matches the consolidated balance, so the discrepancy is zero.
        assertEquals(119_400L to 0L, reconciliation.totalCardCreditsMinor to reconciliation.discrepancyMinor)
    }

    @Test
    fun aMissingOrUnknownSessionIsA401WithItsReason() {
        val unknown = error(MerchantWalletClient.fetchWallet(base, "cps_not-a-session"))
        // An unknown session gives an exact Error: this message, 401, and the UNAUTHORIZED reason.
        assertEquals(WalletApiResult.Error("Session expired. Sign in again.", 401, reason = "UNAUTHORIZED"), unknown)
        // An empty token is refused with 401 as well.
        assertEquals(401, error(MerchantWalletClient.fetchDevices(base, "")).code)
    }
}
