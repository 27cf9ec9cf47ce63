/*
 * Helpers for the adapter's confirm flow, with no shared state and no required call order.
 * prepOriginOf builds a key from a normalized base URL and a serial. confirmCotWithRetry runs the
 * adapter's confirmTransaction off the main thread, retrying once after a short pause if it fails.
 * findActivity walks a context chain to its Activity.
 */
package ng.com.gwabs.merchant.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ng.com.gwabs.merchant.tms.CradleTmsSampleAdapter

const val DEFAULT_CRADLE_BASE_URL = "https://staging-tms.example"

/** Builds a "baseUrl|serial" key; a blank override falls back to the device serial. */
fun prepOriginOf(baseUrl: String, serialOverride: String?, deviceSerial: String): String {
    val base = baseUrl.trim().trimEnd('/')
    // An override of null, "" or "   " falls back to deviceSerial; otherwise the trimmed override
    // wins.
    val serial = serialOverride?.trim()?.takeIf { it.isNotBlank() } ?: deviceSerial
    return "$base|$serial"
}

/** Confirms a pending transaction on the IO dispatcher, retrying once after a short pause on failure. */
suspend fun confirmCotWithRetry(adapter: CradleTmsSampleAdapter, cot: PendingCot): Result<Boolean> =
    withContext(Dispatchers.IO) {
        val first = runCatching {
            adapter.confirmTransaction(
                cot.baseUrl,
                cot.sessionToken,
                cot.terminalId,
                cot.deviceSerial,
                cot.rrn,
                cot.stan,
                cot.txnStatus
            )
        }
        // A first success returns at once; otherwise the second attempt's Result, success or
        // failure, is what the caller gets.
        if (first.isSuccess) return@withContext first
        delay(400L)
        runCatching {
            adapter.confirmTransaction(
                cot.baseUrl,
                cot.sessionToken,
                cot.terminalId,
                cot.deviceSerial,
                cot.rrn,
                cot.stan,
                cot.txnStatus
            )
        }
    }

/** Unwraps context wrappers until an Activity is found, or returns null. */
private fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx !is Activity) {
        // Returns null once a context that is neither an Activity nor a ContextWrapper is reached.
        ctx = (ctx as? ContextWrapper)?.baseContext ?: return null
    }
    return ctx
}
