/*
 * The on-screen digital receipt drawn from a ReceiptVisualSpec: an accent strip in the spec's
 * colour, the brand and merchant header, the amount with its status, the detail rows and the
 * footer. showQrPayload adds the verification payload under the footer.
 */
package ng.com.gwabs.merchant.output

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun BrandedDigitalReceiptCard(spec: ReceiptVisualSpec, showQrPayload: Boolean) {
    val accent = Color(spec.accentColor)
    val statusColor = when {
        spec.isApproved -> Color(0xFF059669)
        spec.isPending -> Color(0xFFD97706)
        else -> Color(0xFFDC2626)
    }
    val ink = Color(0xFF111827)
    val muted = Color(0xFF6B7280)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
    ) {
        Column {
            Box(Modifier.fillMaxWidth().height(8.dp).background(accent))
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(spec.brandName, color = accent, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text(spec.merchantName, color = ink, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                spec.merchantAddress?.let {
                    Text(it, color = muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                }
                Text(spec.copyLabel, color = muted, style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.Bold)
                Text(spec.amountFormatted, color = ink, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black)
                Text(spec.statusText, color = statusColor, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
                Text("${spec.txnType} · ${spec.timestampText}", color = muted, style = MaterialTheme.typography.bodySmall)
                HorizontalDivider()
                spec.rows.forEach { (label, value) ->
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text(label, color = muted, style = MaterialTheme.typography.bodySmall)
                        Text(
                            value,
                            color = ink,
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.End,
                            modifier = Modifier.padding(start = 12.dp),
                        )
                    }
                }
                HorizontalDivider()
                Text(spec.footerText, color = muted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                if (showQrPayload) {
                    Text(
                        spec.qrPayload,
                        color = muted,
                        style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
