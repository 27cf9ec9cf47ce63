/*
 * Print and share buttons for one stored transaction's receipt. The text comes from
 * ReceiptFormatter.format with the tenant branding read from the domain service, so printed and
 * shared copies match; reprint marks the copy as a reprint.
 */
package ng.com.gwabs.merchant.output

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.MerchantApp
import ng.com.gwabs.merchant.data.ReceiptFormatter
import ng.com.gwabs.merchant.data.StoredTransaction

@Composable
fun ReceiptActions(tx: StoredTransaction, reprint: Boolean) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember(tx) { mutableStateOf<String?>(null) }

    // Formats the receipt off the main thread, then hands the lines to print or share.
    fun run(action: suspend (List<String>) -> Unit) {
        busy = true
        message = null
        scope.launch {
            try {
                val lines = withContext(Dispatchers.IO) {
                    val branding = (context.applicationContext as MerchantApp).obtainDomain().branding()
                    ReceiptFormatter.format(tx, branding, reprint = reprint).trimEnd().lines()
                }
                action(lines)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                message = "Receipt failed: ${e.message ?: "check printer connection"}"
            } finally {
                busy = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = {
                    run { lines ->
                        withContext(Dispatchers.IO) { printReceiptLines(context, lines) }
                        message = "Sent to printer."
                    }
                },
                modifier = Modifier.weight(1f).height(46.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (reprint) "Reprint" else "Print") }
            OutlinedButton(
                onClick = { run { lines -> shareReceiptText(context, "Receipt ${tx.reference}", lines) } },
                modifier = Modifier.weight(1f).height(46.dp),
                enabled = !busy,
                shape = RoundedCornerShape(12.dp),
            ) { Text("Share") }
        }
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
