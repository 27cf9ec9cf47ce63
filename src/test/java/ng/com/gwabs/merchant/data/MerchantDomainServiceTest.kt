/*
 * The merchant domain over the real encrypted store (SqlCipherMerchantStore.open under
 * Robolectric, the SQLCipher stand-in over Robolectric's SQLite, the Android Keystore stand-in):
 * first administrator and PIN sign-in, cashier creation, a card sale's attempt and result, ledger
 * windows and cashier scope, shift report and close, (de)activating operators with the last-admin
 * guard, and the pending-reversal bookkeeping. The clock is the test's, the zone UTC.
 */
package ng.com.gwabs.merchant.data

import java.time.Instant
import java.time.ZoneOffset
import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.PendingReversalInfo
import ng.com.gwabs.softpos.sdk.ReversalResolution
import ng.com.gwabs.softpos.sdk.TxnResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider

/**
 * Each test opens the store and creates the first admin in openStore, and then relies on that
 * admin being the only account.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantDomainServiceTest {

    /**
     * dayStart and dayEnd bound exactly 24 hours, the whole business day that closeShift accepts.
     */
    private val dayStart = Instant.parse("2025-03-10T00:00:00Z").toEpochMilli()
    private val dayEnd = Instant.parse("2025-03-11T00:00:00Z").toEpochMilli()
    /**
     * The domain's clock reads this var on every call, so assigning it moves time for the code
     * under test.
     */
    private var now = Instant.parse("2025-03-10T09:00:00Z").toEpochMilli()
    private lateinit var domain: MerchantDomainService
    private lateinit var admin: CashierAccount

    @Before
    fun openStore() {
        // The provider must be installed before SqlCipherMerchantStore.open, which needs the
        // keystore to open the encrypted store.
        AndroidKeyStoreProvider.install()
        val store = SqlCipherMerchantStore.open(RuntimeEnvironment.getApplication())
        // The clock is a lambda over now rather than a captured value, so later assignments to now
        // take effect.
        domain = MerchantDomainService(store, clockMs = { now }, zoneId = ZoneOffset.UTC)
        admin = domain.setupInitialAdmin("Ada Admin", "246810".toCharArray()).getOrThrow()
    }

    private fun cashier(name: String = "Bola Cashier", pin: String = "135790"): CashierAccount =
        domain.createCashier(admin.id, name, CashierRole.CASHIER, pin.toCharArray()).getOrThrow()

    /**
     * Sets the clock to at first, so the row's creation time is that instant. The approved RRN
     * ends with the reference's last two characters: SALE-02 gives 501234567802. The !! asserts
     * that a first result for a reference is always stored.
     */
    private fun sale(ref: String, by: CashierAccount, amount: Long, at: String, approved: Boolean = true): StoredTransaction {
        now = Instant.parse(at).toEpochMilli()
        val result = if (approved) {
            TxnResult.Approved(ref, "539983******4321", "A1B2C3", "5012345678${ref.takeLast(2)}", requestId = "req-$ref")
        } else {
            TxnResult.Declined(ref, "539983******4321", "51", requestId = "req-$ref")
        }
        return domain.recordTransactionResult(ref, amount, "566", "PURCHASE", by, "TID1", "MID1", result)!!
    }

    @Test
    fun firstAdminIsCreatedOnceAndSignsInWithPin() {
        assertFalse(domain.needsInitialAdminSetup())
        assertEquals(CashierRole.ADMIN, domain.findCashier(admin.id)!!.role)
        val signIn = domain.authenticateCashier(admin.id, "246810".toCharArray())
        assertEquals(admin.id, (signIn as AuthOutcome.Success).cashier.id)
        // A second initial setup must fail and add nothing, so the listing still holds only the
        // first admin.
        assertTrue(domain.setupInitialAdmin("Second Admin", "975318".toCharArray()).isFailure)
        assertEquals(listOf(admin.id), domain.listCashiers().map { it.id })
    }

    @Test
    fun adminCreatesACashierWhoSignsInButCannotCreateOperators() {
        val bola = cashier()
        assertEquals(CashierRole.CASHIER, bola.role)
        assertTrue(domain.authenticateCashier(bola.id, "135790".toCharArray()) is AuthOutcome.Success)

        // Both rejected creations add no account: a cashier creating an operator fails with
        // SecurityException, and an admin using PIN 123456 fails with IllegalArgumentException.
        // The count stays at the admin plus one cashier.
        val byCashier = domain.createCashier(bola.id, "Chi", CashierRole.CASHIER, "864209".toCharArray())
        assertTrue(byCashier.exceptionOrNull() is SecurityException)
        val weakPin = domain.createCashier(admin.id, "Chi", CashierRole.CASHIER, "123456".toCharArray())
        assertTrue(weakPin.exceptionOrNull() is IllegalArgumentException)
        assertEquals(2, domain.listCashiers().size)
    }

    @Test
    fun cardAttemptIsReplacedByItsApprovalAndALateErrorCannotUndoIt() {
        // An attempt is stored before any result, as OUTCOME_UNKNOWN with the in-flight code. A
        // second attempt under the same reference returns null.
        val attempt = domain.recordCardAttempt(
            "SALE-01", 123_456, "566", admin, "TID1", "MID1", "539983******4321", null, "000124",
        )!!
        assertEquals(StoredTxnStatus.OUTCOME_UNKNOWN, attempt.status)
        assertEquals(MerchantDomainService.CARD_ATTEMPT_IN_FLIGHT, attempt.errorCode)
        assertNull(domain.recordCardAttempt("SALE-01", 123_456, "566", admin, "TID1", "MID1", null, null, null))

        // The clock moves 4 s, so the createdAtMs check below shows that the approval keeps the
        // attempt's creation time instead of taking the new clock value.
        now += 4_000
        domain.recordTransactionResult(
            "SALE-01", 123_456, "566", "PURCHASE", admin, "TID1", "MID1",
            TxnResult.Approved("SALE-01", "539983******4321", "A1B2C3", "501234567890", requestId = "req-1"),
        )
        val stored = domain.findTransaction("SALE-01")!!
        assertEquals(StoredTxnStatus.APPROVED, stored.status)
        // The approval fills authCode, RRN, requestId and response code 00, and keeps the STAN
        // recorded with the attempt.
        assertEquals(listOf("A1B2C3", "501234567890", "00", "req-1", "000124"),
            listOf(stored.authCode, stored.rrn, stored.responseCode, stored.requestId, stored.stan))
        assertNull(stored.errorCode)
        assertEquals(attempt.createdAtMs, stored.createdAtMs)

        // A later error for an approved reference changes nothing. The second call, with a
        // different amount, also returns null, and the stored row is still equal to the approval.
        val lateError = TxnResult.Error("SALE-01", ErrorCode.TIMEOUT, "req-1")
        domain.recordTransactionResult("SALE-01", 123_456, "566", "PURCHASE", admin, "TID1", "MID1", lateError)
        assertNull(domain.recordTransactionResult("SALE-01", 999, "566", "PURCHASE", admin, "TID1", "MID1", lateError))
        assertEquals(stored, domain.findTransaction("SALE-01"))
    }

    @Test
    fun ledgerKeepsTheHalfOpenWindowAndScopesACashierToOwnSales() {
        val bola = cashier()
        sale("SALE-01", admin, 150_000, "2025-03-10T09:00:00Z")
        sale("SALE-02", bola, 50_000, "2025-03-10T11:00:00Z")
        sale("SALE-03", bola, 20_000, "2025-03-10T13:00:00Z", approved = false)
        val scope = LedgerFilter(terminalId = "TID1", merchantId = "MID1")

        // With no other filter, the ledger lists newest first.
        assertEquals(listOf("SALE-03", "SALE-02", "SALE-01"), domain.ledger(admin.id, scope).map { it.reference })
        // The window starts exactly at SALE-02's time and ends exactly at SALE-03's. Only SALE-02
        // comes back, so the start is inclusive and the end exclusive.
        val window = scope.copy(
            startMs = Instant.parse("2025-03-10T11:00:00Z").toEpochMilli(),
            endMs = Instant.parse("2025-03-10T13:00:00Z").toEpochMilli(),
        )
        assertEquals(listOf("SALE-02"), domain.ledger(admin.id, window).map { it.reference })
        // The cashier passes the same filter as the admin but gets only the cashier's own two
        // sales.
        assertEquals(listOf("SALE-03", "SALE-02"), domain.ledger(bola.id, scope).map { it.reference })
        // The lowercase search text still matches, and returns only the sales made by the created
        // cashier.
        assertEquals(listOf("SALE-03", "SALE-02"), domain.ledger(admin.id, scope.copy(search = "bola")).map { it.reference })
        // Status and search combine, so the declined SALE-03 drops out.
        assertEquals(listOf("SALE-02"), domain.ledger(admin.id, scope.copy(statuses = setOf(StoredTxnStatus.APPROVED), search = "bola")).map { it.reference })
    }

    @Test
    fun closedShiftIsListedAndKeepsItsTotalsAfterLaterSales() {
        val bola = cashier()
        // SALE-00 falls before dayStart, so it is left out of every report for the day.
        sale("SALE-00", admin, 70_000, "2025-03-09T20:00:00Z")
        sale("SALE-01", admin, 150_000, "2025-03-10T09:00:00Z")
        sale("SALE-02", bola, 50_000, "2025-03-10T11:00:00Z")
        sale("SALE-03", bola, 20_000, "2025-03-10T12:00:00Z", approved = false)
        // Approved: two sales, 150,000 + 50,000 = 200,000. Declined: one sale, but its 20,000 is
        // not added, so its total is 0.
        val expectedRows = listOf(
            ShiftReportRow(LedgerRail.CARD, StoredTxnStatus.APPROVED, "566", 2, 200_000),
            ShiftReportRow(LedgerRail.CARD, StoredTxnStatus.DECLINED, "566", 1, 0),
        )

        val preview = domain.shiftReport(admin.id, dayStart, dayEnd, "TID1", "MID1")
        assertEquals(expectedRows, preview.rows)
        assertNull(preview.closedAtMs)

        now = Instant.parse("2025-03-10T18:00:00Z").toEpochMilli()
        // Closing needs the approver's id and PIN, and stamps the current clock value as
        // closedAtMs.
        val closed = domain.closeShift(admin.id, dayStart, dayEnd, "TID1", "MID1", admin.id, "246810".toCharArray())
        assertEquals(expectedRows, closed.rows)
        assertEquals(now to admin.id, closed.closedAtMs to closed.closedById)
        assertEquals(listOf(ClosedShift(dayStart, dayEnd, now, null)), domain.closedShifts(admin.id, "TID1", "MID1"))

        // This sale falls inside the closed day but after the close. The replayed report is
        // unchanged, so a closed shift keeps its totals.
        sale("SALE-04", bola, 10_000, "2025-03-10T19:00:00Z")
        val replay = domain.shiftReport(admin.id, dayStart, dayEnd, "TID1", "MID1")
        assertEquals(expectedRows, replay.rows)
        assertEquals(closed.closedAtMs, replay.closedAtMs)
    }

    @Test
    fun closeShiftNeedsAWholeBusinessDayAndTheApproversPin() {
        now = Instant.parse("2025-03-10T18:00:00Z").toEpochMilli()
        // A one-hour window is rejected with IllegalArgumentException, and a wrong approver PIN
        // with SecurityException. Neither leaves a closed shift behind.
        assertThrows(IllegalArgumentException::class.java) {
            domain.closeShift(admin.id, dayStart, dayStart + 3_600_000, "TID1", "MID1", admin.id, "246810".toCharArray())
        }
        assertThrows(SecurityException::class.java) {
            domain.closeShift(admin.id, dayStart, dayEnd, "TID1", "MID1", admin.id, "975318".toCharArray())
        }
        assertTrue(domain.closedShifts(admin.id, "TID1", "MID1").isEmpty())
    }

    @Test
    fun deactivationBlocksSignInAndNeverRemovesTheLastActiveAdmin() {
        val bola = cashier()
        // A deactivated cashier gets InactiveOrNotFound, and reactivating restores sign-in with
        // the same PIN.
        assertFalse(domain.setCashierActive(admin.id, bola.id, false).getOrThrow().active)
        assertEquals(AuthOutcome.InactiveOrNotFound, domain.authenticateCashier(bola.id, "135790".toCharArray()))
        domain.setCashierActive(admin.id, bola.id, true).getOrThrow()
        assertTrue(domain.authenticateCashier(bola.id, "135790".toCharArray()) is AuthOutcome.Success)

        // The only active admin cannot deactivate itself, and a cashier may not deactivate anyone.
        // Once a second admin exists, that admin can deactivate the first.
        val last = domain.setCashierActive(admin.id, admin.id, false)
        assertTrue(last.exceptionOrNull() is IllegalStateException)
        assertTrue(domain.findCashier(admin.id)!!.active)
        assertTrue(domain.setCashierActive(bola.id, admin.id, false).exceptionOrNull() is SecurityException)

        val second = domain.createCashier(admin.id, "Dayo Admin", CashierRole.ADMIN, "975318".toCharArray()).getOrThrow()
        assertTrue(domain.setCashierActive(second.id, admin.id, false).isSuccess)
        assertFalse(domain.findCashier(admin.id)!!.active)
    }

    @Test
    fun pendingReversalGoesStaleAfterAWeekAndOnceReversedStaysReversed() {
        // An error recorded without outcomeUnknown is stored as FAILED. syncPendingReversals then
        // moves the row to PENDING_REVERSAL and takes the request id from the sync info.
        domain.recordTransactionResult(
            "SALE-09", 80_000, "566", "PURCHASE", admin, "TID1", "MID1",
            TxnResult.Error("SALE-09", ErrorCode.TIMEOUT),
        )
        assertEquals(StoredTxnStatus.FAILED, domain.findTransaction("SALE-09")!!.status)
        domain.syncPendingReversals(listOf(PendingReversalInfo("SALE-09", now, 1, "req-9")))
        val pending = domain.findTransaction("SALE-09")!!
        assertEquals(StoredTxnStatus.PENDING_REVERSAL to "req-9", pending.status to pending.requestId)

        assertTrue(domain.stalePendingReversals().isEmpty())
        // The reversal is not stale at first. At an age of exactly STALE_REVERSAL_THRESHOLD_MS it
        // is already listed, so the limit itself counts as stale.
        now += MerchantDomainService.STALE_REVERSAL_THRESHOLD_MS
        assertEquals(listOf("SALE-09"), domain.stalePendingReversals().map { it.reference })

        // A resolution with a different request id returns null and leaves the row pending.
        assertNull(domain.applyReversalResolution("SALE-09", "req-other", ReversalResolution.REVERSED))
        assertEquals(StoredTxnStatus.PENDING_REVERSAL, domain.findTransaction("SALE-09")!!.status)
        // Once REVERSED, the row stays REVERSED even after a later reported APPROVED status and an
        // APPROVED_NOT_REVERSED resolution. It also leaves the stale list.
        domain.applyReversalResolution("SALE-09", "req-9", ReversalResolution.REVERSED)
        domain.applyReportedStatus("SALE-09", "req-9", "APPROVED")
        domain.applyReversalResolution("SALE-09", "req-9", ReversalResolution.APPROVED_NOT_REVERSED)
        assertEquals(StoredTxnStatus.REVERSED, domain.findTransaction("SALE-09")!!.status)
        assertTrue(domain.stalePendingReversals().isEmpty())
    }

    @Test
    fun unknownOutcomeIsListedForItsTerminalUntilAResolutionLands() {
        // outcomeUnknown stores OUTCOME_UNKNOWN_CODE, and the row is listed only for its own
        // terminal, TID1.
        domain.recordTransactionResult(
            "SALE-07", 45_000, "566", "PURCHASE", admin, "TID1", "MID1",
            TxnResult.Error("SALE-07", ErrorCode.TIMEOUT), overrideRrn = "501234000007", outcomeUnknown = true,
        )
        assertEquals(MerchantDomainService.OUTCOME_UNKNOWN_CODE, domain.findTransaction("SALE-07")!!.errorCode)
        assertEquals(listOf("SALE-07"), domain.pendingUnknownCardTransactions("TID1").map { it.reference })
        assertTrue(domain.pendingUnknownCardTransactions("TID2").isEmpty())

        // The resolution is accepted with req-7, although the error was recorded with no request
        // id. Status and id are both taken from the resolution, and the row stops being listed as
        // unknown.
        val resolved = domain.applyReversalResolution("SALE-07", "req-7", ReversalResolution.APPROVED_NOT_REVERSED)!!
        assertEquals(StoredTxnStatus.APPROVED_NOT_REVERSED to "req-7", resolved.status to resolved.requestId)
        assertTrue(domain.pendingUnknownCardTransactions("TID1").isEmpty())
    }
}
