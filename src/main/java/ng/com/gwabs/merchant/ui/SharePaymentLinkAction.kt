/*
 * Runs CreatePaymentLinkCall off the main thread and clears the busy product marker. It then
 * reports back through callbacks: on success it builds a share message and a confirmation, and on
 * failure it passes on the error message.
 */
package ng.com.gwabs.merchant.ui

import ng.com.gwabs.merchant.data.ReceiptFormatter
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult
import ng.com.gwabs.merchant.tms.StoreProductItem
import ng.com.gwabs.merchant.tms.StorefrontProfileItem

/**
 * Creates a sale link for the given product and passes a shareable message to [onShareText].
 */
internal class SharePaymentLinkAction(
  private val baseUrl: String,
  private val token: String,
  private val cleanOrigin: String,
  private val prod: StoreProductItem,
  private val store: StorefrontProfileItem?,
  private val busyProductId: MutableState<String?>,
  private val onShareText: (String) -> Unit,
  private val onCreated: (String) -> Unit,
  private val onError: (String) -> Unit,
) {
  suspend operator fun invoke() {
    // The network call runs on Dispatchers.IO. The code below resumes on the caller's context, so
    // the state writes and callbacks happen there.
    val res = withContext(Dispatchers.IO) { CreatePaymentLinkCall(baseUrl, token, prod, store)() }

    // The busy marker is cleared before branching, so it is reset on both success and error.
    busyProductId.value = null
    when (res) {
      is CommerceApiResult.Ok -> {
        // A blank origin leaves the relative share path as it is. Otherwise the origin is prefixed
        // with no separator added: origin "O" and path "/p/1" give "O/p/1".
        val shareUrl = if (cleanOrigin.isNotBlank()) "$cleanOrigin${res.data.sharePath}" else res.data.sharePath
        val msg =
          buildString {
            append("Buy ")
            append(prod.title)
            append(" (")
            // The price is formatted from the product's own priceMinor, not from any amount the
            // server returned.
            append(ReceiptFormatter.formatMinorUnits(prod.priceMinor))
            append("): ")
            append(shareUrl)
          }
        // The share text is delivered before the created notice.
        onShareText(msg)
        onCreated("Sales link ${res.data.linkCode} created & ready to share!")
      }
      is CommerceApiResult.Error -> onError(res.message)
    }
  }
}
