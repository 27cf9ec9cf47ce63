/*
 * Merchant notification inbox on the control server, plus the device-side channel and local
 * notifications that surface new items. fetchNotifications and markRead are blocking calls for a
 * background dispatcher, in the style of MerchantWalletClient (bearer token, JSON, bounded body).
 * startStream has no push socket to hold: it polls the inbox and hands over each item it has not
 * seen since the stream started, so items already in the inbox when it starts are not replayed.
 */
package ng.com.gwabs.merchant.tms

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object GwabsPushClient {
    private const val TIMEOUT_MS = 12_000
    private const val INBOX_PATH = "/sdk/v1/merchant/notifications"
    private const val CHANNEL_ID = "gwabs_merchant_alerts"
    private const val POLL_INTERVAL_MS = 20_000L

    /** Newest first as the server returns them; a 2xx body that is not an array gives an empty list. */
    fun fetchNotifications(baseUrl: String, token: String): WalletApiResult<List<GwabsPushItem>> {
        val (code, body) = exchange("GET", baseUrl, INBOX_PATH, token)
            ?: return WalletApiResult.Error("Network unavailable.")
        if (code == -1) return WalletApiResult.Error("Request timed out. Please try again.", timedOut = true)
        if (code !in 200..299) {
            val root = runCatching { JSONObject(body) }.getOrNull()
            val message = root?.let { optNullableString(it, "detail") ?: optNullableString(it, "message") }
            return WalletApiResult.Error(
                message?.ifBlank { null } ?: "Request failed (HTTP $code).",
                code = code,
                reason = root?.let { optNullableString(it, "reason") },
            )
        }
        val arr = runCatching { JSONArray(body) }.getOrNull() ?: return WalletApiResult.Ok(emptyList())
        val items = (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::parseItem) }
        return WalletApiResult.Ok(items)
    }

    /** True only for a 2xx answer. */
    fun markRead(baseUrl: String, token: String, notificationId: String): Boolean {
        val id = URLEncoder.encode(notificationId.trim(), "UTF-8")
        val (code, _) = exchange("POST", baseUrl, "$INBOX_PATH/$id/read", token, "{}") ?: return false
        return code in 200..299
    }

    /** Creates the alerts channel once; Android ignores repeated creation of the same id. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Payment alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Payments, transfers and settlement updates"
            },
        )
    }

    /** Shows one device notification; the app icon is used as the small icon. */
    fun postLocalNotification(context: Context, title: String, body: String) {
        val app = context.applicationContext
        ensureChannel(app)
        val manager = app.getSystemService(NotificationManager::class.java) ?: return
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
        val notification = Notification.Builder(app, CHANNEL_ID)
            .setSmallIcon(app.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .apply {
                if (launch != null) {
                    setContentIntent(
                        android.app.PendingIntent.getActivity(
                            app,
                            0,
                            launch,
                            android.app.PendingIntent.FLAG_IMMUTABLE or android.app.PendingIntent.FLAG_UPDATE_CURRENT,
                        ),
                    )
                }
            }
            .build()
        // Distinct ids keep several alerts on screen at once.
        manager.notify((System.currentTimeMillis() and 0x7fffffff).toInt(), notification)
    }

    /**
     * Polls the inbox in [scope] until the returned Job is cancelled. The first successful fetch
     * only records what is already there; later fetches pass each new id to [onItem], oldest first.
     * Failed fetches are skipped and retried on the next tick.
     */
    fun startStream(
        scope: CoroutineScope,
        baseUrl: String,
        token: String,
        onItem: (GwabsPushItem) -> Unit,
    ): Job = scope.launch {
        val seen = HashSet<String>()
        var seeded = false
        while (isActive) {
            val res = withContext(Dispatchers.IO) { fetchNotifications(baseUrl, token) }
            if (res is WalletApiResult.Ok) {
                val fresh = res.data.filter { seen.add(it.id) }
                if (seeded) fresh.asReversed().forEach(onItem)
                seeded = true
            }
            delay(POLL_INTERVAL_MS)
        }
    }

    internal fun parseItem(o: JSONObject): GwabsPushItem? {
        val id = optNullableString(o, "id") ?: optNullableString(o, "notificationId") ?: return null
        return GwabsPushItem(
            id = id,
            category = optNullableString(o, "category").orEmpty(),
            title = optNullableString(o, "title").orEmpty(),
            body = optNullableString(o, "body").orEmpty(),
            createdAtEpochSeconds = o.optLong("createdAtEpochSeconds", 0L),
            readAtEpochSeconds = if (o.isNull("readAtEpochSeconds")) null else o.optLong("readAtEpochSeconds"),
            amountMinor = if (o.isNull("amountMinor")) null else o.optLong("amountMinor"),
            scheme = optNullableString(o, "scheme"),
            senderName = optNullableString(o, "senderName"),
        )
    }

    /**
     * One blocking exchange. Returns (status, body); status -1 marks a timeout and null any other
     * transport failure. A blank base URL fails without network access.
     */
    private fun exchange(method: String, baseUrl: String, path: String, token: String, jsonBody: String? = null): Pair<Int, String>? {
        val base = baseUrl.trim().trimEnd('/')
        if (base.isBlank()) return null
        var connection: HttpURLConnection? = null
        return try {
            val payload = jsonBody?.toByteArray(Charsets.UTF_8)
            connection = (URL("$base$path").openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
                if (method != "GET") instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                if (payload != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json")
                    setRequestProperty("Content-Length", payload.size.toString())
                }
            }
            if (payload != null) connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            code to stream.readBoundedResponseBody()
        } catch (_: SocketTimeoutException) {
            -1 to ""
        } catch (_: IOException) {
            null
        } catch (_: RuntimeException) {
            null
        } finally {
            connection?.disconnect()
        }
    }
}
