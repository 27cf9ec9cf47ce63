/*
 * MerchantCommerceClient against the control-plane stand-in: storefront products created and
 * deleted, a payment link over a stored product, an invoice's totals, a POS sale taking stock down
 * and the summary worked out from it, the liveness session and its multipart verify, and an error
 * body's reason surfaced.
 */
package ng.com.gwabs.merchant.tms

import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MerchantCommerceClientTest {

    companion object {
        // Started in the first test, not before the class: Robolectric installs the TLS provider
        // the host's client side needs when it sets up a test.
        private val run by lazy { ControlPlaneRun() }
        /**
         * The owner session is fetched once, on first use, and shared by every test in the class.
         * All tests therefore act on one store, so assertions such as the single invoice or the
         * single POS sale hold only because no other test adds one.
         */
        private val token by lazy { run.ownerSession("shop@shop.ng") }
        /**
         * This is a getter rather than a stored value, so each read goes through the lazy `run`.
         * Nothing is started until a test first touches `base` or `token`.
         */
        private val base get() = run.base

        /**
         * This runs after all tests. If no test touched `run`, reading `run.host` here starts the
         * control-plane run first and then stops it.
         */
        @AfterClass @JvmStatic
        fun stop() = run.host.stop()
    }

    /**
     * Returns the data of an Ok result. Anything else, including an Ok whose data is null, fails
     * with the whole result in the message, so a refused call shows its code and reason in the
     * test report.
     */
    private fun <T> ok(result: CommerceApiResult<T>): T = (result as? CommerceApiResult.Ok)?.data ?: throw AssertionError("not Ok: $result")

    /**
     * The cost price is half the selling price, so 800_000 gives 400_000 (checked below) and Soap
     * at 50_000 costs 25_000 each. Category and the three type strings are the same for every
     * product made here.
     */
    private fun product(title: String, priceMinor: Long, stock: Int?) = ok(
        MerchantCommerceClient.createProduct(base, token, title, "FOOD", "PHYSICAL", "FIXED", priceMinor, 0, stock, null, "fresh", costPriceMinor = priceMinor / 2),
    )

    @Test
    fun productsAreCreatedAndDeletedInTheStorefront() {
        val rice = product("Rice 5kg", 800_000, 10)
        assertEquals(listOf("Rice 5kg", "FOOD"), listOf(rice.title, rice.category))
        assertEquals(10 to 400_000L, rice.stockCount to rice.costPriceMinor)
        // A base address with a trailing slash and spaces reaches the same routes.
        assertTrue(ok(MerchantCommerceClient.fetchStorefront(" $base/ ", token)).products.any { it.productId == rice.productId })

        // The first delete reports true, and the product then drops out of the storefront listing.
        assertTrue(ok(MerchantCommerceClient.deleteProduct(base, token, rice.productId)))
        assertTrue(ok(MerchantCommerceClient.fetchStorefront(base, token)).products.none { it.productId == rice.productId })
        // A second delete of the same id is an Error (404, NOT_FOUND), not a repeated true, so
        // deletion is not idempotent.
        val again = MerchantCommerceClient.deleteProduct(base, token, rice.productId) as CommerceApiResult.Error
        assertEquals(404 to "NOT_FOUND", again.code to again.reason)
    }

    @Test
    fun paymentLinkSharesTheStoreSlugAndNeedsKnownProducts() {
        // Created with a null stock count, so this product has no stock figure to go low.
        val beans = product("Beans", 150_000, null)
        val link = ok(MerchantCommerceClient.createPaymentLink(base, token, "Beans promo", "FOOD", "PHYSICAL", "FIXED", 150_000, 0, true, null, "promo",
            selectedProductIds = listOf(beans.productId)))
        val slug = ok(MerchantCommerceClient.fetchStorefront(base, token)).store.slug
        assertEquals("ada-stores", slug)
        // The share path joins the store slug from the storefront with the link's own code.
        assertEquals("/pay/$slug/${link.linkCode}", link.sharePath)
        assertEquals(listOf(beans.productId), link.selectedProductIds)

        // A single unknown id among the selected products refuses the whole link. The Error
        // carries 404, the reason, and a message naming the missing id.
        val unknown = MerchantCommerceClient.createPaymentLink(base, token, "Ghost", "FOOD", "PHYSICAL", "FIXED", 1_000, 0, true, null, "",
            selectedProductIds = listOf("PRD-none")) as CommerceApiResult.Error
        assertEquals(404 to "PRODUCT_NOT_FOUND", unknown.code to unknown.reason)
        assertEquals("No product PRD-none.", unknown.message)
    }

    @Test
    fun invoiceTotalsAddVatAndTheCustomerReachesTheCrm() {
        val lines = listOf(PosSaleLineInput(null, "Catering", "SERVICES", 2, 250_000), PosSaleLineInput(null, "Delivery", "SERVICES", 1, 100_000))
        // The line totals are 2 × 250_000 + 1 × 100_000 = 600_000. VAT is 600_000 × 750 / 10_000 =
        // 45_000, so the total is 645_000.
        val invoice = ok(MerchantCommerceClient.createInvoice(base, token, "Kemi Bello", "kemi@mail.ng", "0809", "2026-12-31", lines, 750, "thanks"))
        assertEquals(listOf(600_000L, 45_000L, 645_000L), listOf(invoice.subtotalMinor, invoice.vatMinor, invoice.totalMinor))
        assertEquals("UNPAID", invoice.status)
        assertEquals(listOf(invoice.invoiceCode), ok(MerchantCommerceClient.fetchInvoices(base, token)).map { it.invoiceCode })
        // The invoice's customer appears in the customer list even while the invoice is UNPAID.
        // The customer has one order, and the full invoice total counts as spent.
        val kemi = ok(MerchantCommerceClient.fetchCustomers(base, token)).single { it.customerEmail == "kemi@mail.ng" }
        assertEquals(1 to 645_000L, kemi.ordersCount to kemi.totalSpentMinor)
    }

    @Test
    fun posSaleTakesStockDownAndTheSummaryCountsIt() {
        val soap = product("Soap", 50_000, 6)
        val sale = ok(MerchantCommerceClient.recordPosSale(base, token, "Tolu", "CASH", "Musa",
            listOf(PosSaleLineInput(soap.productId, "Soap", "FOOD", 3, 50_000)), discountMinor = 10_000))
        // The total is 3 × 50_000 = 150_000, less the 10_000 discount, giving 140_000.
        assertEquals(140_000L, sale.totalMinor)
        // Only 3 of the 6 remain, so asking for 4 is refused with OUT_OF_STOCK. The summary and
        // stock checks below show this refused sale left nothing behind.
        val out = MerchantCommerceClient.recordPosSale(base, token, "Tolu", "CASH", null, listOf(PosSaleLineInput(soap.productId, "Soap", "FOOD", 4, 50_000)))
        assertEquals("OUT_OF_STOCK", (out as CommerceApiResult.Error).reason)

        val summary = ok(MerchantCommerceClient.fetchPosSummary(base, token))
        assertEquals(1 to 140_000L, summary.totalSalesCount to summary.todayGrossMinor)
        // The profit is the gross less the cost of goods: 140_000 − 3 × 25_000 = 65_000.
        assertEquals(140_000L - 75_000L, summary.estimatedProfitMinor)
        // Soap, now at 3, is the one product expected to count as low. Beans has no stock count.
        assertEquals(1, summary.lowStockCount)
        assertEquals(listOf(sale.saleId), summary.recentSales.map { it.saleId })
        // 6 − 3 = 3: the sale took stock down, and the refused sale of 4 did not.
        assertEquals(3, ok(MerchantCommerceClient.fetchStorefront(base, token)).products.single { it.productId == soap.productId }.stockCount)
    }

    @Test
    fun livenessVerifyChecksTheProofAgainstItsSession() {
        // These few bytes are sent as the image part(s) of the multipart verify.
        val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte(), 1, 2, 3)
        // Builds the proof JSON from the session's own id, token and challenges. Each challenge
        // gets a 900 ms step, and the anti-spoof score is fixed at 0.9; only the flash colour
        // varies between calls.
        fun proof(session: LivenessSessionPayload, flash: String) = JSONObject().put("sessionId", session.sessionId)
            .put("sessionToken", session.sessionToken).put("flashColor", flash).put("antiSpoofScore", 0.9)
            .put("steps", JSONArray(session.challenges.map { JSONObject().put("challenge", it).put("durationMs", 900) })).toString()

        val first = ok(MerchantCommerceClient.createLivenessSession(base, token))
        assertEquals(3, first.challenges.size)
        // Picks a colour that is certain to differ from the session's.
        val wrongFlash = if (first.flashColor == "CYAN") "AMBER" else "CYAN"
        // Only one image is sent here (the second is null). The refusal is caused by the flash
        // colour, as its 422 message says.
        val refused = MerchantCommerceClient.verifyLivenessMultipart(base, token, jpeg, null, proof(first, wrongFlash), "SN-1") as CommerceApiResult.Error
        assertEquals(422 to "LIVENESS_FAILED", refused.code to refused.reason)
        assertEquals("The flash colour does not match the session.", refused.message)

        val second = ok(MerchantCommerceClient.createLivenessSession(base, token))
        // The same session with its own colour passes. The base address has a trailing slash, and
        // the Ok data is the plain status string.
        assertEquals("PASSED", ok(MerchantCommerceClient.verifyLivenessMultipart("$base/", token, jpeg, jpeg, proof(second, second.flashColor), "SN-1")))
        // Sending the same passed proof again finds no session, so a session cannot be verified
        // twice.
        val reused = MerchantCommerceClient.verifyLivenessMultipart(base, token, jpeg, jpeg, proof(second, second.flashColor), "SN-1")
        assertEquals("SESSION_NOT_FOUND", (reused as CommerceApiResult.Error).reason)
        // The bootstrap reflects the pass for the account.
        assertTrue(ok(MerchantCommerceClient.fetchBootstrap(base, token)).livenessPassed)
    }
}
