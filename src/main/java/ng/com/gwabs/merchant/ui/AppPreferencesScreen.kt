/*
 * App preferences (APP_PREFERENCES): theme (vm.updateThemeMode), language (vm.updateAppLanguage
 * over GwabsLanguage), sound alerts (vm.setSoundboxEnabled, vm.testVoiceAlert) and the receipt
 * printer (output.PrinterSettings); an operator session, which has no Security & PIN screen, opens
 * its own Change Password & 2FA dialog here.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.output.PrinterSettings

/**
 * Stacks cards for theme, language, sound alerts and the receipt printer in one scrolling column.
 * Each control reads its current value from the view model and writes back through the matching
 * view-model method. The only local state is whether the credentials dialog is open.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AppPreferencesScreen(vm: SaleViewModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            themeModeSelector(vm.themeMode) { vm.updateThemeMode(it) }
            // Reports darkThemeEnabled, the theme actually applied, rather than the mode chosen
            // above.
            Text(
                if (vm.darkThemeEnabled) "Dark theme applied" else "Light theme applied",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        GwabsFintechCard {
            Text("Language", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
            // The stored code is mapped to a GwabsLanguage entry, and a chip is selected when its
            // entry equals that one.
            val current = GwabsLanguage.fromCode(vm.appLanguage)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GwabsLanguage.entries.forEach { lang ->
                    FilterChip(
                        selected = lang == current,
                        onClick = { vm.updateAppLanguage(lang.code) },
                        label = { Text(lang.nativeLabel) },
                    )
                }
            }
        }
        GwabsFintechCard {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Text("Sound alerts", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                Switch(checked = vm.soundbox, onCheckedChange = vm::setSoundboxEnabled)
            }
            // Can only be pressed while sound alerts are switched on.
            OutlinedButton(onClick = vm::testVoiceAlert, enabled = vm.soundbox) { Text("Test voice alert") }
        }
        GwabsFintechCard { PrinterSettings() }
        // Kept local, so leaving the screen closes the dialog.
        var credentialsOpen by remember { mutableStateOf(false) }
        // The button appears only in an operator session. The dialog below depends only on the
        // flag.
        if (vm.isOperatorModeSession) OutlinedButton(onClick = { credentialsOpen = true }) { Text("Change Password & 2FA") }
        if (credentialsOpen) OwnCredentialsDialog(vm, onDismiss = { credentialsOpen = false })
    }
}
