/*
 * One headless card read, as SoftPosEngine.readCard takes it: the caller's reference, the amount
 * and currency, the transaction and account type with the ISO processing code the envelope
 * carries, whether a PIN is asked for, optional RRN and STAN (generated when absent) and extra
 * envelope fields for the partner.
 */
package ng.com.gwabs.softpos.sdk

data class CardReadRequest(
    /** Caller's reference; every result carries it back. */
    val reference: String,
    /** Amount in minor units (kobo). */
    val amountMinor: Long,
    /** ISO-4217 numeric currency. */
    val currencyCode: String = "566",
    val transactionType: TxnType = TxnType.PURCHASE,
    val accountType: AccountType = AccountType.DEFAULT,
    /** ISO 8583 processing code: transaction type digits followed by the account type. */
    val processingCode: String = (if (transactionType == TxnType.BALANCE_INQUIRY) "31" else "00") +
        accountType.isoCode + "00",
    /** Require a PIN for this read. */
    val requirePin: Boolean = false,
    val rrn: String? = null,
    val stan: String? = null,
    /** Added to the sealed envelope; entry_mode and proc_code replace the defaults. */
    val extraEnvelopeFields: Map<String, String> = emptyMap(),
)
