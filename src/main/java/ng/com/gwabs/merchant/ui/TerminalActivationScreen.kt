/*
 * Renders the terminal activation screen for a SaleViewModel, and holds a standalone check for the
 * activation base URL and serial override. The screen reads the device identity from vm.tmsLab and
 * builds a plain-text registration block from it. It then lays out two cards: a hardware identity
 * card with copy and share actions, and a processor card for Cradle or Teasy setup, activation,
 * key re-sync, retry and deactivation. Every value shown comes from the view model, and every
 * button calls back into it. The only state kept here is the flag that opens the deactivation
 * confirm sheet.
 */
package ng.com.gwabs.merchant.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.net.URI
import ng.com.gwabs.merchant.BuildConfig
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo

// Accepted shape of a device serial override: 4 to 32 letters, digits, '-' or '_'.
private val SERIAL_OVERRIDE_PATTERN = Regex("[A-Za-z0-9_-]{4,32}")

internal fun activationInputError(
    baseUrl: String,
    serialOverride: String,
    allowLocalCleartext: Boolean,
): String? {
    // The text is trimmed first so that stray spaces do not break parsing. A malformed string
    // makes the URI constructor throw, and runCatching turns that into null, which leaves host
    // empty and fails the check below.
    val uri = runCatching { URI(baseUrl.trim()) }.getOrNull()
    // java.net.URI gives a null host when there is no server-based authority, so such inputs end
    // up with an empty host and are rejected.
    val host = uri?.host.orEmpty()
    // The scheme is compared exactly as written, so only lowercase "https" counts as secure here.
    val secure = uri?.scheme == "https" && host.isNotEmpty()
    // Cleartext http is accepted only when the caller allows it and the host is exactly one of the
    // three listed hosts, with no subdomain or other variant.
    val localCleartext = allowLocalCleartext &&
        uri?.scheme == "http" &&
        host in setOf("localhost", "127.0.0.1", "10.0.2.2")
    if (!secure && !localCleartext) return "TMS Base URL must start with https:// and include a host name."
    val serial = serialOverride.trim()
    // matches() requires the whole trimmed string to fit the pattern. So "POS 01" fails on the
    // space, and a 33-character serial fails on length.
    if (serial.isNotEmpty() && !SERIAL_OVERRIDE_PATTERN.matches(serial)) {
        return "Device serial may only contain letters, digits, '-' or '_' and must be 4 to 32 characters."
    }
    return null
}

@Composable
fun TerminalActivationScreen(vm: SaleViewModel) {
    // Back closes the screen only once the partner is activated.
    if (vm.partnerActivated) {
        // The handler is registered only while partnerActivated is true. Before activation, system
        // back is not intercepted by this screen.
        BackHandler { vm.closeActivationScreen() }
    }

    val context = LocalContext.current
    // lab and identity are read again on every recomposition, so a fresh identity from the view
    // model updates the whole screen.
    val lab = vm.tmsLab
    val identity = lab.identity
    // Plain remember keeps this flag across recompositions but not across activity recreation, so
    // a rotation closes an open confirm sheet.
    var confirmDeactivate by remember { mutableStateOf(false) }

    if (confirmDeactivate) {
        // Confirm and cancel both clear the flag first, which hides the sheet. Only confirm then
        // calls deactivateCradleTerminal. A missing active terminal id is shown as "—" in the
        // body.
        MerchantConfirmSheet(
            title = "Deactivate this terminal?",
            message = "TID ${vm.activeTerminalId ?: "—"} (${vm.activeProcessorLabel}) will stop taking card payments and its keys will be erased from this phone. It stays deactivated until an administrator activates it again.",
            confirmLabel = "Deactivate",
            onConfirm = {
                confirmDeactivate = false
                vm.deactivateCradleTerminal()
            },
            onDismiss = { confirmDeactivate = false },
            danger = true,
        )
    }

    // The text is null when identity is null, and that null disables both share buttons below. It
    // holds key=value lines joined by newlines, with no trailing newline, and includes the full
    // key fingerprint.
    val registrationText = identity?.let {
        "serial_number=${it.deviceSerial}\n" +
            "manufacturer=${it.manufacturer}\n" +
            "model=${it.model}\n" +
            "os=Android ${it.osVersion}\n" +
            "key_sha256=${it.keyFingerprintSha256}"
    }

    // The inset and keyboard paddings come before verticalScroll, so the scrolling area stays
    // clear of the system bars and the keyboard. The 16.dp padding comes after it and therefore
    // pads the scrolled content itself.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the title all the width the Back button does not use. A long title
            // wraps to two lines and then ends with an ellipsis instead of pushing the button off
            // screen.
            Text(
                "Terminal Activation & Key Exchange",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The back/close control only appears once activated and while no activation is running.
            if (vm.partnerActivated && !vm.activationBusy) {
                // This calls the same close action as the system back handler. Unlike that
                // handler, the button is also hidden while activationBusy is true.
                TextButton(onClick = vm::closeActivationScreen) { Text("Back") }
            }
        }
        Text(
            "Choose Cradle TMS or Teasy Partner API, share your hardware serial with Operations if needed, and activate to start taking contactless cards.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Hardware fingerprint is plain device facts — no credentials.
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Step 1 · Hardware Device Identity", style = MaterialTheme.typography.titleMedium)
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.secondaryContainer,
                ) {
                    // deviceIdentityContent receives the nullable identity, so it is drawn even
                    // when identity is unavailable.
                    deviceIdentityContent(identity)
                }
                // With no identity, this line shows "Device:" followed by blanks rather than a
                // dash.
                Text("Device: ${identity?.manufacturer ?: ""} ${identity?.model ?: ""}")
                Text("OS: Android ${identity?.osVersion ?: "—"}")
                // Comparing with true treats a null identity the same as a software-only keystore.
                Text(
                    "Keystore: ${
                        if (identity?.isHardwareBacked == true) "TEE / StrongBox" else "Software fallback"
                    }",
                )
                // The null or no-NFC case is tested first, so nfcEnabled is read only when
                // identity exists and NFC hardware is present.
                Text(
                    "NFC: ${
                        when {
                            identity == null || !identity.nfcAvailable -> "Unavailable"
                            identity.nfcEnabled -> "Enabled"
                            else -> "Disabled (turn ON in Quick Settings)"
                        }
                    }",
                )

                // Only the first 16 characters of the key fingerprint are shown; the
                // full fingerprint is part of the registration text.
                val fingerprint = identity?.keyFingerprintSha256
                // isNullOrBlank smart-casts fingerprint to a non-null String here. take(16)
                // returns the whole string when it is shorter than 16 characters.
                if (!fingerprint.isNullOrBlank()) {
                    Text(
                        "Key SHA-256: ${fingerprint.take(16)}…",
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = {
                            if (registrationText != null) {
                                // The clip is labelled "cradleRegistration" and carries the same
                                // text that the share action sends.
                                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                clipboard.setPrimaryClip(
                                    ClipData.newPlainText("cradleRegistration", registrationText),
                                )
                                // Feedback goes through the view model rather than a local toast,
                                // so it appears wherever the view model shows activation feedback.
                                vm.setActivationFeedback("Copied registration info for ${identity?.deviceSerial}")
                            }
                        },
                        enabled = registrationText != null,
                        modifier = Modifier.weight(1f),
                    ) { Text("Copy Registration Info") }
                    OutlinedButton(
                        onClick = {
                            if (registrationText != null) {
                                // ACTION_SEND with a text/plain type lets any app that accepts
                                // shared text receive the registration block. The subject falls
                                // back to an empty serial when identity is null.
                                val send = Intent(Intent.ACTION_SEND).apply {
                                    type = "text/plain"
                                    putExtra(Intent.EXTRA_SUBJECT, "SoftPOS Terminal Profiling - ${identity?.deviceSerial ?: ""}")
                                    putExtra(Intent.EXTRA_TEXT, registrationText)
                                }
                                // Wrapping the intent in createChooser makes the system show the
                                // app picker every time, instead of reusing a default app.
                                context.startActivity(Intent.createChooser(send, "Send device details to Operations"))
                            }
                        },
                        enabled = registrationText != null,
                        modifier = Modifier.weight(1f),
                    ) { Text("Send to Operations…") }
                }
            }
        }

        // Processor routing
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Step 2 · Processor Routing & Activation", style = MaterialTheme.typography.titleMedium)

                if (vm.partnerActivated) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        // The current processor routing summary is shown only after activation.
                        processorRoutingContent(vm)
                    }
                    // Managed processors offer an in-place key re-sync.
                    if (vm.managedActivated) {
                        // The button is disabled while a sync is running or activation is busy, so
                        // a second tap cannot start an overlapping key sync. force = true asks the
                        // view model to fetch the keys again.
                        Button(
                            onClick = { vm.syncManagedTerminalKeys(force = true) },
                            enabled = vm.keyExchangeState != KeyExchangeState.SYNCING && !vm.activationBusy,
                            modifier = Modifier.fillMaxWidth(),
                        ) { managedKeySyncButtonContent(vm) }
                    }
                }

                // The processor chips choose which block below is shown.
                // Only Cradle uses the serial override.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both chips are disabled while activation is busy, so the selected processor
                    // cannot change partway through an activation.
                    FilterChip(
                        selected = vm.activationProcessorDraft == ActiveProcessor.CRADLE,
                        onClick = { vm.selectActivationProcessorDraft(ActiveProcessor.CRADLE) },
                        label = { Text("Cradle TMS") },
                        enabled = !vm.activationBusy,
                    )
                    FilterChip(
                        selected = vm.activationProcessorDraft == ActiveProcessor.TEASY,
                        onClick = { vm.selectActivationProcessorDraft(ActiveProcessor.TEASY) },
                        label = { Text("Teasy Partner API") },
                        enabled = !vm.activationBusy,
                    )
                }

                // Only CRADLE shows the Cradle block. Any other draft value falls through to the
                // Teasy fields.
                if (vm.activationProcessorDraft == ActiveProcessor.CRADLE) {
                    // readOnly blocks typing even though an onValueChange handler is still passed,
                    // so the URL cannot be edited from this screen.
                    OutlinedTextField(
                        value = vm.activationBaseUrlDraft,
                        onValueChange = vm::updateActivationBaseUrlDraft,
                        label = { Text("Cradle TMS Base URL") },
                        // The base URL is shown read-only.
                        readOnly = true,
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )

                    // Debug builds only: optional override of the auto-detected device serial.
                    if (BuildConfig.DEBUG) {
                        // This override field and its fill button exist only in debug builds.
                        // Release builds never show or edit the serial override here.
                        OutlinedTextField(
                            value = vm.activationSerialDraft,
                            onValueChange = vm::updateActivationSerialDraft,
                            label = { Text("Device serial (optional override)") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Tapping the button replaces whatever override was typed with the
                        // auto-detected serial. It is disabled when there is no identity or
                        // activation is busy.
                        OutlinedButton(
                            onClick = {
                                vm.updateActivationSerialDraft(identity?.deviceSerial.orEmpty())
                            },
                            enabled = !vm.activationBusy && identity != null,
                        ) { Text("Fill auto-detected serial numbers") }
                    }
                } else {
                    // Teasy Partner API block: base URL, terminal and merchant details,
                    // API and secret keys, and an "Online PIN Mode" switch that, when on,
                    // reveals the TPK field.
                    OutlinedTextField(
                        value = vm.teasyBaseUrlDraft,
                        onValueChange = vm::updateTeasyBaseUrlDraft,
                        label = { Text("Teasy Partner API Base URL") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Unlike the chips and the PIN switch, these Teasy text fields take no enabled
                    // flag, so they stay editable while activation runs.
                    OutlinedTextField(
                        value = vm.teasyTerminalIdDraft,
                        onValueChange = vm::updateTeasyTerminalIdDraft,
                        label = { Text("Terminal ID") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = vm.teasyMerchantIdDraft,
                        onValueChange = vm::updateTeasyMerchantIdDraft,
                        label = { Text("Merchant ID") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = vm.teasyMerchantNameDraft,
                        onValueChange = vm::updateTeasyMerchantNameDraft,
                        label = { Text("Merchant Name") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = vm.teasyApiKeyDraft,
                        onValueChange = vm::updateTeasyApiKeyDraft,
                        label = { Text("Teasy API Key") },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // PasswordVisualTransformation only masks what is displayed; the secret is
                    // still held as plain text in teasySecretDraft. The label changes with
                    // isTeasyRespray.
                    OutlinedTextField(
                        value = vm.teasySecretDraft,
                        onValueChange = vm::updateTeasySecretDraft,
                        label = {
                            Text(
                                if (vm.isTeasyRespray) "Teasy Secret Key" else "Teasy Secret Key (sent at initiate)",
                            )
                        },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                    ) {
                        Text("Online PIN Mode (requires TPK)", style = MaterialTheme.typography.bodyMedium)
                        // The switch is disabled during activation so that the PIN mode cannot
                        // flip partway through.
                        Switch(
                            checked = vm.teasyRequirePinDraft,
                            onCheckedChange = vm::updateTeasyRequirePinDraft,
                            enabled = !vm.activationBusy,
                        )
                    }
                    // Turning the switch off only hides the TPK field. Nothing here clears
                    // teasyTpkHexDraft, so the earlier value stays in the view model. The label
                    // marks the TPK as optional only when isTeasyRespray is true.
                    if (vm.teasyRequirePinDraft) {
                        OutlinedTextField(
                            value = vm.teasyTpkHexDraft,
                            onValueChange = vm::updateTeasyTpkHexDraft,
                            label = {
                                Text(
                                    if (vm.isTeasyRespray) {
                                        "Teasy ISO TPK (32 hex, optional)"
                                    } else {
                                        "Teasy ISO TPK (32 hex)"
                                    },
                                )
                            },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                // One progress bar covers both a running activation and the zero-touch serial
                // probe.
                if (vm.activationBusy || vm.zeroTouchProbing) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                // The probe hint appears only when there is no status message, so a view-model
                // message always takes its place.
                if (vm.zeroTouchProbing && vm.activationStatusMessage == null) {
                    Text(
                        "Checking if this device serial is already profiled…",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Status text and the error card are independent and can both appear at once.
                vm.activationStatusMessage?.let { msg ->
                    Text(msg, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                // The error card is drawn only while activationError is non-null; clearing it is
                // up to the view model.
                vm.activationError?.let { err ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.errorContainer,
                        ),
                    ) {
                        activationErrorContent(err)
                    }
                }

                // The button needs three things: no activation running, no probe running, and a
                // device identity. The click tests for TEASY, and every other draft value goes to
                // activateWithCradle.
                Button(
                    onClick = {
                        // Route the activate action by the selected processor.
                        if (vm.activationProcessorDraft == ActiveProcessor.TEASY) {
                            vm.activateWithTeasy()
                        } else {
                            vm.activateWithCradle()
                        }
                    },
                    enabled = !vm.activationBusy && !vm.zeroTouchProbing && identity != null,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = gwabsPrimaryCtaColor(),
                        contentColor = gwabsPrimaryCtaContentColor(),
                    ),
                    shape = RoundedCornerShape(14.dp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                ) { activateButtonContent(vm) }

                // This text explains the case where the activate button is disabled only because
                // identity is missing.
                if (identity == null) {
                    Text(
                        "Device identity unavailable — restart the app. Activation cannot run without it.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.error,
                    )
                }

                // Re-attempt and deactivation are only offered once activated.
                if (vm.partnerActivated) {
                    // activationRetryAction(vm) is called during composition and returns the click
                    // handler; it does not run on click. The deactivate link only sets the local
                    // flag, so deactivation always goes through the confirm sheet above.
                    OutlinedButton(
                        onClick = activationRetryAction(vm),
                        enabled = !vm.activationBusy,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Re-attempt Activation") }
                    // Deactivation asks for confirmation first.
                    TextButton(
                        onClick = { confirmDeactivate = true },
                        enabled = !vm.activationBusy,
                        modifier = Modifier.align(Alignment.End),
                    ) { Text("Deactivate this terminal") }
                }
            }
        }

    }
}

/** The auto-detected serial in the identity card's highlighted strip. */
@Composable
private fun deviceIdentityContent(identity: DeviceIdentityInfo?) {
    Text(
        "Serial: ${identity?.deviceSerial ?: "Unavailable"}",
        modifier = Modifier.padding(12.dp),
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSecondaryContainer,
    )
}

/** Summary of the processor the terminal is activated with. */
@Composable
private fun processorRoutingContent(vm: SaleViewModel) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            "Active processor: ${vm.activeProcessorLabel}",
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onPrimaryContainer,
        )
        Text("TID: ${vm.activeTerminalId ?: "—"}", fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onPrimaryContainer)
        Text("MID: ${vm.getActiveMerchantId() ?: "—"}", fontFamily = FontFamily.Monospace, color = MaterialTheme.colorScheme.onPrimaryContainer)
        vm.keyExchangeMessage?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onPrimaryContainer)
        }
    }
}

/** Label of the managed key re-sync button. */
@Composable
private fun managedKeySyncButtonContent(vm: SaleViewModel) {
    Text(if (vm.keyExchangeState == KeyExchangeState.SYNCING) "Syncing terminal keys…" else "Sync Terminal Keys")
}

/** Body of the activation error card. */
@Composable
private fun activationErrorContent(error: String) {
    Text(
        error,
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onErrorContainer,
    )
}

/** Label of the activate button, naming the processor the draft routes to. */
@Composable
private fun activateButtonContent(vm: SaleViewModel) {
    Text(
        when {
            vm.activationBusy -> "Activating…"
            vm.activationProcessorDraft == ActiveProcessor.TEASY -> "Activate with Teasy"
            else -> "Activate with Cradle TMS"
        },
    )
}

/** The re-attempt handler: the same routing by processor draft as the activate button. */
private fun activationRetryAction(vm: SaleViewModel): () -> Unit =
    if (vm.activationProcessorDraft == ActiveProcessor.TEASY) vm::activateWithTeasy else vm::activateWithCradle
