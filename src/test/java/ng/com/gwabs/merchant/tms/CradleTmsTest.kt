/*
 * CradleTmsSampleAdapter against the Cradle TMS stand-in on the HTTPS stand-in host: prep brings
 * back the terminal, session token and wrapped PIN key (and, configuring the engine, ends in its
 * licence refusal); a purchase sealed to the TMS card key is decided by the stand-in's rule,
 * repeats answer from its state, and is confirmed; errors surface as CradleApiException fields.
 */
package ng.com.gwabs.merchant.tms

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import ng.com.gwabs.softpos.crypto.PartnerSealKey
import ng.com.gwabs.softpos.sdk.DeviceIdentityInfo
import ng.com.gwabs.softpos.sdk.PinKeyInjection
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.standin.StandInHost
import stubs.switches.CradleTmsStandIn

/**
 * One Robolectric test instance is created per test method, but the TMS and host below live in the
 * companion object and are shared by all three tests. Their state, such as terminals, sessions,
 * recorded purchases and hostOnline, therefore carries over between tests. For that reason each
 * test preps its own serial.
 */
@RunWith(RobolectricTestRunner::class)
class CradleTmsTest {

    companion object {
        private val tms = CradleTmsStandIn()
        private val host = StandInHost()

        @BeforeClass @JvmStatic
        fun standIns() {
            // Every prefix the TMS serves is mounted before the host starts. trustInThisProcess is
            // called on what start() returns, which lets the adapter's HTTPS calls to host.origin
            // succeed.
            tms.prefixes.forEach { host.mount(it, tms.handler) }
            host.start().trustInThisProcess()
        }

        @AfterClass @JvmStatic
        fun stopStandIns() = host.stop()
    }

    private val adapter = CradleTmsSampleAdapter()

    @Test
    fun prepIssuesTerminalSessionAndWrappedPinKeyAndConfiguringTheEngineIsRefused() {
        val first = prep("SN-PREP-1")
        val result = first.prepResult
        assertTrue(result.terminalId.startsWith("2CRD"))
        assertEquals("cradle-rsa-v1", result.cardKeyId)
        assertEquals(5411, first.terminalProfile.merchantCategoryCode)
        // The cast fails the test if prep returns any PIN key injection other than a wrapped TPK.
        val pin = first.pinKeyInjection as PinKeyInjection.WrappedTpk
        // Appending the first 8 bytes turns a double-length TMK into the K1|K2|K1 form that a
        // DESede key spec takes. The same widening is applied to the TPK when the check value is
        // computed.
        val tmk24 = pin.tmkBytes + pin.tmkBytes.copyOf(8)
        val tpk = Cipher.getInstance("DESede/ECB/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(tmk24, "DESede")); doFinal(pin.encryptedTpkBytes)
        }
        // The check value is 8 zero bytes encrypted under the unwrapped TPK. Its first 3 bytes,
        // written as 6 uppercase hex digits, must equal expectedKcvHex, which shows that the TPK
        // was correctly unwrapped with the TMK.
        val kcv = Cipher.getInstance("DESede/ECB/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(tpk + tpk.copyOf(8), "DESede")); doFinal(ByteArray(8))
        }
        assertEquals(kcv.joinToString("") { "%02X".format(it) }.take(6), pin.expectedKcvHex)

        // A second prep for the same serial keeps the terminal ID but issues a new session token.
        // tmsErrorsSurfaceAsApiExceptions uses this to obtain a stale token.
        val again = prep("SN-PREP-1").prepResult
        assertEquals(result.terminalId, again.terminalId)
        assertNotEquals(result.sessionToken, again.sessionToken)

        // With configureEngine set, the adapter goes on to configure the engine, and the licence
        // refusal surfaces as the IllegalArgumentException that refusedByEngine returns.
        val refused = refusedByEngine { prep("SN-PREP-1", configureEngine = true) }
        assertTrue(refused.message, refused.message!!.startsWith(LICENCE_REFUSAL))
    }

    @Test
    fun purchaseDecidesByAmountRepeatsFromStateAndIsConfirmed() {
        val session = prep("SN-BUY-1").prepResult
        val token = session.sessionToken!!
        // This amount, 250_000, is approved, while 1_251 below is declined with "51". Only these
        // two amounts are checked against the TMS's rule. Resending the identical sale returns an
        // equal result.
        val sale = payload(session, "SN-BUY-1", "100000000001", 250_000L)
        val approved = adapter.submitTransaction(host.origin, token, sale)
        assertTrue(approved.approved)
        assertEquals("00", approved.responseCode)
        assertEquals(6, approved.approvalCode!!.length)
        assertEquals(approved, adapter.submitTransaction(host.origin, token, sale))

        val declined = adapter.submitTransaction(host.origin, token, payload(session, "SN-BUY-1", "100000000002", 1_251L))
        assertFalse(declined.approved)
        assertEquals("51", declined.responseCode)
        assertNull(declined.approvalCode)

        // The confirmation carries the sale's own rrn and stan, where the stan is the last six
        // digits of the rrn, as set by enginePayload.
        assertTrue(adapter.confirmTransaction(host.origin, token, session.terminalId, "", sale.rrn, sale.stan))
    }

    @Test
    fun tmsErrorsSurfaceAsApiExceptions() {
        // The second prep for this serial replaces the first prep's session, so stale's token is
        // answered with 401 and SESSION_EXPIRED.
        val stale = prep("SN-ERR-1").prepResult
        val session = prep("SN-ERR-1").prepResult
        val sale = payload(session, "SN-ERR-1", "100000000003", 5_000L)

        val expired = assertThrows(CradleApiException::class.java) { adapter.submitTransaction(host.origin, stale.sessionToken!!, sale) }
        assertEquals(listOf(401, CradleErrorCategory.SESSION_EXPIRED), listOf(expired.httpCode, expired.category))

        // This purchase was never submitted, so confirming it returns 404, and the TMS's error
        // code and message are carried on the exception.
        val unknown = assertThrows(CradleApiException::class.java) {
            adapter.confirmTransaction(host.origin, session.sessionToken!!, session.terminalId, "", sale.rrn, sale.stan)
        }
        assertEquals(listOf(404, "TXN_NOT_FOUND", "No purchase with RRN ${sale.rrn} and this STAN."),
            listOf(unknown.httpCode, unknown.apiErrorCode, unknown.serverMessage))

        // hostOnline is shared state, so it is restored in finally; otherwise a failed assertion
        // would leave later tests facing an offline host.
        tms.hostOnline = false
        val sent = try {
            assertThrows(CradleApiException::class.java) { adapter.submitTransaction(host.origin, session.sessionToken!!, sale) }
        } finally {
            tms.hostOnline = true
        }
        assertEquals(listOf(502, CradleErrorCategory.OUTCOME_UNKNOWN), listOf(sent.httpCode, sent.category))
    }

    /**
     * The device is not hardware-backed and has NFC available and enabled. The TMS's card public
     * key is passed as the partner RSA key, which is why the payloads below are sealed to that
     * same key.
     */
    private fun prep(serial: String, configureEngine: Boolean = false) = adapter.prepDevice(
        host.origin,
        DeviceIdentityInfo(serial, "00", "", "Pixel", "Google", "15", isHardwareBacked = false, nfcAvailable = true, nfcEnabled = true),
        partnerRsaPublicKeySpkiDer = tms.cardPublicKeySpki,
        configureEngine = configureEngine,
    )

    /** The serial is the one prep pinned, as the engine stamps it after prep. */
    private fun payload(session: TmsPrepResult, serial: String, rrn: String, amountMinor: Long) = enginePayload(
        PartnerSealKey.RsaPublicKey(session.cardKeyId, tms.cardPublicKeySpki),
        session.terminalId, session.merchantId, serial, "REF-$rrn", rrn, amountMinor,
    )
}
