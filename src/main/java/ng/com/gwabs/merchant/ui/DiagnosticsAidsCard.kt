/*
 * Lists the card applications loaded in the SDK, one block per AID showing its kernel, AID value,
 * and CVM and transaction limits formatted with formatKobo.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import ng.com.gwabs.softpos.sdk.AidDiagnostics

internal class DiagnosticsAidsCard(private val aids: List<AidDiagnostics>) {

    @Composable
    fun ColumnScope.Content() {
        Text(
            "Loaded Card Applications (${aids.size})",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // Each entry is preceded by a divider, so an empty list shows only the title with a count
        // of 0.
        aids.forEach { aid ->
            HorizontalDivider()
            GwabsKeyValueRow("${aid.kernel} AID", aid.aid, true)
            GwabsKeyValueRow(
                "Limits (CVM / Txn)",
                "${formatKobo(aid.cvmLimitMinor)} / ${formatKobo(aid.transactionLimitMinor)}",
                false,
            )
        }
    }
}
