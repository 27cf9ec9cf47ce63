/*
 * Renders the Edit, Share and Delete buttons for one storefront product card, driven entirely by
 * constructor-supplied state and callbacks. Edit copies the product's fields into shared form
 * state objects owned by the caller and opens the product form. Share and Delete each mark the
 * product busy and launch a coroutine block on the supplied scope. The coroutine gets the
 * callbacks, credentials and the same busy state. All three buttons are disabled when the token is
 * blank or isBusy is true.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ng.com.gwabs.merchant.tms.StoreProductItem
import ng.com.gwabs.merchant.tms.StorefrontProfileItem

/** Action buttons for a storefront product card, laid out inside a FlowRow. */
internal class StorefrontProductActions(
    private val token: String,
    private val isBusy: Boolean,
    private val prod: StoreProductItem,
    private val editingProductId: MutableState<String?>,
    private val prodTitle: MutableState<String>,
    private val prodItemType: MutableState<String>,
    private val prodCategory: MutableState<String>,
    private val prodSku: MutableState<String>,
    private val prodUnitLabel: MutableState<String>,
    private val prodFulfillment: MutableState<String>,
    private val prodPriceNaira: MutableState<String>,
    private val prodCostPriceNaira: MutableState<String>,
    private val prodStockText: MutableState<String>,
    private val prodLowStockText: MutableState<String>,
    private val prodDesc: MutableState<String>,
    private val prodDigitalNote: MutableState<String>,
    private val prodEventDate: MutableState<String>,
    private val prodEventLocation: MutableState<String>,
    private val prodImageUrl: MutableState<String>,
    private val showProductForm: MutableState<Boolean>,
    private val busyProductId: MutableState<String?>,
    private val baseUrl: String,
    private val store: StorefrontProfileItem,
    private val cleanOrigin: String,
    private val onShareText: (String) -> Unit,
    private val onCreated: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val scope: CoroutineScope,
    private val cartQuantities: MutableMap<String, Int>,
) {
    /**
     * Called as a composable on the instance. The enabled rule is the same for every button: for
     * example, a blank token with isBusy false still disables all three.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope,
    ) {
        // Copies the product into the form fields and opens the product form for editing.
        OutlinedButton({
            // Records which product the form now holds, set together with the copied fields in one
            // click handler.
            editingProductId.value = prod.productId
            prodTitle.value = prod.title
            prodItemType.value = prod.itemType
            prodCategory.value = prod.category
            prodSku.value = prod.sku
            prodUnitLabel.value = prod.unitLabel
            prodFulfillment.value = prod.fulfillmentType
            prodPriceNaira.value =
                formatMinorToEditableNaira(prod.priceMinor)
            prodCostPriceNaira.value =
                formatMinorToEditableNaira(prod.costPriceMinor)
            // A null stockCount becomes an empty string, and a count of 12 becomes "12".
            // lowStockThreshold is converted directly, so it always yields digits.
            prodStockText.value =
                prod.stockCount?.toString().orEmpty()
            prodLowStockText.value =
                prod.lowStockThreshold.toString()
            prodDesc.value = prod.description
            // The optional fields are turned from null into empty strings, so the form state never
            // holds null.
            prodDigitalNote.value = prod.digitalDeliveryNote.orEmpty()
            prodEventDate.value = prod.eventDateIso.orEmpty()
            prodEventLocation.value =
                prod.eventLocation.orEmpty()
            prodImageUrl.value = prod.imageUrl.orEmpty()
            // The form is shown only after every field has been filled.
            showProductForm.value = true
        }, enabled = !(token.isBlank() || isBusy), content = { Text("Edit") })
        OutlinedButton({
            // Set before launching, so the card is marked busy while the block runs. The same
            // state object is handed to the coroutine block.
            busyProductId.value = prod.productId
            // launch returns immediately. The click handler does not wait for the share work, and
            // results arrive through onCreated or onError.
            scope.launch {
                SharePaymentLinkAction(
                    baseUrl,
                    token,
                    cleanOrigin,
                    prod,
                    store,
                    busyProductId,
                    onShareText,
                    onCreated,
                    onError,
                )()
            }
        }, enabled = !(token.isBlank() || isBusy), content = { Text("Share") })
        // Uses the theme's error colour for its text and follows the same busy-marking and enabled
        // rule as Share.
        OutlinedButton({
            busyProductId.value = prod.productId
            // Hands over the cartQuantities map this instance was built with, along with the
            // product, callbacks and busy state.
            scope.launch {
                RemoveProductAction(
                    baseUrl,
                    token,
                    prod,
                    busyProductId,
                    cartQuantities,
                    onCreated,
                    onError,
                )()
            }
        }, enabled = !(token.isBlank() || isBusy), colors = ButtonDefaults.outlinedButtonColors(
            contentColor = MaterialTheme.colorScheme.error
        ), content = { Text("Delete") })
    }
}
