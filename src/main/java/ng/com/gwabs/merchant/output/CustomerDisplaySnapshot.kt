/*
 * Turns the cashier-side sale state into an immutable, text-only description of what the customer
 * screen should show. It sets a mode label, headline, amount, subline and an accent for the
 * current payment step. fromUi is the only constructor path that applies the text limits. It
 * sanitises the merchant name once and then builds one snapshot per SaleState branch. The amount
 * arrives pre-formatted and passes through unchanged. The transfer fields are filled only in the
 * bank-transfer state and stay null otherwise.
 */
package ng.com.gwabs.merchant.output

import ng.com.gwabs.merchant.data.MerchantDataGuard
import ng.com.gwabs.merchant.ui.OutcomeKind
import ng.com.gwabs.merchant.ui.SaleState

data class CustomerDisplaySnapshot(
    val merchantName: String,
    val modeLabel: String,
    val headline: String,
    val amountFormatted: String,
    val subline: String,
    val transferAccountNumber: String? = null,
    val transferBankName: String? = null,
    val accentKind: CustomerDisplayAccent = CustomerDisplayAccent.IDLE,
) {
    companion object {
        /**
         * activeRailLabel is used only while the cashier enters the amount. Every later state uses
         * a fixed mode label.
         */
        internal fun fromUi(
            merchantName: String,
            state: SaleState,
            amountFormatted: String,
            activeRailLabel: String = "Contactless NFC",
        ): CustomerDisplaySnapshot {
            // The name is capped at 40 characters. A name that sanitises to blank becomes the
            // default brand text.
            val safeMerchant = MerchantDataGuard.sanitizeDisplayText(merchantName, 40)
                .ifBlank { "GWABS Merchant" }
            // The when has no else branch, so every SaleState subtype must be handled here, and a
            // new subtype needs its own branch. In EnterAmount, amountMinor decides the screen: 0
            // gives the welcome text with an IDLE accent, while 1500 gives "Confirm Amount" with a
            // PROMPT accent. An InProgress message is capped at 64 characters, with a PIN hint
            // when it is blank.
            return when (state) {
                is SaleState.EnterAmount -> CustomerDisplaySnapshot(
                    merchantName = safeMerchant,
                    modeLabel = activeRailLabel,
                    headline = if (state.amountMinor > 0L) "Confirm Amount" else "Welcome · Ready for Payment",
                    amountFormatted = amountFormatted,
                    subline = if (state.amountMinor > 0L) {
                        "Wait for cashier prompt to tap card or transfer"
                    } else {
                        "Verve · Afrigo · Mastercard · Visa · Transfer"
                    },
                    accentKind = if (state.amountMinor > 0L) CustomerDisplayAccent.PROMPT else CustomerDisplayAccent.IDLE,
                )

                is SaleState.InProgress -> CustomerDisplaySnapshot(
                    merchantName = safeMerchant,
                    modeLabel = "Contactless Tap",
                    headline = "Tap or Hold Card Behind Screen",
                    amountFormatted = amountFormatted,
                    subline = MerchantDataGuard.sanitizeDisplayText(state.message, 64)
                        .ifBlank { "Follow on-screen PIN prompt securely" },
                    accentKind = CustomerDisplayAccent.PROCESSING,
                )

                is SaleState.TransferCollection -> {
                    // The instructions may be null while the transfer account is still pending.
                    // Then the subline shows the NIP text and both transfer fields stay null.
                    val instr = state.instructions
                    // A blank account number or bank name becomes null, so the display can treat
                    // it as absent rather than empty.
                    CustomerDisplaySnapshot(
                        merchantName = safeMerchant,
                        modeLabel = "Pay by Bank Transfer",
                        headline = if (state.checking) "Confirming Bank Transfer…" else "Transfer Exact Amount Below",
                        amountFormatted = amountFormatted,
                        subline = instr?.accountName ?: "Instant NIP confirmation",
                        transferAccountNumber = instr?.accountNumber?.takeIf { it.isNotBlank() },
                        transferBankName = instr?.bankName?.takeIf { it.isNotBlank() },
                        accentKind = CustomerDisplayAccent.PROMPT,
                    )
                }

                is SaleState.AwaitingQrScan -> CustomerDisplaySnapshot(
                    merchantName = safeMerchant,
                    modeLabel = "Dynamic QR",
                    headline = "Scan Payment Code",
                    amountFormatted = amountFormatted,
                    subline = "Point your banking app scanner at cashier screen",
                    accentKind = CustomerDisplayAccent.PROMPT,
                )

                is SaleState.AwaitingRtpApproval -> CustomerDisplaySnapshot(
                    merchantName = safeMerchant,
                    modeLabel = "Request to Pay",
                    headline = "Approve Request on Bank App",
                    amountFormatted = amountFormatted,
                    subline = state.maskedPhone.ifBlank { "Awaiting payer approval" },
                    accentKind = CustomerDisplayAccent.PROCESSING,
                )

                is SaleState.Done -> {
                    // Any outcome other than SUCCESS is shown as declined, and the failure title
                    // is capped at 42 characters.
                    val ok = state.kind == OutcomeKind.SUCCESS
                    // The subline prefers a non-blank RRN, for example "RRN 123456789012". Failing
                    // that it uses a non-blank response label, and otherwise it shows "Thank you".
                    CustomerDisplaySnapshot(
                        merchantName = safeMerchant,
                        modeLabel = if (ok) "Payment Approved" else "Payment Not Completed",
                        headline = if (ok) "Thank You! Payment Received" else MerchantDataGuard.sanitizeDisplayText(state.title, 42),
                        amountFormatted = amountFormatted,
                        subline = state.txn?.rrn?.takeIf { it.isNotBlank() }?.let { "RRN $it" }
                            ?: state.responseLabel?.takeIf { it.isNotBlank() }
                            ?: "Thank you",
                        accentKind = if (ok) CustomerDisplayAccent.APPROVED else CustomerDisplayAccent.DECLINED,
                    )
                }
            }
        }
    }
}
