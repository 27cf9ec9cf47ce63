/*
 * Builds the merchant's single transaction history from five sources, then filters it for display.
 * mergeUnifiedTransactions turns local terminal records, cloud card records, wallet payouts,
 * wallet ledger entries and sub-account movements into UnifiedTransactionItem values, one per
 * normalized reference. When two sources share a reference, the higher sourcePriority wins and
 * lower ones only fill in a missing balance or RRN. The merged list is sorted newest first and
 * passed to filterUnifiedTransactions, which narrows it by tab, status tone, date window and
 * search text. Both filtering and formatHistoryDateGroupHeader take nowMs and zoneId, so passing
 * the same values to each keeps day boundaries consistent.
 */
package ng.com.gwabs.merchant.ui

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem
import ng.com.gwabs.merchant.tms.MerchantLedgerEntryItem
import ng.com.gwabs.merchant.tms.MerchantPayoutItem
import ng.com.gwabs.merchant.tms.MerchantWalletHierarchySnapshot
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot
import ng.com.gwabs.merchant.tms.SubAccountMovementItem

/**
 * A fixed English locale keeps the header layout (short weekday, day, short month, four-digit
 * year) the same whatever the device language is.
 */
private val HISTORY_DAY_HEADER_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("EEE, d MMM yyyy", Locale.ENGLISH)

/**
 * Compares calendar dates in zoneId, not 24-hour spans, so an item from late last night reads
 * Yesterday even if it is only minutes old.
 */
fun formatHistoryDateGroupHeader(
    timestampMs: Long,
    nowMs: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): String {
    // A zero or negative time counts as missing, such as a remote record whose epoch seconds were
    // 0 and became 0 ms. It goes under Earlier instead of a 1970 date.
    if (timestampMs <= 0L) return "Earlier"
    val itemDate = Instant.ofEpochMilli(timestampMs).atZone(zoneId).toLocalDate()
    val today = Instant.ofEpochMilli(nowMs).atZone(zoneId).toLocalDate()
    return when {
        itemDate == today -> "Today"
        // Only the one previous day gets a relative label. Older dates, and any date after today,
        // fall through to the formatted form.
        itemDate == today.minusDays(1) -> "Yesterday"
        else -> itemDate.format(HISTORY_DAY_HEADER_FORMAT)
    }
}

/**
 * Sources are inserted from highest to lowest priority: local 4, cloud and payouts 3, ledger 2,
 * movements 1. In practice the first source to claim a reference keeps it, and later sources only
 * backfill details.
 */
fun mergeUnifiedTransactions(
    localTransactions: List<StoredTransaction>,
    walletSnapshot: MerchantWalletSnapshot?,
    walletHierarchy: MerchantWalletHierarchySnapshot?,
    cloudTransactions: List<MerchantCloudTransactionItem> = emptyList(),
): List<UnifiedTransactionItem> {
    // Makes matching ignore case and surrounding spaces, so " ref-9 " and "REF-9" both become
    // "REF-9"; a null reference becomes empty.
    fun normalizeRefKey(raw: String?): String = raw?.trim()?.uppercase(Locale.ROOT).orEmpty()
    // Insertion order is kept here, but the final sort replaces it.
    val mergedByKey = linkedMapOf<String, UnifiedTransactionItem>()

    fun putPreferred(candidate: UnifiedTransactionItem) {
        val normalizedRef = normalizeRefKey(candidate.reference)
        // A blank reference falls back to the normalized id. That id carries a source prefix such
        // as LOCAL_, so reference-less items from different sources never collide.
        val refKey = normalizedRef.ifBlank { normalizeRefKey(candidate.id) }
        val existing = mergedByKey[refKey]
        if (existing == null) {
            mergedByKey[refKey] = candidate
            return
        }

        // Keep the existing entry unless the candidate has a higher priority value, backfilling missing detail.
        if (candidate.sourcePriority <= existing.sourcePriority) {
            // With equal priority the earlier item also wins, so a payout never replaces a cloud
            // record with the same reference. Only balance and RRN are backfilled, and a copy is
            // stored only if one of them changed. For example, a local item with no balance plus a
            // ledger entry showing 150000 keeps the local item with balanceAfterMinor 150000.
            val patchBalance = existing.balanceAfterMinor ?: candidate.balanceAfterMinor
            val patchRrn = existing.rrn ?: candidate.rrn
            if (patchBalance != existing.balanceAfterMinor || patchRrn != existing.rrn) {
                mergedByKey[refKey] = existing.copy(
                    balanceAfterMinor = patchBalance,
                    rrn = patchRrn,
                )
            }
        } else {
            // The higher-priority candidate replaces the stored item but inherits its balance, RRN
            // and masked PAN wherever its own are null.
            val enriched = candidate.copy(
                balanceAfterMinor = candidate.balanceAfterMinor ?: existing.balanceAfterMinor,
                rrn = candidate.rrn ?: existing.rrn,
                maskedPan = candidate.maskedPan ?: existing.maskedPan,
            )
            mergedByKey[refKey] = enriched
        }
    }

    // Local terminal records take priority 4, so their status labels and needsAction flags
    // override any cloud or wallet copy of the same sale.
    localTransactions.forEach { tx ->
        val isRefund = tx.txnType.equals("REFUND", ignoreCase = true)
        // Unlike the refund check, these type names must match exactly, including case.
        val isAccountRail = tx.txnType == "QR_PURCHASE"
            || tx.txnType == "RTP_PURCHASE"
            || tx.txnType == "TRANSFER_PURCHASE"
        // Uses the card network name when present, otherwise BANK for account-rail purchases and
        // CARD for everything else.
        val schemeLabel = tx.scheme?.takeIf { it.isNotBlank() } ?: if (isAccountRail) "BANK" else "CARD"
        putPreferred(
            UnifiedTransactionItem(
                id = "local_${tx.reference}",
                reference = tx.reference,
                title = buildString {
                    // An account-rail purchase with no PAN and no scheme gets the title "Transfer
                    // Payment · BANK". A refund that has a masked PAN shows the PAN after the dot
                    // instead.
                    append(
                        when {
                            isRefund -> "Card Refund"
                            isAccountRail -> "Transfer Payment"
                            else -> "Card Sale"
                        }
                    )
                    when {
                        !tx.maskedPan.isNullOrBlank() -> append(" · ${tx.maskedPan}")
                        schemeLabel.isNotBlank() -> append(" · $schemeLabel")
                    }
                },
                subtitle = listOfNotNull(
                    tx.rrn?.takeIf { it.isNotBlank() }?.let { "RRN $it" },
                    tx.cashierName?.takeIf { it.isNotBlank() },
                    tx.responseCode?.takeIf { it.isNotBlank() }?.let { "RC $it" },
                ).joinToString(" · ").ifBlank { tx.reference },
                counterparty = tx.maskedPan?.takeIf { it.isNotBlank() } ?: schemeLabel,
                amountMinor = tx.amountMinor,
                feeMinor = 0L,
                balanceAfterMinor = null,
                isCredit = !isRefund,
                category = if (isAccountRail) UnifiedTxnCategory.BANK_TRANSFER_IN else UnifiedTxnCategory.CARD_POS,
                statusLabel = when (tx.status) {
                    // This when has no else branch, so any new StoredTxnStatus value must be
                    // mapped here and in statusTone, and added to needsAction if it needs
                    // follow-up.
                    StoredTxnStatus.APPROVED -> "Successful"
                    StoredTxnStatus.DECLINED -> "Declined"
                    StoredTxnStatus.PENDING_PAYMENT -> "Pending"
                    StoredTxnStatus.PENDING_REVERSAL -> "Awaiting Confirm"
                    StoredTxnStatus.VOID_PENDING -> "Void Pending"
                    StoredTxnStatus.APPROVED_NOT_REVERSED -> "Needs Void"
                    StoredTxnStatus.REVERSED -> "Reversed"
                    StoredTxnStatus.NOT_SENT -> "Not Sent"
                    StoredTxnStatus.FAILED -> "Failed"
                    StoredTxnStatus.OUTCOME_UNKNOWN -> "Verify Status"
                },
                statusTone = when (tx.status) {
                    StoredTxnStatus.APPROVED -> "SUCCESS"
                    // APPROVED_NOT_REVERSED is toned FAILED and is also flagged needsAction, so it
                    // appears under the Needs Action tab and the FAILED status filter.
                    StoredTxnStatus.DECLINED,
                    StoredTxnStatus.APPROVED_NOT_REVERSED,
                    StoredTxnStatus.NOT_SENT,
                    StoredTxnStatus.FAILED -> "FAILED"
                    StoredTxnStatus.PENDING_PAYMENT,
                    StoredTxnStatus.PENDING_REVERSAL,
                    StoredTxnStatus.VOID_PENDING,
                    StoredTxnStatus.OUTCOME_UNKNOWN -> "PENDING"
                    // A reversed sale is neither success nor failure, so every status filter
                    // except ALL hides it.
                    StoredTxnStatus.REVERSED -> "NEUTRAL"
                },
                timestampMs = tx.createdAtMs,
                needsAction = tx.status == StoredTxnStatus.PENDING_PAYMENT
                    || tx.status == StoredTxnStatus.OUTCOME_UNKNOWN
                    || tx.status == StoredTxnStatus.PENDING_REVERSAL
                    || tx.status == StoredTxnStatus.VOID_PENDING
                    || tx.status == StoredTxnStatus.APPROVED_NOT_REVERSED,
                sourcePriority = 4,
                railBadge = schemeLabel,
                narration = listOfNotNull(
                    tx.txnType.replace('_', ' '),
                    tx.cashierName?.takeIf { it.isNotBlank() },
                ).joinToString(" · "),
                bankName = null,
                accountNumber = null,
                rrn = tx.rrn,
                maskedPan = tx.maskedPan,
                localTx = tx,
            )
        )
    }

    // Cloud records rank 3, below local ones. For a sale the terminal already stored, a cloud
    // record only adds an RRN or balance if the local copy lacks them.
    cloudTransactions.forEach { c ->
        val status = c.status.trim().uppercase(Locale.ROOT)
        // Any status not listed here, including a blank one, is NEUTRAL and therefore hidden by
        // every status filter except ALL.
        val tone = when (status) {
            "SETTLED", "SUCCESS", "APPROVED", "COMPLETED" -> "SUCCESS"
            "INITIATED", "PENDING", "PROCESSING" -> "PENDING"
            "ERROR", "TIMEOUT", "FAILED", "DECLINED", "CANCELLED" -> "FAILED"
            else -> "NEUTRAL"
        }
        // SETTLED, SUCCESS, COMPLETED, INITIATED and CANCELLED have no label of their own. They
        // show the raw status text as received, untrimmed, and a blank status shows Recorded.
        val statusLabel = when (status) {
            "APPROVED" -> "Successful"
            "PENDING", "PROCESSING" -> "Pending"
            "ERROR", "FAILED" -> "Failed"
            "DECLINED" -> "Declined"
            "TIMEOUT" -> "Timed Out"
            else -> c.status.ifBlank { "Recorded" }
        }
        // A null or blank cardScheme falls back to CARD, which the title uses when there is no
        // masked PAN.
        val scheme = c.cardScheme.orEmpty().ifBlank { "CARD" }
        val panLabel = c.maskedPan.orEmpty()
        val subtitleParts = listOfNotNull(
            c.rrn?.takeIf { it.isNotBlank() }?.let { "RRN $it" },
            c.terminalId?.takeIf { it.isNotBlank() }?.let { "TID $it" },
            c.operatorName?.takeIf { it.isNotBlank() },
            c.responseCode?.takeIf { it.isNotBlank() }?.let { "RC $it" },
        )
        // The id prefers txId and the reference prefers reference, each falling back to the other,
        // so a record with only a txId still gets a merge key. Epoch seconds are multiplied by
        // 1000 to match the millisecond timestamps of local records.
        putPreferred(
            UnifiedTransactionItem(
                id = "cloud_${c.txId.ifBlank { c.reference }}",
                reference = c.reference.ifBlank { c.txId },
                title = buildString {
                    append("Card Sale")
                    when {
                        panLabel.isNotBlank() -> append(" · $panLabel")
                        else -> append(" · $scheme")
                    }
                },
                subtitle = subtitleParts.joinToString(" · ").ifBlank { c.reference },
                counterparty = c.maskedPan?.takeIf { it.isNotBlank() } ?: c.merchantName ?: scheme,
                amountMinor = c.amountMinor,
                feeMinor = 0L,
                balanceAfterMinor = null,
                isCredit = true,
                category = UnifiedTxnCategory.CARD_POS,
                statusLabel = statusLabel,
                statusTone = tone,
                timestampMs = c.timestampEpochSeconds * 1000L,
                needsAction = status in setOf("INITIATED", "PENDING", "PROCESSING"),
                sourcePriority = 3,
                railBadge = scheme,
                narration = listOfNotNull(
                    c.responseMessage?.takeIf { it.isNotBlank() },
                    c.terminalId?.let { "Terminal $it" },
                ).joinToString(" · "),
                bankName = null,
                accountNumber = null,
                rrn = c.rrn,
                maskedPan = c.maskedPan,
                localTx = null,
            )
        )
    }

    // Payouts are outgoing bank transfers at priority 3. A null walletSnapshot adds nothing here
    // or in the ledger loop.
    walletSnapshot?.payouts.orEmpty().forEach { p ->
        val statusUpper = p.status.trim().uppercase(Locale.ROOT)
        val tone = when (statusUpper) {
            "INITIATED", "PENDING", "PROCESSING", "IN_FLIGHT" -> "PENDING"
            "SETTLED", "SUCCESS", "SUCCEEDED", "COMPLETED", "APPROVED" -> "SUCCESS"
            "FAILED", "REVERSED", "CANCELLED" -> "FAILED"
            else -> "NEUTRAL"
        }
        // The label follows the tone rather than the raw status, except that REVERSED keeps its
        // own word while still counting as FAILED.
        val statusLabel = when (tone) {
            "SUCCESS" -> "Successful"
            "PENDING" -> "Processing"
            "FAILED" -> if (statusUpper == "REVERSED") "Reversed" else "Failed"
            else -> p.status.ifBlank { "Recorded" }
        }
        // Falls back from account name to bank name to a fixed phrase, so the title never ends
        // with an empty recipient.
        val recipient = p.accountName.ifBlank { p.bankName.ifBlank { "Bank Recipient" } }
        // An account number 0123456789 shows as "•••• 6789", while shorter values stay unmasked.
        // The full number still goes into accountNumber, where search can find it.
        val maskedAcct = if (p.accountNumber.length >= 4) {
            "•••• ${p.accountNumber.takeLast(4)}"
        } else {
            p.accountNumber
        }
        // providerRef also fills rrn, so a payout can supply an RRN to a cloud item with the same
        // reference. The time comes from settledAtEpochSeconds.
        putPreferred(
            UnifiedTransactionItem(
                id = "payout_${p.payoutId.ifBlank { p.reference }}",
                reference = p.reference.ifBlank { p.payoutId },
                title = "Transfer to $recipient",
                subtitle = listOfNotNull(
                    p.bankName.takeIf { it.isNotBlank() },
                    maskedAcct.takeIf { it.isNotBlank() },
                ).joinToString(" · ").ifBlank { p.reference },
                counterparty = recipient,
                amountMinor = p.amountMinor,
                balanceAfterMinor = null,
                isCredit = false,
                feeMinor = p.feeMinor,
                category = UnifiedTxnCategory.BANK_PAYOUT,
                statusLabel = statusLabel,
                statusTone = tone,
                timestampMs = p.settledAtEpochSeconds * 1000L,
                needsAction = tone == "PENDING",
                sourcePriority = 3,
                railBadge = "NIP",
                narration = p.providerRef.takeIf { it.isNotBlank() }?.let { "Provider Ref: $it" }
                    ?: "Bank payout",
                bankName = p.bankName.takeIf { it.isNotBlank() },
                accountNumber = p.accountNumber.takeIf { it.isNotBlank() },
                rrn = p.providerRef.takeIf { it.isNotBlank() },
                maskedPan = null,
                localTx = null,
            )
        )
    }

    // Ledger entries always count as settled successes at priority 2 and carry the running
    // balance, which they can backfill into higher-priority items with the same reference.
    walletSnapshot?.ledger.orEmpty().forEach { e ->
        val type = e.entryType.trim().uppercase(Locale.ROOT)
        // Outflow keywords are tested first, so FEE_REVERSAL is a debit even though it contains
        // REVERSAL. The short substrings OUT and HOLD match anywhere, as in SWEEP_OUT, and a type
        // matching neither group counts as a credit.
        val isCreditEntry = when {
            type.contains("DEBIT") || type.contains("PAYOUT") || type.contains("WITHDRAW") ||
                type.contains("FEE") || type.contains("EMTL") || type.contains("CHARGE") ||
                type.contains("OUT") || type.contains("HOLD") -> false
            type.contains("CREDIT") || type.contains("CARD") || type.contains("COLLECT") ||
                type.contains("DEPOSIT") || type.contains("INFLOW") || type.contains("RELEASE") ||
                type.contains("REVERSAL") || type.contains("SWEEP_IN") -> true
            else -> true
        }
        // Order matters because the keywords overlap. NIP_TRANSFER_OUT misses the earlier tests
        // and lands in BANK_TRANSFER_IN, then reads Bank Transfer Out because it is a debit.
        // SETTLEMENT_FEE reaches the FEE test, and CARD_SETTLEMENT stops at CARD.
        val category = when {
            type.contains("CARD") -> UnifiedTxnCategory.CARD_POS
            type.contains("PAYOUT") || type.contains("WITHDRAW") -> UnifiedTxnCategory.BANK_PAYOUT
            type.contains("SWEEP") || type.contains("INTERNAL") || type.contains("SUB") ->
                UnifiedTxnCategory.INTERNAL_TRANSFER
            type.contains("TRANSFER") || type.contains("VA") || type.contains("NIP") ->
                UnifiedTxnCategory.BANK_TRANSFER_IN
            type.contains("FEE") || type.contains("EMTL") || type.contains("SETTLEMENT") ->
                UnifiedTxnCategory.FEE_OR_SETTLEMENT
            else -> UnifiedTxnCategory.OTHER
        }
        val readableType = when (category) {
            UnifiedTxnCategory.CARD_POS -> "Card Settlement"
            UnifiedTxnCategory.BANK_TRANSFER_IN ->
                if (isCreditEntry) "Bank Transfer In" else "Bank Transfer Out"
            UnifiedTxnCategory.BANK_PAYOUT -> "Bank Transfer (NIP)"
            UnifiedTxnCategory.INTERNAL_TRANSFER -> "Internal Transfer"
            // Fee and unrecognised types show the raw entry type in sentence case, so
            // SETTLEMENT_FEE becomes "Settlement fee".
            UnifiedTxnCategory.FEE_OR_SETTLEMENT ->
                e.entryType.replace('_', ' ').lowercase(Locale.ROOT)
                    .replaceFirstChar { it.titlecase(Locale.ROOT) }
            UnifiedTxnCategory.OTHER -> e.entryType.replace('_', ' ').lowercase(Locale.ROOT)
                .replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
        // A non-blank description wins over the derived type name, which then still appears as
        // counterparty.
        val title = if (e.description.isNotBlank()) e.description else readableType
        putPreferred(
            UnifiedTransactionItem(
                id = "ledger_${e.entryId.ifBlank { e.reference }}",
                reference = e.reference.ifBlank { e.entryId },
                title = title,
                subtitle = e.reference.ifBlank { readableType },
                counterparty = readableType,
                amountMinor = e.amountMinor,
                balanceAfterMinor = e.balanceAfterMinor,
                isCredit = isCreditEntry,
                feeMinor = e.feeMinor,
                category = category,
                statusLabel = "Settled",
                statusTone = "SUCCESS",
                timestampMs = e.timestampEpochSeconds * 1000L,
                needsAction = false,
                sourcePriority = 2,
                railBadge = when (category) {
                    // Ledger categories map to the same network labels the other sources use, so
                    // one label style applies across all sources; FEE_OR_SETTLEMENT and OTHER show
                    // WALLET.
                    UnifiedTxnCategory.CARD_POS -> "CARD"
                    UnifiedTxnCategory.BANK_TRANSFER_IN -> "BANK"
                    UnifiedTxnCategory.BANK_PAYOUT -> "NIP"
                    UnifiedTxnCategory.INTERNAL_TRANSFER -> "INTERNAL"
                    else -> "WALLET"
                },
                narration = e.description,
                bankName = null,
                accountNumber = null,
                rrn = null,
                maskedPan = null,
                localTx = null,
            )
        )
    }

    // Sub-account movements rank lowest and do not go through putPreferred, so they never replace
    // or backfill anything. A movement whose reference is already held by another source is
    // dropped.
    walletHierarchy?.recentMovements.orEmpty().forEach { m ->
        val candidate = UnifiedTransactionItem(
            id = "move_${m.entryId.ifBlank { m.reference }}",
            reference = m.reference.ifBlank { m.entryId },
            title = when {
                // The CARD check comes before the direction check, so a card movement is titled
                // Card Credit whatever its direction.
                m.category.trim().uppercase(Locale.ROOT).contains("CARD") ->
                    "Card Credit · ${m.counterpartyLabel.ifBlank { m.subAccountId }}"
                m.direction.equals("CREDIT", true) ->
                    "Received from ${m.counterpartyLabel.ifBlank { m.subAccountId }}"
                else ->
                    "Transfer to ${m.counterpartyLabel.ifBlank { m.subAccountId }}"
            },
            subtitle = m.narration.ifBlank { m.category.replace('_', ' ') },
            counterparty = m.counterpartyLabel.ifBlank { m.subAccountId },
            amountMinor = m.amountMinor,
            feeMinor = 0L,
            balanceAfterMinor = m.balanceAfterMinor,
            isCredit = m.direction.equals("CREDIT", true),
            category = when {
                m.category.trim().uppercase(Locale.ROOT).contains("CARD") ->
                    UnifiedTxnCategory.CARD_POS
                // TRANSFER_OUT matches OUT and becomes BANK_PAYOUT before the TRANSFER_IN test. A
                // category with none of these keywords counts as an internal transfer.
                m.category.trim().uppercase(Locale.ROOT).contains("PAYOUT") ||
                    m.category.trim().uppercase(Locale.ROOT).contains("OUT") ->
                    UnifiedTxnCategory.BANK_PAYOUT
                m.category.trim().uppercase(Locale.ROOT).contains("TRANSFER_IN") ||
                    m.category.trim().uppercase(Locale.ROOT).contains("VIRTUAL") ->
                    UnifiedTxnCategory.BANK_TRANSFER_IN
                else ->
                    UnifiedTxnCategory.INTERNAL_TRANSFER
            },
            statusLabel = "Successful",
            statusTone = "SUCCESS",
            timestampMs = m.createdAtEpochSeconds * 1000L,
            needsAction = false,
            sourcePriority = 1,
            railBadge = when {
                // Any category that is not a card one shows ACCOUNT, whatever category it maps to.
                m.category.trim().uppercase(Locale.ROOT).contains("CARD") -> "CARD"
                else -> "ACCOUNT"
            },
            narration = m.narration,
            bankName = null,
            accountNumber = null,
            rrn = null,
            maskedPan = null,
            localTx = null,
        )
        // The key comes from the reference only, with no id fallback as putPreferred has.
        val refKey = normalizeRefKey(candidate.reference)
        val canonical = mergedByKey[refKey]
        // Two different movements sharing a reference are both kept: the second gets a composite
        // key of reference plus id. A repeat of the same id is skipped.
        if (canonical == null) {
            mergedByKey[refKey] = candidate
        } else if (canonical.sourcePriority == 1 && canonical.id != candidate.id) {
            // Another movement already holds this reference; keep both as separate entries.
            mergedByKey["${refKey}_${candidate.id}"] = candidate
        }
    }

    // Newest first, and items with equal timestamps are ordered by reference ascending, so ties
    // keep the same order between refreshes. Items with a time of 0 sort to the end.
    return mergedByKey.values.sortedWith(
        compareByDescending<UnifiedTransactionItem> { it.timestampMs }
            .thenBy { it.reference }
    )
}

/**
 * Applies four filters in turn: tab, status tone, date window and search text. The input order is
 * kept, so the newest-first sort from merging survives.
 */
fun filterUnifiedTransactions(
    items: List<UnifiedTransactionItem>,
    filter: UnifiedHistoryFilter,
    search: String,
    dateRange: HistoryDateRange = HistoryDateRange.ALL,
    statusFilter: HistoryStatusFilter = HistoryStatusFilter.ALL,
    customStartMs: Long? = null,
    customEndMs: Long? = null,
    nowMs: Long = System.currentTimeMillis(),
    zoneId: ZoneId = ZoneId.systemDefault(),
): List<UnifiedTransactionItem> {
    // The search is trimmed, so a whitespace-only query matches everything.
    val q = search.trim()
    val today = Instant.ofEpochMilli(nowMs).atZone(zoneId).toLocalDate()
    // Windows start at local midnight and include today. LAST_7_DAYS starts six days back, so
    // today plus six earlier days make seven.
    val windowStartMs = when (dateRange) {
        HistoryDateRange.ALL -> null
        HistoryDateRange.TODAY -> today.atStartOfDay(zoneId).toInstant().toEpochMilli()
        HistoryDateRange.LAST_7_DAYS -> today.minusDays(6)
            .atStartOfDay(zoneId).toInstant().toEpochMilli()
        HistoryDateRange.LAST_30_DAYS -> today.minusDays(29)
            .atStartOfDay(zoneId).toInstant().toEpochMilli()
        HistoryDateRange.LAST_90_DAYS -> today.minusDays(89)
            .atStartOfDay(zoneId).toInstant().toEpochMilli()
        // A null customStartMs leaves the start open.
        HistoryDateRange.CUSTOM -> customStartMs
    }
    // Only CUSTOM has an end bound. Preset ranges have no end, so items dated after now still
    // pass.
    val windowEndMs = if (dateRange == HistoryDateRange.CUSTOM) customEndMs else null
    return items.asSequence()
        .filter { item ->
            when (filter) {
                UnifiedHistoryFilter.ALL -> true
                // Failed credits are left out of INFLOW, but OUTFLOW still keeps failed debits.
                UnifiedHistoryFilter.INFLOW ->
                    item.isCredit && item.statusTone != "FAILED"
                UnifiedHistoryFilter.OUTFLOW -> !item.isCredit
                UnifiedHistoryFilter.CARD_POS -> item.category == UnifiedTxnCategory.CARD_POS
                UnifiedHistoryFilter.TRANSFERS -> item.category == UnifiedTxnCategory.BANK_PAYOUT
                    || item.category == UnifiedTxnCategory.BANK_TRANSFER_IN
                    || item.category == UnifiedTxnCategory.INTERNAL_TRANSFER
                // Failed items show here alongside pending ones even when their needsAction is
                // false.
                UnifiedHistoryFilter.NEEDS_ACTION -> item.needsAction || item.statusTone == "FAILED"
            }
        }
        .filter { item ->
            when (statusFilter) {
                HistoryStatusFilter.ALL -> true
                HistoryStatusFilter.SUCCESS -> item.statusTone == "SUCCESS"
                HistoryStatusFilter.PENDING -> item.statusTone == "PENDING"
                HistoryStatusFilter.FAILED -> item.statusTone == "FAILED"
            }
        }
        .filter { item ->
            val afterStart = windowStartMs == null || item.timestampMs >= windowStartMs
            // The start is inclusive and the end exclusive, so an item stamped exactly at
            // customEndMs is excluded.
            val beforeEnd = windowEndMs == null || item.timestampMs < windowEndMs
            afterStart && beforeEnd
        }
        .filter { item ->
            q.isEmpty() || listOf(
                item.title,
                item.subtitle,
                item.counterparty,
                item.reference,
                item.narration,
                item.bankName.orEmpty(),
                item.accountNumber.orEmpty(),
                item.rrn.orEmpty(),
                item.maskedPan.orEmpty(),
            ).any { value -> value.contains(q, ignoreCase = true) }
        }
        .toList()
}
