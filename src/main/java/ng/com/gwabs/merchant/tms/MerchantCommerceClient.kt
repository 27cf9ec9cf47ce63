/*
 * Wraps a merchant backend's HTTP JSON API in blocking calls that return a CommerceApiResult
 * instead of throwing. Most public methods build an org.json body from their arguments and pass
 * it, with a path and verb, to the shared request helper. They also pass a parser lambda that
 * turns the success text into typed items through the parse functions below. request adds the base
 * URL, bearer token, package header and timeouts, and maps non-2xx statuses, I/O failures and
 * parse failures to Error values. Image download and multipart liveness verify bypass request and
 * open their own connections. Only constants are kept, so calls need no order, but each one does
 * network I/O on the caller's thread.
 */
package ng.com.gwabs.merchant.tms

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only constants, so concurrent calls from several threads share nothing mutable; each call
 * opens, uses and abandons its own HttpURLConnection.
 */
object MerchantCommerceClient {
    /**
     * Sent as the value of the header named below on every connection made by request and
     * verifyLivenessMultipart; fetchImageBitmapBytes sets no headers at all, so image downloads
     * carry neither this value nor a token.
     */
    const val MERCHANT_PACKAGE_ID = "ng.com.gwabs.merchant"
    const val PACKAGE_HEADER_NAME = "X-Gwabs-Package"

    /**
     * Applied to every connection this object opens; a connect or read that runs past them raises
     * a SocketTimeoutException, an IOException, which request reports as reason NETWORK and
     * fetchImageBitmapBytes turns into null.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000

    /**
     * The raw body text goes to parseStorefrontBundle, which throws when the `store` object is
     * absent; request catches that and returns a PARSE error rather than a partial bundle.
     */
    fun fetchStorefront(baseUrl: String, token: String): CommerceApiResult<StorefrontBundle> =
        request(baseUrl, "/sdk/v1/merchant/storefront", "GET", token) { json ->
            parseStorefrontBundle(json)
        }

    /**
     * Every text field is sent even when blank, as an empty string rather than a missing key, and
     * `active` is always true; only the brand colours, address and fee bearer have defaults, so
     * callers that omit them send empty strings and "INHERIT".
     */
    fun saveStorefront(
        baseUrl: String,
        token: String,
        businessName: String,
        slug: String,
        tagline: String,
        category: String,
        whatsappNumber: String,
        instagramHandle: String,
        tiktokHandle: String,
        facebookHandle: String,
        xHandle: String,
        description: String,
        brandPrimaryHex: String = "",
        brandAccentHex: String = "",
        businessAddress: String = "",
        feeBearer: String = "INHERIT"
    ): CommerceApiResult<StorefrontProfileItem> {
        val body = JSONObject()
            .put("businessName", businessName)
            .put("slug", slug)
            .put("tagline", tagline)
            .put("category", category)
            .put("whatsappNumber", whatsappNumber)
            .put("instagramHandle", instagramHandle)
            .put("tiktokHandle", tiktokHandle)
            .put("facebookHandle", facebookHandle)
            .put("xHandle", xHandle)
            .put("description", description)
            .put("brandPrimaryHex", brandPrimaryHex)
            .put("brandAccentHex", brandAccentHex)
            .put("businessAddress", businessAddress)
            .put("feeBearer", feeBearer)
            .put("active", true)
        // The PUT reply is read as a single profile object, not the bundle shape that
        // fetchStorefront parses, so products and links are not refreshed by this call.
        return request(baseUrl, "/sdk/v1/merchant/storefront", "PUT", token, body) { json ->
            parseProfile(JSONObject(json))
        }
    }

    /** Uploads the bytes base64-encoded; returns the `mediaUrl` from the response. */
    fun uploadCommerceMedia(
        baseUrl: String,
        token: String,
        fileName: String,
        contentType: String,
        bytes: ByteArray
    ): CommerceApiResult<String> {
        // The whole file is held in memory twice, as raw bytes and as base64 text about a third
        // larger, and a third time when request serializes the body; a 3 MB image becomes roughly
        // 4 MB of JSON.
        val b64 = Base64.getEncoder().encodeToString(bytes)
        val body = JSONObject()
            .put("fileName", fileName)
            .put("contentType", contentType)
            .put("contentBase64", b64)
        // A 2xx reply without `mediaUrl` yields Ok with an empty string rather than an Error, so
        // callers must check for blank before storing or displaying the result.
        return request(baseUrl, "/sdk/v1/merchant/commerce/media", "POST", token, body) { json ->
            JSONObject(json).optString("mediaUrl", "")
        }
    }

    /**
     * Fetches [mediaUrl] (absolute, or relative to [baseUrl]) and returns its bytes,
     * or null on failure or when the body exceeds 4 MiB.
     */
    fun fetchImageBitmapBytes(baseUrl: String, mediaUrl: String): ByteArray? {
        // Surrounding whitespace is trimmed first so the scheme check below and the blank check
        // both see the cleaned value.
        val cleanMedia = mediaUrl.trim()
        if (cleanMedia.isBlank()) return null
        val fullUrl = if (cleanMedia.startsWith("http://") || cleanMedia.startsWith("https://")) {
            cleanMedia
        } else {
            val base = baseUrl.trim().trimEnd('/')
            // A relative path cannot be resolved without a base, so this returns null before any
            // connection is attempted.
            if (base.isBlank()) return null
            if (cleanMedia.startsWith("/")) base + cleanMedia else "$base/$cleanMedia"
        }
        // runCatching turns malformed URLs, I/O errors and timeouts into null; the
        // `return@runCatching null` exits below leave only the lambda, so getOrNull also yields
        // null for them.
        return runCatching {
            val conn = URL(fullUrl).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            // The finally block disconnects on every path, including the early null returns for a
            // bad status or an oversized body.
            try {
                // Any status outside 200..299 gives null without reading the body, so callers
                // cannot tell a missing image from a server error.
                if (conn.responseCode !in 200..299) return@runCatching null
                conn.inputStream.use { inp ->
                    val out = ByteArrayOutputStream()
                    // Reads in 8 KiB chunks so the size cap can be checked as data arrives rather
                    // than after the whole body is buffered.
                    val buf = ByteArray(8_192)
                    var total = 0
                    while (true) {
                        val n = inp.read(buf)
                        // read returns -1 at end of stream, which ends the loop; with a non-empty
                        // buffer it does not return 0.
                        if (n <= 0) break
                        total += n
                        // The running total is checked before writing, so a body of exactly
                        // 4,194,304 bytes (4 MiB) is kept and one byte more discards everything
                        // read so far; this bounds memory even when the server sends no
                        // Content-Length.
                        if (total > 4_194_304) return@runCatching null
                        out.write(buf, 0, n)
                    }
                    out.toByteArray()
                }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    /**
     * priceMinor is sent twice, as `priceMinor` and `sellingPriceMinor`, with the same value.
     * Optional fields are left out of the JSON when null or blank, so the server sees no key for
     * them. productId, when given, travels in the body, not the path, and the request is always a
     * POST to the products collection.
     */
    fun createProduct(
        baseUrl: String,
        token: String,
        title: String,
        category: String,
        fulfillmentType: String,
        amountMode: String,
        priceMinor: Long,
        minAmountMinor: Long,
        stockCount: Int?,
        digitalDeliveryNote: String?,
        description: String,
        productId: String? = null,
        costPriceMinor: Long = 0L,
        lowStockThreshold: Int = 5,
        itemType: String = "PRODUCT",
        sku: String = "",
        unitLabel: String = "unit",
        trackStock: Boolean = true,
        imageUrl: String? = null,
        eventDateIso: String? = null,
        eventLocation: String? = null
    ): CommerceApiResult<StoreProductItem> {
        val body = JSONObject()
            .put("title", title)
            .put("category", category)
            .put("itemType", itemType)
            .put("sku", sku)
            .put("unitLabel", unitLabel)
            .put("trackStock", trackStock)
            .put("fulfillmentType", fulfillmentType)
            .put("amountMode", amountMode)
            .put("priceMinor", priceMinor)
            .put("sellingPriceMinor", priceMinor)
            .put("costPriceMinor", costPriceMinor)
            .put("lowStockThreshold", lowStockThreshold)
            .put("minAmountMinor", minAmountMinor)
            .put("description", description)
            .put("active", true)
        // isNullOrBlank smart-casts productId to a non-null String, which is why trim can be
        // called on it directly.
        if (!productId.isNullOrBlank()) body.put("productId", productId.trim())
        // The stock count is sent whenever it is non-null, so zero goes out as 0 rather than being
        // omitted like a null.
        if (stockCount != null) body.put("stockCount", stockCount)
        if (!imageUrl.isNullOrBlank()) body.put("imageUrl", imageUrl.trim())
        if (!eventDateIso.isNullOrBlank()) body.put("eventDateIso", eventDateIso.trim())
        if (!eventLocation.isNullOrBlank()) body.put("eventLocation", eventLocation.trim())
        // The delivery note is sent exactly as given, without the trim applied to the image and
        // event fields above.
        if (!digitalDeliveryNote.isNullOrBlank()) body.put("digitalDeliveryNote", digitalDeliveryNote)
        return request(baseUrl, "/sdk/v1/merchant/storefront/products", "POST", token, body) { json ->
            parseProduct(JSONObject(json))
        }
    }

    /**
     * The id is trimmed and URL-encoded before being placed in the path, so a `/` inside it
     * becomes %2F and cannot add a path segment.
     */
    fun deleteProduct(baseUrl: String, token: String, productId: String): CommerceApiResult<Boolean> {
        val cleanId = URLEncoder.encode(productId.trim(), "UTF-8")
        // A 2xx JSON object without `deleted` counts as true, but an empty 2xx body fails
        // JSONObject parsing and comes back as a PARSE error.
        return request(baseUrl, "/sdk/v1/merchant/storefront/products/$cleanId", "DELETE", token) { json ->
            JSONObject(json).optBoolean("deleted", true)
        }
    }

    /**
     * Unlike createProduct, the price goes out as `amountMinor`, `selectedProductIds` is always
     * sent (an empty array when none are chosen), and saveToInventory and costPriceMinor are
     * always present while stockCount is added only when non-null.
     */
    fun createPaymentLink(
        baseUrl: String,
        token: String,
        title: String,
        category: String,
        fulfillmentType: String,
        amountMode: String,
        amountMinor: Long,
        minAmountMinor: Long,
        multiBuyer: Boolean,
        digitalDeliveryNote: String?,
        description: String,
        selectedProductIds: List<String> = emptyList(),
        feeBearer: String = "INHERIT",
        productId: String? = null,
        itemType: String = "PRODUCT",
        imageUrl: String? = null,
        eventDateIso: String? = null,
        eventLocation: String? = null,
        saveToInventory: Boolean = false,
        stockCount: Int? = null,
        costPriceMinor: Long = 0L
    ): CommerceApiResult<PaymentLinkItem> {
        // Ids are copied in list order; duplicates and blank strings are sent as they are.
        val pidsArr = JSONArray(); selectedProductIds.forEach { pidsArr.put(it) }
        val body = JSONObject()
            .put("title", title)
            .put("category", category)
            .put("itemType", itemType)
            .put("fulfillmentType", fulfillmentType)
            .put("amountMode", amountMode)
            .put("amountMinor", amountMinor)
            .put("minAmountMinor", minAmountMinor)
            .put("multiBuyer", multiBuyer)
            .put("selectedProductIds", pidsArr)
            .put("feeBearer", feeBearer)
            .put("description", description)
            .put("saveToInventory", saveToInventory)
            .put("costPriceMinor", costPriceMinor)
        if (!productId.isNullOrBlank()) body.put("productId", productId.trim())
        if (!imageUrl.isNullOrBlank()) body.put("imageUrl", imageUrl.trim())
        if (!eventDateIso.isNullOrBlank()) body.put("eventDateIso", eventDateIso.trim())
        if (!eventLocation.isNullOrBlank()) body.put("eventLocation", eventLocation.trim())
        if (stockCount != null) body.put("stockCount", stockCount)
        if (!digitalDeliveryNote.isNullOrBlank()) body.put("digitalDeliveryNote", digitalDeliveryNote)
        // The 2xx reply is parsed as one link with parseLink, the same mapper used for the links
        // inside a storefront bundle.
        return request(baseUrl, "/sdk/v1/merchant/payment-links", "POST", token, body) { json ->
            parseLink(JSONObject(json))
        }
    }

    /**
     * Same shape as deleteProduct: the code is trimmed and encoded as one path segment, and a
     * reply object without `deleted` is read as true.
     */
    fun deletePaymentLink(baseUrl: String, token: String, linkCode: String): CommerceApiResult<Boolean> {
        val cleanCode = URLEncoder.encode(linkCode.trim(), "UTF-8")
        return request(baseUrl, "/sdk/v1/merchant/payment-links/$cleanCode", "DELETE", token) { json ->
            JSONObject(json).optBoolean("deleted", true)
        }
    }

    /**
     * The GET reply is the same services overview that the update calls below return, so all of
     * them share parseMerchantServicesOverview.
     */
    fun fetchMerchantServices(baseUrl: String, token: String): CommerceApiResult<MerchantServicesSnapshot> =
        request(baseUrl, "/sdk/v1/merchant/services", "GET", token) { json ->
            parseMerchantServicesOverview(JSONObject(json))
        }

    /**
     * Sends the whole set as `enabledServices`, so the server receives the complete selection
     * rather than a change; an empty set is sent as an empty array. The reply is a full fresh
     * snapshot.
     */
    fun updateMerchantBusinessServices(
        baseUrl: String,
        token: String,
        enabledServices: Set<String>
    ): CommerceApiResult<MerchantServicesSnapshot> {
        // Array order follows the set's iteration order, which for Kotlin's default sets is
        // insertion order.
        val arr = JSONArray(); enabledServices.forEach { arr.put(it) }
        return request(
            baseUrl,
            "/sdk/v1/merchant/services",
            "PUT",
            token,
            JSONObject().put("enabledServices", arr)
        ) { json ->
            parseMerchantServicesOverview(JSONObject(json))
        }
    }

    /** `deviceKey` is trimmed and URL-encoded here; pass it unencoded. */
    fun updateMerchantDeviceServices(
        baseUrl: String,
        token: String,
        deviceKey: String,
        enabledServices: Set<String>
    ): CommerceApiResult<MerchantServicesSnapshot> {
        // The device key is trimmed and form-encoded so it fits in a single path segment after
        // `devices/`.
        val cleanKey = URLEncoder.encode(deviceKey.trim(), "UTF-8")
        val arr = JSONArray(); enabledServices.forEach { arr.put(it) }
        return request(
            baseUrl,
            "/sdk/v1/merchant/services/devices/$cleanKey",
            "PUT",
            token,
            JSONObject().put("enabledServices", arr)
        ) { json ->
            parseMerchantServicesOverview(JSONObject(json))
        }
    }

    /**
     * Posts an empty JSON object rather than no body because request sets Content-Type and writes
     * output only when body is non-null.
     */
    fun applyBusinessServicesToAllDevices(
        baseUrl: String,
        token: String
    ): CommerceApiResult<MerchantServicesSnapshot> =
        request(baseUrl, "/sdk/v1/merchant/services/devices/apply-all", "POST", token, JSONObject()) { json ->
            parseMerchantServicesOverview(JSONObject(json))
        }

    /**
     * The body must be a top-level JSON array; an object body makes JSONArray throw, which request
     * reports as a PARSE error.
     */
    fun fetchInvoices(baseUrl: String, token: String): CommerceApiResult<List<MerchantInvoiceItem>> =
        request(baseUrl, "/sdk/v1/merchant/invoices", "GET", token) { json ->
            parseInvoices(json)
        }

    /**
     * vatBps is passed through unchanged and `discountMinor` is always 0; subtotal, VAT and total
     * are not computed here but read back from the server's invoice.
     */
    fun createInvoice(
        baseUrl: String,
        token: String,
        customerName: String,
        customerEmail: String,
        customerPhone: String,
        dueDateIso: String,
        items: List<PosSaleLineInput>,
        vatBps: Int,
        notes: String
    ): CommerceApiResult<MerchantInvoiceItem> {
        val arr = JSONArray()
        // A null productId is written as JSONObject.NULL because org.json's put with a null value
        // removes the key, which would drop `productId` from the line entirely.
        items.forEach { line ->
            arr.put(
                JSONObject()
                    .put("productId", line.productId ?: JSONObject.NULL)
                    .put("title", line.title)
                    .put("category", line.category)
                    .put("quantity", line.quantity)
                    .put("unitPriceMinor", line.unitPriceMinor)
            )
        }
        // The due date string is sent as given, with no format check.
        val body = JSONObject()
            .put("customerName", customerName)
            .put("customerEmail", customerEmail)
            .put("customerPhone", customerPhone)
            .put("dueDateIso", dueDateIso)
            .put("items", arr)
            .put("vatBps", vatBps)
            .put("discountMinor", 0L)
            .put("notes", notes)
        return request(baseUrl, "/sdk/v1/merchant/invoices", "POST", token, body) { json ->
            parseInvoice(JSONObject(json))
        }
    }

    fun fetchCustomers(baseUrl: String, token: String): CommerceApiResult<List<CustomerCrmItem>> =
        request(baseUrl, "/sdk/v1/merchant/crm/customers", "GET", token) { json ->
            parseCustomers(json)
        }

    fun fetchPosSummary(baseUrl: String, token: String): CommerceApiResult<PosSalesSummaryItem> =
        request(baseUrl, "/sdk/v1/merchant/pos/sales", "GET", token) { json ->
            parsePosSummary(json)
        }

    /**
     * Line items are serialized exactly as in createInvoice. customerName, reference and
     * subAccountId are sent untrimmed and only when non-blank, while discountMinor is always sent,
     * 0 by default.
     */
    fun recordPosSale(
        baseUrl: String,
        token: String,
        cashierName: String,
        paymentMethod: String,
        customerName: String?,
        items: List<PosSaleLineInput>,
        discountMinor: Long = 0L,
        reference: String? = null,
        subAccountId: String? = null
    ): CommerceApiResult<PosSaleItem> {
        // Each line keeps its order from items; quantity and unit price are sent as given, with no
        // range or overflow checks.
        val arr = JSONArray()
        items.forEach { line ->
            arr.put(
                JSONObject()
                    .put("productId", line.productId ?: JSONObject.NULL)
                    .put("title", line.title)
                    .put("category", line.category)
                    .put("quantity", line.quantity)
                    .put("unitPriceMinor", line.unitPriceMinor)
            )
        }
        val body = JSONObject()
            .put("cashierName", cashierName)
            .put("paymentMethod", paymentMethod)
            .put("discountMinor", discountMinor)
            .put("items", arr)
        // Blank optional values are omitted rather than sent as empty strings.
        if (!customerName.isNullOrBlank()) body.put("customerName", customerName)
        if (!reference.isNullOrBlank()) body.put("reference", reference)
        if (!subAccountId.isNullOrBlank()) body.put("subAccountId", subAccountId)
        return request(baseUrl, "/sdk/v1/merchant/pos/sales", "POST", token, body) { json ->
            parsePosSale(JSONObject(json))
        }
    }

    /**
     * The reply text is parsed by parseEducationHub, which fills in defaults for any missing
     * arrays or counts.
     */
    fun fetchEducationHub(baseUrl: String, token: String): CommerceApiResult<EducationHubSnapshot> =
        request(baseUrl, "/sdk/v1/merchant/academy", "GET", token) { json ->
            parseEducationHub(json)
        }

    /**
     * selectedOptionIndex is sent without any check against the lesson's quiz options, and the
     * reply is the full hub, parsed like fetchEducationHub, not a single lesson.
     */
    fun completeLesson(
        baseUrl: String,
        token: String,
        lessonId: String,
        selectedOptionIndex: Int
    ): CommerceApiResult<EducationHubSnapshot> {
        val body = JSONObject()
            .put("lessonId", lessonId)
            .put("selectedOptionIndex", selectedOptionIndex)
        return request(baseUrl, "/sdk/v1/merchant/academy/complete", "POST", token, body) { json ->
            parseEducationHub(json)
        }
    }

    /**
     * Expects a top-level JSON array of tickets; each entry must be an object or parsing fails as
     * a whole.
     */
    fun fetchSupportTickets(baseUrl: String, token: String): CommerceApiResult<List<MerchantSupportTicketItem>> =
        request(baseUrl, "/sdk/v1/merchant/support/tickets", "GET", token) { json ->
            parseSupportTickets(json)
        }

    /**
     * All four fields are sent as given; the 2xx reply is one ticket parsed with
     * parseSupportTicket, so it includes any replies already attached.
     */
    fun createSupportTicket(
        baseUrl: String,
        token: String,
        subject: String,
        category: String,
        priority: String,
        message: String
    ): CommerceApiResult<MerchantSupportTicketItem> {
        val body = JSONObject()
            .put("subject", subject)
            .put("category", category)
            .put("priority", priority)
            .put("message", message)
        return request(baseUrl, "/sdk/v1/merchant/support/tickets", "POST", token, body) { json ->
            parseSupportTicket(JSONObject(json))
        }
    }

    /**
     * The `store` object is required and getJSONObject throws without it; `products` and `links`
     * may be missing and then become empty lists.
     */
    internal fun parseStorefrontBundle(jsonText: String): StorefrontBundle {
        val root = JSONObject(jsonText)
        val store = parseProfile(root.getJSONObject("store"))
        val pArr = root.optJSONArray("products") ?: JSONArray()
        // getJSONObject throws on any entry that is not an object, so one bad entry fails the
        // whole bundle instead of being skipped.
        val products = (0 until pArr.length()).map { parseProduct(pArr.getJSONObject(it)) }
        val lArr = root.optJSONArray("links") ?: JSONArray()
        val links = (0 until lArr.length()).map { parseLink(lArr.getJSONObject(it)) }
        return StorefrontBundle(store, products, links)
    }

    /**
     * Missing keys give empty strings, and category falls back to "RETAIL". The trailing ifBlank
     * turns a whitespace-only value into the default, so a feeBearer of "  " is read as "INHERIT"
     * and a blank brand hex as "".
     */
    private fun parseProfile(o: JSONObject): StorefrontProfileItem = StorefrontProfileItem(
        partnerId = o.optString("partnerId"),
        slug = o.optString("slug"),
        businessName = o.optString("businessName"),
        tagline = o.optString("tagline"),
        description = o.optString("description"),
        category = o.optString("category", "RETAIL"),
        whatsappNumber = o.optString("whatsappNumber"),
        instagramHandle = o.optString("instagramHandle"),
        tiktokHandle = o.optString("tiktokHandle"),
        facebookHandle = o.optString("facebookHandle"),
        xHandle = o.optString("xHandle"),
        brandPrimaryHex = o.optString("brandPrimaryHex", "").ifBlank { "" },
        brandAccentHex = o.optString("brandAccentHex", "").ifBlank { "" },
        businessAddress = o.optString("businessAddress"),
        feeBearer = o.optString("feeBearer", "INHERIT").ifBlank { "INHERIT" },
        active = o.optBoolean("active", true)
    )

    /**
     * Defaults mirror createProduct's: a missing minAmountMinor reads as 10000 and a missing
     * lowStockThreshold as 5. stockCount and digitalDeliveryNote become null when the key is
     * missing or JSON null, so a stock of 0 stays distinct from unknown stock.
     */
    private fun parseProduct(o: JSONObject): StoreProductItem = StoreProductItem(
        productId = o.optString("productId"),
        title = o.optString("title"),
        description = o.optString("description"),
        category = o.optString("category", "RETAIL"),
        fulfillmentType = o.optString("fulfillmentType", "PHYSICAL"),
        amountMode = o.optString("amountMode", "FIXED"),
        priceMinor = o.optLong("priceMinor", 0L),
        costPriceMinor = o.optLong("costPriceMinor", 0L),
        lowStockThreshold = o.optInt("lowStockThreshold", 5),
        minAmountMinor = o.optLong("minAmountMinor", 10000L),
        stockCount = if (o.isNull("stockCount")) null else o.optInt("stockCount"),
        digitalDeliveryNote = if (o.isNull("digitalDeliveryNote")) null else o.optString("digitalDeliveryNote"),
        active = o.optBoolean("active", true),
        itemType = o.optString("itemType", "PRODUCT").ifBlank { "PRODUCT" },
        sku = o.optString("sku"),
        unitLabel = o.optString("unitLabel", "unit").ifBlank { "unit" },
        trackStock = o.optBoolean("trackStock", true),
        imageUrl = nullableBlank(o, "imageUrl"),
        eventDateIso = nullableBlank(o, "eventDateIso"),
        eventLocation = nullableBlank(o, "eventLocation")
    )

    /**
     * whatsappShareUrl is null only when missing or JSON null; an empty string stays empty.
     * Missing multiBuyer reads as true and missing selectedProductIds as an empty list.
     */
    private fun parseLink(o: JSONObject): PaymentLinkItem {
        val sp = o.optJSONArray("selectedProductIds") ?: JSONArray()
        return PaymentLinkItem(
            linkCode = o.optString("linkCode"),
            slug = o.optString("slug"),
            title = o.optString("title"),
            description = o.optString("description"),
            category = o.optString("category", "RETAIL"),
            fulfillmentType = o.optString("fulfillmentType", "PHYSICAL"),
            amountMode = o.optString("amountMode", "FIXED"),
            amountMinor = o.optLong("amountMinor", 0L),
            minAmountMinor = o.optLong("minAmountMinor", 10000L),
            multiBuyer = o.optBoolean("multiBuyer", true),
            selectedProductIds = (0 until sp.length()).map { sp.optString(it) },
            sharePath = o.optString("sharePath"),
            whatsappShareUrl = if (o.isNull("whatsappShareUrl")) null else o.optString("whatsappShareUrl"),
            checkoutCount = o.optInt("checkoutCount", 0),
            totalCollectedMinor = o.optLong("totalCollectedMinor", 0L),
            feeBearer = o.optString("feeBearer", "INHERIT").ifBlank { "INHERIT" },
            itemType = o.optString("itemType", "PRODUCT").ifBlank { "PRODUCT" },
            imageUrl = nullableBlank(o, "imageUrl"),
            eventDateIso = nullableBlank(o, "eventDateIso"),
            eventLocation = nullableBlank(o, "eventLocation")
        )
    }

    /**
     * Entries that are not objects are skipped instead of failing the whole snapshot, unlike the
     * storefront parsers that use getJSONObject.
     */
    internal fun parseMerchantServicesOverview(o: JSONObject): MerchantServicesSnapshot {
        val svcArr = o.optJSONArray("services") ?: JSONArray()
        // Each catalog item takes defaults for absent fields: enabled and selectable flags true,
        // selectedByMerchant false, pricing "FREE" with zero fees, and fee bearer "MERCHANT".
        val services = (0 until svcArr.length()).mapNotNull { i ->
            val s = svcArr.optJSONObject(i) ?: return@mapNotNull null
            MerchantServiceCatalogItem(
                serviceCode = s.optString("serviceCode", ""),
                displayName = s.optString("displayName", ""),
                category = s.optString("category", "COMMERCE"),
                description = s.optString("description", ""),
                globalEnabled = s.optBoolean("globalEnabled", true),
                allowMerchantSelection = s.optBoolean("allowMerchantSelection", true),
                deviceSelectable = s.optBoolean("deviceSelectable", true),
                selectedByMerchant = s.optBoolean("selectedByMerchant", false),
                pricingModel = s.optString("pricingModel", "FREE"),
                feeBps = s.optInt("feeBps", 0),
                feeFlatMinor = s.optLong("feeFlatMinor", 0L),
                feeCapMinor = s.optLong("feeCapMinor", 0L),
                monthlyFeeMinor = s.optLong("monthlyFeeMinor", 0L),
                defaultFeeBearer = s.optString("defaultFeeBearer", "MERCHANT")
            )
        }
        val bizArr = o.optJSONArray("businessEnabledServices") ?: JSONArray()
        // Codes are trimmed and blanks dropped before toSet, so `[" POS", "POS", ""]` becomes the
        // single entry "POS".
        val bizSet = (0 until bizArr.length()).mapNotNull { i ->
            val v = bizArr.optString(i, "").trim()
            v.ifBlank { null }
        }.toSet()
        val devArr = o.optJSONArray("devices") ?: JSONArray()
        // Device entries that are not objects are skipped; each device's own service list is
        // cleaned the same way as the business set.
        val devices = (0 until devArr.length()).mapNotNull { i ->
            val d = devArr.optJSONObject(i) ?: return@mapNotNull null
            val dSvcArr = d.optJSONArray("enabledServices") ?: JSONArray()
            DeviceServiceSelectionItem(
                subAccountId = d.optString("subAccountId", ""),
                deviceFingerprint = d.optString("deviceFingerprint", ""),
                deviceSerial = d.optString("deviceSerial", ""),
                label = d.optString("label", ""),
                internalTid = nullableBlank(d, "internalTid"),
                enabledServices = (0 until dSvcArr.length()).mapNotNull { j -> dSvcArr.optString(j, "").trim().ifBlank { null } }.toSet()
            )
        }
        // Argument order here must match MerchantServicesSnapshot's constructor: catalog, business
        // set, then devices.
        return MerchantServicesSnapshot(services, bizSet, devices)
    }

    /**
     * Expects a top-level array; each element must be an invoice object or the whole list fails to
     * parse.
     */
    internal fun parseInvoices(jsonText: String): List<MerchantInvoiceItem> {
        val arr = JSONArray(jsonText)
        return (0 until arr.length()).map { parseInvoice(arr.getJSONObject(it)) }
    }

    /**
     * Money fields default to 0 and status to "UNPAID"; whatsappShareUrl follows the same null
     * rule as in parseLink.
     */
    private fun parseInvoice(o: JSONObject): MerchantInvoiceItem = MerchantInvoiceItem(
        invoiceCode = o.optString("invoiceCode"),
        customerName = o.optString("customerName"),
        customerEmail = o.optString("customerEmail"),
        customerPhone = o.optString("customerPhone"),
        dueDateIso = o.optString("dueDateIso"),
        subtotalMinor = o.optLong("subtotalMinor", 0L),
        vatMinor = o.optLong("vatMinor", 0L),
        discountMinor = o.optLong("discountMinor", 0L),
        totalMinor = o.optLong("totalMinor", 0L),
        status = o.optString("status", "UNPAID"),
        sharePath = o.optString("sharePath"),
        whatsappShareUrl = if (o.isNull("whatsappShareUrl")) null else o.optString("whatsappShareUrl"),
        createdAtEpochSeconds = o.optLong("createdAtEpochSeconds", 0L)
    )

    /**
     * Each customer entry must be an object; missing counts and totals read as 0 and missing text
     * fields as empty strings.
     */
    private fun parseCustomers(jsonText: String): List<CustomerCrmItem> {
        val arr = JSONArray(jsonText)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            CustomerCrmItem(
                customerKey = o.optString("customerKey"),
                customerName = o.optString("customerName"),
                customerEmail = o.optString("customerEmail"),
                customerPhone = o.optString("customerPhone"),
                ordersCount = o.optInt("ordersCount", 0),
                totalSpentMinor = o.optLong("totalSpentMinor", 0L)
            )
        }
    }

    /**
     * recentSales may be missing and then becomes empty; each present entry must be an object,
     * parsed by parsePosSale, or the summary fails.
     */
    private fun parsePosSummary(jsonText: String): PosSalesSummaryItem {
        val o = JSONObject(jsonText)
        val arr = o.optJSONArray("recentSales") ?: JSONArray()
        return PosSalesSummaryItem(
            totalSalesCount = o.optInt("totalSalesCount", 0),
            todaySalesCount = o.optInt("todaySalesCount", 0),
            totalGrossMinor = o.optLong("totalGrossMinor", 0L),
            todayGrossMinor = o.optLong("todayGrossMinor", 0L),
            topCategory = o.optString("topCategory", "RETAIL"),
            estimatedProfitMinor = o.optLong("estimatedProfitMinor", 0L),
            lowStockCount = o.optInt("lowStockCount", 0),
            recentSales = (0 until arr.length()).map { i -> parsePosSale(arr.getJSONObject(i)) }
        )
    }

    /**
     * paymentMethod defaults to "CARD" and customerName is null only when missing or JSON null, so
     * an empty name remains an empty string.
     */
    private fun parsePosSale(o: JSONObject): PosSaleItem = PosSaleItem(
        saleId = o.optString("saleId"),
        reference = o.optString("reference"),
        cashierName = o.optString("cashierName"),
        paymentMethod = o.optString("paymentMethod", "CARD"),
        customerName = if (o.isNull("customerName")) null else o.optString("customerName"),
        totalMinor = o.optLong("totalMinor", 0L),
        createdAtEpochSeconds = o.optLong("createdAtEpochSeconds", 0L)
    )

    /**
     * Both arrays may be missing and then become empty; present entries must be objects, since
     * getJSONObject throws on anything else.
     */
    internal fun parseEducationHub(jsonText: String): EducationHubSnapshot {
        val root = JSONObject(jsonText)
        val iArr = root.optJSONArray("coachInsights") ?: JSONArray()
        val insights = (0 until iArr.length()).map {
            val o = iArr.getJSONObject(it)
            // CoachInsightItem is built positionally, so the order id, headline, detail,
            // recommended action, badge must match its constructor.
            CoachInsightItem(
                o.optString("id"),
                o.optString("headline"),
                o.optString("detail"),
                o.optString("recommendedAction"),
                o.optString("metricBadge")
            )
        }
        val lArr = root.optJSONArray("lessons") ?: JSONArray()
        val lessons = (0 until lArr.length()).map {
            val o = lArr.getJSONObject(it)
            val tkArr = o.optJSONArray("keyTakeaways") ?: JSONArray()
            val qArr = o.optJSONArray("quizOptions") ?: JSONArray()
            // A missing duration reads as 2 minutes and a missing correctOptionIndex as 0; quiz
            // options keep their server order, which is what the index refers to.
            EducationLessonItem(
                lessonId = o.optString("lessonId"),
                title = o.optString("title"),
                category = o.optString("category"),
                durationMinutes = o.optInt("durationMinutes", 2),
                targetAudience = o.optString("targetAudience"),
                summary = o.optString("summary"),
                keyTakeaways = (0 until tkArr.length()).map { j -> tkArr.optString(j) },
                quizQuestion = o.optString("quizQuestion"),
                quizOptions = (0 until qArr.length()).map { j -> qArr.optString(j) },
                correctOptionIndex = o.optInt("correctOptionIndex", 0),
                completed = o.optBoolean("completed", false)
            )
        }
        // completedCount comes straight from the server and is not recounted from the lessons'
        // completed flags.
        val completedCount = root.optInt("completedCount", 0)
        // Without `totalLessons` the count of parsed lessons is used, so a reply with three
        // lessons and no total reports 3.
        val totalLessons = root.optInt("totalLessons", lessons.size)
        return EducationHubSnapshot(
            completedCount = completedCount,
            totalLessons = totalLessons,
            coachInsights = insights,
            lessons = lessons
        )
    }

    /**
     * Expects a top-level array of ticket objects, parsed one by one with parseSupportTicket.
     */
    internal fun parseSupportTickets(jsonText: String): List<MerchantSupportTicketItem> {
        val arr = JSONArray(jsonText)
        return (0 until arr.length()).map { parseSupportTicket(arr.getJSONObject(it)) }
    }

    /**
     * Category, priority and status default to "GENERAL", "NORMAL" and "OPEN"; replies keep server
     * order and each must be an object.
     */
    private fun parseSupportTicket(o: JSONObject): MerchantSupportTicketItem {
        val rArr = o.optJSONArray("replies") ?: JSONArray()
        return MerchantSupportTicketItem(
            ticketId = o.optString("ticketId"),
            subject = o.optString("subject"),
            category = o.optString("category", "GENERAL"),
            priority = o.optString("priority", "NORMAL"),
            status = o.optString("status", "OPEN"),
            replies = (0 until rArr.length()).map {
                val r = rArr.getJSONObject(it)
                MerchantSupportReplyItem(
                    authorRole = r.optString("authorRole"),
                    authorName = r.optString("authorName"),
                    message = r.optString("message"),
                    createdAtEpochSeconds = r.optLong("createdAtEpochSeconds", 0L)
                )
            },
            updatedAtEpochSeconds = o.optLong("updatedAtEpochSeconds", 0L)
        )
    }

    /**
     * Fetches the merchant bootstrap snapshot, optionally scoped to a device fingerprint.
     */
    fun fetchBootstrap(
        baseUrl: String,
        token: String,
        deviceFingerprint: String? = null
    ): CommerceApiResult<MerchantBootstrapSnapshot> {
        // The fingerprint is trimmed and dropped when blank, so `"  abc "` becomes
        // `?deviceFingerprint=abc` while `"   "` or null requests the unscoped snapshot.
        val fingerprint = deviceFingerprint?.trim()?.takeIf { it.isNotBlank() }
        val query = if (fingerprint != null) {
            "?deviceFingerprint=${URLEncoder.encode(fingerprint, "UTF-8")}"
        } else {
            ""
        }
        // The query string rides inside the path argument, and request appends it to the trimmed
        // base unchanged.
        return request(baseUrl, "/sdk/v1/merchant/bootstrap$query", "GET", token) { json ->
            parseBootstrap(JSONObject(json))
        }
    }

    /**
     * Updates merchant profile fields; null or blank values are left out of the request.
     */
    fun updateProfile(
        baseUrl: String,
        token: String,
        entityClass: String?,
        accountModeRole: String?,
        businessCategory: String?,
        bvn: String?,
        nin: String?,
        cacNumber: String?,
        tin: String?,
        businessAddress: String?,
        stateCode: String?
    ): CommerceApiResult<Boolean> {
        // The body starts empty, and when every argument is null or blank it is still sent as
        // `{}`.
        val body = JSONObject()
        if (!entityClass.isNullOrBlank()) body.put("entityClass", entityClass.trim())
        if (!accountModeRole.isNullOrBlank()) body.put("accountModeRole", accountModeRole.trim())
        if (!businessCategory.isNullOrBlank()) body.put("businessCategory", businessCategory.trim())
        if (!bvn.isNullOrBlank()) body.put("bvn", bvn.trim())
        if (!nin.isNullOrBlank()) body.put("nin", nin.trim())
        if (!cacNumber.isNullOrBlank()) body.put("cacNumber", cacNumber.trim())
        if (!tin.isNullOrBlank()) body.put("tin", tin.trim())
        if (!businessAddress.isNullOrBlank()) body.put("businessAddress", businessAddress.trim())
        if (!stateCode.isNullOrBlank()) body.put("stateCode", stateCode.trim())
        // The parser ignores the reply, so any 2xx status, even with an empty body, yields
        // Ok(true).
        return request(baseUrl, "/sdk/v1/merchant/profile", "PUT", token, body) { true }
    }

    /**
     * Submits a face-liveness proof with a base64 selfie; returns the resulting status.
     */
    fun submitLiveness(
        baseUrl: String,
        token: String,
        deviceSerial: String,
        confidenceScore: Double,
        challengesCompleted: List<String>,
        signedProofSha256: String,
        selfieJpegBase64: String
    ): CommerceApiResult<String> {
        // A blank device serial is replaced with "ANDROID-SOFTPOS", the same fallback used in the
        // multipart form below.
        val body = JSONObject().apply {
            put("deviceSerial", deviceSerial.ifBlank { "ANDROID-SOFTPOS" })
            put("confidenceScore", confidenceScore)
            // The list is wrapped with JSONArray's collection constructor, so challenge names are
            // sent in list order.
            put("challengesCompleted", JSONArray(challengesCompleted))
            put("signedProofSha256", signedProofSha256)
            put("selfieJpegBase64", selfieJpegBase64)
        }
        // A 2xx reply without `status` is read as "PASSED_PENDING_REVIEW" rather than as an error.
        return request(baseUrl, "/sdk/v1/merchant/kyc/liveness", "POST", token, body) { json ->
            JSONObject(json).optString("status", "PASSED_PENDING_REVIEW")
        }
    }

    /**
     * Starts a liveness session; the response carries the session token, challenges and flash color.
     */
    fun createLivenessSession(
        baseUrl: String,
        token: String
    ): CommerceApiResult<LivenessSessionPayload> =
        request(baseUrl, "/merchant/v1/onboarding/liveness/session", "POST", token, JSONObject()) { json ->
            parseLivenessSessionJson(json)
        }

    /**
     * Challenges are trimmed and blanks dropped, flashColor falls back to "CYAN" when missing or
     * blank, and a blank expiresAt becomes null; sessionId and sessionToken default to empty
     * strings.
     */
    internal fun parseLivenessSessionJson(raw: String): LivenessSessionPayload {
        val o = JSONObject(raw)
        val chArr = o.optJSONArray("challenges")
        val challenges = buildList {
            if (chArr != null) {
                for (i in 0 until chArr.length()) {
                    val v = chArr.optString(i, "").trim()
                    if (v.isNotEmpty()) add(v)
                }
            }
        }
        return LivenessSessionPayload(
            sessionId = o.optString("sessionId", ""),
            sessionToken = o.optString("sessionToken", ""),
            challenges = challenges,
            flashColor = o.optString("flashColor", "CYAN").ifBlank { "CYAN" },
            expiresAt = o.optString("expiresAt", "").ifBlank { null }
        )
    }

    /**
     * Builds a multipart/form-data body in memory; boundary must be the same string placed in the
     * Content-Type header, and must not occur inside any part.
     */
    internal fun buildLivenessMultipartBody(
        boundary: String,
        selfieBytes: ByteArray,
        challengeFrameBytes: ByteArray?,
        livenessProofJson: String,
        deviceSerial: String
    ): ByteArray {
        val out = ByteArrayOutputStream()
        // All header text is written as UTF-8 bytes, while file parts are copied raw, untouched by
        // any text encoding.
        fun writeUtf8(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
        // Each part opens with `--boundary` and CRLF, then its headers, a blank line, the value
        // and a closing CRLF; names and values are written without escaping.
        fun addField(name: String, value: String) {
            writeUtf8("--$boundary\r\n")
            writeUtf8("Content-Disposition: form-data; name=\"$name\"\r\n")
            writeUtf8("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
            writeUtf8(value)
            writeUtf8("\r\n")
        }
        // File parts are always labelled image/jpeg, whatever the bytes actually hold.
        fun addFile(name: String, filename: String, bytes: ByteArray) {
            writeUtf8("--$boundary\r\n")
            writeUtf8("Content-Disposition: form-data; name=\"$name\"; filename=\"$filename\"\r\n")
            writeUtf8("Content-Type: image/jpeg\r\n\r\n")
            out.write(bytes)
            writeUtf8("\r\n")
        }
        // Parts are written in a fixed order: selfie, then the challenge frame if any, then the
        // proof JSON, then the device serial.
        addFile("file", "selfie.jpg", selfieBytes)
        // A null or empty challenge frame is left out entirely rather than sent as an empty part.
        if (challengeFrameBytes != null && challengeFrameBytes.isNotEmpty()) {
            addFile("challengeFrame", "challenge.jpg", challengeFrameBytes)
        }
        addField("livenessProof", livenessProofJson)
        addField("deviceSerial", deviceSerial.ifBlank { "ANDROID-SOFTPOS" })
        // The closing delimiter has two trailing dashes, marking the end of the form.
        writeUtf8("--$boundary--\r\n")
        return out.toByteArray()
    }

    /**
     * Multipart onboarding liveness verify (selfie + optional challenge frame + proof envelope).
     */
    fun verifyLivenessMultipart(
        baseUrl: String,
        token: String,
        selfieBytes: ByteArray,
        challengeFrameBytes: ByteArray?,
        livenessProofJson: String,
        deviceSerial: String
    ): CommerceApiResult<String> {
        // Uses runCatching with getOrElse instead of request because the body is multipart and
        // error messages prefer `detail`; IOExceptions map to NETWORK, other Exceptions to PARSE,
        // and non-Exception throwables such as Errors are rethrown.
        return runCatching {
            val cleanBase = baseUrl.trim().trimEnd('/')
            // Example boundary: "----GwabsCheckAndroid" followed by the 32 hex digits of a random
            // UUID with its hyphens removed, making a collision with payload bytes unlikely.
            val boundary = "----GwabsCheckAndroid" + UUID.randomUUID().toString().replace("-", "")
            val payload = buildLivenessMultipartBody(
                boundary = boundary,
                selfieBytes = selfieBytes,
                challengeFrameBytes = challengeFrameBytes,
                livenessProofJson = livenessProofJson,
                deviceSerial = deviceSerial
            )
            // This path sits under /merchant/v1, not /sdk/v1, as does createLivenessSession.
            val conn = URL("$cleanBase/merchant/v1/onboarding/liveness/verify").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doOutput = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty(PACKAGE_HEADER_NAME, MERCHANT_PACKAGE_ID)
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The whole payload is built in memory and then written in one go; use closes the
            // output stream before the status is read.
            conn.outputStream.use { it.write(payload) }
            val code = conn.responseCode
            // With no error stream the code falls back to inputStream, which may throw an
            // IOException for an error status and so end as NETWORK.
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                CommerceApiResult.Ok(JSONObject(text).optString("status", "PASSED_PENDING_REVIEW"))
            } else {
                // A non-JSON error body leaves errObj null, so reason becomes `HTTP_<code>` and
                // the message falls back to `Request failed (<code>)`.
                val errObj = runCatching { JSONObject(text) }.getOrNull()
                CommerceApiResult.Error(
                    code = code,
                    reason = errObj?.optString("reason")?.takeIf { it.isNotBlank() } ?: "HTTP_$code",
                    message = errObj?.optString("detail")?.takeIf { it.isNotBlank() }
                        ?: errObj?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: "Request failed ($code)"
                )
            }
        }.getOrElse { t ->
            when (t) {
                is IOException -> CommerceApiResult.Error(0, "NETWORK", t.message ?: "Network error")
                is Exception -> CommerceApiResult.Error(0, "PARSE", t.message ?: "Unexpected response")
                else -> throw t
            }
        }
    }

    /**
     * AI Studio overview: trend templates, recent campaigns and pricing.
     */
    fun fetchAiStudio(
        baseUrl: String,
        token: String
    ): CommerceApiResult<AiStudioOverviewSnapshot> =
        request(baseUrl, "/sdk/v1/merchant/ai-studio/trends", "GET", token) { json ->
            parseAiStudioOverview(JSONObject(json))
        }

    /**
     * Requests a new AI campaign for [topic]; [idempotencyKey] is sent along with the request.
     */
    fun generateAiCampaign(
        baseUrl: String,
        token: String,
        assetType: String,
        topic: String,
        linkCode: String?,
        sourceAccountId: String?,
        idempotencyKey: String = UUID.randomUUID().toString().replace("-", "").take(16),
        targetPlatform: String = "WHATSAPP_STATUS",
        productId: String? = null
    ): CommerceApiResult<AiCampaignViewItem> {
        // Only topic and the optional ids are trimmed; assetType and targetPlatform are sent as
        // given.
        val body = JSONObject().apply {
            put("assetType", assetType)
            put("targetPlatform", targetPlatform)
            put("topic", topic.trim())
            if (!linkCode.isNullOrBlank()) put("linkCode", linkCode.trim())
            if (!productId.isNullOrBlank()) put("productId", productId.trim())
            if (!sourceAccountId.isNullOrBlank()) put("sourceAccountId", sourceAccountId.trim())
            // The default key is a fresh 16-hex-digit value taken from a random UUID on every
            // call, so a retry reuses a key only if the caller passes the same one explicitly.
            put("idempotencyKey", idempotencyKey)
        }
        return request(baseUrl, "/sdk/v1/merchant/ai-studio/generate", "POST", token, body) { json ->
            parseAiCampaign(JSONObject(json))
        }
    }

    /**
     * Every section is optional: a missing `setupProgress` or `effectiveFees` object is replaced
     * by an empty one, so all their fields take the defaults written here.
     */
    internal fun parseBootstrap(o: JSONObject): MerchantBootstrapSnapshot {
        val setupObj = o.optJSONObject("setupProgress") ?: JSONObject()
        val stepsArr = setupObj.optJSONArray("steps")
        val steps = buildList {
            if (stepsArr != null) {
                for (i in 0 until stepsArr.length()) {
                    // Step entries that are not objects are skipped instead of failing the
                    // snapshot.
                    val s = stepsArr.optJSONObject(i) ?: continue
                    add(
                        SetupStepItem(
                            stepKey = s.optString("stepKey", ""),
                            title = s.optString("title", ""),
                            completed = s.optBoolean("completed", false),
                            detail = s.optString("detail", "")
                        )
                    )
                }
            }
        }
        val feeObj = o.optJSONObject("effectiveFees") ?: JSONObject()
        // Fee defaults apply field by field, so a partial fee object keeps the server's values and
        // fills only the missing keys.
        val fees = EffectiveFeeScheduleItem(
            cardMdrBps = feeObj.optInt("cardMdrBps", 55),
            cardFlatMinor = feeObj.optLong("cardFlatMinor", 0L),
            cardCapMinor = feeObj.optLong("cardCapMinor", 100000L),
            transferBps = feeObj.optInt("transferBps", 50),
            aiDiscountBps = feeObj.optInt("aiDiscountBps", 0)
        )
        // A missing totalStepsCount reads as 4 regardless of how many steps were parsed, and
        // nextStepKey becomes null when missing or blank.
        val setup = SetupProgressSnapshot(
            setupCompleted = setupObj.optBoolean("setupCompleted", false),
            readyToTransact = setupObj.optBoolean("readyToTransact", false),
            completionPercent = setupObj.optInt("completionPercent", 0),
            completedStepsCount = setupObj.optInt("completedStepsCount", 0),
            totalStepsCount = setupObj.optInt("totalStepsCount", 4),
            nextStepKey = nullableBlank(setupObj, "nextStepKey"),
            nextStepLabel = setupObj.optString("nextStepLabel", "Complete setup"),
            steps = steps
        )
        // Identity strings default to empty; role, status, entity class and category fall back to
        // the fixed values shown.
        return MerchantBootstrapSnapshot(
            accountId = o.optString("accountId", ""),
            partnerId = o.optString("partnerId", ""),
            email = o.optString("email", ""),
            fullName = o.optString("fullName", ""),
            businessName = o.optString("businessName", ""),
            role = o.optString("role", "OWNER"),
            accountStatus = o.optString("accountStatus", "PENDING_APPROVAL"),
            entityClass = o.optString("entityClass", "SOLE_TRADER"),
            accountModeRole = o.optString("accountModeRole", "MERCHANT"),
            businessCategory = o.optString("businessCategory", "RETAIL"),
            businessAddress = o.optString("businessAddress", ""),
            cacNumber = o.optString("cacNumber", ""),
            requiredDocuments = readStrings(o.optJSONArray("requiredDocuments")),
            uploadedDocuments = readStrings(o.optJSONArray("uploadedDocuments")),
            livenessPassed = o.optBoolean("livenessPassed", false),
            livenessConfidence = o.optDouble("livenessConfidence", 0.0),
            enabledServices = readStrings(o.optJSONArray("enabledServices")),
            effectiveFees = fees,
            pinConfigured = o.optBoolean("pinConfigured", false),
            setupProgress = setup,
        )
    }

    /**
     * Trims each entry and drops blanks, keeping order and duplicates; a null array gives an empty
     * list.
     */
    private fun readStrings(arr: JSONArray?): List<String> = buildList {
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val v = arr.optString(i, "").trim()
                if (v.isNotEmpty()) add(v)
            }
        }
    }

    /**
     * Trend and campaign entries that are not objects are skipped; campaigns are parsed with
     * parseAiCampaign, the same mapper used for a generate reply.
     */
    internal fun parseAiStudioOverview(o: JSONObject): AiStudioOverviewSnapshot {
        val trendArr = o.optJSONArray("trends")
        val trends = buildList {
            if (trendArr != null) {
                for (i in 0 until trendArr.length()) {
                    val t = trendArr.optJSONObject(i) ?: continue
                    add(
                        AiTrendTemplateItem(
                            trendId = t.optString("trendId", ""),
                            title = t.optString("title", ""),
                            dayWindow = t.optString("dayWindow", ""),
                            suggestedHeadline = t.optString("suggestedHeadline", ""),
                            recommendedAssetType = t.optString("recommendedAssetType", "SOCIAL_POST"),
                            conversionTip = t.optString("conversionTip", "")
                        )
                    )
                }
            }
        }
        val campArr = o.optJSONArray("campaigns")
        val campaigns = buildList {
            if (campArr != null) {
                for (i in 0 until campArr.length()) {
                    val c = campArr.optJSONObject(i) ?: continue
                    add(parseAiCampaign(c))
                }
            }
        }
        // A missing `enabledFormats` means the three default formats below, but a present empty
        // array gives an empty set, leaving no format enabled.
        val fmtArr = o.optJSONArray("enabledFormats")
        val enabledFormats = if (fmtArr != null) {
            buildSet {
                for (i in 0 until fmtArr.length()) {
                    val v = fmtArr.optString(i, "").trim()
                    if (v.isNotEmpty()) add(v)
                }
            }
        } else {
            setOf("TEXT_POST", "IMAGE", "SHORT_VIDEO")
        }
        // Each price prefers the newer key, then the older one, then a constant. Example: a reply
        // with only `postPriceMinor` 20000 gives textPostPriceMinor 20000, and one with only
        // `textPostPriceMinor` 30000 gives 30000 for both fields.
        val postPrice = o.optLong("textPostPriceMinor", o.optLong("postPriceMinor", 15000L))
        val imagePrice = o.optLong("imagePostPriceMinor", o.optLong("bannerPriceMinor", 50000L))
        val videoPrice = o.optLong("videoPostPriceMinor", o.optLong("videoPriceMinor", 200000L))
        return AiStudioOverviewSnapshot(
            textPostPriceMinor = postPrice,
            imagePostPriceMinor = imagePrice,
            videoPostPriceMinor = videoPrice,
            // Older price keys, defaulting to the newer ones.
            postPriceMinor = o.optLong("postPriceMinor", postPrice),
            bannerPriceMinor = o.optLong("bannerPriceMinor", imagePrice),
            videoPriceMinor = o.optLong("videoPriceMinor", videoPrice),
            proBundlePriceMinor = o.optLong("proBundlePriceMinor", 500000L),
            geminiConfigured = o.optBoolean("geminiConfigured", false),
            trends = trends,
            campaigns = campaigns,
            enabledFormats = enabledFormats
        )
    }

    /**
     * Hashtags and video scenes are trimmed and blanks dropped. Missing format, platform, aspect
     * ratio and media status fall back to "TEXT_POST", "WHATSAPP_STATUS", "9:16" and "TEXT_ONLY",
     * and optional media fields become null when blank.
     */
    internal fun parseAiCampaign(o: JSONObject): AiCampaignViewItem {
        val tags = buildList {
            val h = o.optJSONArray("hashtags")
            if (h != null) {
                for (i in 0 until h.length()) {
                    val v = h.optString(i, "").trim()
                    if (v.isNotEmpty()) add(v)
                }
            }
        }
        val scenes = buildList {
            val s = o.optJSONArray("videoScriptScenes")
            if (s != null) {
                for (i in 0 until s.length()) {
                    val v = s.optString(i, "").trim()
                    if (v.isNotEmpty()) add(v)
                }
            }
        }
        return AiCampaignViewItem(
            campaignId = o.optString("campaignId", ""),
            partnerId = o.optString("partnerId", ""),
            assetType = o.optString("assetType", "SOCIAL_POST"),
            topic = o.optString("topic", ""),
            generationMode = o.optString("generationMode", "STUDIO_TEMPLATE"),
            amountChargedMinor = o.optLong("amountChargedMinor", 0L),
            debitedAccountId = o.optString("debitedAccountId", ""),
            headline = o.optString("headline", ""),
            captionText = o.optString("captionText", ""),
            hashtags = tags,
            bannerSvgBase64 = nullableBlank(o, "bannerSvgBase64"),
            videoScriptScenes = scenes,
            shareLinkUrl = o.optString("shareLinkUrl", ""),
            whatsappShareUrl = o.optString("whatsappShareUrl", ""),
            createdAtEpochSeconds = o.optLong("createdAtEpochSeconds", 0L),
            contentFormat = o.optString("contentFormat", "TEXT_POST").ifBlank { "TEXT_POST" },
            targetPlatform = o.optString("targetPlatform", "WHATSAPP_STATUS").ifBlank { "WHATSAPP_STATUS" },
            aspectRatio = o.optString("aspectRatio", "9:16").ifBlank { "9:16" },
            mediaUrl = nullableBlank(o, "mediaUrl"),
            mediaMimeType = nullableBlank(o, "mediaMimeType"),
            posterUrl = nullableBlank(o, "posterUrl"),
            mediaStatus = o.optString("mediaStatus", "TEXT_ONLY").ifBlank { "TEXT_ONLY" },
            productId = nullableBlank(o, "productId"),
        )
    }

    /** Null when the key is missing, JSON null or blank; otherwise the string value. */
    private fun nullableBlank(o: JSONObject, key: String): String? {
        // isNull is true for both a missing key and an explicit JSON null, so optString below only
        // ever reads a present, non-null value.
        if (o.isNull(key)) return null
        return o.optString(key, "").takeIf { it.isNotBlank() }
    }

    /**
     * Shared transport for every JSON call. It joins base and path, adds Accept, bearer token and
     * package headers, and writes the body only when one is given. A 2xx body goes to parser; any
     * other status becomes an Error. Exceptions never escape: network failures and parse failures
     * both come back as Error with code 0.
     */
    private fun <T> request(
        baseUrl: String,
        path: String,
        method: String,
        token: String,
        body: JSONObject? = null,
        parser: (String) -> T
    ): CommerceApiResult<T> {
        return try {
            val cleanBase = baseUrl.trim().trimEnd('/')
            val conn = URL("$cleanBase$path").openConnection() as HttpURLConnection
            conn.requestMethod = method
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty(PACKAGE_HEADER_NAME, MERCHANT_PACKAGE_ID)
            // Calls without a body send no Content-Type and open no output stream, which is why
            // the POSTs that need no fields pass an empty JSONObject.
            if (body != null) {
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line, so connect and
            // write failures surface here as IOExceptions.
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else (conn.errorStream ?: conn.inputStream)
            // A missing stream or empty body becomes "", which parsers that build a JSONObject
            // reject, while the `{ true }` parser in updateProfile accepts it.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                // Exceptions thrown by parser, including org.json's JSONException, are caught
                // below and returned as PARSE errors.
                CommerceApiResult.Ok(parser(text))
            } else {
                // A non-JSON error body, such as an HTML 503 page, gives reason "HTTP_503" and
                // message "Request failed (503)"; JSON bodies supply `reason` and `message` when
                // those are non-blank.
                val errObj = runCatching { JSONObject(text) }.getOrNull()
                CommerceApiResult.Error(
                    code = code,
                    reason = errObj?.optString("reason")?.takeIf { it.isNotBlank() } ?: "HTTP_$code",
                    message = errObj?.optString("message")?.takeIf { it.isNotBlank() } ?: "Request failed ($code)"
                )
            }
        } catch (e: IOException) {
            // IOException is caught before Exception because it is a subclass; the order is what
            // separates NETWORK from PARSE.
            CommerceApiResult.Error(code = 0, reason = "NETWORK", message = e.message ?: "Network error")
        } catch (e: Exception) {
            CommerceApiResult.Error(code = 0, reason = "PARSE", message = e.message ?: "Unexpected response")
        }
    }
}
