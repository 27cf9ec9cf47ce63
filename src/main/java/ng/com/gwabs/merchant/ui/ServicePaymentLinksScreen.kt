/*
 * Payment links (SERVICE_PAYMENT_LINKS): the storefront's links with PaymentLinkActions (copy,
 * share, WhatsApp, delete) and a form that creates a fixed-amount link through
 * MerchantCommerceClient.createPaymentLink.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.PaymentLinkItem

/**
 * Loads the storefront's links whenever the credentials or reload change and lets the form create
 * a fixed-price link. Each link is rendered with PaymentLinkActions, which shares this screen's
 * scope, messages and reload callback.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ServicePaymentLinksScreen(vm: SaleViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    // A pair of base URL and token, or null. Null disables the create button and leaves share URLs
    // with an empty base.
    val creds = vm.commerceBaseUrlAndToken()
    var links by remember { mutableStateOf<List<PaymentLinkItem>>(emptyList()) }
    var flash by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var title by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Holds the code of the link whose action is in progress. Each row compares it with its own
    // code to get its busy flag, and the state itself is handed to PaymentLinkActions.
    val busyLinkCode = remember { mutableStateOf<String?>(null) }

    // Only the links of the fetched storefront bundle are kept; on Error the previous list stays.
    LaunchedEffect(creds, reload) {
        when (val r = vm.commerceCall(::fetchStorefrontForHub)) {
            is CommerceApiResult.Ok -> links = r.data.links
            is CommerceApiResult.Error -> error = r.message
        }
    }
    // Used both after a create here and by PaymentLinkActions. It shows the message, clears the
    // error and bumps reload to fetch the list again.
    val onCreated: (String) -> Unit = { flash = it; error = null; reload++ }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            Text("New payment link", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            GwabsNairaAmountField(amount, { amount = it }, "Amount")
            Button(
                onClick = {
                    val minor = nairaToMinor(amount)
                    if (title.isBlank() || minor == null || minor <= 0) {
                        // Requires a non-blank title and an amount that nairaToMinor parses to a
                        // positive value; nothing is sent otherwise.
                        error = "Enter a title and an amount."
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        // The link is a fixed-amount RETAIL, PHYSICAL item that many buyers can
                        // pay. Its minimum is 0 and the trimmed title is reused as its
                        // description.
                        val r = vm.commerceCall { base, token ->
                            MerchantCommerceClient.createPaymentLink(
                                base, token,
                                title = title.trim(),
                                category = "RETAIL",
                                fulfillmentType = "PHYSICAL",
                                amountMode = "FIXED",
                                amountMinor = minor,
                                minAmountMinor = 0L,
                                multiBuyer = true,
                                digitalDeliveryNote = null,
                                description = title.trim(),
                            )
                        }
                        // Reset before the result is handled, so the button returns after success
                        // or failure; only success clears the form.
                        busy = false
                        when (r) {
                            is CommerceApiResult.Ok -> { title = ""; amount = ""; onCreated("Payment link ${r.data.linkCode} created.") }
                            is CommerceApiResult.Error -> error = r.message
                        }
                    }
                },
                enabled = !busy && creds != null,
            ) { Text("Create link") }
        }
        CommerceMessages(flash, error)
        // Also shows before the first load finishes or after it failed.
        if (links.isEmpty()) Text("No payment links yet.", style = MaterialTheme.typography.bodySmall)
        links.forEach { link ->
            val fullUrl = creds?.first.orEmpty() + link.sharePath
            GwabsFintechCard {
                Text(link.title, fontWeight = FontWeight.Bold)
                GwabsKeyValueRow("Amount", formatKobo(link.amountMinor))
                GwabsKeyValueRow("Code", link.linkCode, monospace = true)
                // The number of checkouts and the amount collected through this link.
                GwabsKeyValueRow("Paid", "${link.checkoutCount} · ${formatKobo(link.totalCollectedMinor)}")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Arguments are positional, so their order must match PaymentLinkActions'
                    // parameters. The base URL is creds.first and the token is creds.second, each
                    // empty when creds is null.
                    PaymentLinkActions(
                        clipboard, fullUrl, context::shareText, link, context::openUrl,
                        busyLinkCode.value == link.linkCode, creds?.second.orEmpty(), scope, creds?.first.orEmpty(),
                        onCreated, { error = it }, busyLinkCode,
                    )
                }
            }
        }
    }
}
