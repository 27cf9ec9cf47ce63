/*
 * Online store & inventory (SERVICE_STORE): the storefront's name and shop link, its products with
 * StorefrontProductActions (Edit fills the form, Share makes a payment link, Delete removes it),
 * and the product form (Add product / Save product through MerchantCommerceClient.createProduct,
 * a photo through uploadPickedProdImage).
 */
package ng.com.gwabs.merchant.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.MerchantCommerceClient
import ng.com.gwabs.merchant.tms.StorefrontBundle

/**
 * Shows the storefront bundle, loaded whenever the credentials or reload change. The add/edit
 * form's fifteen text states are shared with StorefrontProductActions so Edit can fill them.
 * Saving calls createProduct and then reloads the bundle.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ServiceStoreScreen(vm: SaleViewModel) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val creds = vm.commerceBaseUrlAndToken()
    var bundle by remember { mutableStateOf<StorefrontBundle?>(null) }
    var flash by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    var saving by remember { mutableStateOf(false) }
    // The form's fields, shared with StorefrontProductActions' Edit.
    val editingProductId = remember { mutableStateOf<String?>(null) }
    // Fifteen form fields held as separate states. Their positions fix both the destructuring
    // below and the positional arguments to StorefrontProductActions.
    val f = remember { List(15) { mutableStateOf("") } }
    // Taken in groups of five because Kotlin's List destructuring provides only component1 to
    // component5.
    val (title, itemType, category, sku, unitLabel) = f.take(5)
    val (fulfillment, price, costPrice, stock, lowStock) = f.drop(5).take(5)
    // Only the title, price, stock, description and photo are editable here. The other fields are
    // filled by Edit or left blank, and are still sent on save.
    val (desc, digitalNote, eventDate, eventLocation, imageUrl) = f.drop(10)
    val showForm = remember { mutableStateOf(false) }
    val busyProductId = remember { mutableStateOf<String?>(null) }
    val uploading = remember { mutableStateOf(false) }
    // Passed only to StorefrontProductActions; nothing on this screen reads it.
    val cart = remember { mutableStateMapOf<String, Int>() }

    // Keeps the whole bundle; on Error the previous bundle stays and the message is shown.
    LaunchedEffect(creds, reload) {
        when (val r = vm.commerceCall(::fetchStorefrontForHub)) {
            is CommerceApiResult.Ok -> bundle = r.data
            is CommerceApiResult.Error -> error = r.message
        }
    }
    // A cancelled pick gives a null uri and does nothing, as do missing creds. uploading goes true
    // before the launch, which disables the photo button. uploadPickedProdImage gets the uploading
    // and imageUrl states plus the error setter.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && creds != null) {
            uploading.value = true
            scope.launch { uploadPickedProdImage(context, uri, creds.first, creds.second, uploading, imageUrl) { error = it } }
        }
    }
    // Shows the message, clears the error and bumps reload; shared with StorefrontProductActions.
    val onCreated: (String) -> Unit = { flash = it; error = null; reload++ }
    val onError: (String) -> Unit = { error = it }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        GwabsFintechCard {
            Text("Online Store & Inventory", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            bundle?.store?.let { GwabsKeyValueRow("Shop link", "/${it.slug}", monospace = true) }
            // Counts 0 until the bundle loads.
            Text("${bundle?.products?.size ?: 0} products", style = MaterialTheme.typography.bodySmall)
        }
        CommerceMessages(flash, error)
        // Clears editingProductId so the save sends a null productId, and blanks all fifteen
        // fields, the photo URL included.
        Button(onClick = {
            editingProductId.value = null
            f.forEach { it.value = "" }
            showForm.value = true
        }) { Text("Add product") }
        if (showForm.value) GwabsFintechCard {
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            GwabsNairaAmountField(price.value, { price.value = it }, "Price")
            // Non-digits are dropped as they are typed, so the value is blank or a digit string. A
            // string with too many digits still fails toIntOrNull.
            OutlinedTextField(stock.value, { v -> stock.value = v.filter { it.isDigit() } }, Modifier.fillMaxWidth(), label = { Text("Stock") }, singleLine = true)
            OutlinedTextField(desc.value, { desc.value = it }, Modifier.fillMaxWidth(), label = { Text("Description") })
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !uploading.value) {
                // The label follows the upload state first, then whether imageUrl is set.
                Text(if (uploading.value) "Uploading…" else if (imageUrl.value.isBlank()) "Add photo" else "Change photo")
            }
            Button(
                onClick = {
                    val minor = nairaToMinor(price.value)
                    if (title.value.isBlank() || minor == null || minor <= 0) {
                        // Requires a title and a price that parses to a positive minor amount; the
                        // other fields are not checked.
                        error = "Enter a title and a price."
                        return@Button
                    }
                    saving = true
                    scope.launch {
                        // Blank optional fields get defaults: category RETAIL, fulfillment
                        // PHYSICAL, item type PRODUCT, unit label unit, cost price 0 and a
                        // low-stock threshold of 5. A blank stock sends a null stockCount with
                        // trackStock false; "12" sends 12 with trackStock true. productId is
                        // whatever Edit set, or null after Add product.
                        val r = vm.commerceCall { base, token ->
                            MerchantCommerceClient.createProduct(
                                base, token,
                                title = title.value.trim(),
                                category = category.value.ifBlank { "RETAIL" },
                                fulfillmentType = fulfillment.value.ifBlank { "PHYSICAL" },
                                amountMode = "FIXED",
                                priceMinor = minor,
                                minAmountMinor = 0L,
                                stockCount = stock.value.toIntOrNull(),
                                digitalDeliveryNote = digitalNote.value,
                                description = desc.value.trim(),
                                productId = editingProductId.value,
                                costPriceMinor = nairaToMinor(costPrice.value) ?: 0L,
                                lowStockThreshold = lowStock.value.toIntOrNull() ?: 5,
                                itemType = itemType.value.ifBlank { "PRODUCT" },
                                sku = sku.value,
                                unitLabel = unitLabel.value.ifBlank { "unit" },
                                trackStock = stock.value.isNotBlank(),
                                imageUrl = imageUrl.value,
                                eventDateIso = eventDate.value,
                                eventLocation = eventLocation.value,
                            )
                        }
                        // Reset before the result is handled. Only success hides the form, and the
                        // message uses the title the server returned. The form fields keep their
                        // values.
                        saving = false
                        when (r) {
                            is CommerceApiResult.Ok -> { showForm.value = false; onCreated("Saved \"${r.data.title}\".") }
                            is CommerceApiResult.Error -> onError(r.message)
                        }
                    }
                },
                enabled = !saving && creds != null,
            ) { Text("Save product") }
        }
        // Captured once so the null check below smart-casts it for every row.
        val store = bundle?.store
        bundle?.products?.forEach { prod ->
            GwabsFintechCard {
                Text(prod.title, fontWeight = FontWeight.Bold)
                GwabsKeyValueRow("Price", formatKobo(prod.priceMinor))
                // Rows with a null stockCount show no stock line.
                prod.stockCount?.let { GwabsKeyValueRow("Stock", it.toString()) }
                // Actions appear only once the store and the credentials are both known.
                if (store != null && creds != null) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Its result is invoked with this, the FlowRow scope, to place the actions in
                    // the row. creds.first is passed twice, and the arguments are positional, so
                    // their order must match.
                    StorefrontProductActions(
                        creds.second, busyProductId.value == prod.productId, prod, editingProductId,
                        title, itemType, category, sku, unitLabel, fulfillment, price, costPrice, stock, lowStock,
                        desc, digitalNote, eventDate, eventLocation, imageUrl, showForm, busyProductId,
                        creds.first, store, creds.first, context::shareText, onCreated, onError, scope, cart,
                    )(this)
                }
            }
        }
    }
}
