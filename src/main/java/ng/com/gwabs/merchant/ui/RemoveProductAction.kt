/*
 * Runs DeleteProductCall on Dispatchers.IO and then clears the busy product marker. It removes the
 * product from the cart only when the delete succeeds, and routes a success or error message to
 * the callbacks.
 */
package ng.com.gwabs.merchant.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.StoreProductItem

/**
 * Deletes [prod] from the storefront and drops it from [cartQuantities] on success.
 */
internal class RemoveProductAction(
  private val baseUrl: String,
  private val token: String,
  private val prod: StoreProductItem,
  private val busyProductId: MutableState<String?>,
  private val cartQuantities: MutableMap<String, Int>,
  private val onCreated: (String) -> Unit,
  private val onError: (String) -> Unit,
) {
  suspend operator fun invoke() {
    val res = withContext(Dispatchers.IO) { DeleteProductCall(baseUrl, token, prod)() }

    // The marker is cleared whatever the outcome, so a failed delete still releases the busy
    // state.
    busyProductId.value = null
    when (res) {
      is CommerceApiResult.Ok -> {
        // The cart entry is dropped only after the server confirms the delete. Removing an absent
        // key is a no-op.
        cartQuantities.remove(prod.productId)
        onCreated("Removed \"${prod.title}\" from storefront.")
      }
      is CommerceApiResult.Error -> onError(res.message)
    }
  }
}
