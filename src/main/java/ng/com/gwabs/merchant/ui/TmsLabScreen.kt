/*
 * Helpers for the adapter's confirm flow, with no shared state and no required call order.
 * prepOriginOf builds a key from a normalized base URL and a serial. confirmCotWithRetry runs the
 * adapter's confirmTransaction off the main thread, retrying once after a short pause if it fails.
 * findActivity walks a context chain to its Activity.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter

const val DEFAULT_CRADLE_BASE_URL = "https://staging-tms.example"

/** Builds a "baseUrl|serial" key; a blank override falls back to the device serial. */
fun prepOriginOf(baseUrl: String, serialOverride: String?, deviceSerial: String): String {
    val base = baseUrl.trim().trimEnd('/')
    // An override of null, "" or "   " falls back to deviceSerial; otherwise the trimmed override
    // wins.
    val serial = serialOverride?.trim()?.takeIf { it.isNotBlank() } ?: deviceSerial
    return "$base|$serial"
}

/** Confirms a pending transaction on the IO dispatcher, retrying once after a short pause on failure. */
suspend fun confirmCotWithRetry(adapter: CradleTmsSampleAdapter, cot: PendingCot): Result<Boolean> =
    withContext(Dispatchers.IO) {
        val first = runCatching {
            adapter.confirmTransaction(
                cot.baseUrl,
                cot.sessionToken,
                cot.terminalId,
                cot.deviceSerial,
                cot.rrn,
                cot.stan,
                cot.txnStatus
            )
        }
        // A first success returns at once; otherwise the second attempt's Result, success or
        // failure, is what the caller gets.
        if (first.isSuccess) return@withContext first
        delay(400L)
        runCatching {
            adapter.confirmTransaction(
                cot.baseUrl,
                cot.sessionToken,
                cot.terminalId,
                cot.deviceSerial,
                cot.rrn,
                cot.stan,
                cot.txnStatus
            )
        }
    }

/** Unwraps context wrappers until an Activity is found, or returns null. */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx !is Activity) {
        // Returns null once a context that is neither an Activity nor a ContextWrapper is reached.
        ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    }
    return ctx
}

/**
 * The TMS lab (MerchantTab.TMS_LAB, shown on the diagnostics destination in LAB_TOOLS builds
 * only): the device identity and engine status, the lab profile, base URL, serial and amount held
 * in vm.tmsLab, and "Prepare device" (the Cradle adapter's prepDevice, whose result becomes the
 * lab's prepResult for the prep origin).
 */
@OptIn(ExperimentalLayoutApi::class)
@androidx.compose.runtime.Composable
internal fun TmsLabScreen(vm: SaleViewModel) {
    val lab = vm.tmsLab
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    androidx.compose.foundation.layout.Column(
        androidx.compose.ui.Modifier.fillMaxSize().verticalScroll(androidx.compose.foundation.rememberScrollState()).padding(16.dp),
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            Text("TMS Lab", style = MaterialTheme.typography.titleMedium)
            GwabsKeyValueRow("Serial", lab.identity?.deviceSerial ?: "—", monospace = true)
            GwabsKeyValueRow("Keystore", if (lab.identity?.isHardwareBacked == true) "Hardware" else "Software")
            GwabsKeyValueRow("Engine", if (lab.headlessStatus.initialized) "Initialised" else "Not initialised")
            GwabsKeyValueRow("Stage", lab.stageMessage)
            lab.prepResult?.let { GwabsKeyValueRow("Prepared", it.summary) }
        }
        GwabsFintechCard {
            androidx.compose.foundation.layout.FlowRow(horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
                lab.availableProfiles.forEach { p ->
                    FilterChip(selected = lab.selectedProfile == p, onClick = { lab.updateProfile(p) }, label = { Text(p.name) })
                }
            }
            OutlinedTextField(lab.labBaseUrl, lab::updateLabBaseUrl, androidx.compose.ui.Modifier.fillMaxWidth(), label = { Text("URL") }, singleLine = true)
            OutlinedTextField(lab.cradleSerialText, lab::updateCradleSerial, androidx.compose.ui.Modifier.fillMaxWidth(), label = { Text("Serial") }, singleLine = true)
            OutlinedTextField(lab.amountNairaText, lab::updateAmountNaira, androidx.compose.ui.Modifier.fillMaxWidth(), label = { Text("Amount") }, singleLine = true)
            Button(
                onClick = {
                    val info = lab.identity ?: return@Button
                    val base = lab.labBaseUrl.trim()
                    val serial = lab.cradleSerialText
                    lab.busy = true
                    lab.stageMessage = "Preparing device…"
                    scope.launch {
                        val r = try {
                            withContext(Dispatchers.IO) { runCatching { lab.cradleAdapter.prepDevice(base, info, serialOverride = serial) } }
                        } catch (e: CancellationException) {
                            lab.stageMessage = "Prep cancelled"
                            throw e
                        } finally {
                            lab.busy = false
                        }
                        lab.headlessStatus = ng.com.gwabs.softpos.sdk.SoftPosEngine.status()
                        r.fold(
                            onSuccess = {
                                lab.prepResult = it.prepResult
                                lab.prepOrigin = prepOriginOf(base, serial, info.deviceSerial)
                                lab.stageMessage = it.prepResult.summary
                            },
                            onFailure = { lab.stageMessage = it.message ?: "Prep failed" },
                        )
                    }
                },
                enabled = !lab.busy && lab.identity != null,
            ) { Text("Prepare device") }
        }
    }
}
