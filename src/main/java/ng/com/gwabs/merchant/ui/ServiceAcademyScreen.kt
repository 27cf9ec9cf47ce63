/*
 * Merchant academy (SERVICE_ACADEMY): progress, coach insights and lessons from
 * MerchantCommerceClient.fetchEducationHub; answering a lesson's quiz sends completeLesson.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.EducationHubSnapshot
import ng.com.gwabs.merchant.tms.MerchantCommerceClient

/**
 * The hub snapshot, any error and the busy flag are all local to this screen. Each completeLesson
 * reply replaces the whole snapshot.
 */
@Composable
fun ServiceAcademyScreen(vm: SaleViewModel) {
    val scope = rememberCoroutineScope()
    // The credentials are the key of the LaunchedEffect below. When they change, the education hub
    // is fetched again.
    val creds = vm.commerceBaseUrlAndToken()
    var hub by remember { mutableStateOf<EducationHubSnapshot?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }

    // An Ok result stores the snapshot, and an Error stores its message. Any hub already shown is
    // kept on error.
    LaunchedEffect(creds) {
        when (val r = vm.commerceCall(MerchantCommerceClient::fetchEducationHub)) {
            is CommerceApiResult.Ok -> hub = r.data
            is CommerceApiResult.Error -> error = r.message
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            Text("Merchant Academy", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The progress line appears only once a snapshot has loaded.
            hub?.let { Text("${it.completedCount} of ${it.totalLessons} lessons completed", style = MaterialTheme.typography.bodySmall) }
        }
        // The error text sits above the lists, so it can show alongside a previously loaded hub.
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        hub?.coachInsights?.forEach { i ->
            GwabsFintechCard {
                Text(i.headline, fontWeight = FontWeight.Bold)
                Text(i.detail, style = MaterialTheme.typography.bodySmall)
            }
        }
        hub?.lessons?.forEach { l ->
            GwabsFintechCard {
                Text(l.title, fontWeight = FontWeight.Bold)
                Text(l.summary, style = MaterialTheme.typography.bodySmall)
                l.keyTakeaways.forEach { Text("• $it", style = MaterialTheme.typography.bodySmall) }
                if (l.completed) {
                    StatusPill("Completed", positive = true)
                } else {
                    Text(l.quizQuestion, fontWeight = FontWeight.SemiBold)
                    // The zero-based index of the tapped option is what completeLesson receives as
                    // the answer.
                    l.quizOptions.forEachIndexed { index, option ->
                        OutlinedButton(
                            onClick = {
                                busy = true
                                scope.launch {
                                    val r = vm.commerceCall { base, token -> MerchantCommerceClient.completeLesson(base, token, l.lessonId, index) }
                                    busy = false
                                    // Ok replaces the whole hub with the returned snapshot and
                                    // clears the error. Error keeps the current hub and shows the
                                    // message.
                                    when (r) {
                                        is CommerceApiResult.Ok -> { hub = r.data; error = null }
                                        is CommerceApiResult.Error -> error = r.message
                                    }
                                }
                            },
                            enabled = !busy,
                        ) { Text(option) }
                    }
                }
            }
        }
    }
}
