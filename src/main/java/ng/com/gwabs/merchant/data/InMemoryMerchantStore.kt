/*
 * Keeps cashiers, transactions, closed shift reports and branding in in-memory maps. Every read
 * and write takes the same lock, so compound checks such as the last-admin rule run without
 * interleaving. Transactions are keyed by reference, and the ledger and the listing order them
 * newest first, with the reference breaking ties. A shift report is recomputed from the ledger on
 * each call until a call passes a closer id. After that, the report is stored under its filter and
 * cashier, returned unchanged on later calls, and listed as a closed shift.
 */
package ng.com.gwabs.merchant.data

/**
 * Thread-safe in-memory [MerchantStore]; all access is guarded by a single lock.
 */
class InMemoryMerchantStore : MerchantStore {

    private val lock = Any()
    private val cashiers = LinkedHashMap<String, CashierAccount>()
    private val transactions = LinkedHashMap<String, StoredTransaction>()
    /**
     * The key pairs the filter with the cashier id, so closing a period for one cashier and
     * closing it for all cashiers (null) create separate entries.
     */
    private val closedShifts = LinkedHashMap<Pair<LedgerFilter, String?>, ShiftReport>()
    private var branding = TenantBranding()

    override fun listCashiers(): List<CashierAccount> = synchronized(lock) {
        cashiers.values.sortedBy { it.createdAtMs }
    }

    override fun findCashier(id: String): CashierAccount? =
        synchronized(lock) { cashiers[id] }

    /**
     * Returns true only when no cashier of any kind exists yet. Even a single inactive cashier
     * blocks the insert.
     */
    override fun createInitialAdminIfEmpty(admin: CashierAccount): Boolean = synchronized(lock) {
        if (cashiers.isEmpty()) { cashiers[admin.id] = admin; true } else false
    }

    override fun upsertCashier(cashier: CashierAccount) = synchronized(lock) {
        cashiers[cashier.id] = cashier
    }

    override fun setCashierActiveAtomically(targetId: String, active: Boolean): Result<CashierAccount> = synchronized(lock) {
        val current = cashiers[targetId] ?: return Result.failure(IllegalArgumentException("Cashier not found"))
        // Refuse to deactivate the only remaining active admin/owner.
        if (!active && current.role.isAdminOrOwner && current.active) {
            // The count runs under the lock. With admins A and B both active, deactivating A sees
            // one remaining and succeeds. A later call for B then sees zero and fails.
            val remainingAdmins = cashiers.values.count { it.id != targetId && it.role.isAdminOrOwner && it.active }
            if (remainingAdmins == 0) {
                return Result.failure(IllegalStateException("Cannot deactivate the last active administrator"))
            }
        }
        val updated = current.copy(active = active)
        cashiers[targetId] = updated
        return Result.success(updated)
    }

    override fun listTransactions(limit: Int): List<StoredTransaction> = synchronized(lock) {
        transactions.values
            .sortedWith(compareByDescending<StoredTransaction> { it.createdAtMs }.thenBy { it.reference })
            .take(limit.coerceAtLeast(1))
    }

    override fun ledger(filter: LedgerFilter, cashierId: String?): List<StoredTransaction> = synchronized(lock) {
        transactions.values.filter { filter.matches(it, cashierId) }
            .sortedWith(compareByDescending<StoredTransaction> { it.createdAtMs }.thenBy { it.reference })
    }

    override fun closedShifts(terminalId: String?, merchantId: String?, cashierId: String?): List<ClosedShift> = synchronized(lock) {
        closedShifts.values
            .filter { it.terminalId == terminalId && it.merchantId == merchantId && (cashierId == null || it.cashierId == cashierId) }
            .map { ClosedShift(it.startMs, it.endMs, requireNotNull(it.closedAtMs), it.cashierId) }
            .sortedByDescending { it.closedAtMs }
    }

    override fun stalePendingBefore(cutoffMs: Long): List<StoredTransaction> = synchronized(lock) {
        transactions.values.filter {
            // The cutoff is inclusive: a transaction created exactly at cutoffMs is returned.
            it.createdAtMs <= cutoffMs && it.status in setOf(
                StoredTxnStatus.PENDING_REVERSAL,
                StoredTxnStatus.VOID_PENDING,
            )
        }
    }

    override fun shiftReport(filter: LedgerFilter, cashierId: String?, closeById: String?, nowMs: Long): ShiftReport = synchronized(lock) {
        val key = filter to cashierId
        // A closed shift is frozen and returned as stored.
        closedShifts[key]?.let { return it }
        // The lock is already held here; the JVM monitor is reentrant, so the nested synchronized
        // inside ledger does not block.
        val txs = ledger(filter, cashierId)
        // There is one row per rail, status and currency combination. Rows are ordered by
        // currency, then rail name, then status name.
        val rows = txs.groupBy { Triple(LedgerRail.forType(it.txnType), it.status, it.currency) }
            .map { (key, grouped) ->
                ShiftReportRow(
                    rail = key.first,
                    status = key.second,
                    currency = key.third,
                    count = grouped.size.toLong(),
                    netAmountMinor = grouped.sumOf { it.netAmountMinor() },
                )
            }.sortedWith(compareBy({ it.currency }, { it.rail.name }, { it.status.name }))
        // This throws if the filter has no start or end. closedAtMs is set only when closeById is
        // non-null, and only that case freezes the report.
        ShiftReport(requireNotNull(filter.startMs), requireNotNull(filter.endMs), rows, closeById?.let { nowMs }, closeById, filter.merchantId, filter.terminalId, cashierId).also { if (closeById != null) closedShifts[key] = it }
    }

    override fun findTransaction(reference: String): StoredTransaction? =
        synchronized(lock) { transactions[reference] }

    override fun findTransactionByRequestId(requestId: String): StoredTransaction? = synchronized(lock) {
        // A blank request id never matches, even against stored transactions whose own request id
        // is blank.
        if (requestId.isBlank()) null else transactions.values.firstOrNull { it.requestId == requestId }
    }

    override fun upsertTransaction(tx: StoredTransaction) = synchronized(lock) {
        // Lookups return what sanitizeDetails produced rather than the argument as passed.
        transactions[tx.reference] = MerchantDataGuard.sanitizeDetails(tx)
    }

    override fun loadBranding(): TenantBranding = synchronized(lock) { branding }

    override fun saveBranding(branding: TenantBranding) = synchronized(lock) {
        this.branding = branding
    }
}
