/*
 * The sign-in gate shown while no operator is signed in: e-mail and password (then the e-mail
 * code when the account has two-step sign-in), operator code and PIN or an operator of this device
 * and its PIN, sign-up with its e-mail verification, and app login set-up with a mailed code.
 * Every action is the view model's; this page only holds what is being typed.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ng.com.gwabs.merchant.data.CashierRole

/**
 * Chooses one form per recomposition: a pending two-step challenge first, then the sign-up,
 * sign-up verification and app-login set-up pages, then operator sign-in, and finally e-mail
 * sign-in. email is the only typed value shared across pages.
 */
@Composable
internal fun SignInScreen(vm: SaleViewModel) {
    // Which form to show. It changes only through buttons and the view model callbacks.
    var page by remember { mutableStateOf(AuthScreenPage.SIGN_IN) }
    var operatorMode by remember { mutableStateOf(false) }
    // Seeded from pendingSignupEmail only on first composition; later changes to it do not reach
    // this field.
    var email by remember { mutableStateOf(vm.pendingSignupEmail.orEmpty()) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(vm.branding.merchantDisplayName, style = MaterialTheme.typography.headlineSmall)
        vm.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        vm.authInfo?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        // Checked first, so a pending challenge hides whatever page or mode is selected until it
        // is verified or cancelled.
        val challenge = vm.pending2fa
        when {
            challenge != null -> {
                // State remembered inside a when branch is dropped when the branch leaves
                // composition, so each page's own fields start empty again when revisited.
                var code by remember { mutableStateOf("") }
                Text("Enter the code sent to ${challenge.maskedEmail}")
                Field("Code", code) { code = it }
                // The code is sent as typed, without trimming.
                Button(onClick = { vm.verifyEmail2fa(code) }, enabled = !vm.authBusy) { Text("Verify") }
                // Resend and Cancel stay enabled while authBusy is set.
                TextButton(onClick = vm::resendEmail2fa) { Text("Resend code") }
                TextButton(onClick = vm::cancelEmail2fa) { Text("Cancel") }
            }
            page == AuthScreenPage.SIGN_UP -> {
                var fullName by remember { mutableStateOf("") }
                var business by remember { mutableStateOf("") }
                var phone by remember { mutableStateOf("") }
                var password by remember { mutableStateOf("") }
                Text("Create an account", style = MaterialTheme.typography.titleMedium)
                Field("Name", fullName) { fullName = it }
                Field("Business", business) { business = it }
                Field("Email", email) { email = it }
                Field("Phone", phone) { phone = it }
                Field("Password", password, secret = true) { password = it }
                // The password goes as a CharArray. The callback stores the e-mail it is given and
                // moves to the verification page.
                Button(
                    onClick = {
                        vm.signUpMerchant(fullName, business, email, phone, password.toCharArray()) { submitted ->
                            email = submitted
                            page = AuthScreenPage.VERIFY_SIGNUP_EMAIL
                        }
                    },
                    enabled = !vm.authBusy,
                ) { Text("Sign up") }
                TextButton(onClick = { page = AuthScreenPage.SIGN_IN }) { Text("Back to sign in") }
            }
            page == AuthScreenPage.VERIFY_SIGNUP_EMAIL -> {
                var code by remember { mutableStateOf("") }
                // Uses the shared email, which the sign-up callback set.
                Text("Enter the code sent to $email")
                Field("Code", code) { code = it }
                Button(
                    onClick = { vm.verifySignupEmail(email, code) { page = AuthScreenPage.SIGN_IN } },
                    enabled = !vm.authBusy,
                ) { Text("Verify e-mail") }
                TextButton(onClick = { vm.resendSignupVerificationCode(email) }) { Text("Resend code") }
                TextButton(onClick = { page = AuthScreenPage.SIGN_IN }) { Text("Back to sign in") }
            }
            page == AuthScreenPage.EMAIL_SETUP -> {
                var code by remember { mutableStateOf("") }
                var password by remember { mutableStateOf("") }
                // Email two-step sign-in starts switched on.
                var enable2fa by remember { mutableStateOf(true) }
                Text("Set up app login", style = MaterialTheme.typography.titleMedium)
                Field("Email", email) { email = it }
                // Sending the code is separate from saving; the code, password and switch go
                // together on Save password.
                OutlinedButton(onClick = { vm.requestAppLoginSetupCode(email) }, enabled = !vm.authBusy) { Text("Send setup code") }
                Field("Code", code) { code = it }
                Field("New password", password, secret = true) { password = it }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Email 2FA", Modifier.weight(1f))
                    Switch(checked = enable2fa, onCheckedChange = { enable2fa = it })
                }
                // The callback is what returns this page to sign-in.
                Button(
                    onClick = { vm.completeAppLoginSetup(email, code, password.toCharArray(), enable2fa) { page = AuthScreenPage.SIGN_IN } },
                    enabled = !vm.authBusy,
                ) { Text("Save password") }
                TextButton(onClick = { page = AuthScreenPage.SIGN_IN }) { Text("Back to sign in") }
            }
            operatorMode -> {
                var code by remember { mutableStateOf("") }
                var pin by remember { mutableStateOf("") }
                // An operator added on this device signs in with its own PIN; others use their code.
                var local by remember { mutableStateOf<String?>(null) }
                // Only active operators other than the owner are offered.
                val operators = vm.cashiers.filter { it.active && it.role != CashierRole.OWNER }
                if (operators.isNotEmpty()) Text("Operators on this device")
                operators.forEach { c ->
                    FilterChip(selected = local == c.id, onClick = { local = if (local == c.id) null else c.id }, label = { Text(c.name) })
                }
                // The operator code field disappears while a device operator is selected.
                if (local == null) Field("Operator", code) { code = it }
                Field("PIN", pin, secret = true) { pin = it }
                Button(
                    onClick = { local?.let { vm.signIn(it, pin.toCharArray()) } ?: vm.signInAsOperator(code, pin.toCharArray()) },
                    enabled = !vm.authBusy && vm.actionLoading == null,
                ) { Text("Sign in") }
                // Leaving operator mode forgets its code, PIN and selection.
                TextButton(onClick = { operatorMode = false }) { Text("Sign in with e-mail") }
            }
            else -> {
                var password by remember { mutableStateOf("") }
                Field("Email", email) { email = it }
                Field("Password", password, secret = true) { password = it }
                // The password is sent as a CharArray; the e-mail is not trimmed here.
                Button(onClick = { vm.signInWithEmail(email, password.toCharArray()) }, enabled = !vm.authBusy) { Text("Sign in") }
                // Only flips operatorMode. The page stays SIGN_IN, which is why operator mode is
                // checked after the other pages.
                TextButton(onClick = { operatorMode = true }) { Text("Operator sign-in") }
                TextButton(onClick = { page = AuthScreenPage.SIGN_UP }) { Text("Create an account") }
                TextButton(onClick = { page = AuthScreenPage.EMAIL_SETUP }) { Text("Set up app login") }
            }
        }
    }
}

/**
 * Shared single-line, full-width text field; secret masks the text with
 * PasswordVisualTransformation.
 */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}
