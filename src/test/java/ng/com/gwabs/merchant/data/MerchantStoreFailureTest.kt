/*
 * Error paths of the merchant store and sign-in: wrong PINs count down to a five-minute lockout
 * that holds for a right PIN and across a restart and then starts the count afresh; a key file
 * that no longer unwraps makes open move the key and database aside and start afresh
 * (wasStoreResetOnOpen), which MerchantApp reports as an unreadable reversal store (the
 * reconciliation alert), and so does a corrupt database under an intact key; a database of a
 * newer schema fails to open and is left as it was.
 */
package ng.com.gwabs.merchant.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.time.Instant
import java.time.ZoneOffset
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.keystore.AndroidKeyStoreProvider

/**
 * Drives SqlCipherMerchantStore.open and MerchantDomainService against the real files under
 * noBackupFilesDir, breaking the key file or database between opens and checking what open leaves
 * behind. One mutable clock feeds every service that domainOver builds, so advancing now moves
 * time for all of them. A second service over the same store acts as a restart. After a reset, the
 * test calls onReversalStoreUnreadable itself, so the alert it then checks comes from that call.
 */
@RunWith(RobolectricTestRunner::class)
class MerchantStoreFailureTest {

    private lateinit var context: Context
    /**
     * Read through the clockMs lambda on every call, so reassigning it moves the domain's time.
     */
    private var now = Instant.parse("2025-03-10T09:00:00Z").toEpochMilli()

    @Before
    fun setUp() {
        AndroidKeyStoreProvider.install()
        context = RuntimeEnvironment.getApplication()
    }

    private fun domainOver(store: MerchantStore) = MerchantDomainService(store, clockMs = { now }, zoneId = ZoneOffset.UTC)

    @Test
    fun fifthWrongPinLocksForFiveMinutesAcrossARestartThenTheCountStartsAgain() {
        val store = SqlCipherMerchantStore.open(context)
        val domain = domainOver(store)
        val admin = domain.setupInitialAdmin("Ada Admin", "246810".toCharArray()).getOrThrow()

        // The first four wrong PINs report 4, 3, 2 and 1 attempts left; the fifth returns Locked.
        val remaining = (1..4).map { (domain.authenticateCashier(admin.id, "975318".toCharArray()) as AuthOutcome.InvalidPin).remainingAttempts }
        assertEquals(listOf(4, 3, 2, 1), remaining)
        val lockedUntil = now + MerchantDomainService.PIN_LOCKOUT_DURATION_MS
        assertEquals(AuthOutcome.Locked(lockedUntil), domain.authenticateCashier(admin.id, "975318".toCharArray()))
        // While the lock holds, even the right PIN gets Locked with the same end time, and admin
        // actions are refused.
        assertEquals(AuthOutcome.Locked(lockedUntil), domain.authenticateCashier(admin.id, "246810".toCharArray()))
        assertFalse(domain.canManageTerminal(admin.id))
        assertTrue(domain.createCashier(admin.id, "Bola", CashierRole.CASHIER, "135790".toCharArray()).isFailure)

        now += 60_000
        // A new service over the same store, a minute later, still reports the lock, so the lock
        // is kept in the store.
        val restarted = domainOver(store)
        assertEquals(AuthOutcome.Locked(lockedUntil), restarted.authenticateCashier(admin.id, "246810".toCharArray()))

        // At exactly lockedUntil the lock has ended and the count restarts, so a wrong PIN again
        // leaves 4 attempts.
        now = lockedUntil
        assertEquals(AuthOutcome.InvalidPin(4), restarted.authenticateCashier(admin.id, "975318".toCharArray()))
        assertTrue(restarted.authenticateCashier(admin.id, "246810".toCharArray()) is AuthOutcome.Success)
        // A successful sign-in sets both the failure count and the lock time back to zero in the
        // stored cashier.
        assertEquals(0 to 0L, store.findCashier(admin.id)!!.let { it.failedAttempts to it.lockedUntilMs })
    }

    @Test
    fun unreadableKeyFileResetsTheStoreOnOpenAndRaisesTheReconciliationAlert() {
        val first = SqlCipherMerchantStore.open(context)
        assertFalse(first.wasStoreResetOnOpen)
        domainOver(first).setupInitialAdmin("Old Admin", "246810".toCharArray()).getOrThrow()
        val passphrases = MerchantPassphraseStore(context)
        val keyFile = File(passphrases.dbFile.parentFile, "merchant-db.key")
        // Bytes that cannot be unwrapped as a key.
        val garbage = ByteArray(61) { (it * 31 + 7).toByte() }
        keyFile.writeBytes(garbage)

        val store = SqlCipherMerchantStore.open(context)
        assertTrue(store.wasStoreResetOnOpen)
        val names = context.noBackupFilesDir.listFiles()!!.map { it.name }
        assertTrue(names.toString(), names.any { it.startsWith("merchant-history.db.corrupt-") })
        // single requires exactly one moved key file, and its bytes match, so the key was renamed
        // aside rather than rewritten.
        val movedKey = context.noBackupFilesDir.listFiles()!!.single { it.name.startsWith("merchant-db.key.corrupt-") }
        assertArrayEquals(garbage, movedKey.readBytes())

        val domain = domainOver(store)
        // The earlier admin went with the moved database, so setup is needed again.
        assertTrue(domain.needsInitialAdminSetup())
        if (store.wasStoreResetOnOpen) domain.onReversalStoreUnreadable() // as MerchantApp.obtainDomain does
        val admin = domain.setupInitialAdmin("Ada Admin", "246810".toCharArray()).getOrThrow()
        val bola = domain.createCashier(admin.id, "Bola", CashierRole.CASHIER, "135790".toCharArray()).getOrThrow()
        domain.updateBranding(admin.id, TenantBranding(merchantDisplayName = "Mama Put")).getOrThrow()
        // The alert raised before any admin existed survives admin creation and a branding change.
        // A cashier cannot acknowledge it; an admin can, which clears it.
        assertTrue(domain.reconciliationAlertRequired())
        assertFalse(domain.acknowledgeReconciliationAlert(bola.id))
        assertTrue(domain.acknowledgeReconciliationAlert(admin.id))
        assertFalse(domain.reconciliationAlertRequired())

        // The key written during the reset opens cleanly on the next start.
        assertFalse(SqlCipherMerchantStore.open(context).wasStoreResetOnOpen)
    }

    @Test
    fun corruptDatabaseUnderAnIntactKeyIsMovedAsideAndReported() {
        // obtainPassphrase runs first so that a valid key file exists, and only the database is
        // damaged.
        MerchantPassphraseStore(context).also { it.obtainPassphrase() }.dbFile.writeBytes(ByteArray(8_192) { it.toByte() })

        val store = SqlCipherMerchantStore.open(context)

        assertTrue(store.wasStoreResetOnOpen)
        assertTrue(context.noBackupFilesDir.listFiles()!!.any { it.name.startsWith("merchant-history.db.corrupt-") })
        assertTrue(domainOver(store).needsInitialAdminSetup())
    }

    @Test
    fun databaseFromANewerSchemaFailsToOpenAndIsKeptAsItWas() {
        val passphrases = MerchantPassphraseStore(context)
        passphrases.obtainPassphrase()
        // Written with plain SQLite and stamped version 3, a schema newer than the store's.
        SQLiteDatabase.openOrCreateDatabase(passphrases.dbFile, null).use { it.version = 3 }
        val before = passphrases.dbFile.readBytes()

        val failure = assertThrows(IllegalStateException::class.java) { SqlCipherMerchantStore.open(context) }
        assertEquals("Merchant schema change failed", failure.message)
        // open must throw before moving or changing anything. The bytes are identical, and apart
        // from SQLite journals only the database and key file remain, with no corrupt- copy.
        assertArrayEquals(before, passphrases.dbFile.readBytes())
        assertEquals(setOf("merchant-history.db", "merchant-db.key"),
            context.noBackupFilesDir.listFiles()!!.map { it.name }.filterNot { it.endsWith("-journal") }.toSet())
    }
}
