/*
 * Print and share buttons for a text report (for example the shift X/Z report). Printing runs on
 * the IO dispatcher through printReceiptLines; the outcome is shown under the buttons.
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

/**
 * Print and Share share one outcome line: a print result replaces it, a successful share clears
 * it, and a failed share shows its error there.
 */
@Composable
fun ReportActions(title: String, lines: List<String>) {
    val context = LocalContext.current
    // The scope lives as long as this composable stays in the composition, so leaving the screen
    // cancels a waiting print coroutine; a print already running inside withContext still runs to
    // its end, because cancellation only takes effect at a suspension point.
    val scope = rememberCoroutineScope()
    var printing by remember { mutableStateOf(false) }
    // Keyed on lines, so a new list of lines (by equality) starts with no outcome shown, while
    // printing is not keyed and keeps its value.
    var message by remember(lines) { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = {
                    printing = true
                    message = null
                    scope.launch {
                        val result = withContext(Dispatchers.IO) {
                            // printReceiptLines throws when printing fails; runCatching turns that
                            // into a failed Result, so the error is shown as text and does not
                            // crash the coroutine.
                            runCatching { printReceiptLines(context, lines) }
                        }
                        // An exception with a null message shows "Print failed: check printer
                        // connection"; a success shows "Sent to printer."
                        message = result.exceptionOrNull()
                            ?.let { "Print failed: ${it.message ?: "check printer connection"}" }
                            ?: "Sent to printer."
                        // Resetting here, after the outcome is set, keeps the Print button
                        // disabled for the whole job, so a second tap cannot start an overlapping
                        // print.
                        printing = false
                    }
                },
                modifier = Modifier.weight(1f).height(46.dp),
                enabled = !printing,
                shape = RoundedCornerShape(12.dp),
            ) { Text(if (printing) "Printing…" else "Print") }
            // Share runs right on the click thread: success leaves exceptionOrNull null, which
            // also clears any earlier print outcome.
            OutlinedButton(
                onClick = {
                    message = runCatching { shareReceiptText(context, title, lines) }
                        .exceptionOrNull()?.let { "Could not share: ${it.message}" }
                },
                modifier = Modifier.weight(1f).height(46.dp),
                shape = RoundedCornerShape(12.dp),
            ) { Text("Share") }
        }
        message?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}
