/*
 * The two sheets Business Profile & KYC opens: the profile editor (name, business name and phone,
 * saved through saveMerchantProfile with the current avatar; it closes once the save is done) and
 * the KYC tier sheet (entity and identity fields, saved through updateMerchantProfile). Each shows
 * the view model's message for its call.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both text fields and the phone field are seeded from the view model only when the sheet first
 * enters composition. The remember calls have no keys, so later changes to the cashier, branding
 * or cached phone do not overwrite what the operator is typing. A missing value starts as an empty
 * field.
 */
@Composable
internal fun ProfileEditorSheet(vm: SaleViewModel, onDismiss: () -> Unit) {
    var fullName by remember { mutableStateOf(vm.activeCashier?.name.orEmpty()) }
    var businessName by remember { mutableStateOf(vm.branding?.merchantDisplayName.orEmpty()) }
    var phone by remember { mutableStateOf(vm.merchantPhoneCached.orEmpty()) }
    // The view model's messages are shown only once this sheet has saved, so none from elsewhere shows here.
    var saved by remember { mutableStateOf(false) }
    // A blank login email is passed to the sheet as a null subtitle rather than as an empty
    // string.
    MerchantBottomSheet("Edit Profile", vm.initialLoginEmail.ifBlank { null }, onDismiss) {
        OutlinedTextField(value = fullName, onValueChange = { fullName = it }, label = { Text("Full name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = businessName, onValueChange = { businessName = it }, label = { Text("Business name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(value = phone, onValueChange = { phone = it }, label = { Text("Phone") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The banner only appears once saved is true. Until the first tap it stays hidden, even
        // when staffBanner already holds text.
        vm.staffBanner?.takeIf { saved }?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The tap sets saved before calling the view model, so any banner the call produces is
        // shown. The business name becomes null when blank, while the full name and phone are
        // always passed trimmed. The current avatar is passed through unchanged, and onDismiss is
        // handed over for the view model to call once the save is done. The button is disabled
        // while staffBusy is set, and while the full name is empty or only whitespace.
        Button(
            onClick = { saved = true; vm.saveMerchantProfile(fullName.trim(), businessName.trim().ifBlank { null }, phone.trim(), vm.merchantAvatarBase64, onDismiss) },
            enabled = !vm.staffBusy && fullName.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = gwabsPrimaryCtaColor(), contentColor = gwabsPrimaryCtaContentColor()),
        ) { Text(if (vm.staffBusy) "Saving…" else "Save Profile") }
    }
}

/**
 * Every field starts empty each time the sheet opens and is not read back from any saved profile.
 * Only what the operator types here is sent.
 */
@Composable
internal fun KycTierSheet(vm: SaleViewModel, onDismiss: () -> Unit) {
    // The position of each label is the argument position in updateMerchantProfile. For example,
    // index 3 ("BVN") goes in as v[3]. Reordering or inserting a label shifts which value lands in
    // which parameter.
    val labels = listOf("Entity class", "Account mode role", "Business category", "BVN", "NIN", "CAC number", "TIN", "Business address", "State code")
    // Each label gets its own MutableState, kept across recompositions so typed values survive
    // redraws.
    val values = remember { labels.map { mutableStateOf("") } }
    var saved by remember { mutableStateOf(false) }
    MerchantBottomSheet("KYC Tier Details", "BVN / NIN / CAC and business details for your KYC tier.", onDismiss) {
        // The nine fields sit in their own scrolling column.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            labels.forEachIndexed { i, label ->
                OutlinedTextField(value = values[i].value, onValueChange = { values[i].value = it }, label = { Text(label) }, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
        }
        // profileMessage is shown only after this sheet has saved, in the same way the profile
        // editor gates staffBanner.
        vm.profileMessage?.takeIf { saved }?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        // Blank fields are sent as null, so only the typed fields carry values. The button needs
        // at least one non-blank field and no profile call in flight. Unlike the profile editor,
        // this sheet does not close itself after saving.
        Button(
            onClick = {
                saved = true
                val v = values.map { it.value.trim().ifBlank { null } }
                vm.updateMerchantProfile(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8])
            },
            enabled = !vm.profileBusy && values.any { it.value.isNotBlank() },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = gwabsPrimaryCtaColor(), contentColor = gwabsPrimaryCtaContentColor()),
        ) { Text(if (vm.profileBusy) "Saving…" else "Save KYC Details") }
    }
}
