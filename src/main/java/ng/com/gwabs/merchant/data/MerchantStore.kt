/*
 * Declares the storage operations the POS needs for branding, cashier accounts, transactions,
 * shift reports and ledger queries. Callers depend on this contract, not on a particular backend.
 * How data is persisted, and how filters and cutoffs are applied, is left to each implementation.
 */
package ng.com.gwabs.merchant.data

/**
 * Merchant POS — backend-agnostic data contract.
 *
 * POS reads/writes (cashiers, transactions, shift reports, branding)
 * go through this interface.
 */
interface MerchantStore {
    fun loadBranding(): TenantBranding
    fun saveBranding(branding: TenantBranding)

    fun listCashiers(): List<CashierAccount>
    /**
     * The nullable return lets callers handle an id with no cashier.
     */
    fun findCashier(id: String): CashierAccount?
    fun upsertCashier(cashier: CashierAccount)
    /** Sets active on [targetId] in a single commit; failures are reported through the result. */
    fun setCashierActiveAtomically(targetId: String, active: Boolean): Result<CashierAccount>

    fun findTransaction(reference: String): StoredTransaction?
    fun upsertTransaction(tx: StoredTransaction)
    /**
     * The limit is 500 when the caller leaves it out.
     */
    fun listTransactions(limit: Int = 500): List<StoredTransaction>
    /** Prior transaction recorded for the same request id, else null. */
    fun findTransactionByRequestId(requestId: String): StoredTransaction?

    fun shiftReport(
        filter: LedgerFilter,
        cashierId: String?,
        closeById: String?,
        nowMs: Long
    ): ShiftReport

    /** Ledger entries matching [filter], optionally limited to one cashier. */
    fun ledger(
        filter: LedgerFilter,
        cashierId: String?
    ): List<StoredTransaction>

    /** Completed close snapshots for this scope. */
    fun closedShifts(
        terminalId: String?,
        merchantId: String?,
        cashierId: String?
    ): List<ClosedShift>

    /** Pending transactions older than [cutoffMs]. */
    fun stalePendingBefore(cutoffMs: Long): List<StoredTransaction>

    fun createInitialAdminIfEmpty(admin: CashierAccount): Boolean
}
