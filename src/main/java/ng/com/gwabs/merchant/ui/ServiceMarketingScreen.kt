/*
 * Marketing studio (SERVICE_MARKETING): the AI studio overview (vm.refreshAiStudio → pricing,
 * trends, recent campaigns) and the generate form (topic and format → vm.generateAiCampaign, which
 * charges the wallet and refreshes the overview). Messages come from aiStudioBanner / aiStudioError.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Pairs of the format code sent to the studio and its tab label; the list order fixes the tab
 * indices.
 */
private val studioFormats = listOf("TEXT_POST" to "Post", "IMAGE" to "Image", "SHORT_VIDEO" to "Video")

/**
 * Derives the offered formats and the selected format's price from the view model's overview on
 * every recomposition. The screen itself keeps only the topic and the tab index.
 */
@Composable
fun ServiceMarketingScreen(vm: SaleViewModel) {
    // Keyed on Unit, so the overview is refreshed once each time the screen enters composition,
    // not on each recomposition.
    LaunchedEffect(Unit) { vm.refreshAiStudio() }
    val overview = vm.aiStudioOverview
    var topic by remember { mutableStateOf("") }
    // An index into formats below, not into studioFormats.
    var format by remember { mutableIntStateOf(0) }
    // With no overview all three formats show. Otherwise only enabled ones show, falling back to
    // all three if none match. Example: enabledFormats [IMAGE] leaves one tab, Image.
    val formats = studioFormats.filter { overview == null || it.first in overview.enabledFormats }.ifEmpty { studioFormats }
    // The stored index can outlive a list that shrinks, so it is clamped: index 2 with one format
    // left reads index 0. The price is null until the overview loads, which hides the row.
    // TEXT_POST uses the text price.
    val price = when (formats.getOrNull(format.coerceAtMost(formats.lastIndex))?.first) {
        "IMAGE" -> overview?.imagePostPriceMinor
        "SHORT_VIDEO" -> overview?.videoPostPriceMinor
        else -> overview?.textPostPriceMinor
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (vm.aiStudioBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
        GwabsFintechCard {
            Text("Marketing Studio", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OutlinedTextField(topic, { topic = it }, Modifier.fillMaxWidth(), label = { Text("Topic") }, singleLine = true)
            // The bar shows the clamped index, but a tap stores the raw index it reports.
            GwabsSegmentedTabBar(formats.map { it.second }, format.coerceAtMost(formats.lastIndex), { format = it })
            price?.let { GwabsKeyValueRow("Price", formatKobo(it)) }
            // Sends the clamped format's code and the trimmed topic; the two trailing arguments
            // are passed as null.
            Button(
                onClick = { vm.generateAiCampaign(formats[format.coerceAtMost(formats.lastIndex)].first, topic.trim(), null, null) },
                enabled = topic.isNotBlank() && !vm.aiStudioBusy && vm.hasRemoteSession,
            ) { Text("Generate") }
        }
        CommerceMessages(vm.aiStudioBanner, vm.aiStudioError)
        overview?.trends?.forEach { t ->
            GwabsFintechCard {
                Text(t.title, fontWeight = FontWeight.Bold)
                Text("${t.dayWindow} · ${t.suggestedHeadline}", style = MaterialTheme.typography.bodySmall)
            }
        }
        overview?.campaigns?.forEach { c ->
            GwabsFintechCard {
                Text(c.headline, fontWeight = FontWeight.Bold)
                Text(c.captionText, style = MaterialTheme.typography.bodySmall)
                if (c.hashtags.isNotEmpty()) Text(c.hashtags.joinToString(" "), style = MaterialTheme.typography.bodySmall)
                // Campaigns without scenes or hashtags just leave those lines out.
                c.videoScriptScenes.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}
