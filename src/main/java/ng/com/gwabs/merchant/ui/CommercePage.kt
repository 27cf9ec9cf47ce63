/*
 * Shared by the service pages (store, payment links, invoices, catalogue, academy): a commerce call
 * made on the IO dispatcher with the session's base URL and token, naira text to minor units, the
 * page's flash and error lines, and handing a text to the share sheet or a URL to the browser.
 */
package ng.com.gwabs.merchant.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CommerceApiResult

/** Runs [block] with the commerce base URL and token on IO; an Error when there is no online session. */
internal suspend fun <T> SaleViewModel.commerceCall(block: suspend (String, String) -> CommerceApiResult<T>): CommerceApiResult<T> {
    val (base, token) = commerceBaseUrlAndToken()
        ?: return CommerceApiResult.Error(401, "NO_SESSION", "Sign in online to use this service.")
    return withContext(Dispatchers.IO) { block(base, token) }
}

/** "1,500.50" → 150050; null when the text is not an amount. */
internal fun nairaToMinor(text: String): Long? =
    text.replace(",", "").trim().toBigDecimalOrNull()?.movePointRight(2)?.toLong()?.takeIf { it >= 0 }

@Composable
internal fun CommerceMessages(flash: String?, error: String?) {
    flash?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

internal fun Context.shareText(text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    runCatching { startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}

internal fun Context.openUrl(url: String) {
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
