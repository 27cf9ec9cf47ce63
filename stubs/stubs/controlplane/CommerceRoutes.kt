/*
 * Stand-in for the merchant control plane, for runs and tests here: commerce and onboarding. The
 * storefront (slug unique across businesses), media (base64 up to 2 MiB, served back by URL),
 * products and payment links (selected products must exist), services per business and device,
 * invoices (subtotal, VAT, total worked out), POS sales (stock taken down, summary and CRM worked
 * out from the recorded sales and invoices), academy (a lesson completes on the right answer),
 * support tickets, bootstrap (setup steps from the account's state), profile, AI studio (copy built
 * from the request and the business, no model; charged to the wallet once per idempotency key) and
 * liveness (a session with random challenges; verify checks the multipart selfie and proof against it).
 */
package stubs.controlplane

import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the route table over one shared ControlPlaneState, and the helper functions above it are
 * used by the handlers below. Most handlers look up the caller's Business through s.business and
 * change its lists in place. New links, invoices, sales, tickets and campaigns are put at the
 * front of their lists, so the newest comes first. Products are added at the end. store() makes
 * the storefront the first time any route asks for it and keeps it on the Business, so creating a
 * payment link or generating studio copy also creates a store if none exists. Liveness verify
 * needs a session from the session route first, and it removes that session so it can be used only
 * once. A refuse call in a handler ends that request with the given error status.
 */
internal fun commerceRoutes(s: ControlPlaneState): List<Route> {
    val catalog = listOf(
        listOf("CARD_PURCHASE", "Card payments", "PAYMENTS", "PER_TX_BPS", 50, 0, 100_000, 0),
        listOf("PAY_BY_TRANSFER", "Pay by transfer and Send to Bank", "PAYMENTS", "PER_TX_FLAT", 0, 5_000, 0, 0),
        listOf("CARD_BALANCE_ENQUIRY", "Card balance enquiry", "PAYMENTS", "PER_TX_FLAT", 0, 1_000, 0, 0),
        listOf("PAYMENT_LINKS", "Payment links", "COMMERCE", "PER_TX_BPS", 100, 0, 200_000, 0),
        listOf("SOCIAL_STOREFRONT", "Online store", "COMMERCE", "MONTHLY_SUBSCRIPTION", 0, 0, 0, 150_000),
        listOf("INVOICING_CRM", "Invoices & CRM", "COMMERCE", "FREE", 0, 0, 0, 0),
        listOf("POS_PRO", "Catalogue POS", "COMMERCE", "MONTHLY_SUBSCRIPTION", 0, 0, 0, 250_000),
        listOf("AI_MARKETING_STUDIO", "Marketing studio", "MARKETING", "PER_GENERATION", 0, 15_000, 0, 0),
        listOf("GROWTH_ACADEMY", "Merchant academy", "GROWTH", "FREE", 0, 0, 0, 0),
    )
    val lessons = listOf(
        JSONObject().put("lessonId", "L1-settlement").put("title", "When does my money arrive?").put("category", "WALLET")
            .put("durationMinutes", 2).put("targetAudience", "OWNER").put("summary", "Card credits land in the wallet net of the card fee.")
            .put("keyTakeaways", JSONArray(listOf("Fees come off each credit", "Withdrawals pay your settlement bank")))
            .put("quizQuestion", "What is taken off each card credit?").put("quizOptions", JSONArray(listOf("Nothing", "The card fee", "VAT only")))
            .put("correctOptionIndex", 1),
        JSONObject().put("lessonId", "L2-reversal").put("title", "Verify before you reverse").put("category", "OPERATIONS")
            .put("durationMinutes", 3).put("targetAudience", "CASHIER").put("summary", "Check the authoritative status before giving goods or a refund.")
            .put("keyTakeaways", JSONArray(listOf("Requery first", "Reverse only approved, unsettled disputes")))
            .put("quizQuestion", "A customer says they were debited. First step?").put("quizOptions", JSONArray(listOf("Refund cash", "Verify the transaction", "Ignore")))
            .put("correctOptionIndex", 1),
        JSONObject().put("lessonId", "L3-stock").put("title", "Keep stock honest").put("category", "INVENTORY")
            .put("durationMinutes", 2).put("targetAudience", "OWNER").put("summary", "POS sales take stock down; restock before the low-stock line.")
            .put("keyTakeaways", JSONArray(listOf("Set a low-stock threshold"))).put("quizQuestion", "What lowers stock?")
            .put("quizOptions", JSONArray(listOf("POS sales", "Invoices sent", "Logins"))).put("correctOptionIndex", 0),
    )
    val challengePool = listOf("TURN_HEAD_LEFT", "TURN_HEAD_RIGHT", "LOOK_UP", "BLINK_EYES", "SMILE", "OPEN_MOUTH")
    val prices = mapOf("TEXT_POST" to 15_000L, "SOCIAL_POST" to 15_000L, "IMAGE" to 50_000L, "BANNER" to 50_000L, "SHORT_VIDEO" to 200_000L, "VIDEO_SCRIPT" to 200_000L)

    fun store(call: Call): JSONObject {
        val b = s.business(call.account)
        return b.store ?: run {
            val base = call.account.businessName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "shop" }
            val slug = generateSequence(1) { it + 1 }.map { if (it == 1) base else "$base-$it" }
                .first { c -> s.businesses.values.none { it.store?.optString("slug") == c } }
            JSONObject().put("partnerId", b.partnerId).put("slug", slug).put("businessName", call.account.businessName)
                .put("category", "RETAIL").put("feeBearer", "INHERIT").put("active", true).also { b.store = it }
        }
    }

    fun share(call: Call, path: String) = "https://wa.me/?text=" + URLEncoder.encode(call.origin + path, "UTF-8")

    fun lines(call: Call, b: Business): List<JSONObject> {
        val arr = call.body.optJSONArray("items") ?: JSONArray()
        if (arr.length() == 0) refuse(400, "ITEMS_REQUIRED", "Add at least one item.")
        return (0 until arr.length()).map { i ->
            val l = arr.getJSONObject(i)
            if (l.optInt("quantity") < 1 || l.optLong("unitPriceMinor", -1) < 0) refuse(400, "INVALID_ITEM", "Item ${i + 1} needs a quantity and a price.")
            val pid = if (l.isNull("productId")) null else l.getString("productId")
            if (pid != null && b.products.none { it.getString("productId") == pid }) refuse(404, "PRODUCT_NOT_FOUND", "No product $pid.")
            l
        }
    }

    fun customers(b: Business): List<JSONObject> {
        val orders = b.invoices.map { Triple(it.getString("customerName"), it.optString("customerEmail") + "|" + it.optString("customerPhone"), it.getLong("totalMinor")) } +
            b.sales.filter { !it.isNull("customerName") }.map { Triple(it.getString("customerName"), "|", it.getLong("totalMinor")) }
        return orders.groupBy { (name, contact, _) -> contact.split('|').firstOrNull { it.isNotBlank() }?.lowercase() ?: name.lowercase() }
            .map { (key, list) ->
                val contact = b.invoices.firstOrNull { it.optString("customerEmail").lowercase() == key || it.optString("customerPhone") == key }
                JSONObject().put("customerKey", key).put("customerName", list.first().first)
                    .put("customerEmail", contact?.optString("customerEmail").orEmpty()).put("customerPhone", contact?.optString("customerPhone").orEmpty())
                    .put("ordersCount", list.size).put("totalSpentMinor", list.sumOf { it.third })
            }.sortedByDescending { it.getLong("totalSpentMinor") }
    }

    fun services(b: Business): JSONObject {
        val devices = b.devices.map { d ->
            JSONObject().put("subAccountId", "").put("deviceFingerprint", d.getString("fingerprint")).put("deviceSerial", d.optString("deviceSerial"))
                .put("label", d.optString("deviceModel")).put("internalTid", JSONObject.NULL)
                .put("enabledServices", d.optJSONArray("enabledServices") ?: jsonArray(b.enabledServices.sorted()))
        }
        return JSONObject().put("services", jsonArray(catalog.map { c ->
            JSONObject().put("serviceCode", c[0]).put("displayName", c[1]).put("category", c[2]).put("description", "${c[1]} for your business")
                .put("globalEnabled", true).put("allowMerchantSelection", c[0] != "CARD_PURCHASE").put("deviceSelectable", true)
                .put("selectedByMerchant", c[0] in b.enabledServices).put("pricingModel", c[3]).put("feeBps", c[4]).put("feeFlatMinor", c[5])
                .put("feeCapMinor", c[6]).put("monthlyFeeMinor", c[7]).put("defaultFeeBearer", "MERCHANT")
        })).put("businessEnabledServices", jsonArray(b.enabledServices.sorted())).put("devices", jsonArray(devices))
    }

    fun serviceSet(call: Call, allowed: Set<String>): Set<String> {
        val arr = call.body.optJSONArray("enabledServices") ?: refuse(400, "INVALID_REQUEST", "enabledServices is required.")
        val set = (0 until arr.length()).map { arr.getString(it).trim() }.filter { it.isNotEmpty() }.toSet()
        set.firstOrNull { it !in allowed }?.let { refuse(400, "SERVICE_NOT_AVAILABLE", "$it cannot be enabled here.") }
        return set
    }

    fun hub(b: Business): JSONObject {
        val insights = buildList {
            if (b.sales.isEmpty()) add(listOf("first-sale", "Record your first POS sale", "Sales feed your summary and customer list.", "Open POS", "0 sales"))
            val low = b.products.count { it.optBoolean("trackStock") && !it.isNull("stockCount") && it.getInt("stockCount") <= it.getInt("lowStockThreshold") }
            if (low > 0) add(listOf("low-stock", "$low item(s) low on stock", "Restock before you run out.", "Open inventory", "$low low"))
            if (b.settlement == null) add(listOf("settlement", "Add a settlement bank", "Withdrawals need one.", "Open wallet", "No bank"))
        }
        return JSONObject().put("completedCount", b.completedLessons.size).put("totalLessons", lessons.size)
            .put("coachInsights", jsonArray(insights.map { JSONObject().put("id", it[0]).put("headline", it[1]).put("detail", it[2]).put("recommendedAction", it[3]).put("metricBadge", it[4]) }))
            .put("lessons", jsonArray(lessons.map { JSONObject(it.toString()).put("completed", it.getString("lessonId") in b.completedLessons) }))
    }

    fun multipart(call: Call): Map<String, ByteArray> {
        val boundary = call.contentType.substringAfter("boundary=", "").trim('"').ifEmpty { refuse(400, "INVALID_REQUEST", "A multipart body is required.") }
        val text = String(call.raw, Charsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.associate { part ->
            val head = part.substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]+)\"").find(head)?.groupValues?.get(1).orEmpty()
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    fun isJpeg(bytes: ByteArray?) = bytes != null && bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

    return listOf(
        Route("GET", "/sdk/v1/merchant/storefront") { call ->
            val b = s.business(call.account)
            json(JSONObject().put("store", store(call)).put("products", jsonArray(b.products)).put("links", jsonArray(b.links)))
        },
        Route("PUT", "/sdk/v1/merchant/storefront") { call ->
            call.need("storefront")
            val st = store(call)
            val slug = call.required("slug").lowercase()
            if (!Regex("[a-z0-9][a-z0-9-]{2,39}").matches(slug)) refuse(400, "INVALID_SLUG", "A shop link is 3-40 letters, digits or dashes.")
            if (s.businesses.values.any { it.partnerId != st.getString("partnerId") && it.store?.optString("slug") == slug }) refuse(409, "SLUG_TAKEN", "$slug is taken.")
            for (k in listOf("businessName", "tagline", "category", "whatsappNumber", "instagramHandle", "tiktokHandle", "facebookHandle", "xHandle",
                "description", "brandPrimaryHex", "brandAccentHex", "businessAddress", "feeBearer")) st.put(k, call.text(k))
            json(st.put("slug", slug).put("active", call.body.optBoolean("active", true)))
        },
        Route("POST", "/sdk/v1/merchant/commerce/media") { call ->
            val bytes = runCatching { Base64.getDecoder().decode(call.required("contentBase64")) }.getOrNull()
                ?: refuse(400, "INVALID_MEDIA", "The file is not valid base64.")
            if (bytes.isEmpty() || bytes.size > 2 * 1024 * 1024) refuse(413, "MEDIA_TOO_LARGE", "Media must be 1 byte to 2 MiB.")
            val id = s.newId("MED") + "-" + call.text("fileName").replace(Regex("[^A-Za-z0-9._-]"), "_")
            s.media[id] = call.text("contentType").ifEmpty { "application/octet-stream" } to bytes
            json(JSONObject().put("mediaUrl", "/sdk/v1/merchant/commerce/media/$id").put("sizeBytes", bytes.size), 201)
        },
        Route("GET", "/sdk/v1/merchant/commerce/media/{id}", auth = false) { call ->
            val (type, bytes) = s.media[call.params["id"]] ?: refuse(404, "NOT_FOUND", "No such media.")
            Reply(200, bytes, type)
        },
        Route("POST", "/sdk/v1/merchant/storefront/products") { call ->
            call.need("storefront")
            val b = s.business(call.account)
            val existing = call.text("productId").takeIf { it.isNotEmpty() }?.let { id ->
                b.products.firstOrNull { it.getString("productId") == id } ?: refuse(404, "NOT_FOUND", "No product $id.")
            }
            val price = call.body.optLong("sellingPriceMinor", call.body.optLong("priceMinor"))
            val mode = call.text("amountMode").ifEmpty { "FIXED" }
            if (mode == "FIXED" && price <= 0) refuse(400, "INVALID_PRICE", "A fixed-price item needs a price.")
            val p = (existing ?: JSONObject().put("productId", s.newId("PRD")).also { b.products += it })
            for (k in listOf("title", "category", "itemType", "sku", "unitLabel", "fulfillmentType", "description", "imageUrl", "eventDateIso", "eventLocation", "digitalDeliveryNote")) {
                p.put(k, if (call.body.has(k)) call.text(k) else p.opt(k) ?: JSONObject.NULL)
            }
            call.required("title")
            p.put("amountMode", mode).put("priceMinor", price).put("costPriceMinor", call.body.optLong("costPriceMinor"))
                .put("minAmountMinor", call.body.optLong("minAmountMinor")).put("lowStockThreshold", call.body.optInt("lowStockThreshold", 5))
                .put("trackStock", call.body.optBoolean("trackStock", true)).put("active", call.body.optBoolean("active", true))
                .put("stockCount", if (call.body.has("stockCount")) call.body.getInt("stockCount") else p.opt("stockCount") ?: JSONObject.NULL)
            json(p, if (existing == null) 201 else 200)
        },
        Route("DELETE", "/sdk/v1/merchant/storefront/products/{id}") { call ->
            call.need("storefront")
            if (!s.business(call.account).products.removeIf { it.getString("productId") == call.params["id"] }) refuse(404, "NOT_FOUND", "No such product.")
            json(JSONObject().put("deleted", true))
        },
        Route("POST", "/sdk/v1/merchant/payment-links") { call ->
            call.need("storefront")
            val b = s.business(call.account)
            val mode = call.text("amountMode").ifEmpty { "FIXED" }
            val amount = call.body.optLong("amountMinor")
            if (mode == "FIXED" && amount <= 0) refuse(400, "INVALID_AMOUNT", "A fixed link needs an amount.")
            if (mode != "FIXED" && call.body.optLong("minAmountMinor") <= 0) refuse(400, "INVALID_AMOUNT", "An open link needs a minimum amount.")
            val picked = call.body.optJSONArray("selectedProductIds") ?: JSONArray()
            (0 until picked.length()).map { picked.getString(it) }.firstOrNull { id -> b.products.none { it.getString("productId") == id } }
                ?.let { refuse(404, "PRODUCT_NOT_FOUND", "No product $it.") }
            val code = "PL" + s.digits(6)
            val slug = store(call).getString("slug")
            val link = JSONObject(call.body.toString()).put("linkCode", code).put("slug", slug).put("amountMode", mode)
                .put("sharePath", "/pay/$slug/$code").put("whatsappShareUrl", share(call, "/pay/$slug/$code"))
                .put("checkoutCount", 0).put("totalCollectedMinor", 0)
            if (call.body.optBoolean("saveToInventory")) {
                b.products += JSONObject().put("productId", s.newId("PRD")).put("title", call.required("title")).put("category", call.text("category"))
                    .put("priceMinor", amount).put("costPriceMinor", call.body.optLong("costPriceMinor")).put("amountMode", mode)
                    .put("stockCount", call.body.opt("stockCount") ?: JSONObject.NULL).put("trackStock", call.body.has("stockCount"))
                    .put("lowStockThreshold", 5).put("active", true)
            }
            b.links.add(0, link)
            json(link, 201)
        },
        Route("DELETE", "/sdk/v1/merchant/payment-links/{code}") { call ->
            call.need("storefront")
            if (!s.business(call.account).links.removeIf { it.getString("linkCode") == call.params["code"] }) refuse(404, "NOT_FOUND", "No such link.")
            json(JSONObject().put("deleted", true))
        },
        Route("GET", "/sdk/v1/merchant/services") { call -> json(services(s.business(call.account))) },
        Route("PUT", "/sdk/v1/merchant/services") { call ->
            call.need("settings")
            val b = s.business(call.account)
            b.enabledServices = serviceSet(call, catalog.map { it[0] as String }.toSet()) + "CARD_PURCHASE"
            json(services(b))
        },
        Route("POST", "/sdk/v1/merchant/services/devices/apply-all") { call ->
            call.need("settings")
            val b = s.business(call.account)
            b.devices.forEach { it.put("enabledServices", jsonArray(b.enabledServices.sorted())) }
            json(services(b))
        },
        Route("PUT", "/sdk/v1/merchant/services/devices/{key}") { call ->
            call.need("settings")
            val b = s.business(call.account)
            val d = b.devices.firstOrNull { it.getString("fingerprint") == call.params["key"] } ?: refuse(404, "NOT_FOUND", "No such device.")
            d.put("enabledServices", jsonArray(serviceSet(call, b.enabledServices).sorted()))
            json(services(b))
        },
        Route("GET", "/sdk/v1/merchant/invoices") { call -> json(jsonArray(s.business(call.account).invoices)) },
        Route("POST", "/sdk/v1/merchant/invoices") { call ->
            val b = s.business(call.account)
            val items = lines(call, b)
            val vatBps = call.body.optInt("vatBps")
            if (vatBps !in 0..10_000) refuse(400, "INVALID_VAT", "VAT is 0 to 100 %.")
            val subtotal = items.sumOf { it.getInt("quantity") * it.getLong("unitPriceMinor") }
            val vat = subtotal * vatBps / 10_000
            val discount = call.body.optLong("discountMinor").coerceIn(0, subtotal)
            val code = "INV" + s.digits(6)
            val inv = JSONObject().put("invoiceCode", code).put("customerName", call.required("customerName"))
                .put("customerEmail", call.text("customerEmail")).put("customerPhone", call.text("customerPhone")).put("dueDateIso", call.text("dueDateIso"))
                .put("items", jsonArray(items)).put("subtotalMinor", subtotal).put("vatMinor", vat).put("discountMinor", discount)
                .put("totalMinor", subtotal + vat - discount).put("status", "UNPAID").put("notes", call.text("notes"))
                .put("sharePath", "/invoice/$code").put("whatsappShareUrl", share(call, "/invoice/$code")).put("createdAtEpochSeconds", s.nowSec())
            b.invoices.add(0, inv)
            json(inv, 201)
        },
        Route("GET", "/sdk/v1/merchant/crm/customers") { call -> json(jsonArray(customers(s.business(call.account)))) },
        Route("POST", "/sdk/v1/merchant/pos/sales") { call ->
            call.need("sales")
            val b = s.business(call.account)
            val items = lines(call, b)
            val short = items.firstOrNull { l ->
                val p = b.products.firstOrNull { !l.isNull("productId") && it.getString("productId") == l.getString("productId") }
                p != null && p.optBoolean("trackStock") && !p.isNull("stockCount") && p.getInt("stockCount") < l.getInt("quantity")
            }
            if (short != null) refuse(409, "OUT_OF_STOCK", "Not enough ${short.optString("title")} in stock.")
            var cost = 0L
            items.forEach { l ->
                b.products.firstOrNull { !l.isNull("productId") && it.getString("productId") == l.getString("productId") }?.let { p ->
                    if (p.optBoolean("trackStock") && !p.isNull("stockCount")) p.put("stockCount", p.getInt("stockCount") - l.getInt("quantity"))
                    cost += p.optLong("costPriceMinor") * l.getInt("quantity")
                }
            }
            val gross = items.sumOf { it.getInt("quantity") * it.getLong("unitPriceMinor") }
            val discount = call.body.optLong("discountMinor").coerceIn(0, gross)
            val sale = JSONObject().put("saleId", s.newId("SALE")).put("reference", call.text("reference").ifEmpty { s.newId("POS") })
                .put("cashierName", call.required("cashierName")).put("paymentMethod", call.text("paymentMethod").ifEmpty { "CARD" })
                .put("customerName", call.text("customerName").ifEmpty { null } ?: JSONObject.NULL).put("items", jsonArray(items))
                .put("totalMinor", gross - discount).put("costMinor", cost).put("createdAtEpochSeconds", s.nowSec())
                .put("topCategory", items.maxByOrNull { it.getInt("quantity") * it.getLong("unitPriceMinor") }!!.optString("category"))
            b.sales.add(0, sale)
            json(sale, 201)
        },
        Route("GET", "/sdk/v1/merchant/pos/sales") { call ->
            val b = s.business(call.account)
            val today = s.nowSec() / 86_400
            val todays = b.sales.filter { it.getLong("createdAtEpochSeconds") / 86_400 == today }
            val byCategory = b.sales.flatMap { sale -> (0 until sale.getJSONArray("items").length()).map { sale.getJSONArray("items").getJSONObject(it) } }
                .groupBy { it.optString("category") }.mapValues { (_, l) -> l.sumOf { it.getInt("quantity") * it.getLong("unitPriceMinor") } }
            json(JSONObject().put("totalSalesCount", b.sales.size).put("todaySalesCount", todays.size)
                .put("totalGrossMinor", b.sales.sumOf { it.getLong("totalMinor") }).put("todayGrossMinor", todays.sumOf { it.getLong("totalMinor") })
                .put("topCategory", byCategory.maxByOrNull { it.value }?.key ?: "RETAIL")
                .put("estimatedProfitMinor", b.sales.sumOf { it.getLong("totalMinor") - it.getLong("costMinor") })
                .put("lowStockCount", b.products.count { it.optBoolean("trackStock") && !it.isNull("stockCount") && it.getInt("stockCount") <= it.optInt("lowStockThreshold", 5) })
                .put("recentSales", jsonArray(b.sales.take(20))))
        },
        Route("GET", "/sdk/v1/merchant/academy") { call -> json(hub(s.business(call.account))) },
        Route("POST", "/sdk/v1/merchant/academy/complete") { call ->
            val b = s.business(call.account)
            val lesson = lessons.firstOrNull { it.getString("lessonId") == call.text("lessonId") } ?: refuse(404, "NOT_FOUND", "No such lesson.")
            if (call.body.optInt("selectedOptionIndex", -1) != lesson.getInt("correctOptionIndex")) refuse(422, "WRONG_ANSWER", "Not quite - read the summary and try again.")
            b.completedLessons += lesson.getString("lessonId")
            json(hub(b))
        },
        Route("GET", "/sdk/v1/merchant/support/tickets") { call -> json(jsonArray(s.business(call.account).tickets)) },
        Route("POST", "/sdk/v1/merchant/support/tickets") { call ->
            val priority = call.text("priority").ifEmpty { "NORMAL" }.uppercase()
            if (priority !in setOf("LOW", "NORMAL", "HIGH", "URGENT")) refuse(400, "INVALID_PRIORITY", "Priority is LOW, NORMAL, HIGH or URGENT.")
            val t = JSONObject().put("ticketId", s.newId("TKT")).put("subject", call.required("subject")).put("category", call.text("category").ifEmpty { "GENERAL" })
                .put("priority", priority).put("status", "OPEN").put("updatedAtEpochSeconds", s.nowSec())
                .put("replies", jsonArray(listOf(JSONObject().put("authorRole", "MERCHANT").put("authorName", call.account.fullName)
                    .put("message", call.required("message")).put("createdAtEpochSeconds", s.nowSec()))))
            s.business(call.account).tickets.add(0, t)
            json(t, 201)
        },
        Route("GET", "/sdk/v1/merchant/bootstrap") { call ->
            val a = call.account
            val b = s.business(a)
            val owner = s.owner(b)
            val steps = listOf(
                Triple("EMAIL_VERIFIED", "Verify your e-mail", owner.emailVerified),
                Triple("KYC_TIER1", "Verify your BVN or NIN", b.kycTier != "TIER_0"),
                Triple("LIVENESS", "Take a liveness check", b.livenessStatus.startsWith("PASSED")),
                Triple("SETTLEMENT_BANK", "Add a settlement bank", b.settlement != null),
                Triple("TRANSACTION_PIN", "Set a transaction PIN", b.pinHash != null),
            )
            val done = steps.count { it.third }
            val next = steps.firstOrNull { !it.third }
            json(JSONObject().put("accountId", a.id).put("partnerId", b.partnerId).put("email", a.email).put("fullName", a.fullName)
                .put("businessName", a.businessName).put("role", a.role).put("accountStatus", a.status)
                .put("entityClass", owner.profile["entityClass"] ?: "SOLE_TRADER").put("accountModeRole", owner.profile["accountModeRole"] ?: "MERCHANT")
                .put("businessCategory", owner.profile["businessCategory"] ?: "RETAIL").put("businessAddress", owner.profile["businessAddress"].orEmpty())
                .put("cacNumber", owner.profile["cacNumber"] ?: owner.profile["rcNumber"].orEmpty())
                .put("requiredDocuments", jsonArray(listOf("ID_CARD", "UTILITY_BILL"))).put("uploadedDocuments", jsonArray(b.documents.map { it.getString("docType") }.distinct()))
                .put("livenessPassed", b.livenessStatus.startsWith("PASSED")).put("livenessConfidence", b.livenessConfidence)
                .put("enabledServices", jsonArray(b.enabledServices.sorted())).put("pinConfigured", b.pinHash != null)
                .put("effectiveFees", JSONObject().put("cardMdrBps", ControlPlaneState.CARD_MDR_BPS).put("cardFlatMinor", 0).put("cardCapMinor", 100_000).put("transferBps", 50).put("aiDiscountBps", 0))
                .put("setupProgress", JSONObject().put("setupCompleted", next == null).put("readyToTransact", steps.take(2).all { it.third })
                    .put("completionPercent", done * 100 / steps.size).put("completedStepsCount", done).put("totalStepsCount", steps.size)
                    .put("nextStepKey", next?.first ?: JSONObject.NULL).put("nextStepLabel", next?.second ?: "All set")
                    .put("steps", jsonArray(steps.map { JSONObject().put("stepKey", it.first).put("title", it.second).put("completed", it.third).put("detail", if (it.third) "Done" else "To do") }))))
        },
        Route("PUT", "/sdk/v1/merchant/profile") { call ->
            call.need("settings")
            val owner = s.owner(s.business(call.account))
            listOf("bvn", "nin").forEach { k -> call.text(k).takeIf { it.isNotEmpty() && !Regex("\\d{11}").matches(it) }?.let { refuse(400, "INVALID_ID", "$k has 11 digits.") } }
            for (k in listOf("entityClass", "accountModeRole", "businessCategory", "bvn", "nin", "cacNumber", "tin", "businessAddress", "stateCode")) {
                call.text(k).takeIf { it.isNotEmpty() }?.let { owner.profile[k] = it }
            }
            json(JSONObject().put("updated", true))
        },
        Route("POST", "/sdk/v1/merchant/kyc/liveness") { call ->
            val b = s.business(call.account)
            val selfie = runCatching { Base64.getDecoder().decode(call.required("selfieJpegBase64")) }.getOrNull()
            val score = call.body.optDouble("confidenceScore", 0.0)
            val steps = call.body.optJSONArray("challengesCompleted")?.length() ?: 0
            val why = when {
                !isJpeg(selfie) -> "The selfie is not a JPEG image."
                !Regex("[0-9a-fA-F]{64}").matches(call.text("signedProofSha256")) -> "The proof hash is not a SHA-256."
                steps < 2 -> "At least two challenges must be completed."
                score < 0.75 -> "Confidence $score is under 0.75."
                else -> null
            }
            if (why != null) refuse(422, "LIVENESS_FAILED", why)
            b.livenessStatus = "PASSED_PENDING_REVIEW"
            b.livenessConfidence = score
            json(JSONObject().put("status", b.livenessStatus))
        },
        Route("POST", "/merchant/v1/onboarding/liveness/session") { call ->
            val id = s.newId("LVS")
            val session = JSONObject().put("sessionId", id).put("sessionToken", "lvt_" + s.secret(16))
                .put("challenges", jsonArray(challengePool.shuffled().take(3))).put("flashColor", listOf("CYAN", "MAGENTA", "AMBER").random())
                .put("expiresAt", Instant.ofEpochMilli(s.nowMs() + 300_000).toString())
            s.livenessSessions[id] = JSONObject(session.toString()).put("accountId", call.account.id)
            json(session, 201)
        },
        Route("POST", "/merchant/v1/onboarding/liveness/verify") { call ->
            val parts = multipart(call)
            val proof = runCatching { JSONObject(String(parts["livenessProof"] ?: ByteArray(0), Charsets.UTF_8)) }.getOrNull()
                ?: refuse(400, "INVALID_PROOF", "livenessProof must be a JSON object.")
            val session = s.livenessSessions[proof.optString("sessionId")]?.takeIf { it.getString("accountId") == call.account.id }
                ?: refuse(404, "SESSION_NOT_FOUND", "Start a liveness session first.")
            if (session.getString("sessionToken") != proof.optString("sessionToken")) refuse(403, "SESSION_TOKEN_MISMATCH", "The proof is not for this session.")
            if (Instant.parse(session.getString("expiresAt")).toEpochMilli() < s.nowMs()) refuse(410, "SESSION_EXPIRED", "The liveness session has expired.")
            s.livenessSessions.remove(session.getString("sessionId"))
            val steps = proof.optJSONArray("steps") ?: JSONArray()
            val done = (0 until steps.length()).map { steps.getJSONObject(it).optString("challenge") }.toSet()
            val asked = session.getJSONArray("challenges").let { a -> (0 until a.length()).map { a.getString(it) } }
            val why = when {
                !isJpeg(parts["file"]) -> "The selfie is not a JPEG image."
                proof.optString("flashColor") != session.getString("flashColor") -> "The flash colour does not match the session."
                !done.containsAll(asked) -> "Challenges not completed: ${(asked - done).joinToString()}."
                proof.optBoolean("staticImageDetected") || proof.optBoolean("multipleFacesDetected") -> "The capture looks like a photo or shows more than one face."
                proof.optDouble("antiSpoofScore", 0.0) < 0.5 -> "The anti-spoof score is too low."
                else -> null
            }
            if (why != null) refuse(422, "LIVENESS_FAILED", why)
            val b = s.business(call.account)
            b.livenessStatus = "PASSED"
            b.livenessConfidence = proof.optDouble("antiSpoofScore")
            json(JSONObject().put("status", "PASSED").put("sessionId", session.getString("sessionId"))
                .put("challengeFrameReceived", isJpeg(parts["challengeFrame"])).put("deviceSerial", String(parts["deviceSerial"] ?: ByteArray(0))))
        },
        Route("GET", "/sdk/v1/merchant/ai-studio/trends") { call ->
            val b = s.business(call.account)
            val day = Instant.ofEpochMilli(s.nowMs()).atZone(java.time.ZoneOffset.UTC).dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }
            val top = b.products.firstOrNull()?.optString("title") ?: call.account.businessName
            json(JSONObject().put("trends", jsonArray(listOf(
                JSONObject().put("trendId", "TR-weekend").put("title", "Weekend push").put("dayWindow", "$day to Sunday")
                    .put("suggestedHeadline", "$top this weekend").put("recommendedAssetType", "SOCIAL_POST").put("conversionTip", "Post before noon."),
                JSONObject().put("trendId", "TR-payday").put("title", "Payday offers").put("dayWindow", "25th to month end")
                    .put("suggestedHeadline", "Payday treat: $top").put("recommendedAssetType", "BANNER").put("conversionTip", "Add a payment link."),
            ))).put("campaigns", jsonArray(b.campaigns)).put("textPostPriceMinor", 15_000).put("imagePostPriceMinor", 50_000)
                .put("videoPostPriceMinor", 200_000).put("proBundlePriceMinor", 500_000).put("geminiConfigured", false)
                .put("enabledFormats", jsonArray(listOf("TEXT_POST", "IMAGE", "SHORT_VIDEO"))))
        },
        Route("POST", "/sdk/v1/merchant/ai-studio/generate") { call ->
            val a = call.account
            val b = s.business(a)
            val key = call.required("idempotencyKey")
            b.idempotent["AI:$key"]?.let { return@Route json(it) }
            val topic = call.required("topic")
            val type = call.required("assetType").uppercase()
            val price = prices[type] ?: refuse(400, "INVALID_ASSET_TYPE", "Asset type is one of ${prices.keys.joinToString()}.")
            val link = call.text("linkCode").takeIf { it.isNotEmpty() }?.let { c -> b.links.firstOrNull { it.getString("linkCode") == c } ?: refuse(404, "NOT_FOUND", "No link $c.") }
            val product = call.text("productId").takeIf { it.isNotEmpty() }?.let { p -> b.products.firstOrNull { it.getString("productId") == p } ?: refuse(404, "NOT_FOUND", "No product $p.") }
            val source = call.text("sourceAccountId").ifEmpty { b.mainId }
            val available = if (source == b.mainId) b.availableMinor - b.heldMinor else b.subAccounts.firstOrNull { it.id == source }?.availableMinor ?: refuse(404, "NOT_FOUND", "No account $source.")
            if (available < price) refuse(402, "INSUFFICIENT_FUNDS", "This needs $price kobo in the wallet.")
            val ref = s.newId("AI")
            if (source == b.mainId) { b.availableMinor -= price; s.ledger(b, "AI_STUDIO", -price, 0, ref, "AI studio: $topic") }
            else b.subAccounts.first { it.id == source }.let { it.availableMinor -= price; s.movement(b, it, "DEBIT", "AI_STUDIO", price, "AI studio", ref) }
            b.totalDebitsMinor += price
            val shareUrl = link?.let { call.origin + it.getString("sharePath") }.orEmpty()
            val item = product?.optString("title") ?: topic
            val headline = "${topic.replaceFirstChar { it.uppercase() }} at ${a.businessName}"
            val priceText = product?.let { " for NGN %,.2f".format(it.optLong("priceMinor") / 100.0) }.orEmpty()
            val caption = "$item$priceText. ${store(call).optString("tagline").ifEmpty { "Order today." }}" + (if (shareUrl.isNotEmpty()) " Pay here: $shareUrl" else "")
            val tags = (topic.split(Regex("[^A-Za-z0-9]+")) + a.businessName.replace(Regex("[^A-Za-z0-9]"), "")).filter { it.length > 2 }.distinct().take(5).map { "#$it" }
            val format = when (type) { "IMAGE", "BANNER" -> "IMAGE"; "SHORT_VIDEO", "VIDEO_SCRIPT" -> "SHORT_VIDEO"; else -> "TEXT_POST" }
            val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"1080\" height=\"1920\"><rect width=\"100%\" height=\"100%\" fill=\"#0B3D2E\"/>" +
                "<text x=\"60\" y=\"900\" font-size=\"72\" fill=\"#fff\">${headline.replace("&", "&amp;").replace("<", "&lt;")}</text></svg>"
            val campaign = JSONObject().put("campaignId", s.newId("CMP")).put("partnerId", b.partnerId).put("assetType", type).put("topic", topic)
                .put("generationMode", "STUDIO_TEMPLATE").put("amountChargedMinor", price).put("debitedAccountId", source).put("headline", headline)
                .put("captionText", caption).put("hashtags", jsonArray(tags))
                .put("bannerSvgBase64", if (format == "IMAGE") Base64.getEncoder().encodeToString(svg.toByteArray()) else JSONObject.NULL)
                .put("videoScriptScenes", jsonArray(if (format == "SHORT_VIDEO") listOf("Open on $item", "Show $headline", "Close: ${shareUrl.ifEmpty { "visit " + a.businessName }}") else emptyList()))
                .put("shareLinkUrl", shareUrl).put("whatsappShareUrl", "https://wa.me/?text=" + URLEncoder.encode("$headline - $caption", "UTF-8"))
                .put("createdAtEpochSeconds", s.nowSec()).put("contentFormat", format).put("targetPlatform", call.text("targetPlatform").ifEmpty { "WHATSAPP_STATUS" })
                .put("aspectRatio", "9:16").put("mediaStatus", "TEXT_ONLY").put("productId", product?.getString("productId") ?: JSONObject.NULL)
            b.campaigns.add(0, campaign)
            b.idempotent["AI:$key"] = campaign
            json(campaign, 201)
        },
    )
}
