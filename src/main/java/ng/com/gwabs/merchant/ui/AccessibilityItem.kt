/*
 * Renders one lazy-list card that shows whether any accessibility service is on, using the labels
 * from enabledAccessibilityServiceLabels to choose both the header pill and the body text. Every
 * branch uses the same emptiness test, so the pill and the message always agree.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight

/**
 * Accessibility-service status card. Card payments are refused while any of the
 * listed accessibility services is switched on.
 *
 * The list is re-read whenever [SaleViewModel.resumeTick] changes.
 */
@Composable
internal fun LazyItemScope.AccessibilityItem(vm: SaleViewModel) {
    val context = LocalContext.current
    val resumeTick = vm.resumeTick
    // Keying on the tick means the service lookup runs once per tick value rather than on every
    // recomposition. Without the key, a service turned off in Settings would keep showing until
    // the item left composition.
    val services = remember(resumeTick) { enabledAccessibilityServiceLabels(context) }
    GwabsFintechCard {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Accessibility Services", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // An empty list gives CLEAR with positive true, and two labels give BLOCKING with
            // positive false.
            StatusPill(
                text = if (services.isEmpty()) "CLEAR" else "BLOCKING",
                positive = services.isEmpty(),
            )
        }
        HorizontalDivider()
        if (services.isEmpty()) {
            Text(
                "None switched on. Card payments are not blocked by an accessibility service.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // joinToString uses its default comma-and-space separator, so labels A and B show as
            // "Switched on: A, B".
            Text(
                "Switched on: ${services.joinToString()}",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                "Card payments are refused while these are on. Turn them off in " +
                    "Settings → Accessibility, then try again.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
