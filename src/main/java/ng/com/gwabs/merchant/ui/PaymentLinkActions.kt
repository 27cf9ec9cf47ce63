/*
 * Shows the action buttons for one payment link: copy its full URL, pass share text to the caller,
 * open a WhatsApp share URL, and delete the link through the commerce client. During a delete,
 * busyLinkCode holds the link's code until the request finishes. The result is then reported
 * through onCreated or onError.
 */
package ng.com.gwabs.merchant.ui

import android.net.Uri
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.PaymentLinkItem

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.PaymentLinkActions(
    clipboard: ClipboardManager,
    fullUrl: String,
    onShareText: (String) -> Unit,
    link: PaymentLinkItem,
    onOpenWhatsapp: (String) -> Unit,
    linkBusy: Boolean,
    token: String,
    scope: CoroutineScope,
    baseUrl: String,
    onCreated: (String) -> Unit,
    onError: (String) -> Unit,
    busyLinkCode: MutableState<String?>
) {
    OutlinedButton(
        onClick = {
            clipboard.setText(AnnotatedString(fullUrl))
        },
        content = { Text("Copy Link") }
    )
    OutlinedButton(
        onClick = {
            onShareText(
                "Pay for " + link.title + " securely via Transfer: " + fullUrl
            )
        },
        content = { Text("Share") }
    )
    Button(
        onClick = {
            onOpenWhatsapp(
                "https://wa.me/?text=" + Uri.encode("Pay for " + link.title + ": " + fullUrl)
            )
        },
        content = { Text("WhatsApp") }
    )
    OutlinedButton(
        onClick = {
            busyLinkCode.value = link.linkCode
            // Delete off the main thread, then clear the busy marker and report the outcome.
            scope.launch {
                // The network call runs on the IO dispatcher; the rest of the coroutine resumes on
                // the scope's own context.
                val r = withContext(Dispatchers.IO) {
                    MerchantCommerceClient.deletePaymentLink(baseUrl, token, link.linkCode)
                }
                // Cleared for both Ok and Error results, and before either callback runs.
                busyLinkCode.value = null
                when (r) {
                    is CommerceApiResult.Ok -> onCreated(
                        "Removed payment link " +
                                link.linkCode +
                                "."
                    )

                    is CommerceApiResult.Error -> onError(r.message)
                }
            }
        },
        enabled = !linkBusy && token.isNotBlank(),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error
        ),
        content = { Text("Delete") }
    )
}
