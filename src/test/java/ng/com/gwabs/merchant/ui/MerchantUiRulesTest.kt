/*
 * The rules the merchant screens and the view model rest on, with no device: naira/kobo text, the
 * thousands grouping of amount fields, QR symbols read back by a decoder, the unified history merge
 * and filters, form validation, access by role and whether a stored vault profile may serve an
 * operator.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.ui.text.AnnotatedString
import com.google.zxing.DecodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.decoder.Decoder
import java.time.Instant
import java.time.ZoneOffset
import ng.com.gwabs.merchant.data.CashierRole
import ng.com.gwabs.merchant.data.StoredTransaction
import ng.com.gwabs.merchant.data.StoredTxnStatus
import ng.com.gwabs.merchant.tms.MerchantCloudTransactionItem
import ng.com.gwabs.merchant.tms.MerchantLedgerEntryItem
import ng.com.gwabs.merchant.tms.MerchantPayoutItem
import ng.com.gwabs.merchant.tms.MerchantWalletSnapshot
import ng.com.gwabs.merchant.tms.RemoteMerchantProfile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Plain JUnit with no Robolectric runner, so these rules are checked on the bare JVM.
 */
class MerchantUiRulesTest {

    @Test
    fun nairaAmountsAreShownWithGroupingAndTwoDecimals() {
        // 123_456 kobo is 1,234 naira and 56 kobo: dividing by 100 gives the grouped whole part,
        // and the remainder gives the two decimals.
        assertEquals("NGN 1,234.56", formatKobo(123_456))
        // A sub-naira amount keeps a leading zero and pads to two decimals.
        assertEquals("NGN 0.05", formatKobo(5))
        assertEquals("\u20a61,234.56", formatNairaUi(123_456))
        assertEquals("-\u20a65.00", formatNairaUi(-500))
        assertEquals("\u20a61,000,000.00", formatNairaUi(100_000_000))
        // The sign follows isCredit and not the sign of the amount: -500 with isCredit true shows
        // a plus and the magnitude 5.00.
        assertEquals("+\u20a65.00", formatNairaSigned(-500, isCredit = true))
        // The editable form drops grouping and trailing zero decimals: 150_050 gives 1500.5, and
        // 150_000 gives 1500.
        assertEquals("1500.5", formatMinorToEditableNaira(150_050))
        assertEquals("1500", formatMinorToEditableNaira(150_000))
    }

    @Test
    fun amountFieldGroupsThousandsAndKeepsTheCursorOnTheSameDigit() {
        // Only the displayed text gains commas; the field's own value stays ungrouped.
        val t = NairaThousandsVisualTransformation().filter(AnnotatedString("1234567.5"))
        assertEquals("1,234,567.5", t.text.text)
        val map = t.offsetMapping
        // Worked mapping: commas are inserted before original offsets 1 and 4, so offset 0 stays
        // 0, offsets 1 to 3 move by one (1 to 2), and offsets 4 to 9 move by two (4 to 6, 9 to
        // 11).
        assertEquals(listOf(0, 2, 3, 4, 6, 7, 8, 9, 10, 11), (0..9).map { map.originalToTransformed(it) })
        assertEquals(1, map.transformedToOriginal(1)) // the comma maps to the digit after it
        assertEquals(1, map.transformedToOriginal(2))
        // The transformed end, 11, maps back to the original end, 9.
        assertEquals(9, map.transformedToOriginal(11))
        assertEquals(11, map.originalToTransformed(99)) // clamped to the end
        // Empty input gives empty output, with no stray comma.
        assertEquals("", NairaThousandsVisualTransformation().filter(AnnotatedString("")).text.text)
    }

    @Test
    fun qrSymbolsDecodeBackToTheirText() {
        // Encodes with QrCodeMatrix, copies its modules into a zxing BitMatrix and decodes them
        // independently, returning the version used with the decoded text.
        fun readBack(text: String): Pair<Int, String> {
            val qr = QrCodeMatrix.encode(text)
            // Side length is 4 × version + 17, so version 1 is 21 modules and version 13 is 69.
            assertEquals(qr.version * 4 + 17, qr.size)
            val bits = BitMatrix(qr.size)
            // A new BitMatrix is all light, so only the dark modules need setting.
            for (y in 0 until qr.size) for (x in 0 until qr.size) if (qr.isDark(x, y)) bits.set(x, y)
            // The UTF-8 hint makes the multi-byte sample decode back to the same characters.
            val result = Decoder().decode(bits, mapOf(DecodeHintType.CHARACTER_SET to "UTF-8"))
            // Every symbol is expected at error-correction level L.
            assertEquals("L", result.ecLevel)
            return qr.version to result.text
        }
        // Version 1 holds 17 bytes; the UTF-8 text needs multi-byte characters; the long link spans
        // several interleaved blocks and carries version information (version 7 and up).
        val link = "https://pay.gwabs.ng/l/ADA-STORES?amount=250000&ref=REF1001&note=" + "x".repeat(360)
        // Each pair gives the text and the version the encoder is expected to pick; both must come
        // back unchanged.
        for ((text, version) in listOf("GWABS:REF-1001234" to 1, "Ada Stores \u20a65,000 \u2014 \u1eb9 ok" to 2, link to 13)) {
            assertEquals(version to text, readBack(text))
        }
        // A 521-character input is refused with IllegalArgumentException rather than being
        // encoded.
        assertThrows(IllegalArgumentException::class.java) { QrCodeMatrix.encode("a".repeat(521)) }
        // An empty input is refused the same way.
        assertThrows(IllegalArgumentException::class.java) { QrCodeMatrix.encode("") }
    }

    /**
     * A fixed "now" keeps the date-window filters reproducible.
     */
    private val now = Instant.parse("2026-12-18T12:00:00Z").toEpochMilli()
    private val zone = ZoneOffset.UTC
    /**
     * One hour in milliseconds; the local rows use milliseconds, while the wallet and cloud rows
     * divide by 1000 for epoch seconds.
     */
    private val hour = 3_600_000L

    /**
     * Builds an approved-looking 250_000 kobo sale; only the reference, status and both timestamps
     * vary between calls.
     */
    private fun local(ref: String, status: StoredTxnStatus, at: Long) = StoredTransaction(
        ref, "REQ-$ref", 250_000, "566", "PURCHASE", status, "539983******1234", "A1B2C3", null, "00", null,
        "C1", "Ada", "TID1", "MID1", at, at,
    )

    private fun merged(): List<UnifiedTransactionItem> {
        val wallet = MerchantWalletSnapshot(
            "PTN1", "TIER_1", "UNVERIFIED", 20_000_000, 100_000_000, 248_750, 248_750, 0, 0, 250_000, 0, 0,
            "058", "Guaranty Trust Bank", "0123456789", "Ada Obi", "INSTANT", 0, 5_000, 50, true,
            ledger = listOf(MerchantLedgerEntryItem("L1", "CARD_CREDIT", 248_750, 1_250, 248_750, "REF-1", "", (now - hour) / 1000)),
            payouts = listOf(
                MerchantPayoutItem("PO1", null, 100_000, 5_000, 95_000, "058", "Guaranty Trust Bank", "0123456789", "Ada Obi",
                    "PAYOUT-1", "SIM-1", "PROCESSING", (now - hour / 2) / 1000, true),
            ),
        )
        // tx1's reference is padded and lower-case, yet the expected result has a single REF-1
        // row, so the merge must treat it as the same reference as the local sale.
        val cloud = listOf(
            MerchantCloudTransactionItem("tx1", " ref-1 ", rrn = "123456789012", amountMinor = 250_000, status = "APPROVED", timestampEpochSeconds = (now - hour) / 1000),
            MerchantCloudTransactionItem("tx2", "REF-C", amountMinor = 70_000, status = "DECLINED", timestampEpochSeconds = (now - 72 * hour) / 1000),
        )
        // Two local sales, one wallet (one ledger entry, one payout) and two cloud rows go in;
        // REF-1 appears in all three sources.
        return mergeUnifiedTransactions(
            listOf(local("REF-1", StoredTxnStatus.APPROVED, now - hour), local("REF-2", StoredTxnStatus.OUTCOME_UNKNOWN, now - 2 * hour)),
            wallet, null, cloud,
        )
    }

    @Test
    fun historyMergeKeepsOneRowPerReferenceNewestFirstWithTheTerminalRecordWinning() {
        // Newest first: PAYOUT-1 is half an hour old, REF-1 one hour, REF-2 two hours and REF-C 72
        // hours.
        val items = merged()
        assertEquals(listOf("PAYOUT-1", "REF-1", "REF-2", "REF-C"), items.map { it.reference })
        val sale = items[1]
        assertTrue(sale.localTx != null)
        assertEquals("Successful", sale.statusLabel)
        assertEquals("123456789012", sale.rrn) // from the cloud copy
        assertEquals(248_750L, sale.balanceAfterMinor) // from the wallet ledger
        // The payout still PROCESSING is a debit that needs action.
        val payout = items[0]
        assertEquals(UnifiedTxnCategory.BANK_PAYOUT, payout.category)
        assertFalse(payout.isCredit)
        assertTrue(payout.needsAction)
        // The declined cloud row, REF-C, is expected to carry the FAILED tone.
        assertEquals("FAILED", items[3].statusTone)
    }

    @Test
    fun historyFiltersByTabStatusDateWindowAndSearch() {
        val items = merged()
        // Every argument defaults to "no filter", so each call below changes one condition only.
        fun refs(
            filter: UnifiedHistoryFilter = UnifiedHistoryFilter.ALL, search: String = "", range: HistoryDateRange = HistoryDateRange.ALL,
            status: HistoryStatusFilter = HistoryStatusFilter.ALL, from: Long? = null, to: Long? = null,
        ) = filterUnifiedTransactions(items, filter, search, range, status, from, to, now, zone).map { it.reference }

        // Inflow keeps the two local sales; the declined cloud row is left out while REF-2, whose
        // outcome is unknown, stays.
        assertEquals(listOf("REF-1", "REF-2"), refs(UnifiedHistoryFilter.INFLOW))
        assertEquals(listOf("PAYOUT-1"), refs(UnifiedHistoryFilter.OUTFLOW))
        assertEquals(listOf("PAYOUT-1"), refs(UnifiedHistoryFilter.TRANSFERS))
        assertEquals(listOf("REF-1", "REF-2", "REF-C"), refs(UnifiedHistoryFilter.CARD_POS))
        // Needs-action picks the processing payout, the unknown-outcome sale and the declined row.
        assertEquals(listOf("PAYOUT-1", "REF-2", "REF-C"), refs(UnifiedHistoryFilter.NEEDS_ACTION))
        assertEquals(listOf("REF-C"), refs(status = HistoryStatusFilter.FAILED))
        // Today drops only the 72-hour-old row.
        assertEquals(listOf("PAYOUT-1", "REF-1", "REF-2"), refs(range = HistoryDateRange.TODAY))
        // REF-2, stamped at the from bound, is returned, but REF-1, stamped exactly at the to
        // bound, is not.
        assertEquals(listOf("REF-2"), refs(range = HistoryDateRange.CUSTOM, from = now - 2 * hour, to = now - hour))
        // The search term is trimmed and matches the payout's account number.
        assertEquals(listOf("PAYOUT-1"), refs(search = " 0123456789 "))
        // The RRN search finds REF-1 through the RRN taken from its cloud copy.
        assertEquals(listOf("REF-1"), refs(search = "123456789012"))
    }

    @Test
    fun formInputIsValidatedWithTheFirstFailingRule() {
        // Each validator returns null when the input passes, or the message of the first rule that
        // fails.
        val v = GwabsInputValidator
        assertNull(v.validateEmail(" name@business.ng "))
        assertEquals("Email address is required.", v.validateEmail(" "))
        assertEquals("Enter a valid email address (e.g. name@business.ng).", v.validateEmail("name@"))
        // Dashes and spaces in a phone number are ignored.
        assertNull(v.validateNigerianPhone("0803-123 4567"))
        assertNull(v.validateNigerianPhone("+2348031234567"))
        // A number starting 060 is refused.
        assertEquals("Enter a valid Nigerian number (e.g. 08031234567 or +2348031234567).", v.validateNigerianPhone("06031234567"))
        assertNull(v.validateNuban("0123456789"))
        // Unlike the phone number, a NUBAN with a space inside is refused.
        assertEquals("Enter a valid 10-digit NUBAN account number.", v.validateNuban("01234 56789"))
        assertEquals("BVN must be exactly 11 digits.", v.validateBvnOrNin("1234567890", "BVN"))

        // Amounts come back as a pair of kobo and error: the currency sign and comma are accepted,
        // and 1,250.5 gives 125_050 kobo.
        assertEquals(125_050L to null, v.validateNairaAmount("\u20a61,250.5"))
        // 99.99 is 9_999 kobo, below the 10_000 kobo minimum.
        assertEquals(null to "Minimum amount is NGN 100.00.", v.validateNairaAmount("99.99"))
        assertEquals(null to "Enter numbers only.", v.validateNairaAmount("-5"))
        assertEquals(null to "Maximum of 2 decimal places (kobo) allowed.", v.validateNairaAmount("1.234"))
        // 2,000 is 200_000 kobo, above the 150_000 maxMinor.
        assertEquals(null to "Exceeds single transaction limit (NGN 1,500.00).", v.validateNairaAmount("2,000", maxMinor = 150_000))
        // The debit is amount plus fee: 500_000 + 5_000 = 505_000 kobo, more than the 503_000
        // available.
        assertEquals(
            null to "Insufficient balance (Total debit NGN 5,050.00 exceeds NGN 5,030.00).",
            v.validateNairaAmount("5,000", availableMinor = 503_000, feeMinor = 5_000),
        )

        assertNull(v.validateTransactionPin("1357"))
        // requiredLength 0 lifts the length rule, so five digits pass.
        assertNull(v.validateTransactionPin("13579", requiredLength = 0))
        assertEquals("PIN must be exactly 4 digits.", v.validateTransactionPin("135"))
        // The strength rule fails before the confirmation mismatch is looked at.
        assertEquals("Choose a stronger PIN (avoid repeated or sequential digits).", v.validateTransactionPin("1234", confirmPin = "9999"))
        assertEquals("PINs do not match.", v.validateTransactionPin("1357", confirmPin = "1358"))
        // The previous PIN is trimmed before it is compared.
        assertEquals("New PIN must be different from current PIN.", v.validateTransactionPin("1357", previousPin = " 1357"))
        assertNull(v.validateStoreSlug("My-Shop"))
        // A leading hyphen and a two-character slug are both refused; mixed case is accepted.
        assertTrue(v.validateStoreSlug("-ab") != null && v.validateStoreSlug("ab") != null)
        assertEquals(null to "Qty cannot be negative.", v.validateNonNegativeInt("-1", "Qty"))
    }

    @Test
    fun accessFollowsTheRoleWithOwnerOnlyMoneyAndDeviceRights() {
        val p = AccessPolicy
        // The owner keeps MANAGE_DEVICES even with an empty remote set used directly.
        assertTrue(p.hasPermission("MANAGE_DEVICES", CashierRole.OWNER, emptySet(), useRemotePermissionsDirectly = true))
        // An admin is refused MANAGE_DEVICES even when the remote set lists it, so the role caps
        // what remote grants can add.
        assertFalse(p.hasPermission("MANAGE_DEVICES", CashierRole.ADMIN, setOf("MANAGE_DEVICES")))
        assertTrue(p.hasPermission(p.PERM_MANAGE_TEAM, CashierRole.ADMIN, null))
        // Likewise, a supervisor cannot gain team management from a remote grant.
        assertFalse(p.hasPermission(p.PERM_MANAGE_TEAM, CashierRole.SUPERVISOR, setOf(p.PERM_MANAGE_TEAM)))
        // A null remote set gives a cashier no wallet view; an explicit grant on the next line
        // does.
        assertFalse(p.hasPermission(p.PERM_VIEW_WALLET, CashierRole.CASHIER, null))
        assertTrue(p.hasPermission(p.PERM_VIEW_WALLET, CashierRole.CASHIER, setOf(p.PERM_VIEW_WALLET)))
        // With useRemotePermissionsDirectly the role default is replaced: an empty remote set
        // takes card acceptance away from a cashier.
        assertTrue(p.hasPermission(p.PERM_ACCEPT_CARD, CashierRole.CASHIER, emptySet()))
        assertFalse(p.hasPermission(p.PERM_ACCEPT_CARD, CashierRole.CASHIER, emptySet(), useRemotePermissionsDirectly = true))

        val cashier = p.allowedDestinations(CashierRole.CASHIER, null)
        assertTrue(cashier.containsAll(listOf(MerchantDestination.PAYMENTS, MerchantDestination.HISTORY, MerchantDestination.EOD_REPORT)))
        assertTrue(cashier.none { it in setOf(MerchantDestination.ACCOUNTS, MerchantDestination.TEAM, MerchantDestination.TERMINAL_DIAGNOSTICS) })
        val admin = p.allowedDestinations(CashierRole.ADMIN, null)
        assertTrue(MerchantDestination.TEAM in admin && MerchantDestination.TERMINAL_DIAGNOSTICS in admin)
        // Money moves and the PIN screen stay with the owner; admins get neither.
        assertFalse(MerchantDestination.SECURITY_PIN in admin || MerchantDestination.BANK_TRANSFER_FLOW in admin)
        val owner = p.allowedDestinations(CashierRole.OWNER, null)
        assertTrue(MerchantDestination.SECURITY_PIN in owner && MerchantDestination.BANK_TRANSFER_FLOW in owner)
        // A known remote role wins over the local one.
        assertEquals(admin, SaleViewModel.visibleDrawerDestinations(CashierRole.CASHIER, " admin "))

        // Service names are trimmed and case-folded, and blank entries are skipped.
        val store = p.filterDestinationsByEnabledServices(owner, listOf(" social_storefront ", ""))
        assertTrue(store.containsAll(listOf(MerchantDestination.HOME, MerchantDestination.SERVICE_STORE, MerchantDestination.SERVICE_PAYMENT_LINKS)))
        assertFalse(MerchantDestination.SERVICE_INVOICES in store || MerchantDestination.BANK_TRANSFER_FLOW in store)
        // A list holding only blank names leaves the destinations unchanged.
        assertEquals(owner, p.filterDestinationsByEnabledServices(owner, listOf(" ")))

        assertTrue(p.canManageMoney(CashierRole.OWNER))
        // A null role cannot manage devices.
        assertFalse(p.canManageMoney(CashierRole.ADMIN) || p.canManageDevices(null))
        assertTrue(p.canInitiateReversal(CashierRole.SUPERVISOR))
        assertFalse(p.canInitiateReversal(CashierRole.CASHIER))
        assertFalse(p.mayOpen(MerchantTab.ADMIN, CashierRole.CASHIER))
        // A supervisor asking for the ADMIN tab is sent back to SALE.
        assertEquals(MerchantTab.SALE, p.tabToRestore(MerchantTab.ADMIN, CashierRole.SUPERVISOR))
    }

    @Test
    fun aStoredVaultProfileServesOnlyAMatchingOperator() {
        // Only the id and role vary; every other profile field is fixed.
        fun profile(id: String, role: CashierRole) =
            RemoteMerchantProfile(id, "a@ada.ng", "Ada", "Ada Stores", "0803", role, "ACTIVE", null)
        val cashier = profile("C1", CashierRole.CASHIER)
        val admin = profile("A1", CashierRole.ADMIN)
        // With nothing stored to compare, any profile is accepted.
        assertTrue(isVaultSessionCompatible(null, null, cashier))
        assertTrue(isVaultSessionCompatible("C1", CashierRole.CASHIER, cashier))
        // A cashier profile needs a matching stored id; a role alone is not enough.
        assertFalse(isVaultSessionCompatible(null, CashierRole.CASHIER, cashier))
        assertFalse(isVaultSessionCompatible("C2", CashierRole.CASHIER, cashier))
        // The same id with a different profile role is refused.
        assertFalse(isVaultSessionCompatible("C1", CashierRole.CASHIER, profile("C1", CashierRole.ADMIN)))
        // For an admin profile a stored role with no id is enough, but a different stored id is
        // not.
        assertTrue(isVaultSessionCompatible(null, CashierRole.ADMIN, admin))
        assertFalse(isVaultSessionCompatible("A2", CashierRole.ADMIN, admin))
        // A supervisor role with no id does not match the admin profile, while the matching id A1
        // does even with that role.
        assertFalse(isVaultSessionCompatible(null, CashierRole.SUPERVISOR, admin))
        assertTrue(isVaultSessionCompatible("A1", CashierRole.SUPERVISOR, admin))
    }
}
