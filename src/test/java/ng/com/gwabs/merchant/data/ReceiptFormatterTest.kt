/*
 * The receipt text ReceiptFormatter prints for a card sale as the ledger stored it (recorded
 * through MerchantDomainService), under the tenant's branding: header, local time, masked PAN,
 * naira amount with grouping, EMV lines, response text, operator and footer. Then the guards:
 * a clear PAN or one hidden in branding text never prints, malformed STAN/AID lines are dropped,
 * blank branding falls back, and copy/reprint banners follow the flags; a transfer receipt shows
 * the account and its transfer and settlement references.
 */
package ng.com.gwabs.merchant.data

import java.time.Instant
import java.time.ZoneId
import ng.com.gwabs.softpos.sdk.CardTransactionDetails
import ng.com.gwabs.softpos.sdk.TxnResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Builds stored transactions two ways, through recordTransactionResult on an in-memory store and
 * directly as StoredTransaction values, then checks the text from ReceiptFormatter.format. The
 * first test pins the whole layout, so any change to labels, padding or order breaks it. The
 * others look up single lines, so they check content only. Every case formats in Africa/Lagos, so
 * times print with the WAT label.
 */
class ReceiptFormatterTest {

    private val lagos = ZoneId.of("Africa/Lagos")
    private val cashier = CashierAccount("c-1", "Ada Okafor", CashierRole.CASHIER, "", "")
    private val branding = TenantBranding(
        merchantDisplayName = "Mama Put Kitchen",
        tenantBankName = "Lagos Trust Bank",
        receiptFooter = "Thank you, come again",
        merchantAddress = "12 Allen Avenue, Ikeja",
    )

    @Test
    fun approvedCardSaleReceiptCarriesBrandingMaskedPanAndNairaAmount() {
        // The fixed clock sets the transaction time: 08:15:30 UTC prints as 09:15:30 WAT, one hour
        // ahead.
        val domain = MerchantDomainService(InMemoryMerchantStore(), clockMs = { Instant.parse("2025-03-10T08:15:30Z").toEpochMilli() })
        // The result is nullable, hence the !!. Resp Code 00 and Resp Msg Approved come from the
        // Approved result, since no argument passes them.
        val sale = domain.recordTransactionResult(
            "SALE-0001", 12_345_678, "566", "PURCHASE", cashier, "2KL0ABCD", "2KL0MID00001",
            TxnResult.Approved(
                "SALE-0001", "539983******4321", "A1B2C3", "501234567890", requestId = "req-1", stan = "000124",
                details = CardTransactionDetails(scheme = "MASTERCARD", aid = "A0000000041010", cvmUsed = "ONLINE_PIN"),
            ),
        )!!

        // With default flags the banner reads CUSTOMER COPY. 12_345_678 minor units print as NGN
        // 123,456.78, divided by 100 with comma grouping.
        val expected = """
            ================================
            Mama Put Kitchen
            Lagos Trust Bank
            12 Allen Avenue, Ikeja
            CUSTOMER COPY
            ================================
            Date/Time : 2025-03-10 09:15:30 WAT
            Terminal  : 2KL0ABCD
            Merchant  : 2KL0MID00001
            Type      : PURCHASE
            Status    : APPROVED
            Amount    : NGN 123,456.78
            Card      : 539983******4321
            Reference : SALE-0001
            STAN      : 000124
            AID       : A0000000041010
            Scheme    : MASTERCARD
            CVM       : ONLINE_PIN
            RRN       : 501234567890
            Auth Code : A1B2C3
            Resp Code : 00
            Resp Msg  : Approved
            Operator  : Ada Okafor
            --------------------------------
            Thank you, come again
            ================================
        """.trimIndent()
        assertEquals(expected, ReceiptFormatter.format(sale, branding, lagos))
    }

    @Test
    fun clearPansAndMalformedFieldsNeverReachThePaper() {
        // Each field is malformed in its own way: a clear 16-digit PAN, a five-digit STAN, a
        // 13-character AID, no RRN and a newline inside the operator name.
        val tx = StoredTransaction(
            reference = "SALE-0002", requestId = "", amountMinor = 5, currency = "NGN", txnType = "PURCHASE",
            status = StoredTxnStatus.PENDING_REVERSAL, maskedPan = "5399831234564321", authCode = null,
            rrn = null, responseCode = "51", errorCode = null, cashierId = "c-1", cashierName = "Ada\nOkafor",
            terminalId = null, merchantId = null, createdAtMs = 0, updatedAtMs = 0,
            stan = "12345", aid = "A000000004101",
        )
        // The display name hides the same PAN with spaces. The blank footer must fall back to a
        // default, and the empty address must leave no line.
        val leaky = branding.copy(merchantDisplayName = "Card 5399 8312 3456 4321", receiptFooter = " ", merchantAddress = "")

        val text = ReceiptFormatter.format(tx, leaky, lagos, merchantCopy = true, reprint = true)
        val lines = text.lines()
        assertFalse(text, text.contains("5399831234564321") || text.contains("5399 8312"))
        assertEquals(listOf("Card ****", "Lagos Trust Bank", "MERCHANT COPY", "*** REPRINT ***"), lines.subList(1, 5))
        assertTrue(text, "Card      : ****" in lines)
        // 5 minor units print as NGN 0.05, padded to two decimals.
        assertTrue(text, "Amount    : NGN 0.05" in lines)
        assertTrue(text, "Status    : OUTCOME PENDING (AUTO-REVERSAL QUEUED)" in lines)
        // A null terminal prints N/A, while a null merchant drops its line entirely.
        assertTrue(text, "Terminal  : N/A" in lines && lines.none { it.startsWith("Merchant  :") })
        assertTrue(text, lines.none { it.startsWith("STAN") || it.startsWith("AID") || it.startsWith("RRN") })
        // The newline in the operator name becomes a space, keeping the name on one line.
        assertTrue(text, "Resp Code : 51" in lines && "Operator  : Ada Okafor" in lines)
        // The blank footer falls back to the default text, just above the closing rule.
        assertEquals("Thank you for your patronage", lines[lines.size - 2])
    }

    @Test
    fun transferReceiptShowsTheAccountAndBothReferences() {
        // Only this receipt sets transferReference and settledReference, and it formats with
        // default TenantBranding.
        val tx = StoredTransaction(
            reference = "TRF-0001", requestId = "", amountMinor = 500_000, currency = "566", txnType = "TRANSFER_PURCHASE",
            status = StoredTxnStatus.APPROVED, maskedPan = "012******6789", authCode = null, rrn = null,
            responseCode = "00", errorCode = null, cashierId = "c-1", cashierName = "Ada", terminalId = "T1",
            merchantId = null, createdAtMs = 0, updatedAtMs = 0, transferReference = "VA-REF-77", settledReference = "STL-REF-88",
        )

        val lines = ReceiptFormatter.format(tx, TenantBranding(), lagos).lines()

        // For a transfer, the masked value prints under Account instead of Card.
        assertTrue(lines.toString(), "Type      : TRANSFER_PURCHASE" in lines && "Account   : 012******6789" in lines)
        assertTrue(lines.toString(), "Transfer  : VA-REF-77" in lines && "Settlement: STL-REF-88" in lines)
    }
}
