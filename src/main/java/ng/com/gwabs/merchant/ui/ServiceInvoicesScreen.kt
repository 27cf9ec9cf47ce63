/*
 * Invoices & customers (SERVICE_INVOICES): the business's invoices (fetchInvoicesForHub) and a
 * one-line invoice form sent through MerchantCommerceClient.createInvoice, due in seven days.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.MerchantInvoiceItem
import ng.com.gwabs.merchant.tms.PosSaleLineInput

/**
 * Loads the invoice list whenever the credentials or reload change. The form is checked locally
 * and the invoice is created in a coroutine. On success the form is cleared, the new invoice code
 * is shown and reload is bumped so the list is fetched again.
 */
@Composable
fun ServiceInvoicesScreen(vm: SaleViewModel) {
    val scope = rememberCoroutineScope()
    val creds = vm.commerceBaseUrlAndToken()
    var invoices by remember { mutableStateOf<List<MerchantInvoiceItem>>(emptyList()) }
    var flash by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Counter used only as an effect key; incrementing it restarts the load below.
    var reload by remember { mutableIntStateOf(0) }
    var customer by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var item by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // On Error the previous list stays and the message is shown. A success does not clear an
    // earlier error.
    LaunchedEffect(creds, reload) {
        when (val r = vm.commerceCall(::fetchInvoicesForHub)) {
            is CommerceApiResult.Ok -> invoices = r.data
            is CommerceApiResult.Error -> error = r.message
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            Text("New invoice", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            OutlinedTextField(customer, { customer = it }, Modifier.fillMaxWidth(), label = { Text("Customer") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true)
            OutlinedTextField(item, { item = it }, Modifier.fillMaxWidth(), label = { Text("Item") }, singleLine = true)
            GwabsNairaAmountField(amount, { amount = it }, "Amount")
            Button(
                onClick = {
                    val minor = nairaToMinor(amount)
                    if (customer.isBlank() || item.isBlank() || minor == null || minor <= 0) {
                        // Email is optional; the amount must parse through nairaToMinor to a
                        // positive value. Nothing is sent and busy stays false.
                        error = "Enter the customer, the item and an amount."
                        return@Button
                    }
                    busy = true
                    scope.launch {
                        // The invoice has one line with quantity 1, no product id and category
                        // RETAIL. It has no VAT and an empty phone and notes. The due date is
                        // seven days after the device's local date, sent as the ISO yyyy-MM-dd
                        // text that LocalDate.toString gives.
                        val r = vm.commerceCall { base, token ->
                            MerchantCommerceClient.createInvoice(
                                base, token,
                                customerName = customer.trim(),
                                customerEmail = email.trim(),
                                customerPhone = "",
                                dueDateIso = LocalDate.now().plusDays(7).toString(),
                                items = listOf(PosSaleLineInput(null, item.trim(), "RETAIL", 1, minor)),
                                vatBps = 0,
                                notes = "",
                            )
                        }
                        // Cleared before the result is handled, so the button comes back after
                        // both success and failure.
                        busy = false
                        when (r) {
                            is CommerceApiResult.Ok -> {
                                // Only a success clears the fields; on failure the typed values
                                // stay for a retry.
                                customer = ""; email = ""; item = ""; amount = ""
                                // flash is not cleared anywhere on this screen, so it stays after
                                // a later failure alongside the new error.
                                flash = "Invoice ${r.data.invoiceCode} created."
                                error = null
                                // Restarts the LaunchedEffect so the new invoice appears in the
                                // list.
                                reload++
                            }
                            is CommerceApiResult.Error -> error = r.message
                        }
                    }
                },
                enabled = !busy && creds != null,
            ) { Text("Create invoice") }
        }
        CommerceMessages(flash, error)
        // Also shown during the first load and after a failed one, since the list starts empty.
        if (invoices.isEmpty()) Text("No invoices yet.", style = MaterialTheme.typography.bodySmall)
        invoices.forEach { inv ->
            GwabsFintechCard {
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text(inv.customerName, fontWeight = FontWeight.Bold)
                    // Only the exact status text PAID is drawn as positive; any other status, in
                    // any letter case, is not.
                    StatusPill(inv.status, positive = inv.status == "PAID")
                }
                GwabsKeyValueRow("Invoice", inv.invoiceCode, monospace = true)
                GwabsKeyValueRow("Total", formatKobo(inv.totalMinor))
                // Shown as the server sent it, without formatting.
                GwabsKeyValueRow("Due", inv.dueDateIso)
            }
        }
    }
}
