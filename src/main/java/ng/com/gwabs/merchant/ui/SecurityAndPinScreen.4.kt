/*
 * Declares a private Compose PIN prompt sheet whose body holds five remembered state values: typed
 * PIN, confirmation digits, account password, a step flag and a local error.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

// State values held by the transaction PIN prompt sheet.
@Composable
private fun TransactionPinPromptSheet(
    pinTitle: String,
    pinSub: String,
    isNewPin: Boolean,
    isBusy: Boolean,
    generalError: String?,
    onSubmit: (String, String) -> Unit,
    onSavePin: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // All values start empty, false or null, and remember keeps them across recompositions.
    var pinDigits by remember { mutableStateOf("") }
    var confirmDigits by remember { mutableStateOf("") }
    var accountPassword by remember { mutableStateOf("") }
    var creatingStepConfirm by remember { mutableStateOf(false) }
    var localError by remember { mutableStateOf<String?>(null) }
}
