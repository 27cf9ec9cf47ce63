/*
 * Receipt printer settings: paper width (58 or 80 mm) and the printer receipts go to, the built-in
 * POS printer ("OEM") or a paired Bluetooth printer, both saved in MerchantPreferences, plus a test
 * print through the chosen printer.
 */
package ng.com.gwabs.merchant.output

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PrinterSettings() {
    val context = LocalContext.current
    val prefs = remember { MerchantPreferences(context) }
    val scope = rememberCoroutineScope()
    var paperWidthMm by remember { mutableStateOf(prefs.paperWidthMm) }
    var printer by remember { mutableStateOf(prefs.printer ?: "OEM") }
    var testing by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // Paired devices are listed only when the Bluetooth permission is granted.
    val paired = remember { if (canUseBluetooth(context)) pairedPrinters(context) else emptyList() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Receipt Printer", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(58, 80).forEach { mm ->
                FilterChip(
                    selected = if (mm == 80) paperWidthMm >= 80 else paperWidthMm < 80,
                    onClick = {
                        paperWidthMm = mm
                        prefs.paperWidthMm = mm
                    },
                    label = { Text("$mm mm") },
                )
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            (listOf("OEM" to "Built-in printer") + paired).forEach { (id, label) ->
                FilterChip(
                    selected = printer == id,
                    onClick = {
                        printer = id
                        prefs.printer = id
                    },
                    label = { Text(label) },
                )
            }
        }
        if (!canUseBluetooth(context)) {
            Text(
                "Allow Bluetooth access to choose a paired printer.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        OutlinedButton(
            onClick = {
                testing = true
                message = null
                scope.launch {
                    val result = withContext(Dispatchers.IO) {
                        runCatching {
                            printReceiptLines(
                                context,
                                listOf(
                                    "PRINTER TEST",
                                    "-".repeat(if (paperWidthMm >= 80) 48 else 32),
                                    "Paper : $paperWidthMm mm",
                                    "Status: READY FOR RECEIPTS",
                                ),
                            )
                        }
                    }
                    message = result.exceptionOrNull()
                        ?.let { "Test print failed: ${it.message ?: "check printer connection"}" }
                        ?: "Test page sent."
                    testing = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !testing,
            shape = RoundedCornerShape(12.dp),
        ) { Text(if (testing) "Printing…" else "Print Test Page") }
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
