/*
 * Shows a receipt preview built from the tenant's branding, either as a branded digital card or as
 * monospace thermal-printer text. The same fixed transaction values feed three remembered objects:
 * `ReceiptData` for the printer text, `ReceiptVisualSpec` for the card and the `previewText`
 * string derived from the first. Compose state holds the view mode, the paper width, a
 * share-in-progress flag and the last share error. The share buttons hand that state to
 * `shareReceipt` through setter lambdas, and `shareReceipt` builds the intent on a background
 * dispatcher before starting it.
 */
package ng.com.gwabs.merchant.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.data.TenantBranding
import ng.com.gwabs.merchant.output.BrandedDigitalReceiptCard
import ng.com.gwabs.merchant.output.MerchantPreferences
import ng.com.gwabs.merchant.output.ReceiptDocument
import ng.com.gwabs.merchant.output.ReceiptVisualSpec
import ng.com.gwabs.merchant.output.ShareFormat
import ng.com.gwabs.softpos.sdk.EscPosReceiptBuilder
import ng.com.gwabs.softpos.sdk.PaperWidth
import ng.com.gwabs.softpos.sdk.ReceiptData
import ng.com.gwabs.softpos.sdk.ReceiptPrintConfig

@Composable
fun ReceiptPreviewScreen(
    branding: TenantBranding,
    terminalId: String?,
    operatorName: String?,
    onBack: () -> Unit,
) {
    // The system back gesture is routed to `onBack` rather than the default back handling.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    // The paper width is read from preferences only on first composition, because `remember` has
    // no keys; a value of 80 or more gives `MM_80`, so 80 maps to 80 mm and 76 maps to 58 mm.
    var paperWidth by remember {
        mutableStateOf(
            if (MerchantPreferences(context).paperWidthMm >= 80) PaperWidth.MM_80
            else PaperWidth.MM_58
        )
    }
    // A true value shows the digital card with share buttons; a false value shows the thermal text
    // with the paper-width chips.
    var visualMode by remember { mutableStateOf(true) }
    // An empty string means there is no error to show; `shareReceipt` clears it before each
    // attempt.
    var shareError by remember { mutableStateOf("") }
    // While true, both share buttons are disabled and `shareReceipt` returns at once, so only one
    // share runs at a time.
    var sharing by remember { mutableStateOf(false) }
    // The scope belongs to this composition, so leaving the screen cancels a share that is still
    // running.
    val coroutineScope = rememberCoroutineScope()
    // This is rebuilt only when the branding, terminal id or operator changes. The arguments are
    // positional, so their order must match the `ReceiptData` constructor. A blank display name or
    // footer falls back to a literal, and a blank address becomes null.
    val sampleData = remember(branding, terminalId, operatorName) {
        ReceiptData(
            branding.merchantDisplayName.ifBlank { "ACME Merchant" },
            terminalId ?: "2232BL9K",
            "NGN 1,000.00",
            "APPROVED",
            "2026-11-28 04:45:00 WAT",
            branding.merchantAddress.ifBlank { null },
            "CAID-001",
            "PURCHASE (SAVINGS)",
            "00",
            "849201",
            "261128000042",
            "000042",
            "506123******0123",
            "VERVE",
            "A0000003710001",
            "ONLINE_PIN",
            "ACME-REF-0042",
            "CUSTOMER COPY",
            branding.receiptFooter.ifBlank { "Thank you for your patronage" },
            listOf(
                "MESSAGE" to "Approved",
                "CASHIER" to (operatorName ?: "Operator"),
            ),
        )
    }
    // The spec repeats the values in `sampleData` so the card and the thermal text show the same
    // transaction. The terminal-id fallback is applied separately in the detail rows and in the
    // pipe-delimited string.
    val visualSpec = remember(branding, terminalId, operatorName) {
        ReceiptVisualSpec(
            branding.tenantBankName.ifBlank { "ACME SoftPOS" },
            branding.merchantDisplayName.ifBlank { "ACME Merchant" },
            branding.merchantAddress.ifBlank { null },
            "CUSTOMER COPY",
            "APPROVED",
            true,
            false,
            "NGN 1,000.00",
            "PURCHASE (SAVINGS)",
            "2026-11-28 04:45:00 WAT",
            listOf(
                "Terminal ID" to (terminalId ?: "2232BL9K"),
                "Card" to "VERVE • 506123******0123",
                "Reference" to "ACME-REF-0042",
                "RRN" to "261128000042",
                "Auth Code" to "849201",
                "Response" to "00 — Approved or completed successfully",
                "Operator" to (operatorName ?: "Operator"),
            ),
            branding.receiptFooter.ifBlank { "Thank you for your patronage" },
            "ACME|REF=ACME-REF-0042|RRN=261128000042|TID=${terminalId ?: "2232BL9K"}|AMT=NGN 1,000.00|ST=APPROVED",
            runCatching {
                // `parseColor` throws on a malformed or empty hex string; `runCatching` then
                // supplies the fixed RGB colour instead of crashing the composition.
                android.graphics.Color.parseColor(branding.primaryColorHex)
            }.getOrDefault(android.graphics.Color.rgb(16, 185, 129)),
        )
    }
    // The key is `sampleData` rather than its inputs, since `sampleData` already changes with
    // them; switching the paper width re-renders the text. A blank header becomes null, and a
    // blank address or footer becomes an empty list.
    val previewText = remember(sampleData, branding, paperWidth) {
        EscPosReceiptBuilder.previewReceipt(
            sampleData,
            ReceiptPrintConfig(
                paperWidth,
                branding.tenantBankName.ifBlank { null },
                listOfNotNull(branding.merchantAddress.ifBlank { null }),
                listOfNotNull(branding.receiptFooter.ifBlank { null }),
            ),
        )
    }
    // The inner column's `weight(1f)` makes the scrolling area take all the height left in this
    // full-size column.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = visualMode, onClick = { visualMode = true }, label = { Text("Digital receipt") })
                FilterChip(selected = !visualMode, onClick = { visualMode = false }, label = { Text("Thermal preview") })
            }
            // Each branch keeps its own controls, so the paper-width chips exist only in thermal
            // mode and the share buttons only in digital mode.
            if (visualMode) {
                BrandedDigitalReceiptCard(visualSpec, false)
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The current `sharing` value and setters are passed in because the state
                    // lives in this composable, not in `shareReceipt`.
                    OutlinedButton(
                        onClick = { shareReceipt(coroutineScope, context, visualSpec, ShareFormat.PNG, sharing, { sharing = it }, { shareError = it }) },
                        modifier = Modifier.weight(1f).height(46.dp),
                        enabled = !sharing,
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("PNG") }
                    OutlinedButton(
                        onClick = { shareReceipt(coroutineScope, context, visualSpec, ShareFormat.PDF, sharing, { sharing = it }, { shareError = it }) },
                        modifier = Modifier.weight(1f).height(46.dp),
                        enabled = !sharing,
                        shape = RoundedCornerShape(12.dp),
                    ) { Text("PDF") }
                }
                // The error text appears under the buttons only after a failed share and is
                // cleared when the next share starts.
                if (shareError.isNotEmpty()) Text(shareError, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    FilterChip(selected = paperWidth == PaperWidth.MM_58, onClick = { paperWidth = PaperWidth.MM_58 }, label = { Text("58 mm") })
                    FilterChip(selected = paperWidth == PaperWidth.MM_80, onClick = { paperWidth = PaperWidth.MM_80 }, label = { Text("80 mm") })
                }
                Surface(
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    // Horizontal scrolling instead of wrapping keeps the fixed-width printer
                    // columns aligned. The 80 mm text uses a smaller font because its lines hold
                    // more characters.
                    Text(
                        previewText,
                        Modifier.horizontalScroll(rememberScrollState()).padding(14.dp),
                        color = Color(0xFF111827),
                        fontSize = if (paperWidth == PaperWidth.MM_80) 10.sp else 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = if (paperWidth == PaperWidth.MM_80) 14.sp else 15.sp,
                    )
                }
            }
        }
    }
}

// Builds the share intent off the main thread and starts it; taps are ignored while a share is running.
private fun shareReceipt(
    scope: CoroutineScope,
    context: Context,
    visualSpec: ReceiptVisualSpec,
    format: ShareFormat,
    sharing: Boolean,
    sharingSetter: (Boolean) -> Unit,
    errorSetter: (String) -> Unit,
) {
    // This guard backs up the disabled buttons in case a second tap arrives before recomposition.
    if (sharing) return
    sharingSetter(true)
    errorSetter("")
    scope.launch {
        try {
            // The intent is built on the IO dispatcher. Execution then returns to the scope's main
            // dispatcher before `startActivity` is called.
            val intent = withContext(Dispatchers.IO) {
                ReceiptDocument.shareReceiptIntent(context, "Sample ACME Receipt", visualSpec, format)
            }
            context.startActivity(intent)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure with a null message still produces readable text.
            errorSetter(error.message ?: "Could not share this receipt.")
        } finally {
            // `finally` clears the flag on success, failure and cancellation alike, so the buttons
            // never stay disabled after an attempt.
            sharingSetter(false)
        }
    }
}
