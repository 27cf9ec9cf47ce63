/*
 * Renders the receipt sheet body for one transaction as a Compose layout, held in a class whose
 * constructor fixes every input. Content() draws a header filled with OneClickNavy, then a 4dp
 * strip, then a padded list of label-value rows built from the UnifiedTransactionItem. The header
 * holds the logo badge and title, a status pill in the given colours, and the signed amount.
 * Optional fields add a row only when they have a value. The closing reference row has a button
 * that writes the reference to the passed-in ClipboardManager, and the class keeps no mutable
 * state of its own.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Branded receipt sheet body: GWABS SoftPOS header, amount and transaction details. */
internal class GwabsBrandedReceiptSheetContent(
    private val statusBg: Color,
    private val item: UnifiedTransactionItem,
    private val statusColor: Color,
    private val formattedDate: String,
    private val clipboard: ClipboardManager,
) {
    /**
     * The output depends only on the constructor values, so the caller must build a new instance
     * to show a different item, date or status colour.
     */
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(OneClickNavy)
                    .padding(horizontal = 18.dp, vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GwabsBrandLogoBadge(size = 28.dp, cornerRadius = 8.dp)
                    Text(
                        "GWABS SoftPOS",
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    )
                }
                // A 999dp corner radius is far larger than the pill's height, and Compose clamps
                // each corner to half the shape's smaller side, so the pill gets fully round ends
                // at any height.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = statusBg,
                ) {
                    ReceiptStatusContent(item, statusColor)
                }
                Text(
                    formatNairaSigned(item.amountMinor, item.isCredit),
                    color = Color.White,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.ExtraBold,
                )
            }
            // This box has no content and draws only its background, giving a full-width 4dp band
            // between the header and the details.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(OneClickTealStrip),
            )
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The rows appear in the order of these calls; only Details, Counterparty and Date
                // & Time are always shown.
                GwabsKeyValueRow("Details", item.title)
                GwabsKeyValueRow("Counterparty", item.counterparty)
                // A null bank name or account number drops the row entirely rather than showing an
                // empty value.
                item.bankName?.let { GwabsKeyValueRow("Bank", it) }
                item.accountNumber?.let { GwabsKeyValueRow("Account Number", it, monospace = true) }
                // The fee row needs a strictly positive amount, so a feeMinor of 0 hides it, while
                // a balanceAfterMinor of 0 still shows because only null hides that row.
                if (item.feeMinor > 0) GwabsKeyValueRow("Fee", formatNairaUi(item.feeMinor))
                item.balanceAfterMinor?.let { GwabsKeyValueRow("Balance After", formatNairaUi(it)) }
                GwabsKeyValueRow("Date & Time", formattedDate)
                // takeIf turns a blank RRN into null, so an RRN that is empty or only spaces is
                // hidden just like a missing one.
                item.rrn?.takeIf { it.isNotBlank() }?.let { GwabsKeyValueRow("RRN", it, monospace = true) }
                if (item.narration.isNotBlank()) {
                    GwabsKeyValueRow("Narration", item.narration)
                }
                HorizontalDivider()
                // SpaceBetween pushes the label to the left edge and the value-and-copy group to
                // the right edge.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "Reference",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The reference is cut to one line with an ellipsis, so a long reference
                        // may show only partly on screen.
                        Text(
                            item.reference,
                            fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The copy action reads item.reference directly, so the full reference is
                        // copied even when the text above is cut short.
                        IconButton(
                            onClick = { clipboard.setText(AnnotatedString(item.reference)) },
                            modifier = Modifier.size(26.dp),
                            content = { Icon(Icons.Outlined.ContentCopy, "Copy", modifier = Modifier.size(13.dp)) },
                        )
                    }
                }
            }
        }
    }
}

/** The status label inside the header pill, in the caller's status colour. */
@Composable
private fun ReceiptStatusContent(item: UnifiedTransactionItem, statusColor: Color) {
    Text(
        item.statusLabel,
        color = statusColor,
        style = MaterialTheme.typography.labelSmall,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
    )
}
