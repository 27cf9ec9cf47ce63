/*
 * TeasyPartnerSampleAdapter against the Teasy partner API stand-in on the HTTPS stand-in host,
 * with the apiKey and partner secret the stand-in issued: echo comes back with the nonce the
 * stand-in decrypted; a purchase whose card data the engine's cipher sealed under the secret is
 * decided by the stand-in's rule and then queried and reversed from its state; errors surface as
 * TeasyApiException fields.
 */
package ng.com.gwabs.merchant.tms

import ng.com.gwabs.softpos.crypto.PartnerSealKey
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.standin.StandInHost
import stubs.switches.TeasyPartnerStandIn

@RunWith(RobolectricTestRunner::class)
class TeasyPartnerTest {

    companion object {
        private val teasy = TeasyPartnerStandIn()
        private val host = StandInHost()

        @BeforeClass @JvmStatic
        fun standIns() {
            teasy.prefixes.forEach { host.mount(it, teasy.handler) }
            // Starts the host and makes this JVM trust it, so the adapter's HTTPS calls to
            // host.origin go through.
            host.start().trustInThisProcess()
        }

        @AfterClass @JvmStatic
        fun stopStandIns() = host.stop()
    }

    private val adapter = TeasyPartnerSampleAdapter()
    /**
     * JUnit makes a new instance for each test, so each test is issued its own apiKey, secret and
     * terminal id.
     */
    private val partner = teasy.issueCredentials("2033AB12")
    /**
     * The secret is sent as its UTF-8 bytes. The same bytes seal the card data in payload().
     */
    private val secret get() = partner.partnerSecret.toByteArray(Charsets.UTF_8)

    @Test
    fun echoComesBackWithTheNonceTheSwitchDecrypted() {
        // The nonce comes back as 32 lower-case hex characters.
        val echo = adapter.echo(host.origin, partner.apiKey, secret)
        assertTrue(echo.ok)
        assertTrue(echo.nonce, echo.nonce.matches(Regex("[0-9a-f]{32}")))
        assertNotNull(echo.serverTime)
    }

    @Test
    fun purchaseDecidesByAmountThenStatusAndReversalFromState() {
        val sale = payload("200000000001", 75_000L)
        val approved = adapter.submitTransaction(host.origin, partner.apiKey, sale)
        assertEquals(listOf(true, "00", "ISSUER"), listOf(approved.approved, approved.responseCode, approved.switchLeg))
        assertEquals(6, approved.approvalCode!!.length)
        // Submitting the same payload, with the same RRN, again returns an equal result, not a new
        // decision.
        assertEquals(approved, adapter.submitTransaction(host.origin, partner.apiKey, sale))

        // Only the RRN and amount differ from the approved sale, and the decline carries response
        // code 51.
        val declined = adapter.submitTransaction(host.origin, partner.apiKey, payload("200000000002", 75_051L))
        assertEquals(listOf(false, "51"), listOf(declined.approved, declined.responseCode))

        // The status for the approved RRN carries the approval code as its auth code and is not
        // yet reversed.
        val status = adapter.queryTransactionStatus(host.origin, partner.apiKey, secret, partner.terminalId, sale.rrn)
        assertEquals(listOf("approved", "00", approved.approvalCode, false), listOf(status.status, status.responseCode, status.authCode, status.reversed))
        val reversal = adapter.reverseTransaction(host.origin, partner.apiKey, secret, partner.terminalId, sale.rrn)
        assertTrue(reversal.reversed)
        assertEquals(partner.terminalId, reversal.terminalId)
        assertTrue(adapter.queryTransactionStatus(host.origin, partner.apiKey, secret, partner.terminalId, sale.rrn).reversed)
    }

    @Test
    fun switchErrorsSurfaceAsApiExceptions() {
        // A wrong secret is refused with 401 and the AUTH_ERROR category.
        val wrongSecret = assertThrows(TeasyApiException::class.java) { adapter.echo(host.origin, partner.apiKey, "not-the-secret".toByteArray()) }
        assertEquals(listOf(401, TeasyErrorCategory.AUTH_ERROR), listOf(wrongSecret.httpCode, wrongSecret.category))

        val missing = assertThrows(TeasyApiException::class.java) {
            // An RRN never submitted for this terminal is 404. The server's code and message reach
            // the exception fields.
            adapter.queryTransactionStatus(host.origin, partner.apiKey, secret, partner.terminalId, "200000000009")
        }
        assertEquals(listOf(404, "error", "No attempt for this terminal and RRN.", TeasyErrorCategory.TERMINAL_NOT_FOUND),
            listOf(missing.httpCode, missing.apiErrorCode, missing.serverMessage, missing.category))

        val sale = payload("200000000003", 9_000L)
        // The issuer is taken offline only for this one submission. The finally block restores it
        // even if the assertion fails, so other tests see it online.
        teasy.issuerOnline = false
        val sent = try {
            assertThrows(TeasyApiException::class.java) { adapter.submitTransaction(host.origin, partner.apiKey, sale) }
        } finally {
            teasy.issuerOnline = true
        }
        assertEquals(listOf(503, TeasyErrorCategory.OUTCOME_UNKNOWN), listOf(sent.httpCode, sent.category))
        assertEquals("pending", adapter.queryTransactionStatus(host.origin, partner.apiKey, secret, partner.terminalId, sale.rrn).status)
    }

    /**
     * The card data is sealed with a PBKDF2 passphrase key built from the apiKey and secret. The
     * reference is "REF-" plus the RRN, so each RRN yields one distinct sale.
     */
    private fun payload(rrn: String, amountMinor: Long) = enginePayload(
        PartnerSealKey.Pbkdf2Passphrase(partner.apiKey, secret), partner.terminalId, "TEASY-${partner.terminalId}", "SN-TEASY-1",
        "REF-$rrn", rrn, amountMinor,
    )
}
