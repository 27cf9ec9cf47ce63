/*
 * Keeps a merchant terminal's local operator accounts and transaction ledger consistent on top of
 * MerchantStore. Sign-in, approval and admin operations run under authLock. They combine the
 * persisted wall-clock lockedUntilMs with an in-memory monotonic lockout map, so either clock can
 * hold a lockout. Ledger operations are @Synchronized on the instance, which is a different
 * monitor from authLock. They follow one pattern: sanitize the reference, load the row, reject
 * identity conflicts, decide whether the status may move, then upsert. Payments usually write a
 * checkpoint first and later apply results, host statuses, void outcomes or reversal resolutions
 * to it, and REVERSED is final on every path.
 */
package ng.com.gwabs.merchant.data

import java.time.Instant
import java.time.ZoneId
import java.util.Base64
import java.util.UUID

import ng.com.gwabs.softpos.sdk.ErrorCode
import ng.com.gwabs.softpos.sdk.OperationStatusResult
import ng.com.gwabs.softpos.sdk.PaymentOperationState
import ng.com.gwabs.softpos.sdk.PendingReversalInfo
import ng.com.gwabs.softpos.sdk.ReversalResolution
import ng.com.gwabs.softpos.sdk.TransferIntent
import ng.com.gwabs.softpos.sdk.TransferState
import ng.com.gwabs.softpos.sdk.TxnResult
import ng.com.gwabs.softpos.sdk.VoidOutcome

/**
 * The wall clock feeds persisted timestamps and lockout expiry. The elapsed-realtime supplier
 * feeds only the in-memory lockout map, and it defaults to the wall clock, so the two lockout
 * checks are independent only when a separate monotonic source is injected. zoneId decides local
 * business days for shift closing and same-day void eligibility.
 */
class MerchantDomainService(
    private val store: MerchantStore,
    private val clockMs: () -> Long = { System.currentTimeMillis() },
    private val zoneId: ZoneId = ZoneId.systemDefault(),
    private val elapsedRealtimeMs: () -> Long = clockMs
) {
    // Counts every stored cashier row, active or not, so a terminal with only deactivated accounts
    // is still treated as already set up.
    fun needsInitialAdminSetup(): Boolean = store.listCashiers().isEmpty()

    fun listCashiers(): List<CashierAccount> = store.listCashiers()

    fun findCashier(id: String): CashierAccount? = store.findCashier(id)

    // Guards monotonicLockoutsMs and every read-modify-write of cashier rows. JVM monitors are
    // reentrant, so nested calls such as authorizeSupervisor into authenticateCashier, or
    // closeShift into authorizeSupervisor, take it again without blocking.
    private val authLock = Any()

    /*
     * Failed-credential lockout is enforced with both the monotonic clock and
     * the wall clock. A backward wall-clock step can therefore never clear an
     * active PIN or password lockout.
     */
    private val monotonicLockoutsMs = HashMap<String, Long>()

    // Creates the first ADMIN only while no cashier exists. The PIN buffer is wiped in the finally
    // block on every exit, including the early returns inside try. Only IllegalArgumentException
    // is turned into a Result; any other exception still propagates after the wipe.
    fun setupInitialAdmin(name: String, pin: CharArray): Result<CashierAccount> = synchronized(authLock) {
        try {
        val cleanName = MerchantDataGuard.sanitizeDisplayText(name, 48)
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("Administrator name is required"))
        }
        // This early check skips hashing on an already configured terminal. The conditional store
        // call further down still re-checks, in case a row appears between the two.
        if (!needsInitialAdminSetup()) {
            return Result.failure(IllegalStateException("Initial administrator is already configured"))
        }
        val credential = CashierPinHasher.hashPin(pin)
        val account = CashierAccount(
            id = UUID.randomUUID().toString(),
            name = cleanName,
            role = CashierRole.ADMIN,
            pinSaltB64 = credential.saltB64,
            pinHashB64 = credential.hashB64,
            active = true,
            failedAttempts = 0,
            lockedUntilMs = 0L,
            createdAtMs = clockMs()
        )
        // A false result means the store found a cashier already present when it tried the insert.
        // The caller then gets the same failure as the early check, and the freshly hashed account
        // is discarded.
        val created = store.createInitialAdminIfEmpty(account)
        if (!created) {
            return Result.failure(IllegalStateException("Initial administrator is already configured"))
        }
        Result.success(account)
        } catch (validation: IllegalArgumentException) {
            Result.failure(validation)
        } finally {
            pin.fill('\u0000')
        }
    }

    // Uses the PIN verifier. The secret is wiped by authenticateWithVerifier, so callers must not
    // reuse the array afterwards.
    fun authenticateCashier(cashierId: String, pin: CharArray): AuthOutcome =
        authenticateWithVerifier(cashierId, pin, CashierPinHasher::verifyPin)

    /**
     * Verifies an account password against its locally stored hash.
     */
    fun authenticateWithPassword(accountId: String, password: CharArray): AuthOutcome =
        authenticateWithVerifier(accountId, password, CashierPinHasher::verifyPassword)

    /**
     * Caches a remotely authenticated account with a local password hash. A known
     * account never receives a role of higher rank than it already has.
     */
    fun cacheRemoteAccount(
        accountId: String,
        name: String,
        role: CashierRole,
        password: CharArray,
    ): CashierAccount = synchronized(authLock) {
        // A name that sanitizes to blank is stored as "Operator" instead of failing, unlike
        // setupInitialAdmin and createCashier.
        val cleanName = MerchantDataGuard.sanitizeDisplayText(name, 48).ifBlank { "Operator" }
        val credential = CashierPinHasher.hashPassword(password)
        val existing = store.findCashier(accountId)
        // Rank clamp: a remote role may lower a known account's role but never raise it. For
        // example, a stored role of rank 1 stays at rank 1 when the remote role has rank 3, while
        // a remote rank of 0 replaces it. An unknown account takes the remote role as given.
        val effectiveRole = if (existing != null && role.rank > existing.role.rank) existing.role else role
        // Replaces the local credential with a password hash and resets failed attempts and the
        // persisted lockout. The active flag and creation time are kept from an existing row.
        val account = CashierAccount(
            id = accountId,
            name = cleanName,
            role = effectiveRole,
            pinSaltB64 = credential.saltB64,
            pinHashB64 = credential.hashB64,
            active = existing?.active ?: true,
            failedAttempts = 0,
            lockedUntilMs = 0L,
            createdAtMs = existing?.createdAtMs ?: clockMs()
        )
        // The monotonic lockout is dropped as well, so a freshly cached password is not blocked by
        // a lockout left from the previous credential.
        monotonicLockoutsMs.remove(accountId)
        store.upsertCashier(account)
        account
    }

    /**
     * Caches a remote account profile while keeping any existing local credential
     * and lockout state. A known account never receives a role of higher rank than
     * it already has.
     */
    fun cacheRemoteProfileOnly(
        accountId: String,
        name: String,
        role: CashierRole,
    ): CashierAccount = synchronized(authLock) {
        // Same naming and rank rules as cacheRemoteAccount, but salt, hash, failed attempts and
        // lockout are copied from the existing row. A previously unknown account is stored with
        // empty credential fields and no lockout.
        val cleanName = MerchantDataGuard.sanitizeDisplayText(name, 48).ifBlank { "Operator" }
        val existing = store.findCashier(accountId)
        val effectiveRole = if (existing != null && role.rank > existing.role.rank) existing.role else role
        val account = CashierAccount(
            id = accountId,
            name = cleanName,
            role = effectiveRole,
            pinSaltB64 = existing?.pinSaltB64 ?: "",
            pinHashB64 = existing?.pinHashB64 ?: "",
            active = existing?.active ?: true,
            failedAttempts = existing?.failedAttempts ?: 0,
            lockedUntilMs = existing?.lockedUntilMs ?: 0L,
            createdAtMs = existing?.createdAtMs ?: clockMs()
        )
        store.upsertCashier(account)
        account
    }

    // Shared sign-in path for PIN and password. It runs lookup, lockout check, verification, then
    // failure counting or success reset, all under authLock. The secret is wiped in the finally
    // block on every outcome.
    private fun authenticateWithVerifier(
        cashierId: String,
        secret: CharArray,
        verify: (CharArray, String, String) -> Boolean,
    ): AuthOutcome = synchronized(authLock) {
        try {
        val rawAccount = store.findCashier(cashierId)
        if (rawAccount == null || !rawAccount.active) {
            // Spend a constant verification cost so an attacker cannot distinguish
            // a disabled or unknown account by response timing.
            verify(secret, DUMMY_SALT_B64, DUMMY_HASH_B64)
            return AuthOutcome.InactiveOrNotFound
        }

        val nowWall = clockMs()
        val nowMono = elapsedRealtimeMs()
        // Before any lockout comparison, a persisted lockout further out than now plus the lockout
        // duration is cut back to that limit, and the cut is persisted.
        val account = clampExcessiveLockout(rawAccount, nowWall)
        val monotonicLockedUntil = monotonicLockoutsMs[account.id] ?: 0L
        val lockedByWall = account.lockedUntilMs > nowWall
        val lockedByMonotonic = monotonicLockedUntil > nowMono

        if (lockedByWall || lockedByMonotonic) {
            // Takes the longer of the two remaining lockout times and clamps it to between 1 ms
            // and PIN_LOCKOUT_DURATION_MS. For example, if the wall clock jumped forward so its
            // lockout is 10,000 ms in the past but the monotonic lockout still has 120,000 ms
            // left, the result is 120,000 ms.
            val remainingUntilLockMs = maxOf(
                account.lockedUntilMs - nowWall,
                monotonicLockedUntil - nowMono,
            ).coerceIn(1L, PIN_LOCKOUT_DURATION_MS)
            val effectiveLockedUntil = nowWall + remainingUntilLockMs
            // Writes only when the persisted value would be extended. The stored lockout then
            // catches up with the monotonic one, and a restart that loses the in-memory map still
            // shows the lockout.
            val repairedAccount = if (account.lockedUntilMs < effectiveLockedUntil) {
                account.copy(lockedUntilMs = effectiveLockedUntil).also(store::upsertCashier)
            } else {
                account
            }
            return AuthOutcome.Locked(repairedAccount.lockedUntilMs)
        }

        val verified = verify(secret, account.pinSaltB64, account.pinHashB64)
        if (!verified) {
            // True when at least one clock recorded a lockout that has now run out and neither is
            // still active. In that case the failure count restarts instead of continuing from the
            // value that caused the earlier lockout.
            val previousLockExpired = (account.lockedUntilMs in 1..nowWall || monotonicLockedUntil in 1..nowMono) &&
                account.lockedUntilMs <= nowWall && monotonicLockedUntil <= nowMono
            if (previousLockExpired) {
                monotonicLockoutsMs.remove(account.id)
            }
            // Worked example: five failures caused a lockout that has since expired, so the next
            // wrong secret yields nextAttempts 1 and four remaining attempts rather than locking
            // again immediately.
            val nextAttempts = (if (previousLockExpired) 0 else account.failedAttempts) + 1
            // With MAX_FAILED_PIN_ATTEMPTS of 5, the fifth consecutive failure locks the account
            // for 300,000 ms on both clocks at once. The persisted count is set to 5.
            if (nextAttempts >= MAX_FAILED_PIN_ATTEMPTS) {
                val lockedUntil = nowWall + PIN_LOCKOUT_DURATION_MS
                monotonicLockoutsMs[account.id] = nowMono + PIN_LOCKOUT_DURATION_MS
                store.upsertCashier(
                    account.copy(
                        failedAttempts = nextAttempts,
                        lockedUntilMs = lockedUntil,
                    )
                )
                return AuthOutcome.Locked(lockedUntil)
            }

            // A non-locking failure also writes lockedUntilMs 0, which clears any expired lockout
            // value still stored on the row.
            store.upsertCashier(
                account.copy(
                    failedAttempts = nextAttempts,
                    lockedUntilMs = 0L,
                )
            )
            // For example, the third consecutive failure reports 5 - 3 = 2 remaining attempts.
            return AuthOutcome.InvalidPin(
                remainingAttempts = MAX_FAILED_PIN_ATTEMPTS - nextAttempts,
            )
        }

        // A correct secret clears the in-memory lockout before the persisted fields are reset
        // below.
        monotonicLockoutsMs.remove(account.id)

        // Persists only when there is something to reset, so an ordinary clean sign-in causes no
        // store write.
        val successfulAccount = if (account.failedAttempts != 0 || account.lockedUntilMs != 0L) {
            account.copy(failedAttempts = 0, lockedUntilMs = 0L).also(store::upsertCashier)
        } else {
            account
        }
        AuthOutcome.Success(successfulAccount)
        } finally {
            secret.fill('\u0000')
        }
    }

    /**
     * Verifies a supervisor or administrator approval without opening or
     * changing the still-locked till.
     */
    fun authorizeSupervisor(
        actorId: String,
        supervisorId: String,
        pin: CharArray,
        allowPin: Boolean = true,
    ): AuthOutcome = synchronized(authLock) {
        // The acting operator must be active and not locked out by either clock. The PIN array is
        // wiped on these early exits because no verifier runs that would wipe it.
        if (findActiveUnlockedOperator(actorId) == null) {
            pin.fill('\u0000')
            return AuthOutcome.InactiveOrNotFound
        }
        val supervisor = store.findCashier(supervisorId)
        // The supervisor must exist and hold a role that can approve operations. Active status and
        // lockout for the supervisor are checked later in authenticateWithVerifier, and failed
        // approvals count against the supervisor's attempts.
        if (supervisor == null || !supervisor.role.canApproveOperations) {
            pin.fill('\u0000')
            return AuthOutcome.InactiveOrNotFound
        }
        // When PIN approval is disallowed, a secret for which validateNewPin returns null is
        // rejected as InvalidPin carrying 5 without running any verifier or touching the failure
        // count. Any other secret is checked as a password.
        return if (!allowPin) {
            if (CashierPinHasher.validateNewPin(pin) == null) {
                pin.fill('\u0000')
                AuthOutcome.InvalidPin(5)
            } else {
                authenticateWithPassword(supervisorId, pin)
            }
        } else if (CashierPinHasher.validateNewPin(pin) == null) {
            authenticateCashier(supervisorId, pin)
        } else {
            authenticateWithPassword(supervisorId, pin)
        }
    }

    // Admin-only creation. A missing or locked admin raises SecurityException, which the catch
    // turns into a failed Result, and the PIN buffer is wiped in every case. Each call creates a
    // new row with a random UUID, so calling it twice with the same name yields two accounts.
    fun createCashier(
        actorId: String,
        name: String,
        role: CashierRole,
        pin: CharArray
    ): Result<CashierAccount> = synchronized(authLock) {
        try {
        requireActiveAdmin(actorId)
        val cleanName = MerchantDataGuard.sanitizeDisplayText(name, 48)
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("Operator name is required"))
        }
        val credential = CashierPinHasher.hashPin(pin)
        val account = CashierAccount(
            id = UUID.randomUUID().toString(),
            name = cleanName,
            role = role,
            pinSaltB64 = credential.saltB64,
            pinHashB64 = credential.hashB64,
            active = true,
            failedAttempts = 0,
            lockedUntilMs = 0L,
            createdAtMs = clockMs()
        )
        store.upsertCashier(account)
        Result.success(account)
        } catch (error: Exception) {
            Result.failure(error)
        } finally {
            pin.fill('\u0000')
        }
    }

    // Replaces the target's PIN credential and clears the failure count, the persisted lockout and
    // the in-memory monotonic lockout, so the new PIN is usable at once. A missing target returns
    // a failure without hashing.
    fun resetCashierPin(
        actorId: String,
        targetCashierId: String,
        newPin: CharArray
    ): Result<CashierAccount> = synchronized(authLock) {
        try {
        requireActiveAdmin(actorId)
        val existing = store.findCashier(targetCashierId)
            ?: return Result.failure(IllegalArgumentException("Cashier not found"))
        val credential = CashierPinHasher.hashPin(newPin)
        val updated = existing.copy(
            pinSaltB64 = credential.saltB64,
            pinHashB64 = credential.hashB64,
            failedAttempts = 0,
            lockedUntilMs = 0L
        )
        monotonicLockoutsMs.remove(targetCashierId)
        store.upsertCashier(updated)
        Result.success(updated)
        } catch (error: Exception) {
            Result.failure(error)
        } finally {
            newPin.fill('\u0000')
        }
    }

    // The admin check and the store's atomic active-flag change both run under authLock. Any
    // exception, including the SecurityException from the admin check, becomes a failed Result.
    fun setCashierActive(actorId: String, targetCashierId: String, active: Boolean): Result<CashierAccount> =
        synchronized(authLock) {
            try {
                requireActiveAdmin(actorId)
                store.setCashierActiveAtomically(targetCashierId, active)
            } catch (error: Exception) {
                Result.failure(error)
            }
        }

    fun canManageTerminal(actorId: String): Boolean = findActiveUnlockedAdmin(actorId) != null

    fun branding(): TenantBranding = store.loadBranding()

    // Runs outside authLock. Each text field is sanitized to a length limit, and empty results
    // fall back to fixed defaults; the merchant address has no fallback and may stay empty. The
    // reconciliation alert flag is always copied from the stored branding, so editing branding can
    // never raise or clear it.
    @Synchronized
    fun updateBranding(actorId: String, branding: TenantBranding): Result<TenantBranding> {
        return try {
            requireActiveAdmin(actorId)
            val current = store.loadBranding()
            val cleanBranding = TenantBranding(
                merchantDisplayName = MerchantDataGuard.sanitizeDisplayText(branding.merchantDisplayName, 48)
                    .ifEmpty { "GWABS Merchant" },
                tenantBankName = MerchantDataGuard.sanitizeDisplayText(branding.tenantBankName, 48)
                    .ifEmpty { "GWABS SoftPOS" },
                primaryColorHex = MerchantDataGuard.sanitizeHexColor(branding.primaryColorHex, "#2B59DA"),
                accentColorHex = MerchantDataGuard.sanitizeHexColor(branding.accentColorHex, "#10B981"),
                receiptFooter = MerchantDataGuard.sanitizeDisplayText(branding.receiptFooter, 96)
                    .ifEmpty { "Thank you for your patronage" },
                reconciliationAlertRequired = current.reconciliationAlertRequired,
                merchantAddress = MerchantDataGuard.sanitizeDisplayText(branding.merchantAddress, 120),
            )
            store.saveBranding(cleanBranding)
            Result.success(cleanBranding)
        } catch (error: Exception) {
            Result.failure(error)
        }
    }

    /** Persists a transfer request checkpoint, or returns the matching existing one. */
    @Synchronized
    fun recordTransferRequest(
        reference: String,
        requestId: String,
        amountMinor: Long,
        currency: String,
        cashier: CashierAccount,
        terminalId: String?,
        merchantId: String?,
    ): StoredTransaction? {
        // The reference must survive sanitizeIdentifier. The request ID must be a UUID whose
        // canonical string equals the input ignoring case. For example, "1-2-3-4-5" parses but
        // prints as "00000001-0002-0003-0004-000000000005", so it is rejected. The stored form is
        // the lowercase canonical string.
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference) ?: return null
        val transferRequestId = runCatching { UUID.fromString(requestId) }.getOrNull()
            ?.takeIf { it.toString().equals(requestId, ignoreCase = true) }
            ?.toString() ?: return null
        // The amount must be between 1 and 999,999,999,999 minor units, and the currency must be
        // exactly three digits.
        if (amountMinor !in 1..999_999_999_999L || !Regex("[0-9]{3}").matches(currency)) return null
        val cleanTerminal = MerchantDataGuard.sanitizeScopeId(terminalId)
        val cleanMerchant = MerchantDataGuard.sanitizeScopeId(merchantId)
        // The reference lookup takes priority over the request-ID lookup. A replay returns the
        // existing row only if every identity and money field matches; a clash on either key with
        // any differing field returns null and writes nothing.
        val existingReference = store.findTransaction(cleanReference)
        val existing = existingReference
            ?: store.findTransactionByRequestId(transferRequestId)
        if (existing != null) {
            return existing.takeIf {
                it.reference == cleanReference &&
                    it.requestId == transferRequestId &&
                    it.txnType == "TRANSFER_PURCHASE" &&
                    it.cashierId == cashier.id &&
                    it.terminalId == cleanTerminal &&
                    it.merchantId == cleanMerchant &&
                    it.amountMinor == amountMinor &&
                    it.currency == currency
            }
        }
        // A new checkpoint is PENDING_PAYMENT with no card details. It exists before any provider
        // call, so a later status can always find it by reference.
        val now = clockMs()
        val requested = StoredTransaction(
            reference = cleanReference,
            requestId = transferRequestId,
            amountMinor = amountMinor,
            currency = currency,
            txnType = "TRANSFER_PURCHASE",
            status = StoredTxnStatus.PENDING_PAYMENT,
            maskedPan = null,
            authCode = null,
            rrn = null,
            responseCode = null,
            errorCode = null,
            cashierId = cashier.id,
            cashierName = cashier.name,
            terminalId = cleanTerminal,
            merchantId = cleanMerchant,
            createdAtMs = now,
            updatedAtMs = now,
        )
        store.upsertTransaction(requested)
        return requested
    }

    @Synchronized
    fun recordPendingTransfer(
        reference: String,
        intent: TransferIntent,
        cashier: CashierAccount,
        terminalId: String?,
        merchantId: String?,
    ): StoredTransaction? {
        // The intent is validated before the checkpoint is written, so an invalid intent leaves no
        // row behind. The nested @Synchronized calls re-enter the same instance monitor.
        if (!validTransferIntent(intent)) return null
        val requestId = recordTransferRequest(
            reference = reference,
            requestId = intent.requestId,
            amountMinor = intent.amountMinor,
            currency = intent.currency,
            cashier = cashier,
            terminalId = terminalId,
            merchantId = merchantId,
        ) ?: return null
        return applyTransferStatus(requestId.reference, intent)
    }

    /** Updates only a request whose immutable money fields still match its durable handoff. */
    @Synchronized
    fun applyTransferStatus(reference: String, intent: TransferIntent): StoredTransaction? {
        // Only a transfer row is updated, and its request ID (compared ignoring case), amount and
        // currency must match the intent. An intent ID may be attached once; after that a
        // different intent ID is refused with null.
        val existing = store.findTransaction(reference) ?: return null
        if (!validTransferIntent(intent) || existing.txnType != "TRANSFER_PURCHASE") return null
        if (!existing.requestId.equals(intent.requestId, ignoreCase = true) ||
            existing.intentId != null && existing.intentId != intent.intentId ||
            existing.amountMinor != intent.amountMinor ||
            existing.currency != intent.currency
        ) return null
        // APPROVED is final here, and an expired transfer is not reopened by a late PENDING
        // intent. A FAILED row with any other error code can still move.
        if (existing.status == StoredTxnStatus.APPROVED ||
            existing.status == StoredTxnStatus.FAILED &&
            intent.state == TransferState.PENDING && existing.errorCode == "TRANSFER_EXPIRED"
        ) {
            return existing
        }

        val nextStatus = when (intent.state) {
            TransferState.PENDING -> StoredTxnStatus.PENDING_PAYMENT
            TransferState.PAID -> StoredTxnStatus.APPROVED
            TransferState.EXPIRED -> StoredTxnStatus.FAILED
        }
        // The response code is "00" only on approval, and TRANSFER_EXPIRED is set only on expiry.
        // The paid time and settled reference are stored only for PAID; the other states clear
        // them.
        val updated = MerchantDataGuard.sanitizeDetails(
            existing.copy(
                status = nextStatus,
                responseCode = if (nextStatus == StoredTxnStatus.APPROVED) "00" else null,
                errorCode = if (intent.state == TransferState.EXPIRED) "TRANSFER_EXPIRED" else null,
                intentId = intent.intentId,
                expiresAtEpochSeconds = intent.expiresAtEpochSeconds,
                paidAtEpochSeconds = intent.paidAtEpochSeconds
                    .takeIf { intent.state == TransferState.PAID },
                transferReference = MerchantDataGuard.transferReference(
                    intent.reference,
                    intent.accountNumber,
                ),
                settledReference = MerchantDataGuard.transferReference(
                    intent.settledReference,
                    intent.accountNumber,
                ).takeIf { intent.state == TransferState.PAID },
            ),
        )
        // When sanitizing yields the same row, nothing is written and updatedAtMs keeps its old
        // value.
        if (updated == existing) return existing
        return updated.copy(updatedAtMs = clockMs()).also(store::upsertTransaction)
    }

    /** Marks a transfer request that has no intent yet as failed because the provider is unconfigured. */
    @Synchronized
    fun markTransferProviderUnavailable(reference: String, requestId: String): StoredTransaction? {
        // Applies only while no intent ID is attached to the row. Once an intent exists, its
        // status comes through applyTransferStatus instead.
        val existing = store.findTransaction(reference) ?: return null
        if (existing.txnType != "TRANSFER_PURCHASE" ||
            !existing.requestId.equals(requestId, ignoreCase = true) ||
            existing.intentId != null
        ) return null
        return existing.copy(
            status = StoredTxnStatus.FAILED,
            errorCode = "TRANSFER_PROVIDER_UNCONFIGURED",
            updatedAtMs = clockMs(),
        ).also(store::upsertTransaction)
    }

    // An intent is accepted only if its ID is non-blank, differs from the account number and is
    // unchanged by sanitizeRequestId, and its expiry is positive and below the fixed upper bound
    // in epoch seconds.
    private fun validTransferIntent(intent: TransferIntent): Boolean =
        intent.intentId.isNotBlank() &&
            intent.intentId != intent.accountNumber &&
            MerchantDataGuard.sanitizeRequestId(intent.intentId) == intent.intentId &&
            intent.expiresAtEpochSeconds in 1 until 253_402_300_800L &&
            when (intent.state) {
                // A paid intent must carry a valid paid time and a settled reference.
                TransferState.PAID -> (intent.paidAtEpochSeconds ?: 0L) in 1 until 253_402_300_800L &&
                    !intent.settledReference.isNullOrBlank()
                TransferState.PENDING,
                TransferState.EXPIRED -> true
            }

    /**
     * Stores a QR/RTP checkpoint together with its host intent ID, or attaches the
     * intent ID to a matching existing checkpoint.
     */
    @Synchronized
    fun recordPendingIntent(
        reference: String,
        intentId: String,
        amountMinor: Long,
        txnType: String,
        cashier: CashierAccount,
        terminalId: String?,
        merchantId: String?,
    ): StoredTransaction? {
        // Only QR and RTP purchases with a positive amount are accepted. The currency is fixed and
        // the request ID left empty.
        if (txnType !in setOf("QR_PURCHASE", "RTP_PURCHASE") || amountMinor <= 0L) return null
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference) ?: return null
        val now = clockMs()
        // The checkpoint is sanitized before lookup so that later comparisons use the same cleaned
        // scope IDs and intent ID. A checkpoint whose intent ID does not survive sanitizing
        // returns null without writing.
        val sanitizedCheckpoint = MerchantDataGuard.sanitizeDetails(
            StoredTransaction(
                reference = cleanReference,
                requestId = "",
                amountMinor = amountMinor,
                currency = "566",
                txnType = txnType,
                status = StoredTxnStatus.PENDING_PAYMENT,
                maskedPan = null,
                authCode = null,
                rrn = null,
                responseCode = null,
                errorCode = null,
                cashierId = cashier.id,
                cashierName = cashier.name,
                terminalId = MerchantDataGuard.sanitizeScopeId(terminalId),
                merchantId = MerchantDataGuard.sanitizeScopeId(merchantId),
                createdAtMs = now,
                updatedAtMs = now,
                intentId = intentId,
            ),
        )
        if (sanitizedCheckpoint.intentId == null) return null
        val existing = store.findTransaction(cleanReference)
        if (existing != null) {
            // Any clash in cashier, type, terminal, merchant, amount or an already attached intent
            // ID returns null. A matching row without an intent gets this one attached. A matching
            // row with the same intent is returned unchanged, which makes retries idempotent.
            return when {
                existing.cashierId != sanitizedCheckpoint.cashierId ||
                    existing.txnType != txnType ||
                    existing.terminalId != sanitizedCheckpoint.terminalId ||
                    existing.merchantId != sanitizedCheckpoint.merchantId ||
                    existing.amountMinor != amountMinor ||
                    existing.intentId != null && existing.intentId != sanitizedCheckpoint.intentId -> null
                existing.intentId == null ->
                    existing.copy(intentId = sanitizedCheckpoint.intentId).also(store::upsertTransaction)
                else -> existing
            }
        }
        val checkpoint = sanitizedCheckpoint
        store.upsertTransaction(checkpoint)
        return checkpoint
    }

    @Synchronized
    fun recordCardAttempt(
        reference: String,
        amountMinor: Long,
        currency: String,
        cashier: CashierAccount,
        terminalId: String?,
        merchantId: String?,
        maskedPan: String?,
        rrn: String?,
        stan: String?,
        scheme: String? = null,
        aid: String? = null,
        cvmUsed: String? = null,
        applicationLabel: String? = null,
    ): StoredTransaction? {
        // Writes a card placeholder before the authorization result is known. Any existing row
        // under the same reference makes the call return null, so each reference gets at most one
        // attempt record.
        if (amountMinor <= 0L) return null
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference, 64)
            ?: return null
        if (store.findTransaction(cleanReference) != null) return null
        val now = clockMs()
        // OUTCOME_UNKNOWN paired with CARD_ATTEMPT_IN_FLIGHT is the combination that
        // recordTransactionResult treats as still open, so the real result can replace it.
        return MerchantDataGuard.sanitizeDetails(
            StoredTransaction(
                reference = cleanReference,
                requestId = "",
                amountMinor = amountMinor,
                currency = MerchantDataGuard.sanitizeCurrency(currency),
                txnType = "PURCHASE",
                status = StoredTxnStatus.OUTCOME_UNKNOWN,
                maskedPan = MerchantDataGuard.sanitizeMaskedPan(maskedPan),
                authCode = null,
                rrn = MerchantDataGuard.sanitizeRrn(rrn),
                responseCode = null,
                errorCode = CARD_ATTEMPT_IN_FLIGHT,
                cashierId = cashier.id,
                cashierName = cashier.name,
                terminalId = MerchantDataGuard.sanitizeScopeId(terminalId),
                merchantId = MerchantDataGuard.sanitizeScopeId(merchantId),
                createdAtMs = now,
                updatedAtMs = now,
                scheme = scheme,
                stan = stan,
                aid = aid,
                cvmUsed = cvmUsed,
                applicationLabel = applicationLabel,
            ),
        ).also(store::upsertTransaction)
    }

    /**
     * Stores the outcome of a payment attempt, merging it into a matching earlier
     * row for the same reference.
     */
    @Synchronized
    fun recordTransactionResult(
        reference: String,
        amountMinor: Long,
        currency: String,
        txnType: String,
        cashier: CashierAccount,
        terminalId: String?,
        merchantId: String?,
        result: TxnResult,
        intentId: String? = null,
        overrideRrn: String? = null,
        overrideStan: String? = null,
        responseCode: String? = null,
        outcomeUnknown: Boolean = false,
        cotPending: Boolean = false,
        overrideMaskedPan: String? = null,
        overrideSwitchLeg: String? = null,
    ): StoredTransaction? {
        if (txnType == "TRANSFER_PURCHASE") {
            // Transfer rows are written only through the transfer-specific paths.
            return null
        }
        // Busy, cancelled and PIN-related errors leave no ledger row unless an intent ID is
        // supplied. A cancelled tap therefore does not appear as a failed sale.
        if (
            result is TxnResult.Error &&
            result.code in TRANSIENT_UNSTORED_ERRORS &&
            intentId == null
        ) {
            return null
        }
        val now = clockMs()
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference, 64)
            ?: return null
        // An unusable transaction type falls back to "PURCHASE" rather than rejecting the result.
        val cleanTxnType = MerchantDataGuard.sanitizeIdentifier(txnType, 32) ?: "PURCHASE"
        // Destructuring follows StoredValues' declaration order. For approvals, the result's RRN
        // wins over the override and the response code defaults to "00". Declines take the RRN
        // only from the override. In both cases cotPending stores the COT_PENDING marker for
        // markCotConfirmed to clear.
        val (requestId, cleanCurrency, status, maskedPan, authCode, rrn, storedResponseCode, errorCode) =
            when (result) {
            is TxnResult.Approved -> StoredValues(
                requestId = MerchantDataGuard.sanitizeRequestId(result.requestId),
                currency = MerchantDataGuard.sanitizeCurrency(currency),
                status = StoredTxnStatus.APPROVED,
                maskedPan = MerchantDataGuard.sanitizeInstrumentForTxnType(cleanTxnType, result.maskedPan),
                authCode = MerchantDataGuard.sanitizeAuthCode(result.authCode),
                rrn = MerchantDataGuard.sanitizeRrn(result.rrn)
                    ?: MerchantDataGuard.sanitizeRrn(overrideRrn),
                responseCode = MerchantDataGuard.sanitizeResponseCode(responseCode) ?: "00",
                errorCode = if (cotPending) COT_PENDING else null,
            )
            is TxnResult.Declined -> StoredValues(
                requestId = MerchantDataGuard.sanitizeRequestId(result.requestId),
                currency = MerchantDataGuard.sanitizeCurrency(currency),
                status = StoredTxnStatus.DECLINED,
                maskedPan = MerchantDataGuard.sanitizeInstrumentForTxnType(cleanTxnType, result.maskedPan),
                authCode = null,
                rrn = MerchantDataGuard.sanitizeRrn(overrideRrn),
                responseCode = MerchantDataGuard.sanitizeResponseCode(result.responseCode),
                errorCode = if (cotPending) COT_PENDING else null,
            )
            is TxnResult.Error -> StoredValues(
                requestId = MerchantDataGuard.sanitizeRequestId(result.requestId),
                currency = MerchantDataGuard.sanitizeCurrency(currency),
                status = when {
                    // Order matters: the outcomeUnknown flag wins over every error code. Next, a
                    // reversal-pending code gives PENDING_REVERSAL. Next, a network or gateway
                    // error on a QR or RTP attempt with an intent stays PENDING_PAYMENT, so the
                    // payment can still complete. Everything else is FAILED.
                    outcomeUnknown -> StoredTxnStatus.OUTCOME_UNKNOWN
                    result.code == ErrorCode.OUTCOME_UNKNOWN_REVERSAL_PENDING ->
                        StoredTxnStatus.PENDING_REVERSAL
                    intentId != null &&
                        cleanTxnType in setOf("QR_PURCHASE", "RTP_PURCHASE") &&
                        result.code in setOf(ErrorCode.NETWORK, ErrorCode.GATEWAY_UNAVAILABLE) ->
                        StoredTxnStatus.PENDING_PAYMENT
                    else -> StoredTxnStatus.FAILED
                },
                maskedPan = MerchantDataGuard.sanitizeInstrumentForTxnType(cleanTxnType, overrideMaskedPan),
                authCode = null,
                rrn = MerchantDataGuard.sanitizeRrn(overrideRrn),
                responseCode = null,
                errorCode = if (outcomeUnknown) OUTCOME_UNKNOWN_CODE else result.code.name,
            )
            }
        val previous = store.findTransaction(cleanReference)
        if (previous != null) {
            // Request IDs are compared only when both are non-empty, so a result without a request
            // ID can still merge into a row that has one, and the other way round.
            val identityMismatch = previous.cashierId != cashier.id ||
                previous.terminalId != MerchantDataGuard.sanitizeScopeId(terminalId) ||
                previous.merchantId != MerchantDataGuard.sanitizeScopeId(merchantId) ||
                previous.txnType != cleanTxnType ||
                previous.currency != cleanCurrency ||
                previous.amountMinor != amountMinor ||
                previous.requestId.isNotEmpty() && requestId.isNotEmpty() &&
                requestId != previous.requestId
            // A clash in identity or in attached intent ID returns null and leaves the stored row
            // untouched.
            if (identityMismatch || intentId != null && previous.intentId != null && intentId != previous.intentId) return null
            // Only FAILED, PENDING_PAYMENT or the in-flight card placeholder may change status.
            // For example, an APPROVED row receiving a FAILED result is returned as is, while a
            // repeated APPROVED result is still rewritten to refresh details.
            val canAdvance = previous.status == StoredTxnStatus.FAILED ||
                previous.status == StoredTxnStatus.PENDING_PAYMENT ||
                previous.status == StoredTxnStatus.OUTCOME_UNKNOWN &&
                previous.errorCode == CARD_ATTEMPT_IN_FLIGHT
            if (!canAdvance && status != previous.status) return previous
        }
        // For a QR or RTP success with no intent from the caller or the earlier row, the request
        // ID is used as the intent ID. The STAN comes from an approval, otherwise from an override
        // of exactly six digits.
        val stored = MerchantDataGuard.sanitizeDetails(
            // An earlier row keeps its original creation time and request ID.
            StoredTransaction(
                reference = cleanReference,
                requestId = requestId.ifEmpty { previous?.requestId ?: "" },
                amountMinor = amountMinor,
                currency = cleanCurrency,
                txnType = cleanTxnType,
                status = status,
                maskedPan = maskedPan,
                authCode = authCode,
                rrn = rrn,
                responseCode = storedResponseCode,
                errorCode = errorCode,
                cashierId = cashier.id,
                cashierName = cashier.name,
                terminalId = MerchantDataGuard.sanitizeScopeId(terminalId),
                merchantId = MerchantDataGuard.sanitizeScopeId(merchantId),
                createdAtMs = previous?.createdAtMs ?: now,
                updatedAtMs = now,
                scheme = result.scheme,
                stan = (result as? TxnResult.Approved)?.stan
                    ?: overrideStan?.takeIf { Regex("[0-9]{6}").matches(it) },
                aid = result.aid,
                cvmUsed = result.cvmUsed,
                applicationLabel = result.applicationLabel,
                issuerCountryCode = result.issuerCountryCode,
                timestampEpochSeconds = result.timestampEpochSeconds,
                switchLeg = result.switchLeg ?: overrideSwitchLeg?.takeIf { it.isNotBlank() },
                intentId = intentId ?: previous?.intentId ?: if (
                    cleanTxnType in setOf("QR_PURCHASE", "RTP_PURCHASE") && result !is TxnResult.Error
                ) requestId else null,
            ),
        ).let { captured ->
            if (previous == null) {
                captured
            } else {
                // Any detail the new result lacks keeps the earlier row's value, so a sparse later
                // result never erases the masked PAN, auth code, RRN or EMV details already
                // captured.
                captured.copy(
                    maskedPan = captured.maskedPan ?: previous.maskedPan,
                    authCode = captured.authCode ?: previous.authCode,
                    rrn = captured.rrn ?: previous.rrn,
                    scheme = captured.scheme ?: previous.scheme,
                    stan = captured.stan ?: previous.stan,
                    aid = captured.aid ?: previous.aid,
                    cvmUsed = captured.cvmUsed ?: previous.cvmUsed,
                    applicationLabel = captured.applicationLabel ?: previous.applicationLabel,
                    issuerCountryCode = captured.issuerCountryCode ?: previous.issuerCountryCode,
                    timestampEpochSeconds = captured.timestampEpochSeconds
                        ?: previous.timestampEpochSeconds,
                    switchLeg = captured.switchLeg ?: previous.switchLeg,
                )
            }
        }
        store.upsertTransaction(stored)
        return stored
    }

    /** Clears the pending COT marker on a transaction. */
    @Synchronized
    fun markCotConfirmed(reference: String): StoredTransaction? {
        // Returns null for an unusable or unknown reference. A row without the COT_PENDING marker
        // comes back unchanged and unwritten, so repeated confirmations are harmless.
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference, 64)
            ?: return null
        val existing = store.findTransaction(cleanReference) ?: return null
        if (existing.errorCode != COT_PENDING) return existing
        return existing.copy(errorCode = null, updatedAtMs = clockMs())
            .also(store::upsertTransaction)
    }

    /** Applies a Teasy terminal status result to a card transaction. */
    @Synchronized
    fun applyTeasyStatusResult(
        reference: String,
        status: String,
        responseCode: String?,
        authCode: String?,
        switchLeg: String?,
        reversed: Boolean,
    ): StoredTransaction? {
        // Only card-rail rows are touched, and a REVERSED row is returned as is. Status strings
        // are matched ignoring case; an unrecognised status returns the row unchanged.
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference, 64)
            ?: return null
        val existing = store.findTransaction(cleanReference) ?: return null
        if (LedgerRail.forType(existing.txnType) != LedgerRail.CARD) return null
        if (existing.status == StoredTxnStatus.REVERSED) return existing

        val cleanResponse = MerchantDataGuard.sanitizeResponseCode(responseCode)
        val updated = when {
            // A reversal flag or a "reversed" status always wins. The new auth code, response code
            // and switch leg are used when present, and the old ones are kept otherwise.
            reversed || status.equals("reversed", ignoreCase = true) -> existing.copy(
                status = StoredTxnStatus.REVERSED,
                responseCode = cleanResponse ?: existing.responseCode,
                authCode = MerchantDataGuard.sanitizeAuthCode(authCode) ?: existing.authCode,
                errorCode = null,
                switchLeg = switchLeg?.takeIf { it.isNotBlank() } ?: existing.switchLeg,
            )
            // An approval needs response code "00". A row already in VOID_PENDING stays as is so
            // an in-progress void is not undone by a stale approval.
            status.equals("approved", ignoreCase = true) && cleanResponse == "00" -> {
                if (existing.status == StoredTxnStatus.VOID_PENDING) existing else existing.copy(
                    status = StoredTxnStatus.APPROVED,
                    responseCode = "00",
                    authCode = MerchantDataGuard.sanitizeAuthCode(authCode) ?: existing.authCode,
                    errorCode = null,
                    switchLeg = switchLeg?.takeIf { it.isNotBlank() } ?: existing.switchLeg,
                )
            }
            // A decline never downgrades an approved row. Otherwise the response code falls back
            // to the stored one, then to a fixed default, so a declined row always carries one.
            status.equals("declined", ignoreCase = true) -> {
                if (existing.status == StoredTxnStatus.APPROVED ||
                    existing.status == StoredTxnStatus.APPROVED_NOT_REVERSED
                ) {
                    existing
                } else {
                    existing.copy(
                        status = StoredTxnStatus.DECLINED,
                        responseCode = cleanResponse ?: existing.responseCode ?: "96",
                        errorCode = null,
                        switchLeg = switchLeg?.takeIf { it.isNotBlank() } ?: existing.switchLeg,
                    )
                }
            }
            else -> return existing
        }
        // When sanitizing yields no change, nothing is written and updatedAtMs is kept.
        val sanitized = MerchantDataGuard.sanitizeDetails(updated)
        if (sanitized == existing) return existing
        return sanitized.copy(updatedAtMs = clockMs()).also(store::upsertTransaction)
    }

    /** Applies a Teasy reversal result to a card transaction. */
    @Synchronized
    fun applyTeasyReversalResult(
        reference: String,
        reversed: Boolean,
        pending: Boolean,
    ): StoredTransaction? {
        // Card rows only, and REVERSED is final. A pending reversal becomes VOID_PENDING with its
        // own error marker. Neither flag set leaves the row untouched; otherwise the row is always
        // written with a fresh timestamp.
        val cleanReference = MerchantDataGuard.sanitizeIdentifier(reference, 64)
            ?: return null
        val existing = store.findTransaction(cleanReference) ?: return null
        if (LedgerRail.forType(existing.txnType) != LedgerRail.CARD) return null
        if (existing.status == StoredTxnStatus.REVERSED) return existing
        val updated = when {
            reversed -> existing.copy(
                status = StoredTxnStatus.REVERSED,
                errorCode = null,
                updatedAtMs = clockMs(),
            )
            pending -> existing.copy(
                status = StoredTxnStatus.VOID_PENDING,
                errorCode = "TEASY_REVERSAL_PENDING",
                updatedAtMs = clockMs(),
            )
            else -> return existing
        }
        store.upsertTransaction(updated)
        return updated
    }

    // Passes the reference straight to the store, without the sanitizing the recording methods
    // apply.
    fun findTransaction(reference: String): StoredTransaction? = store.findTransaction(reference)

    // Destructured positionally in recordTransactionResult. Several fields share the type String?,
    // so reordering them would swap values silently instead of failing to compile.
    private data class StoredValues(
        val requestId: String,
        val currency: String,
        val status: StoredTxnStatus,
        val maskedPan: String?,
        val authCode: String?,
        val rrn: String?,
        val responseCode: String?,
        val errorCode: String?,
    )

    fun listTransactions(limit: Int = 500): List<StoredTransaction> = store.listTransactions(limit)

    // An inactive or locked actor throws SecurityException. Admins and owners get the requested
    // cashier ID back, where null means no cashier restriction. Other operators are always scoped
    // to themselves, and asking for another cashier throws IllegalArgumentException.
    private fun cashierScope(actorId: String, requested: String? = null): String? {
        val actor = findActiveUnlockedOperator(actorId)
            ?: throw SecurityException("An active operator is required")
        if (actor.role.isAdminOrOwner) return requested
        if (requested != null && requested != actor.id) {
            throw IllegalArgumentException("Invalid cashier scope")
        }
        return actor.id
    }

    // Scope IDs in the filter are sanitized, and no cashier is requested. An admin therefore sees
    // every cashier, while a cashier sees only their own rows.
    fun ledger(actorId: String, filter: LedgerFilter): List<StoredTransaction> =
        store.ledger(
            filter.copy(
                terminalId = MerchantDataGuard.sanitizeScopeId(filter.terminalId),
                merchantId = MerchantDataGuard.sanitizeScopeId(filter.merchantId),
            ),
            cashierScope(actorId),
        )

    // Uses the same cashier scoping as ledger.
    fun closedShifts(actorId: String, terminalId: String?, merchantId: String?): List<ClosedShift> =
        store.closedShifts(
            MerchantDataGuard.sanitizeScopeId(terminalId),
            MerchantDataGuard.sanitizeScopeId(merchantId),
            cashierScope(actorId),
        )

    // Passes a null supervisor and the current time to the store, whereas closeShift passes the
    // approving supervisor.
    fun shiftReport(
        actorId: String,
        startMs: Long,
        endMs: Long,
        terminalId: String?,
        merchantId: String?,
        cashierId: String? = null,
    ): ShiftReport =
        store.shiftReport(
            LedgerFilter(
                startMs = startMs,
                endMs = endMs,
                terminalId = MerchantDataGuard.sanitizeScopeId(terminalId),
                merchantId = MerchantDataGuard.sanitizeScopeId(merchantId),
            ),
            cashierId = cashierScope(actorId, cashierId),
            closeById = null,
            nowMs = clockMs(),
        )

    // Runs under authLock so the approval and the close happen without another sign-in change in
    // between.
    fun closeShift(
        actorId: String,
        startMs: Long,
        endMs: Long,
        terminalId: String?,
        merchantId: String?,
        supervisorId: String,
        pin: CharArray,
        cashierId: String? = null,
        allowPin: Boolean = true,
    ): ShiftReport = synchronized(authLock) {
        // Both the actor and the supervisor are checked inside authorizeSupervisor, and any result
        // other than Success aborts the close by throwing. The PIN array has been wiped by then.
        if (authorizeSupervisor(actorId, supervisorId, pin, allowPin) !is AuthOutcome.Success) {
            throw SecurityException("An unlocked supervisor or administrator must approve this close")
        }
        // Only a whole business day or the acting cashier's open shift, starting no
        // later than now, may be closed.
        val now = clockMs()
        // A business day needs startMs at local midnight in zoneId and endMs at the next local
        // midnight. Both values come from the zone, so 23- or 25-hour days still match. In UTC,
        // for example, startMs 1,699,920,000,000 with endMs 1,700,006,400,000 passes, while any
        // other endMs fails.
        val businessDay = Instant.ofEpochMilli(startMs).atZone(zoneId).toLocalDate()
        val isBusinessDay = businessDay.atStartOfDay(zoneId).toInstant().toEpochMilli() == startMs &&
            businessDay.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli() == endMs
        // An open shift is accepted only for the acting cashier's own ID with an unbounded end.
        val isActiveCashierShift = cashierId == actorId && endMs == Long.MAX_VALUE
        if (startMs > now || !(isBusinessDay || isActiveCashierShift)) {
            throw IllegalArgumentException("Select a business day or the active cashier shift to close")
        }
        // The cashier scope is still applied, so a non-admin naming someone else's shift throws
        // here even after supervisor approval.
        return store.shiftReport(
            LedgerFilter(
                startMs,
                endMs,
                terminalId = MerchantDataGuard.sanitizeScopeId(terminalId),
                merchantId = MerchantDataGuard.sanitizeScopeId(merchantId),
            ),
            cashierId = cashierScope(actorId, cashierId),
            closeById = supervisorId,
            nowMs = now,
        )
    }

    fun canVoidTransaction(actorId: String, tx: StoredTransaction): Boolean =
        canManageTerminal(actorId) && eligibleVoid(tx)

    // Only card purchases with a request ID qualify. APPROVED sales qualify only on the same local
    // day in zoneId. APPROVED_NOT_REVERSED and VOID_PENDING qualify on any day, so an unfinished
    // void can be retried.
    private fun eligibleVoid(tx: StoredTransaction): Boolean {
        if (tx.txnType != "PURCHASE" || tx.requestId.isBlank()) return false
        return when (tx.status) {
            StoredTxnStatus.APPROVED_NOT_REVERSED,
            StoredTxnStatus.VOID_PENDING -> true
            StoredTxnStatus.APPROVED -> {
                val transactionDate = Instant.ofEpochMilli(tx.createdAtMs).atZone(zoneId).toLocalDate()
                val today = Instant.ofEpochMilli(clockMs()).atZone(zoneId).toLocalDate()
                transactionDate == today
            }
            else -> false
        }
    }

    // Admin-only path with no supervisor PIN. It returns the sale's request ID for the void
    // request.
    fun prepareVoid(actorId: String, reference: String): Result<String> {
        val tx = store.findTransaction(reference)
            ?: return Result.failure(IllegalArgumentException("Transaction not found"))
        if (!canVoidTransaction(actorId, tx)) {
            return Result.failure(
                SecurityException("Same-day void requires an active administrator and eligible sale")
            )
        }
        return Result.success(tx.requestId)
    }

    /**
     * Prepares a void approved by a supervisor or administrator and returns the
     * sale's request ID.
     */
    fun prepareVoid(
        actorId: String,
        reference: String,
        supervisorId: String,
        pin: CharArray,
        allowPin: Boolean = true,
    ): Result<String> = synchronized(authLock) {
        // Supervisor approval comes first, then the actor is re-checked.
        if (authorizeSupervisor(actorId, supervisorId, pin, allowPin) !is AuthOutcome.Success) {
            return Result.failure(SecurityException("Supervisor approval required"))
        }
        val actor = findActiveUnlockedOperator(actorId)
            ?: return Result.failure(SecurityException("Operator unavailable"))
        val tx = store.findTransaction(reference)
            ?: return Result.failure(SecurityException("Sale is ineligible for void"))
        // A non-admin may void only a sale they recorded, and the same eligibility rules as the
        // admin path apply.
        if (!(actor.role.isAdminOrOwner || tx.cashierId == actorId) || !eligibleVoid(tx)) {
            return Result.failure(SecurityException("Sale is ineligible for void"))
        }
        return Result.success(tx.requestId)
    }

    /**
     * Verifies supervisor approval and returns the eligible original sale for a
     * direct reversal.
     */
    fun prepareDirectReversal(
        actorId: String,
        reference: String,
        supervisorId: String,
        pin: CharArray,
        allowPin: Boolean = true,
    ): Result<StoredTransaction> = synchronized(authLock) {
        // Same approval flow as the supervisor void, but the full row is returned so the reversal
        // can use its stored fields.
        if (authorizeSupervisor(actorId, supervisorId, pin, allowPin) !is AuthOutcome.Success) {
            return Result.failure(SecurityException("Supervisor approval required"))
        }
        val actor = findActiveUnlockedOperator(actorId)
            ?: return Result.failure(SecurityException("Operator unavailable"))
        val tx = store.findTransaction(reference)
            ?: return Result.failure(SecurityException("Sale is ineligible for reversal"))
        // Eligibility matches eligibleVoid, except that a recorded RRN is required instead of a
        // request ID.
        val eligible = tx.txnType == "PURCHASE" && !tx.rrn.isNullOrBlank() &&
            (actor.role.isAdminOrOwner || tx.cashierId == actorId) &&
            when (tx.status) {
                StoredTxnStatus.APPROVED_NOT_REVERSED,
                StoredTxnStatus.VOID_PENDING -> true
                StoredTxnStatus.APPROVED -> {
                    val transactionDate = Instant.ofEpochMilli(tx.createdAtMs).atZone(zoneId).toLocalDate()
                    val today = Instant.ofEpochMilli(clockMs()).atZone(zoneId).toLocalDate()
                    transactionDate == today
                }
                else -> false
            }
        if (!eligible) {
            return Result.failure(SecurityException("Sale is ineligible for reversal"))
        }
        return Result.success(tx)
    }

    // Card rows only. NOT_FOUND, GATEWAY_REFUSED and UNAVAILABLE keep the current status but still
    // rewrite the row with a new updatedAtMs.
    @Synchronized
    fun applyVoidOutcome(reference: String, outcome: VoidOutcome): StoredTransaction? {
        val existing = store.findTransaction(reference) ?: return null
        if (LedgerRail.forType(existing.txnType) != LedgerRail.CARD) return null
        // A reversed row is final; a later void outcome never changes it.
        if (existing.status == StoredTxnStatus.REVERSED) return existing
        val status = when (outcome) {
            VoidOutcome.REVERSED -> StoredTxnStatus.REVERSED
            VoidOutcome.DECLINED -> StoredTxnStatus.DECLINED
            VoidOutcome.PENDING -> StoredTxnStatus.VOID_PENDING
            VoidOutcome.NOT_FOUND,
            VoidOutcome.GATEWAY_REFUSED,
            VoidOutcome.UNAVAILABLE -> existing.status
        }
        return existing.copy(status = status, updatedAtMs = clockMs())
            .also(store::upsertTransaction)
    }

    // Each entry is handled on its own, and missing rows, non-card rows and conflicting request
    // IDs are skipped. For example, a FAILED row with an empty request ID and an entry ID "abc" is
    // stored as PENDING_REVERSAL with request ID "abc". A row needing no change is not written.
    @Synchronized
    fun syncPendingReversals(pending: List<PendingReversalInfo>) {
        val now = clockMs()
        pending.forEach { entry ->
            val existing = store.findTransaction(entry.reference) ?: return@forEach
            if (LedgerRail.forType(existing.txnType) != LedgerRail.CARD) return@forEach
            val entryRequestId = MerchantDataGuard.sanitizeRequestId(entry.requestId)
            // Skip entries whose request ID conflicts with the stored one.
            if (
                existing.requestId.isNotEmpty() &&
                entryRequestId.isNotEmpty() &&
                existing.requestId != entryRequestId
            ) return@forEach
            // Adopt the entry's request ID only when the row has none; never overwrite
            // a non-empty request ID.
            val requestId = existing.requestId.ifBlank { entryRequestId }
            // Only FAILED is promoted. Every other status, including APPROVED and REVERSED, is
            // kept.
            val status = if (existing.status == StoredTxnStatus.FAILED) StoredTxnStatus.PENDING_REVERSAL else existing.status
            if (requestId == existing.requestId && status == existing.status) return@forEach
            store.upsertTransaction(existing.copy(requestId = requestId, status = status, updatedAtMs = now))
        }
    }

    @Synchronized
    fun applyReversalResolution(
        reference: String,
        requestId: String,
        resolution: ReversalResolution,
    ): StoredTransaction? {
        // Look up by reference first, then by request ID.
        val entryRequestId = MerchantDataGuard.sanitizeRequestId(requestId)
        // Looks up by reference first. The sanitized request ID is used only when the reference
        // finds nothing and the ID is non-empty.
        val existing = store.findTransaction(reference)
            ?: entryRequestId.takeIf { it.isNotEmpty() }?.let { store.findTransactionByRequestId(it) }
            ?: return null
        if (LedgerRail.forType(existing.txnType) != LedgerRail.CARD) return null
        // Reject a request ID that conflicts with the stored one.
        if (
            existing.requestId.isNotEmpty() &&
            entryRequestId.isNotEmpty() &&
            existing.requestId != entryRequestId
        ) return null
        // A reversed row is final; no later resolution may undo it.
        if (existing.status == StoredTxnStatus.REVERSED) return existing
        val status = when (resolution) {
            ReversalResolution.REVERSED           -> StoredTxnStatus.REVERSED
            ReversalResolution.DECLINED           -> StoredTxnStatus.DECLINED
            ReversalResolution.NOT_SENT           -> StoredTxnStatus.NOT_SENT
            ReversalResolution.APPROVED_NOT_REVERSED -> StoredTxnStatus.APPROVED_NOT_REVERSED
        }
        // A blank stored request ID adopts the entry's ID. Every resolution rewrites the row with
        // a fresh timestamp.
        return existing.copy(requestId = existing.requestId.ifBlank { entryRequestId }, status = status, updatedAtMs = clockMs()).also(store::upsertTransaction)
    }

    // The status string must exactly match a PaymentOperationState name, case included. An unknown
    // name returns null without reading the store.
    fun applyReportedStatus(reference: String, requestId: String, status: String): StoredTransaction? =
        PaymentOperationState.entries.firstOrNull { it.name == status }
            ?.let { applyReportedStatus(reference, requestId, OperationStatusResult(it)) }

    fun applyIntentStatus(reference: String, intentId: String, status: String): StoredTransaction? =
        PaymentOperationState.entries.firstOrNull { it.name == status }
            ?.let { applyIntentStatus(reference, intentId, OperationStatusResult(it)) }

    /**
     * Applies a host-reported status to the card transaction with the matching
     * request ID.
     */
    @Synchronized
    fun applyReportedStatus(
        reference: String,
        requestId: String,
        status: OperationStatusResult,
    ): StoredTransaction? {
        // The request ID must match exactly, case included, unlike the transfer path, and only
        // card-rail rows are accepted.
        val existing = store.findTransaction(reference) ?: return null
        if (requestId.isBlank() || existing.requestId != requestId ||
            LedgerRail.forType(existing.txnType) != LedgerRail.CARD
        ) return null
        return updateFromHost(existing, status)
    }

    @Synchronized
    fun applyIntentStatus(reference: String, intentId: String, status: OperationStatusResult): StoredTransaction? {
        // Only QR and RTP rows whose stored intent ID equals the given one are updated.
        val existing = store.findTransaction(reference) ?: return null
        if (intentId.isBlank() || existing.intentId != intentId ||
            LedgerRail.forType(existing.txnType) !in setOf(LedgerRail.QR, LedgerRail.RTP)
        ) return null
        return updateFromHost(existing, status)
    }

    // Works in two stages: the host state is mapped to a candidate status, then canUpdate decides
    // whether that move is allowed. The auth code, RRN, response code and details keep their
    // stored values wherever the host sends none.
    private fun updateFromHost(
        existing: StoredTransaction,
        result: OperationStatusResult,
    ): StoredTransaction {
        val status = result.state
        val nextStatus = when (status) {
            PaymentOperationState.APPROVED -> when (existing.status) {
                // A stale approval never overrides a void or reversal already in progress.
                StoredTxnStatus.VOID_PENDING,
                StoredTxnStatus.PENDING_REVERSAL,
                StoredTxnStatus.APPROVED_NOT_REVERSED -> existing.status
                else -> StoredTxnStatus.APPROVED
            }
            PaymentOperationState.DECLINED -> StoredTxnStatus.DECLINED
            PaymentOperationState.REFUSED -> StoredTxnStatus.DECLINED
            PaymentOperationState.REVERSED -> StoredTxnStatus.REVERSED
            PaymentOperationState.APPROVED_NOT_REVERSED -> StoredTxnStatus.APPROVED_NOT_REVERSED
            // A pending-reversal report keeps VOID_PENDING, so a void in progress keeps its own
            // status.
            PaymentOperationState.PENDING_REVERSAL -> if (existing.status == StoredTxnStatus.VOID_PENDING) {
                StoredTxnStatus.VOID_PENDING
            } else {
                StoredTxnStatus.PENDING_REVERSAL
            }
            PaymentOperationState.NOT_SENT -> StoredTxnStatus.NOT_SENT
            // Cancelled, expired and failed host states all become FAILED, and the state name is
            // stored as the error code.
            PaymentOperationState.CANCELLED,
            PaymentOperationState.EXPIRED,
            PaymentOperationState.FAILED -> StoredTxnStatus.FAILED
            PaymentOperationState.PENDING -> if (
                existing.intentId != null &&
                existing.status in setOf(
                    StoredTxnStatus.FAILED,
                    StoredTxnStatus.PENDING_PAYMENT,
                )
            ) {
                // A pending host status reopens only a failed or still-pending
                // intent-based payment.
                StoredTxnStatus.PENDING_PAYMENT
            } else return existing
            else -> return existing
        }
        // REVERSED never changes. DECLINED and NOT_SENT accept only the same status, which
        // refreshes details. Approved rows cannot fall to FAILED, NOT_SENT or DECLINED. For
        // example, FAILED to APPROVED and APPROVED to REVERSED are allowed, while DECLINED to
        // APPROVED is refused.
        val canUpdate = existing.status != StoredTxnStatus.REVERSED &&
            !(existing.status in setOf(StoredTxnStatus.DECLINED, StoredTxnStatus.NOT_SENT) &&
                existing.status != nextStatus) &&
            !(existing.status in setOf(
                StoredTxnStatus.APPROVED,
                StoredTxnStatus.APPROVED_NOT_REVERSED,
            ) && nextStatus in setOf(
                StoredTxnStatus.FAILED,
                StoredTxnStatus.NOT_SENT,
                StoredTxnStatus.DECLINED,
            ))
        if (!canUpdate) return existing
        // The error code is cleared for every status except FAILED.
        val details = result.details
        val updated = MerchantDataGuard.sanitizeDetails(
            existing.copy(
                status = nextStatus,
                authCode = MerchantDataGuard.sanitizeAuthCode(result.authCode) ?: existing.authCode,
                rrn = MerchantDataGuard.sanitizeRrn(result.rrn) ?: existing.rrn,
                responseCode = MerchantDataGuard.sanitizeResponseCode(result.responseCode)
                    ?: existing.responseCode,
                errorCode = if (nextStatus == StoredTxnStatus.FAILED) status.name else null,
                scheme = details?.scheme ?: existing.scheme,
                stan = result.stan ?: existing.stan,
                aid = details?.aid ?: existing.aid,
                cvmUsed = details?.cvmUsed ?: existing.cvmUsed,
                applicationLabel = details?.applicationLabel ?: existing.applicationLabel,
                issuerCountryCode = details?.issuerCountryCode ?: existing.issuerCountryCode,
                timestampEpochSeconds = details?.timestampEpochSeconds
                    ?: existing.timestampEpochSeconds,
                switchLeg = details?.switchLeg ?: existing.switchLeg,
            ),
        )
        // Nothing is written when the merge changes nothing.
        if (updated == existing) return existing
        return updated.copy(updatedAtMs = clockMs()).also(store::upsertTransaction)
    }

    // The cutoff is now minus STALE_REVERSAL_THRESHOLD_MS, which is 604,800,000 ms. The store
    // decides which rows count as pending before that time.
    fun stalePendingReversals(): List<StoredTransaction> =
        store.stalePendingBefore(clockMs() - STALE_REVERSAL_THRESHOLD_MS)

    /**
     * Returns recent card transactions with an unknown outcome and a recorded RRN,
     * optionally scoped to a terminal, newest first.
     */
    @Synchronized
    fun pendingUnknownCardTransactions(
        terminalId: String?,
        maxAgeMs: Long = 24 * 60 * 60 * 1_000L,
        limit: Int = 10,
    ): List<StoredTransaction> {
        // Scans only the first 500 rows the store lists. A null terminal means all terminals. A
        // negative maxAgeMs counts as 0, and the default window is 86,400,000 ms. The limit is at
        // least 1. Ties on creation time are ordered by reference so results stay stable.
        val cleanTerminal = terminalId?.let(MerchantDataGuard::sanitizeScopeId)
        val cutoff = clockMs() - maxAgeMs.coerceAtLeast(0L)
        return store.listTransactions(limit = 500)
            .asSequence()
            .filter { transaction ->
                LedgerRail.forType(transaction.txnType) == LedgerRail.CARD &&
                    transaction.status == StoredTxnStatus.OUTCOME_UNKNOWN &&
                    !transaction.rrn.isNullOrBlank() &&
                    (cleanTerminal == null || transaction.terminalId == cleanTerminal) &&
                    transaction.createdAtMs >= cutoff
            }
            .sortedWith(
                compareByDescending<StoredTransaction> { it.createdAtMs }
                    .thenBy { it.reference }
            )
            .take(limit.coerceAtLeast(1))
            .toList()
    }

    // The alert flag lives in the branding record. It is written only when not already set, and
    // updateBranding never clears it.
    @Synchronized
    fun onReversalStoreUnreadable() {
        val current = store.loadBranding()
        if (!current.reconciliationAlertRequired) {
            store.saveBranding(current.copy(reconciliationAlertRequired = true))
        }
    }

    fun reconciliationAlertRequired(): Boolean = store.loadBranding().reconciliationAlertRequired

    // Only an active, unlocked admin or owner can clear the alert. The flag is written even when
    // it is already false.
    fun acknowledgeReconciliationAlert(actorId: String): Boolean {
        if (!canManageTerminal(actorId)) return false
        val current = store.loadBranding()
        store.saveBranding(current.copy(reconciliationAlertRequired = false))
        return true
    }

    /*
     * Returns the operator only when the account is active and not locked out by
     * either clock.
     */
    fun findActiveUnlockedOperator(operatorId: String): CashierAccount? = synchronized(authLock) {
        // Applies the same two-clock lockout rules as sign-in without verifying a secret. The
        // clamp step can still persist a shortened lockout.
        val rawAccount = store.findCashier(operatorId)
            ?: return null
        if (!rawAccount.active) return null
        val nowWall = clockMs()
        val nowMono = elapsedRealtimeMs()
        val account = clampExcessiveLockout(rawAccount, nowWall)
        val monotonicLockedUntil = monotonicLockoutsMs[account.id] ?: 0L
        if (account.lockedUntilMs > nowWall || monotonicLockedUntil > nowMono) return null
        return account
    }

    private fun requireActiveAdmin(actorId: String): CashierAccount =
        findActiveUnlockedAdmin(actorId)
            ?: throw SecurityException("Active administrator role required")

    // Admin and owner roles both pass. The lock check comes from findActiveUnlockedOperator.
    private fun findActiveUnlockedAdmin(actorId: String): CashierAccount? = synchronized(authLock) {
        val operator = findActiveUnlockedOperator(actorId) ?: return null
        return operator.takeIf { it.role.isAdminOrOwner }
    }


    // Caps a persisted lockout at now plus 300,000 ms and persists the cap. For example, with
    // nowWall 1,000,000 a stored 10,000,000 becomes 1,300,000, so a backward wall-clock step
    // cannot leave a lockout far longer than the fixed duration.
    private fun clampExcessiveLockout(
        account: CashierAccount,
        nowWall: Long,
    ): CashierAccount {
        val maximumLockedUntil = nowWall + PIN_LOCKOUT_DURATION_MS
        if (account.lockedUntilMs <= maximumLockedUntil) return account
        return account.copy(lockedUntilMs = maximumLockedUntil)
            .also(store::upsertCashier)
    }

    companion object {
        const val OUTCOME_UNKNOWN_CODE = "OUTCOME_UNKNOWN"
        /**
         * 5 × 60 × 1,000 = 300,000 ms. It is used both for setting lockouts and as the upper clamp
         * when repairing them.
         */
        const val PIN_LOCKOUT_DURATION_MS = 5 * 60 * 1_000L
        /**
         * The failure that reaches this count locks the account. remainingAttempts is computed
         * from it.
         */
        const val MAX_FAILED_PIN_ATTEMPTS = 5
        /**
         * 7 × 24 × 60 × 60 × 1,000 = 604,800,000 ms.
         */
        const val STALE_REVERSAL_THRESHOLD_MS = 7 * 24 * 60 * 60 * 1_000L
        const val COT_PENDING = "COT_PENDING"
        /**
         * The stored string differs from the constant's name. Rows written by recordCardAttempt
         * carry this value as their error code.
         */
        const val CARD_ATTEMPT_IN_FLIGHT = "AUTH_RESULT_NOT_RECORDED"

        /**
         * Errors that are not written to the ledger unless the attempt already
         * carries an intent ID.
         */
        private val TRANSIENT_UNSTORED_ERRORS = setOf(
            ErrorCode.BUSY,
            ErrorCode.CANCELLED,
            ErrorCode.PIN_CANCELLED,
            ErrorCode.PIN_REQUIRED,
        )

        /**
         * A fixed salt and hash of 16 and 32 bytes, used only so the unknown-or-inactive sign-in
         * path still runs the verifier. No account stores them.
         */
        private val DUMMY_SALT_B64 = Base64.getEncoder().encodeToString(ByteArray(16) { 0x5A })
        private val DUMMY_HASH_B64 = Base64.getEncoder().encodeToString(ByteArray(32) { 0x3C })
    }
}
