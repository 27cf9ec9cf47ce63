/*
 * Persists merchant cashiers, transactions, branding and shift closures in an SQLCipher-encrypted
 * SQLite database, opened through the AndroidX SupportSQLiteOpenHelper API. open loads the native
 * library and fetches a passphrase. It then builds and verifies a helper whose SchemaCallback
 * creates or upgrades the schema, and it resets the store only when the file proves corrupt or
 * undecryptable. Every public method holds the per-instance lock, and each write that checks and
 * then modifies runs inside one database transaction. Transaction rows are sanitized through
 * MerchantDataGuard on write and partly on read, and shift reports are either aggregated live from
 * the ledger or replayed from a stored closure snapshot.
 */
package ng.com.gwabs.merchant.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteDatabaseCorruptException
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import java.io.File
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/** SQLCipher store. Only normalized transaction projections are persisted. */
class SqlCipherMerchantStore private constructor(
    private val helper: SupportSQLiteOpenHelper,
    val wasStoreResetOnOpen: Boolean,
) : MerchantStore {
    /**
     * Monitor shared by every public method of this instance, so a read-check-write sequence in
     * one method cannot interleave with another call made through the same store.
     */
    private val lock = Any()
    /**
     * Each access goes through the helper rather than a field, so all methods see the database the
     * helper currently holds open.
     */
    private val db: SupportSQLiteDatabase get() = helper.writableDatabase

    /**
     * Oldest cashiers come first, and the id tiebreak gives cashiers created in the same
     * millisecond a stable order between calls.
     */
    override fun listCashiers(): List<CashierAccount> = synchronized(lock) {
        db.query(
            """
            SELECT id, name, role, pin_salt_b64, pin_hash_b64, active, failed_attempts, locked_until_ms, created_at_ms
            FROM cashiers
            ORDER BY created_at_ms ASC, id ASC
            """.trimIndent(),
        ).use { cursor ->
            buildList {
                // The column order selected above is the order Cursor.toCashier reads by index, so
                // the two must change together.
                while (cursor.moveToNext()) {
                    add(cursor.toCashier())
                }
            }
        }
    }

    /**
     * The result is null when no row has this id; the primary key on id means at most one row can
     * match.
     */
    override fun findCashier(id: String): CashierAccount? = synchronized(lock) {
        db.query(
            """
            SELECT id, name, role, pin_salt_b64, pin_hash_b64, active, failed_attempts, locked_until_ms, created_at_ms
            FROM cashiers
            WHERE id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(id),
        ).use { cursor ->
            return@synchronized if (cursor.moveToFirst()) cursor.toCashier() else null
        }
    }

    /**
     * Count and insert share one transaction under the lock, so two concurrent first-run calls
     * cannot both see an empty table and both add an admin.
     */
    override fun createInitialAdminIfEmpty(admin: CashierAccount): Boolean = synchronized(lock) {
        val database = db
        database.beginTransaction()
        try {
            // An empty result is treated as zero cashiers, which allows the insert.
            val existing = database.query("SELECT COUNT(*) FROM cashiers").use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
            // When any cashier exists, false is returned without setTransactionSuccessful, so
            // endTransaction rolls back a transaction that made no changes.
            if (existing == 0) {
                database.insert("cashiers", SQLiteDatabase.CONFLICT_ABORT, admin.toValues())
                database.setTransactionSuccessful()
                true
            } else false
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Update-then-insert upsert keyed on id: existing rows keep their primary key and are
     * overwritten field by field, and a new id falls through to the insert.
     */
    override fun upsertCashier(cashier: CashierAccount): Unit = synchronized(lock) {
        val database = db
        database.beginTransaction()
        try {
            val updated = database.update(
                "cashiers",
                SQLiteDatabase.CONFLICT_ABORT,
                cashier.toValues(),
                "id = ?",
                arrayOf(cashier.id),
            )
            // Zero rows updated means the id is absent, so the insert creates it; REPLACE resolves
            // any remaining key conflict by overwriting the row.
            if (updated == 0) {
                database.insert("cashiers", SQLiteDatabase.CONFLICT_REPLACE, cashier.toValues())
            }
            // The update and the possible insert commit together, so a failure in either leaves
            // the cashier row untouched.
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    // The target is re-read and the last-admin guard is checked inside the same
    // transaction as the update, so the guard and the write are one unit.
    override fun setCashierActiveAtomically(targetId: String, active: Boolean): Result<CashierAccount> =
        synchronized(lock) {
            // Any early return below skips setTransactionSuccessful, so the finally block rolls
            // back and nothing is written on failure.
            val database = db
            database.beginTransaction()
            try {
                // The target row is read inside the transaction. An unknown id returns a failure
                // before any write.
                val current = database.query(
                    """
                    SELECT id, name, role, pin_salt_b64, pin_hash_b64, active, failed_attempts, locked_until_ms, created_at_ms
                    FROM cashiers
                    WHERE id = ?
                    LIMIT 1
                    """.trimIndent(),
                    arrayOf(targetId),
                ).use { cursor -> if (cursor.moveToFirst()) cursor.toCashier() else null }
                    ?: return@synchronized Result.failure(IllegalArgumentException("Cashier not found"))
                // The guard applies only when an active ADMIN or OWNER is being deactivated.
                // Activating anyone, or deactivating an already inactive admin, skips it. The
                // count query compares the literal role names ADMIN and OWNER, which must match
                // the stored CashierRole names.
                if (!active && current.role.isAdminOrOwner && current.active) {
                    // Counts active admins other than the target. For example, with active admins
                    // A and B, deactivating A finds 1 and proceeds, and deactivating B afterwards
                    // finds 0 and is refused.
                    val otherActiveAdmins = database.query(
                        "SELECT COUNT(*) FROM cashiers WHERE (role = ? OR role = ?) AND active = 1 AND id <> ?",
                        arrayOf("ADMIN", "OWNER", targetId),
                    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }
                    // Zero other active admins means this write would leave no active
                    // administrator, so the call fails and rolls back.
                    if (otherActiveAdmins == 0) {
                        return@synchronized Result.failure(
                            IllegalStateException("Cannot deactivate the last active administrator"),
                        )
                    }
                }
                // Only the active flag is written, so failed attempts, lock time and PIN columns
                // stay as they were.
                database.update(
                    "cashiers",
                    SQLiteDatabase.CONFLICT_ABORT,
                    ContentValues().apply { put("active", if (active) 1 else 0) },
                    "id = ?",
                    arrayOf(targetId),
                )
                database.setTransactionSuccessful()
                // The returned account is the pre-update row with the new flag applied, not a
                // fresh read.
                Result.success(current.copy(active = active))
            } finally {
                database.endTransaction()
            }
        }

    /**
     * Newest first; the reference tiebreak keeps pages stable when timestamps are equal.
     */
    override fun listTransactions(limit: Int): List<StoredTransaction> = synchronized(lock) {
        // The limit is clamped to 1..2000, so 0 or -5 return at most one row and 5000 returns at
        // most 2000.
        val safeLimit = limit.coerceIn(1, 2_000)
        db.query(
            """
            SELECT $TX_COLUMNS
            FROM transactions
            ORDER BY created_at_ms DESC, reference ASC
            LIMIT ?
            """.trimIndent(),
            arrayOf(safeLimit),
        ).use { cursor ->
            buildList {
                // Rows are built with Cursor.toTxn, which relies on the TX_COLUMNS order in the
                // SELECT.
                while (cursor.moveToNext()) {
                    add(cursor.toTxn())
                }
            }
        }
    }

    /**
     * The lookup is by primary key, so it returns one row or null.
     */
    override fun findTransaction(reference: String): StoredTransaction? = synchronized(lock) {
        db.query(
            """
            SELECT $TX_COLUMNS
            FROM transactions
            WHERE reference = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(reference),
        ).use { cursor ->
            return@synchronized if (cursor.moveToFirst()) cursor.toTxn() else null
        }
    }

    /**
     * The lookup uses the request_id index created in onCreate.
     */
    override fun findTransactionByRequestId(requestId: String): StoredTransaction? = synchronized(lock) {
        // A blank request id returns null without touching the database, so empty ids can never
        // match one another.
        if (requestId.isBlank()) return@synchronized null
        db.query(
            """
            SELECT $TX_COLUMNS
            FROM transactions
            WHERE request_id = ?
            LIMIT 1
            """.trimIndent(),
            arrayOf(requestId),
        ).use { cursor ->
            return@synchronized if (cursor.moveToFirst()) cursor.toTxn() else null
        }
    }

    /**
     * Update-then-insert keyed on reference, done in one transaction so the existence check and
     * the write cannot be split.
     */
    override fun upsertTransaction(tx: StoredTransaction): Unit = synchronized(lock) {
        // Field-level sanitizing runs first, then MerchantDataGuard.sanitizeDetails runs over the
        // whole record. The WHERE clause below uses the sanitized reference, so the lookup key is
        // the same value that gets stored.
        val safeTx = MerchantDataGuard.sanitizeDetails(tx.sanitizeForStorage())
        val database = db
        database.beginTransaction()
        try {
            val updated = database.update(
                "transactions",
                SQLiteDatabase.CONFLICT_ABORT,
                safeTx.toValues(),
                "reference = ?",
                arrayOf(safeTx.reference),
            )
            // No row has this reference yet, so it is inserted; REPLACE overwrites on any key
            // conflict.
            if (updated == 0) {
                database.insert("transactions", SQLiteDatabase.CONFLICT_REPLACE, safeTx.toValues())
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Normalizes each identifying field before storage and substitutes a fixed fallback wherever
     * the guard rejects a value.
     */
    private fun StoredTransaction.sanitizeForStorage(): StoredTransaction {
        // The type is sanitized first because the masked PAN is cleaned according to this
        // sanitized type, not the raw one.
        val safeTxnType = MerchantDataGuard.sanitizeIdentifier(txnType, maxLen = 32) ?: "PURCHASE"
        return copy(
            reference = MerchantDataGuard.sanitizeIdentifier(reference, maxLen = 64) ?: "REF-INVALID",
            requestId = MerchantDataGuard.sanitizeRequestId(requestId),
            currency = MerchantDataGuard.sanitizeCurrency(currency),
            txnType = safeTxnType,
            maskedPan = MerchantDataGuard.sanitizeInstrumentForTxnType(safeTxnType, maskedPan),
            authCode = MerchantDataGuard.sanitizeAuthCode(authCode),
            rrn = MerchantDataGuard.sanitizeRrn(rrn),
            responseCode = MerchantDataGuard.sanitizeResponseCode(responseCode),
            errorCode = MerchantDataGuard.sanitizeIdentifier(errorCode, maxLen = 48),
            cashierId = MerchantDataGuard.sanitizeIdentifier(cashierId, maxLen = 64) ?: "unknown",
            cashierName = MerchantDataGuard.sanitizeDisplayText(cashierName, maxLen = 48).ifEmpty { "Operator" },
            terminalId = MerchantDataGuard.sanitizeScopeId(terminalId),
            merchantId = MerchantDataGuard.sanitizeScopeId(merchantId),
        )
    }

    /**
     * Column names here must match the cashiers table. Only name is sanitized on write, and an
     * empty result is stored as "Operator" so the NOT NULL column is never blank.
     */
    private fun CashierAccount.toValues(): ContentValues = ContentValues().apply {
        put("id", id)
        put("name", MerchantDataGuard.sanitizeDisplayText(name, maxLen = 48).ifEmpty { "Operator" })
        put("role", role.name)
        put("pin_salt_b64", pinSaltB64)
        put("pin_hash_b64", pinHashB64)
        // The flag is stored as 1 or 0, and Cursor.toCashier reads any non-zero value back as
        // true.
        put("active", if (active) 1 else 0)
        put("failed_attempts", failedAttempts)
        put("locked_until_ms", lockedUntilMs)
        put("created_at_ms", createdAtMs)
    }

    /**
     * ContentValues are keyed by column name, so the order here does not matter. Reads, however,
     * depend on the position of each name in TX_COLUMNS.
     */
    private fun StoredTransaction.toValues(): ContentValues = ContentValues().apply {
        put("reference", reference)
        put("request_id", requestId)
        put("amount_minor", amountMinor)
        put("currency", currency)
        put("txn_type", txnType)
        // The status is stored as the enum name, which Cursor.toTxn parses back with valueOf.
        put("status", status.name)
        put("masked_pan", maskedPan)
        put("auth_code", authCode)
        put("rrn", rrn)
        put("response_code", responseCode)
        put("error_code", errorCode)
        put("cashier_id", cashierId)
        put("cashier_name", cashierName)
        put("terminal_id", terminalId)
        put("merchant_id", merchantId)
        put("created_at_ms", createdAtMs)
        put("updated_at_ms", updatedAtMs)
        put("scheme", scheme)
        put("stan", stan)
        put("aid", aid)
        put("cvm_used", cvmUsed)
        put("application_label", applicationLabel)
        put("issuer_country", issuerCountryCode)
        put("host_timestamp", timestampEpochSeconds)
        put("switch_leg", switchLeg)
        put("intent_id", intentId)
        put("transfer_expires", expiresAtEpochSeconds)
        put("transfer_paid", paidAtEpochSeconds)
        put("transfer_reference", transferReference)
        put("settled_reference", settledReference)
    }

    // Unknown roles fall back to CASHIER.
    private fun Cursor.toCashier(): CashierAccount {
        // A role string that no longer matches a CashierRole constant becomes CASHIER instead of
        // failing the whole list.
        val role = try {
            CashierRole.valueOf(getString(2))
        } catch (unknown: IllegalArgumentException) {
            CashierRole.CASHIER
        }
        return CashierAccount(
            getString(0),
            getString(1),
            role,
            getString(3),
            getString(4),
            getInt(5) != 0,
            getInt(6),
            getLong(7),
            getLong(8),
        )
    }

    // Unknown statuses fall back to FAILED; stored instruments are re-sanitized on read.
    private fun Cursor.toTxn(): StoredTransaction {
        // A status string with no matching StoredTxnStatus constant reads as FAILED.
        val status = try {
            StoredTxnStatus.valueOf(getString(5))
        } catch (unknown: IllegalArgumentException) {
            StoredTxnStatus.FAILED
        }
        // The raw stored type is kept, because the masked PAN below is re-cleaned according to it.
        val txnType = getString(4)
        // Nullable INTEGER columns are checked with isNull, so a SQL NULL comes back as a Kotlin
        // null rather than a number.
        return StoredTransaction(
            getString(0),
            getString(1),
            getLong(2),
            getString(3),
            txnType,
            status,
            if (isNull(6)) null else MerchantDataGuard.sanitizeInstrumentForTxnType(txnType, getString(6)),
            if (isNull(7)) null else getString(7),
            if (isNull(8)) null else getString(8),
            if (isNull(9)) null else getString(9),
            if (isNull(10)) null else getString(10),
            getString(11),
            getString(12),
            if (isNull(13)) null else getString(13),
            if (isNull(14)) null else getString(14),
            getLong(15),
            getLong(16),
            getString(17),
            getString(18),
            getString(19),
            getString(20),
            getString(21),
            getString(22),
            if (isNull(23)) null else getLong(23),
            getString(24),
            getString(25),
            if (isNull(26)) null else getLong(26),
            if (isNull(27)) null else getLong(27),
            getString(28),
            getString(29),
        )
    }

    /**
     * Branding is a single row with singleton_id 1.
     */
    override fun loadBranding(): TenantBranding = synchronized(lock) {
        db.query(
            """
            SELECT merchant_display_name, tenant_bank_name, primary_color_hex, accent_color_hex,
                   receipt_footer, reconciliation_alert_required, merchant_address
            FROM branding
            WHERE singleton_id = 1
            LIMIT 1
            """.trimIndent(),
        ).use { cursor ->
            return@synchronized if (cursor.moveToFirst()) {
                // Indexes follow the SELECT order above; the reconciliation flag reads any
                // non-zero value as true.
                TenantBranding(
                    merchantDisplayName = cursor.getString(0),
                    tenantBankName = cursor.getString(1),
                    primaryColorHex = cursor.getString(2),
                    accentColorHex = cursor.getString(3),
                    receiptFooter = cursor.getString(4),
                    reconciliationAlertRequired = cursor.getInt(5) != 0,
                    merchantAddress = cursor.getString(6),
                )
            } else {
                // When the row has never been saved, TenantBranding's own defaults are returned
                // and nothing is written.
                TenantBranding()
            }
        }
    }

    /**
     * Every text field is sanitized and falls back to a fixed value when empty, so the NOT NULL
     * branding columns always receive text.
     */
    override fun saveBranding(branding: TenantBranding): Unit = synchronized(lock) {
        val values = ContentValues().apply {
            // Always key 1: the table's CHECK constraint allows no other id, which keeps branding
            // to a single row.
            put("singleton_id", 1)
            put(
                "merchant_address",
                MerchantDataGuard.sanitizeDisplayText(branding.merchantAddress, maxLen = 120),
            )
            put(
                "merchant_display_name",
                MerchantDataGuard.sanitizeDisplayText(branding.merchantDisplayName, maxLen = 48)
                    .ifEmpty { "Example Merchant" },
            )
            put(
                "tenant_bank_name",
                MerchantDataGuard.sanitizeDisplayText(branding.tenantBankName, maxLen = 48)
                    .ifEmpty { "Example SoftPOS" },
            )
            // The second argument is the fallback colour handed to sanitizeHexColor.
            put(
                "primary_color_hex",
                MerchantDataGuard.sanitizeHexColor(branding.primaryColorHex, "#2B59DA"),
            )
            put(
                "accent_color_hex",
                MerchantDataGuard.sanitizeHexColor(branding.accentColorHex, "#10B981"),
            )
            put(
                "receipt_footer",
                MerchantDataGuard.sanitizeDisplayText(branding.receiptFooter, maxLen = 96)
                    .ifEmpty { "Thank you for your patronage" },
            )
            put("reconciliation_alert_required", if (branding.reconciliationAlertRequired) 1 else 0)
        }
        val database = db
        database.beginTransaction()
        try {
            // The WHERE clause has no placeholders, so an empty argument array is bound.
            val updated = database.update("branding", SQLiteDatabase.CONFLICT_ABORT, values, "singleton_id = 1", arrayOf<Any>())
            // The insert happens only on the first save, when no singleton row exists yet.
            if (updated == 0) {
                database.insert("branding", SQLiteDatabase.CONFLICT_REPLACE, values)
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    /**
     * Holds the schema, SQL fragments and open logic that all instances share.
     */
    companion object {
        /**
         * Passed to SchemaCallback, and it is the only target version onUpgrade accepts.
         */
        private const val SCHEMA_VERSION = 2
        /**
         * The signed net amount per row, used inside SUM. Only APPROVED and APPROVED_NOT_REVERSED
         * count. An approved REFUND of 500 gives -500, an approved PURCHASE of 1200 gives 1200,
         * and a declined purchase or any other type gives 0.
         */
        private const val NET_SQL =
            "CASE WHEN status NOT IN ('APPROVED','APPROVED_NOT_REVERSED') THEN 0 " +
                "WHEN txn_type='REFUND' THEN -amount_minor " +
                "WHEN txn_type IN ('PURCHASE','QR_PURCHASE','RTP_PURCHASE','TRANSFER_PURCHASE','PRE_AUTH_COMPLETION') THEN amount_minor ELSE 0 END"
        /**
         * Derives the payment rail from txn_type. The rail names must match LedgerRail constants,
         * because ledgerWhere compares them with rail.name and reportRows parses them with
         * valueOf.
         */
        private const val RAIL_SQL =
            "CASE txn_type WHEN 'QR_PURCHASE' THEN 'QR' WHEN 'RTP_PURCHASE' THEN 'RTP' " +
                "WHEN 'TRANSFER_PURCHASE' THEN 'TRANSFER' ELSE 'CARD' END"

        /**
         * Column order defines the indexes Cursor.toTxn reads; adding a column means appending it
         * here and in toTxn at the same position.
         */
        private const val TX_COLUMNS =
            "reference,request_id,amount_minor,currency,txn_type,status,masked_pan,auth_code,rrn," +
                "response_code,error_code,cashier_id,cashier_name,terminal_id,merchant_id,created_at_ms," +
                "updated_at_ms,scheme,stan,aid,cvm_used,application_label,issuer_country,host_timestamp," +
                "switch_leg,intent_id,transfer_expires,transfer_paid,transfer_reference,settled_reference"

        /**
         * Volatile so the unlocked fast-path check sees the write made by another thread under the
         * lock.
         */
        @Volatile
        private var nativeLibraryLoaded = false

        /**
         * Double-checked loading: the library loads at most once per process, and later calls
         * return without locking.
         */
        private fun ensureNativeLibraryLoaded() {
            // Native code must be loaded before SupportOpenHelperFactory creates a helper.
            if (nativeLibraryLoaded) return
            synchronized(this) {
                if (!nativeLibraryLoaded) {
                    System.loadLibrary("sqlcipher")
                    nativeLibraryLoaded = true
                }
            }
        }

        /**
         * Opens with the existing passphrase, and on corruption resets once and opens again. The
         * caller can read wasStoreResetOnOpen to learn that stored data was discarded.
         */
        fun open(context: Context): SqlCipherMerchantStore {
            val appContext = context.applicationContext
            ensureNativeLibraryLoaded()
            // The passphrase store also supplies the database file location, so the key and the
            // file stay paired.
            val passphraseStore = MerchantPassphraseStore(appContext)
            val opened = passphraseStore.obtainPassphrase()
            try {
                return SqlCipherMerchantStore(
                    helper = createAndVerifyHelper(appContext, passphraseStore.dbFile, opened.passphrase),
                    wasStoreResetOnOpen = opened.storeWasReset,
                )
            } catch (failure: SchemaChangeFailure) {
                // Caught before the generic Exception branch, so a migration failure propagates
                // unchanged and never triggers a reset.
                throw failure
            } catch (failure: Exception) {
                // Only a corrupt or undecryptable database file triggers a reset.
                val corruption = generateSequence<Throwable>(failure) { it.cause }.any {
                    it is SQLiteDatabaseCorruptException ||
                        it.message?.contains("file is not a database", ignoreCase = true) == true
                }
                // Any other failure, for example an I/O error, is rethrown and leaves the existing
                // file untouched.
                if (!corruption) throw failure
            } finally {
                // Runs on every exit path, including the successful return, so the obtained
                // passphrase bytes are zeroed before this method returns or falls through.
                opened.passphrase.fill(0)
            }
            // Reached only after a corruption failure. It yields fresh key material, and the
            // replacement database is opened with it.
            val replacement = passphraseStore.resetAfterCorruptDatabase()
            try {
                return SqlCipherMerchantStore(
                    helper = createAndVerifyHelper(appContext, passphraseStore.dbFile, replacement),
                    wasStoreResetOnOpen = true,
                )
            } finally {
                // The replacement bytes are zeroed whether or not the second open succeeds; a
                // second failure propagates to the caller.
                replacement.fill(0)
            }
        }

        private fun createAndVerifyHelper(
            appContext: Context,
            dbFile: File,
            keyMaterial: ByteArray,
        ): SupportSQLiteOpenHelper {
            // The factory receives a clone, and the caller's array is zeroed at once. On success
            // the clone stays with the factory; on failure it is zeroed below.
            val factoryPassphrase = keyMaterial.clone()
            keyMaterial.fill(0)
            var helper: SupportSQLiteOpenHelper? = null
            try {
                // Creates the parent directory so opening a database at a fresh path does not
                // fail.
                dbFile.parentFile?.mkdirs()
                val factory = SupportOpenHelperFactory(factoryPassphrase)
                helper = factory.create(
                    SupportSQLiteOpenHelper.Configuration.builder(appContext)
                        .name(dbFile.absolutePath)
                        .callback(SchemaCallback)
                        .build(),
                )
                // Forces the database open now, which runs onCreate or onUpgrade and reads the
                // encrypted branding table. A wrong key or a corrupt file therefore fails here,
                // inside open's recovery handling, rather than on first use.
                helper.writableDatabase.query("SELECT COUNT(*) FROM branding").close()
                return helper
            } catch (failure: Throwable) {
                // Closing is best effort so a close error cannot hide the original failure, which
                // is rethrown.
                runCatching { helper?.close() }
                factoryPassphrase.fill(0)
                throw failure
            }
        }

        /**
         * Creates version 2 directly on a fresh file and upgrades only from version 1.
         */
        private object SchemaCallback : SupportSQLiteOpenHelper.Callback(SCHEMA_VERSION) {
            /**
             * Only closes: a corrupt file is left for open's recovery, which moves it aside and
             * reports the reset, where the default would delete it unreported.
             */
            override fun onCorruption(db: SupportSQLiteDatabase) {
                runCatching { db.close() }
            }

            /**
             * Builds the version 1 tables first and then applies the same step onUpgrade uses, so
             * new and upgraded databases end with an identical schema.
             */
            override fun onCreate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS cashiers (
                        id TEXT PRIMARY KEY NOT NULL,
                        name TEXT NOT NULL,
                        role TEXT NOT NULL,
                        pin_salt_b64 TEXT NOT NULL,
                        pin_hash_b64 TEXT NOT NULL,
                        active INTEGER NOT NULL DEFAULT 1,
                        failed_attempts INTEGER NOT NULL DEFAULT 0,
                        locked_until_ms INTEGER NOT NULL DEFAULT 0,
                        created_at_ms INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // The reference primary key is the key every transaction upsert and lookup uses.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS transactions (
                        reference TEXT PRIMARY KEY NOT NULL,
                        request_id TEXT NOT NULL,
                        amount_minor INTEGER NOT NULL,
                        currency TEXT NOT NULL,
                        txn_type TEXT NOT NULL,
                        status TEXT NOT NULL,
                        masked_pan TEXT,
                        auth_code TEXT,
                        rrn TEXT,
                        response_code TEXT,
                        error_code TEXT,
                        cashier_id TEXT NOT NULL,
                        cashier_name TEXT NOT NULL,
                        terminal_id TEXT,
                        merchant_id TEXT,
                        created_at_ms INTEGER NOT NULL,
                        updated_at_ms INTEGER NOT NULL
                    )
                    """.trimIndent(),
                )
                // Supports the newest-first ordering of listTransactions and the ledger queries.
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_transactions_created_at ON transactions (created_at_ms DESC)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_transactions_request_id ON transactions (request_id)")
                // CHECK (singleton_id = 1) lets the table hold at most one row.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS branding (
                        singleton_id INTEGER PRIMARY KEY NOT NULL CHECK (singleton_id = 1),
                        merchant_display_name TEXT NOT NULL,
                        tenant_bank_name TEXT NOT NULL,
                        primary_color_hex TEXT NOT NULL,
                        accent_color_hex TEXT NOT NULL,
                        receipt_footer TEXT NOT NULL,
                        reconciliation_alert_required INTEGER NOT NULL DEFAULT 0
                    )
                    """.trimIndent(),
                )
                // Must run after the tables exist, since it alters transactions and branding.
                addVersionTwo(db)
            }

            /**
             * The version 1 to 2 step: adds columns, backfills intent_id, and creates the scope
             * index and the shift closure tables.
             */
            private fun addVersionTwo(db: SupportSQLiteDatabase) {
                // Added as nullable TEXT, so existing rows read NULL in these columns.
                listOf(
                    "scheme", "stan", "aid", "cvm_used", "application_label", "issuer_country",
                    "switch_leg", "intent_id", "transfer_reference", "settled_reference",
                ).forEach { db.execSQL("ALTER TABLE transactions ADD COLUMN $it TEXT") }
                // Backfills intent_id only for approved or declined QR and RTP purchases with a
                // non-empty request id, copying the sanitized request id.
                db.query(
                    "SELECT reference,request_id FROM transactions WHERE txn_type IN ('QR_PURCHASE','RTP_PURCHASE') " +
                        "AND status IN ('APPROVED','DECLINED') AND request_id <> ''",
                ).use { cursor ->
                    while (cursor.moveToNext()) {
                        val intentId = MerchantDataGuard.sanitizeRequestId(cursor.getString(1))
                        // An id that sanitizes to empty is skipped, so intent_id stays NULL for
                        // that row.
                        if (intentId.isNotEmpty()) {
                            db.execSQL(
                                "UPDATE transactions SET intent_id=? WHERE reference=?",
                                arrayOf(intentId, cursor.getString(0)),
                            )
                        }
                    }
                }
                // Epoch-second timestamps are INTEGER columns, and toTxn reads them with getLong
                // only when they are not NULL.
                db.execSQL("ALTER TABLE transactions ADD COLUMN host_timestamp INTEGER")
                db.execSQL("ALTER TABLE transactions ADD COLUMN transfer_expires INTEGER")
                db.execSQL("ALTER TABLE transactions ADD COLUMN transfer_paid INTEGER")
                // SQLite requires a default when ALTER TABLE adds a NOT NULL column; existing
                // branding rows get an empty address.
                db.execSQL("ALTER TABLE branding ADD COLUMN merchant_address TEXT NOT NULL DEFAULT ''")
                // Covers the merchant and terminal scope filters and the time range that
                // ledgerWhere builds.
                db.execSQL("CREATE INDEX idx_transactions_scope ON transactions(merchant_id,terminal_id,created_at_ms,cashier_id)")
                // The UNIQUE key is the same five-part key shiftReport looks up, so a scope and
                // time range can be closed only once.
                db.execSQL("CREATE TABLE shift_closes(id INTEGER PRIMARY KEY, merchant_scope TEXT NOT NULL, terminal_scope TEXT NOT NULL, cashier_scope TEXT NOT NULL, start_ms INTEGER NOT NULL, end_ms INTEGER NOT NULL, closed_at_ms INTEGER NOT NULL, closed_by TEXT NOT NULL, UNIQUE(merchant_scope,terminal_scope,cashier_scope,start_ms,end_ms))")
                // The primary key matches shiftReport's GROUP BY rail, status and currency, so
                // each aggregated row inserts once per closure.
                db.execSQL("CREATE TABLE shift_close_rows(close_id INTEGER NOT NULL REFERENCES shift_closes(id),rail TEXT NOT NULL,status TEXT NOT NULL,currency TEXT NOT NULL,txn_count INTEGER NOT NULL,net_minor INTEGER NOT NULL, PRIMARY KEY(close_id,rail,status,currency))")
            }

            /**
             * Only the 1 to 2 upgrade is supported. Any other version pair, or any runtime error
             * during the step, becomes a SchemaChangeFailure, which open never treats as
             * corruption.
             */
            override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {
                if (oldVersion != 1 || newVersion != SCHEMA_VERSION) throw SchemaChangeFailure()
                try {
                    addVersionTwo(db)
                } catch (failure: RuntimeException) {
                    throw SchemaChangeFailure(failure)
                }
            }

            /**
             * Opening with an older schema version than the file holds always fails rather than
             * altering data.
             */
            override fun onDowngrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = throw SchemaChangeFailure()
        }
    }

    /**
     * A distinct type, so open can tell migration failures apart from corruption and rethrow them
     * without a reset.
     */
    private class SchemaChangeFailure(cause: Throwable? = null) :
        IllegalStateException("Merchant schema change failed", cause)

    /**
     * The WHERE clause and its bound arguments come from ledgerWhere; rows are newest first with
     * reference as the tiebreak.
     */
    override fun ledger(filter: LedgerFilter, cashierId: String?): List<StoredTransaction> {
        return synchronized(lock) {
            val (where, args) = ledgerWhere(filter, cashierId)
            db.query(
                "SELECT $TX_COLUMNS FROM transactions WHERE $where ORDER BY created_at_ms DESC, reference",
                args,
            ).use { cursor -> buildList { while (cursor.moveToNext()) { add(cursor.toTxn()) } } }
        }
    }

    /**
     * Lists closures for one scope, most recent first.
     */
    override fun closedShifts(terminalId: String?, merchantId: String?, cashierId: String?): List<ClosedShift> =
        synchronized(lock) {
            // Null terminal or merchant ids become empty strings, matching how shiftReport stores
            // scopes. A null cashierId makes "? IS NULL" true and lists every cashier; a non-null
            // one matches only that cashier's closures.
            db.query(
                "SELECT start_ms,end_ms,closed_at_ms,cashier_scope FROM shift_closes " +
                    "WHERE terminal_scope=? AND merchant_scope=? AND (? IS NULL OR cashier_scope=?) " +
                    "ORDER BY closed_at_ms DESC",
                arrayOf(terminalId.orEmpty(), merchantId.orEmpty(), cashierId, cashierId),
            ).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        // An empty stored cashier scope marks a closure made for all cashiers and
                        // is returned as null.
                        add(ClosedShift(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3).takeIf(String::isNotEmpty)))
                    }
                }
            }
        }

    /**
     * The cutoff is inclusive, and results are oldest first, so the longest-pending rows come
     * first.
     */
    override fun stalePendingBefore(cutoffMs: Long): List<StoredTransaction> = synchronized(lock) {
        db.query(
            "SELECT $TX_COLUMNS FROM transactions WHERE status IN ('PENDING_REVERSAL','VOID_PENDING') " +
                "AND created_at_ms <= ? ORDER BY created_at_ms",
            arrayOf(cutoffMs),
        ).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.toTxn()) } }
    }

    /**
     * Binds caller supplied input and search text by value. Every SQL fragment
     * below is a fixed schema column/operator; none is built by concatenating
     * free text into the query.
     */
    private fun ledgerWhere(filter: LedgerFilter, cashierId: String?): Pair<String, Array<Any?>> {
        // Clauses and arguments are appended in step, so each "?" lines up with the argument at
        // the same position.
        val clauses = mutableListOf<String>()
        val args = mutableListOf<Any?>()
        // "IS" also matches NULL, so a null filter id selects rows with no stored id. The raw and
        // sanitized forms are both bound, so a row stored with the sanitized id still matches the
        // raw filter value.
        if (!filter.ignoreTerminalScope) {
            clauses += "(merchant_id IS ? OR merchant_id IS ?)"
            args += filter.merchantId; args += MerchantDataGuard.sanitizeIdentifier(filter.merchantId, 32)
            clauses += "(terminal_id IS ? OR terminal_id IS ?)"
            args += filter.terminalId; args += MerchantDataGuard.sanitizeIdentifier(filter.terminalId, 32)
        } else clauses += "1=1"
        cashierId?.let { clauses += "cashier_id = ?"; args += it }
        filter.startMs?.let { clauses += "created_at_ms >= ?"; args += it }
        // The end bound is exclusive, so a window covers created_at_ms from startMs up to but not
        // including endMs.
        filter.endMs?.let { clauses += "created_at_ms < ?"; args += it }
        // The rail is compared against the RAIL_SQL expression, so the filter follows txn_type
        // rather than a stored column.
        filter.rail?.let { clauses += "($RAIL_SQL) = ?"; args += it.name }
        if (filter.statuses.isNotEmpty()) {
            // One placeholder per status; an empty set adds no status clause at all.
            clauses += "status IN (" + filter.statuses.joinToString(",") { "?" } + ")"
            filter.statuses.forEach { args += it.name }
        }
        // A blank search adds nothing, and surrounding whitespace is ignored.
        val needle = filter.search.trim()
        if (needle.isNotEmpty()) {
            val searchable = mutableListOf<String>()
            // Case-insensitive substring match on each column, with the needle bound once per
            // column.
            listOf("rrn", "reference", "cashier_name", "cashier_id").forEach { column ->
                searchable += "instr(lower($column), lower(?)) > 0"; args += needle
            }
            // A four-digit needle also matches the last four digits of masked_pan. For example,
            // "1234" produces five OR terms with five bound copies of "1234".
            if (needle.length == 4 && needle.all { it in '0'..'9' }) {
                searchable += "substr(masked_pan,-4) = ?"; args += needle
            }
            // The OR group is wrapped in parentheses so it combines correctly with the AND
            // clauses.
            clauses += searchable.joinToString(" OR ", prefix = "(", postfix = ")")
        }
        return clauses.joinToString(" AND ") to args.toTypedArray()
    }

    /**
     * Expects columns in the order rail, status, currency, count, net. The live aggregate and the
     * stored-rows query both select in that order.
     */
    private fun reportRows(cursor: Cursor): List<ShiftReportRow> = buildList {
        while (cursor.moveToNext()) add(ShiftReportRow(LedgerRail.valueOf(cursor.getString(0)), StoredTxnStatus.valueOf(cursor.getString(1)), cursor.getString(2), cursor.getLong(3), cursor.getLong(4)))
    }

    override fun shiftReport(filter: LedgerFilter, cashierId: String?, closeById: String?, nowMs: Long): ShiftReport =
        synchronized(lock) {
            // Both bounds are required, and a null start or end throws IllegalArgumentException
            // before the transaction opens.
            val start = requireNotNull(filter.startMs); val end = requireNotNull(filter.endMs)
            // Null scopes become empty strings, the same form in which closures are stored and
            // looked up.
            val key = arrayOf<Any?>(filter.merchantId.orEmpty(), filter.terminalId.orEmpty(), cashierId.orEmpty(), start, end)
            // The lookup, the aggregation and any closure insert share one transaction, so a
            // closure's header and rows are written together or not at all.
            db.beginTransaction(); try {
                // The five-part key matches the UNIQUE constraint on shift_closes.
                val existing = db.query("SELECT id, closed_at_ms, closed_by FROM shift_closes WHERE merchant_scope=? AND terminal_scope=? AND cashier_scope=? AND start_ms=? AND end_ms=?", key).use { cursor ->
                    if (cursor.moveToFirst()) Triple(cursor.getLong(0), cursor.getLong(1), cursor.getString(2)) else null
                }
                // No closure exists yet, so totals are aggregated live from the current ledger
                // using the same filter as ledger().
                val report = if (existing == null) {
                    val (where, args) = ledgerWhere(filter, cashierId)
                    val rows = db.query("SELECT $RAIL_SQL AS rail,status,currency,COUNT(*),SUM($NET_SQL) FROM transactions WHERE $where GROUP BY rail,status,currency ORDER BY currency,rail,status", args).use(::reportRows)
                    // With closeById set, the snapshot is persisted and closedAt is nowMs. With
                    // null, the result is an unsaved preview whose closedAt is null.
                    val closedAt = if (closeById != null) {
                        val id = db.insert("shift_closes", SQLiteDatabase.CONFLICT_ABORT, ContentValues().apply { put("merchant_scope", filter.merchantId.orEmpty()); put("terminal_scope", filter.terminalId.orEmpty()); put("cashier_scope", cashierId.orEmpty()); put("start_ms", start); put("end_ms", end); put("closed_at_ms", nowMs); put("closed_by", closeById) })
                        rows.forEach { row -> db.insert("shift_close_rows", SQLiteDatabase.CONFLICT_ABORT, ContentValues().apply { put("close_id", id); put("rail", row.rail.name); put("status", row.status.name); put("currency", row.currency); put("txn_count", row.count); put("net_minor", row.netAmountMinor) }) }
                        nowMs
                    } else null
                    ShiftReport(start, end, rows, closedAt, closeById, filter.merchantId, filter.terminalId, cashierId)
                } else ShiftReport(start, end, db.query("SELECT rail,status,currency,txn_count,net_minor FROM shift_close_rows WHERE close_id=? ORDER BY currency,rail,status", arrayOf(existing.first)).use(::reportRows), existing.second, existing.third, filter.merchantId, filter.terminalId, cashierId)
                // The transaction commits on both paths; on the read-only paths it holds no
                // changes.
                db.setTransactionSuccessful()
                report
            } finally { db.endTransaction() }
        }
}
