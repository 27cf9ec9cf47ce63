/*
 * GwabsManagedSwitchAdapter against the managed-switch stand-in on the HTTPS stand-in host: the
 * bootstrap profile parses and its injection ends in the engine's licence refusal; card data
 * sealed to the bootstrap key is authorized by the stand-in's rule (a repeat reference answers
 * from its state) and reversed; switch errors surface as ManagedSwitchApiException fields.
 */
package ng.com.gwabs.merchant.tms

import android.os.Looper
import java.net.HttpURLConnection
import java.net.URI
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.atomic.AtomicBoolean
import ng.com.gwabs.softpos.crypto.PartnerPayloadCipher
import ng.com.gwabs.softpos.crypto.PartnerSealKey
import ng.com.gwabs.softpos.kernel.api.CardDataRecord
import ng.com.gwabs.softpos.kernel.tlv.Tlv
import ng.com.gwabs.softpos.kernel.util.Hex
import ng.com.gwabs.softpos.sdk.EncryptedPayloadEnvelope
import ng.com.gwabs.softpos.sdk.EncryptedTransactionPayload
import ng.com.gwabs.softpos.sdk.Environment
import ng.com.gwabs.softpos.sdk.HeadlessConfig
import ng.com.gwabs.softpos.sdk.LicenseConfig
import ng.com.gwabs.softpos.sdk.SoftPosEngine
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreProvider
import stubs.license.RefusingLicenseServer
import stubs.standin.StandInHost
import stubs.switches.ManagedSwitchStandIn

/**
 * All three tests share one switch and host through the companion object. Of the sessions,
 * session-2 is bootstrapped both here and in switchErrorsSurfaceAsApiExceptions.
 */
@RunWith(RobolectricTestRunner::class)
class ManagedSwitchTest {

    companion object {
        private val sessions = setOf("session-1", "session-2", "session-3")
        /**
         * The switch accepts a bearer token only if the predicate finds it in sessions. Any other
         * token, such as "expired" in the error test, is answered with 401.
         */
        private val switch = ManagedSwitchStandIn { it in sessions }
        private val host = StandInHost()

        @BeforeClass @JvmStatic
        fun standIns() {
            // Each prefix the switch serves is mounted before start(), and the started host is
            // then trusted by this process for HTTPS.
            switch.prefixes.forEach { host.mount(it, switch.handler) }
            host.start().trustInThisProcess()
        }

        @AfterClass @JvmStatic
        fun stopStandIns() = host.stop()
    }

    private val adapter = GwabsManagedSwitchAdapter()

    @Test
    fun bootstrapProfileParsesAndItsInjectionIsRefusedByTheEngine() {
        // The profile is fetched through the test's own bootstrap helper, so the parser is
        // exercised on the exact body the switch sends.
        val profile = bootstrap("session-1")
        assertTrue(profile.ready)
        assertEquals("5411", profile.mcc)
        // A DUKPT initial key of 32 hex characters is 16 bytes.
        assertEquals(32, profile.pinDukptInitialKeyHex!!.length)
        // The card key arrives as Base64 SPKI DER. Decoding it and generating a public key proves
        // that it is a usable RSA key.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(profile.cardPublicKeySpkiB64)))
        assertEquals("RSA", key.algorithm)
        // Bootstrapping session-1 again gives an equal profile, while session-2 gets a different
        // internal TID, so each terminal is tied to its session.
        assertEquals(profile, bootstrap("session-1"))
        assertNotEquals(profile.internalTid, bootstrap("session-2").internalTid)
        // The relocation reply names the internal TID from session-1's bootstrap, which shows the
        // switch resolved the relocation to that session's terminal.
        assertEquals(
            "Relocation request submitted for terminal ${profile.internalTid}. Awaiting GWABS compliance approval.",
            adapter.requestRelocation(host.origin, "session-1", 6.5, 3.4, "Shop moved"),
        )

        // bootstrapAndInject does not stop at parsing; it goes on to inject into the engine, and
        // the refusing licence server makes it throw.
        val refused = refusedByEngine { adapter.bootstrapAndInject(host.origin, "session-1") }
        assertTrue(refused.message, refused.message!!.startsWith(LICENCE_REFUSAL))
    }

    @Test
    fun authorizeDecidesByAmountRepeatsFromStateAndReverses() {
        val profile = bootstrap("session-3")
        // The 150_000 approval is credited net of 750, giving 149_250. Repeating reference REF-1
        // with the same amount yields the same RRN from sealedPayload, and the switch answers it
        // with an equal result.
        val approved = authorize("session-3", sealedPayload(profile, "REF-1", 150_000L))
        assertTrue(approved.approved)
        assertEquals("00", approved.responseCode)
        assertEquals(6, approved.authCode!!.length)
        assertEquals(profile.internalTid, approved.internalTid)
        assertEquals(150_000L - 750L, approved.netCreditedMinor)
        assertEquals(approved, authorize("session-3", sealedPayload(profile, "REF-1", 150_000L)))

        // Raising the amount by 51 to 150_051 turns the answer into a "51" decline with no auth
        // code.
        val declined = authorize("session-3", sealedPayload(profile, "REF-2", 150_051L))
        assertFalse(declined.approved)
        assertEquals("51", declined.responseCode)
        assertNull(declined.authCode)

        // Reversing approved REF-1 with its RRN succeeds, and a second reversal answers "Already
        // reversed.". The declined REF-2 gives false with "12", and the unknown REF-9 gives "25".
        // These codes are only compared, not interpreted.
        val reversal = adapter.reverse(host.origin, "session-3", "REF-1", approved.rrn)
        assertTrue(reversal.reversed)
        assertEquals(approved.rrn, reversal.rrn)
        assertEquals("Already reversed.", adapter.reverse(host.origin, "session-3", "REF-1", null).message)
        assertEquals(listOf(false, "12"), adapter.reverse(host.origin, "session-3", "REF-2", null).let { listOf(it.reversed, it.responseCode) })
        assertEquals("25", adapter.reverse(host.origin, "session-3", "REF-9", null).responseCode)
    }

    @Test
    fun switchErrorsSurfaceAsApiExceptions() {
        val profile = bootstrap("session-2")
        val payload = sealedPayload(profile, "REF-E1", 20_000L)
        // This payload is built here but sent only while the processor is offline, so its
        // reference has no earlier outcome at the switch.
        val unsent = sealedPayload(profile, "REF-E2", 20_000L)

        // REF-E1 is recorded at 20_000 first. Reusing that reference at 20_100 is then rejected
        // with 409 and uncertain false.
        authorize("session-2", payload)
        val reused = assertThrows(ManagedSwitchApiException::class.java) { authorize("session-2", payload.copy(amountMinor = 20_100L)) }
        assertEquals(listOf(409, "DUPLICATE_REFERENCE", "Reference REF-E1 was used for another amount.", false),
            reused.let { listOf(it.httpCode, it.code, it.userMessage, it.uncertain) })
        // The JDK's HttpURLConnection drops a 401 body in fixed-length streaming mode: only the status is left.
        assertEquals(401, assertThrows(ManagedSwitchApiException::class.java) { authorize("expired", payload) }.httpCode)

        // processorOnline is shared state and is restored in finally. While the processor is
        // offline, authorize throws a 504 PROCESSOR_TIMEOUT marked uncertain.
        switch.processorOnline = false
        val unknown = try {
            assertThrows(ManagedSwitchApiException::class.java) { authorize("session-2", unsent) }
        } finally {
            switch.processorOnline = true
        }
        assertEquals(listOf(504, "PROCESSOR_TIMEOUT", true), listOf(unknown.httpCode, unknown.code, unknown.uncertain))

        val cleartext = assertThrows(ManagedSwitchApiException::class.java) {
            adapter.authorize(host.origin.replace("https://", "http://"), "session-2", payload, "00", "OP1", "Ade")
        }
        assertEquals(listOf(null, "TLS_REQUIRED", false), listOf(cleartext.httpCode, cleartext.code, cleartext.uncertain))
    }

    /**
     * Fixes account type "00" and operator OP1/Ade, so the tests vary only the token and the
     * payload.
     */
    private fun authorize(token: String, payload: EncryptedTransactionPayload) =
        adapter.authorize(host.origin, token, payload, accountType = "00", operatorId = "OP1", operatorName = "Ade")

    /** The bootstrap body as the switch sends it, through the adapter's parser. */
    private fun bootstrap(token: String): ManagedTerminalBootstrapResult {
        // The call goes straight to the bootstrap endpoint with a bearer token, bypassing the
        // adapter's own request. It checks for 200 before reading the body as UTF-8.
        val connection = URI.create("${host.origin}/sdk/v1/merchant/terminal-bootstrap").toURL().openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        assertEquals(200, connection.responseCode)
        return adapter.parseBootstrapResponse(connection.inputStream.use { it.readBytes().toString(Charsets.UTF_8) })
    }

    /**
     * The RRN is "0000" followed by the last 8 digits of the reference's hash code read as
     * unsigned, left-padded with zeros to 8, which always gives 12 characters. The same reference
     * therefore always gives the same RRN and STAN.
     */
    private fun sealedPayload(profile: ManagedTerminalBootstrapResult, reference: String, amountMinor: Long) = enginePayload(
        PartnerSealKey.RsaPublicKey(profile.cardEncryptionKeyId, Base64.getDecoder().decode(profile.cardPublicKeySpkiB64)),
        profile.internalTid, profile.merchantId, profile.logicalSerial, reference, "0000" + reference.hashCode().toUInt().toString().takeLast(8).padStart(8, '0'), amountMinor,
    )
}

/**
 * Tests match only this prefix of the engine's refusal message, using startsWith.
 */
internal const val LICENCE_REFUSAL = "No card scheme in the terminal profile is enabled by the current licence"

/**
 * Runs [call] with the engine initialized against the licensing stand-in, which refuses every
 * licence: the engine's refusal is what [call] must end in. Used by the Cradle test too.
 */
internal fun refusedByEngine(call: () -> Unit): IllegalArgumentException {
    // The licensing server is started and the keystore provider installed before the engine is
    // initialized against that server's base URL.
    val licensing = RefusingLicenseServer().start()
    AndroidKeyStoreProvider.install()
    SoftPosEngine.initialize(RuntimeEnvironment.getApplication(), HeadlessConfig(
        environment = Environment.SANDBOX, license = LicenseConfig("TEST-KEY-REFUSED-0001", licensing.baseUrl),
    ))
    try {
        // Besides capturing the exception, this asserts that the engine still reports no
        // configured terminal, so the refused call left no terminal set up.
        return assertThrows(IllegalArgumentException::class.java) { call() }.also { assertFalse(SoftPosEngine.status().terminalConfigured) }
    } finally {
        // Shutdown reports completion through a callback. The loop keeps running Robolectric's
        // main looper until the callback has fired, and only then stops the licensing server, so
        // the next initialization starts from a shut-down engine.
        val done = AtomicBoolean(false)
        SoftPosEngine.shutdown { done.set(true) }
        while (!done.get()) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        licensing.stop()
    }
}

/**
 * A card read's payload as the engine hands it over, its card data sealed by the engine's own
 * PartnerPayloadCipher the way its key vault does (the read itself is refused under the licence
 * stand-in): hybrid keys bind tid|serial|rrn|amount as AAD; PBKDF2 keys carry the transaction
 * fields inside. Used by the Cradle and Teasy tests too.
 */
internal fun enginePayload(
    key: PartnerSealKey, terminalId: String, merchantId: String, serial: String, reference: String, rrn: String, amountMinor: Long,
): EncryptedTransactionPayload {
    // The STAN is the last six characters of the RRN, which is the value the confirmation and
    // reversal calls send back.
    val stan = rrn.takeLast(6)
    // For PBKDF2 keys the transaction fields are sealed inside, with no AAD and without sensitive
    // TLVs. For other keys there are no fields, sensitive TLVs are included, and the AAD is bound,
    // for example "T1|SN|000012345678|150000".
    val pbkdf2 = key is PartnerSealKey.Pbkdf2Passphrase
    val fields = if (!pbkdf2) emptyMap() else
        mapOf("tid" to terminalId, "mid" to merchantId, "sn" to serial, "amount" to amountMinor.toString(), "rrn" to rrn, "stan" to stan)
    // Four fixed primitive TLVs form the card record that is sealed. The payload's masked PAN and
    // PAN sequence number are taken from the sealed result rather than set here.
    val card = CardDataRecord(
        listOf(
            Tlv.primitive(0x5A, Hex.decode("4761739001010119")),
            Tlv.primitive(0x57, Hex.decode("4761739001010119D2512201123456789F")),
            Tlv.primitive(0x5F24, Hex.decode("251231")),
            Tlv.primitive(0x5F34, Hex.decode("01")),
        ),
    )
    val sealed = PartnerPayloadCipher.seal(
        card, key, fields, aad = if (pbkdf2) null else "$terminalId|$serial|$rrn|$amountMinor", includeSensitiveTlv = !pbkdf2,
    )
    // Only the card data and its masked fields come from the seal. The remaining payload fields
    // are fixed values, and no PIN block is sent.
    return EncryptedTransactionPayload(
        reference = reference, rrn = rrn, stan = stan, terminalId = terminalId, merchantId = merchantId, deviceSerial = serial,
        amountMinor = amountMinor, currencyCode = "566", transactionType = "PURCHASE", accountType = "00",
        localDateTimeIso = "2026-01-01T10:00:00", entryMode = "contactless", posEntryMode = "071", posDataCode = "510101511344101",
        cvmPerformed = "NO_CVM", maskedPan = sealed.maskedPan, cardScheme = "VISA", aid = "A0000000031010", applicationLabel = "VISA",
        panSequenceNumber = sealed.panSequenceNumber, tvr = "0000000000", iccDataHex = "9F02060000001500005F2A020566",
        encryptedCardData = EncryptedPayloadEnvelope(
            sealed.scheme.name, sealed.keyId, sealed.ciphertextBase64, sealed.ivBase64, sealed.wrappedKeyBase64, aad = sealed.aad,
        ),
        encryptedPinBlock = null,
    )
}
