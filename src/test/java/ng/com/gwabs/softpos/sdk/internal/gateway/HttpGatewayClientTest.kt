/*
 * HttpGatewayClient against the gateway stand-in on loopback: activation with a code and the
 * signed parameters, card authorizations with status and reversal, the diagnostics echo, QR, RTP
 * and transfer intents, and the refusals and transport failures the client must report with the
 * right GatewayException kind.
 */
package ng.com.gwabs.softpos.sdk.internal.gateway

import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.time.LocalDate
import java.time.OffsetDateTime
import java.util.Date
import java.util.UUID
import ng.com.gwabs.softpos.kernel.oda.CapkSet
import ng.com.gwabs.softpos.sdk.TransferState
import ng.com.gwabs.softpos.sdk.TxnRequest
import ng.com.gwabs.softpos.sdk.internal.TmsKeys
import ng.com.gwabs.softpos.sdk.internal.terminal.SignedParameterSet
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Enumerated
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DEROctetString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.Extensions
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import stubs.gateway.GatewayStandIn

class HttpGatewayClientTest {

    /** One clock for the stand-in and the client, moved by the tests. */
    private var now = System.currentTimeMillis() / 1000
    /**
     * port = 0 lets the OS pick a free port, which is read back through standIn.baseUrl. The
     * server reads the same `now` field as the clients, so moving it ages tickets and timestamps
     * on both sides at once.
     */
    private val standIn = GatewayStandIn(port = 0, nowEpochSeconds = { now })
    /**
     * P-256 device key that activation registers. The default signer in client() signs every
     * request with its private half, and the BAD_SIGNATURE case swaps in a different key.
     */
    private val device = ecKeyPair()
    /**
     * Set by activate() and read lazily through ticketProvider, so each client sees the current
     * ticket. authorization() and the intent requests embed it with !!, so they need activate() to
     * have run.
     */
    private var ticket: String? = null
    /**
     * Counts invalidateTicket calls; only the expired-ticket refusal is expected to raise it to 1,
     * and the signature and timestamp refusals leave it unchanged.
     */
    private var ticketsInvalidated = 0
    private lateinit var code: String
    private lateinit var activated: ActivationApi.Activated

    /**
     * Order matters: the server must be up before the code is issued, and the challenge returned
     * by activationChallenge must be embedded in the attestation chain sent to activationComplete.
     * Only after that can a ticket be requested for TERMINAL.
     */
    @Before
    fun activate() {
        standIn.start()
        val client = client()
        code = standIn.issueActivationCode(TERMINAL, MERCHANT)
        val challenge = client.activationChallenge(
            code.toCharArray(),
            TENANT,
            ActivationApi.DeviceInfo("test-model", "15", "ng.test.app"),
        )
        activated = client.activationComplete(
            challenge.activationId, device.public.encoded, attestationChain(device.public, challenge.challenge),
        )
        // A fresh 32-byte nonce, with the request hash computed from TERMINAL and the same nonce.
        // The ticket is issued at the shared `now`, which a later test moves forward to expire it.
        val nonce = ByteArray(32).also(SecureRandom()::nextBytes)
        ticket = client.ticket(TERMINAL, nonce, now, CanonicalTicketRequest.requestHash(TERMINAL, nonce), emptyList()).ticket
    }

    @After
    fun stop() = standIn.stop()

    @Test
    fun activationYieldsTmsSignedParametersThatSyncAgainAndTheCodeIsSpent() {
        // The TMS key from the activation response verifies both the initial parameter set and the
        // CAPK set inside it, and the parameter set is checked against TERMINAL and the current
        // clock.
        val tmsKey = TmsKeys.parsePublicKey(activated.tmsPublicKeyDer)
        assertEquals(TERMINAL, activated.terminalId)
        assertEquals(MERCHANT, activated.merchantId)
        val set = SignedParameterSet.verifyAndParse(
            activated.parametersPayload, activated.parametersSignature, tmsKey, TERMINAL, now,
        )
        assertEquals(MERCHANT, set.merchantId)
        assertTrue(CapkSet.parseSigned(set.capkSet, tmsKey, LocalDate.now()).size() > 0)

        // Fetching by the version just verified must return a set that still verifies under the
        // same TMS key and names TENANT.
        val fetched = client().parameters(TERMINAL, set.version, now)
        assertEquals(TENANT, SignedParameterSet.verifyAndParse(fetched.payload, fetched.signature, tmsKey, TERMINAL, now).tenantId)

        // activate() already consumed this code, so reusing it is refused before processing and
        // reported as NOT_SENT.
        val error = assertThrows(GatewayException::class.java) {
            client().activationChallenge(code.toCharArray(), TENANT, ActivationApi.DeviceInfo("m", "15", "a"))
        }
        assertEquals(GatewayException.Kind.NOT_SENT to "INVALID_ACTIVATION_CODE", error.kind to error.reason)
    }

    @Test
    fun approvedAuthorizationIsFoundByStatusThenReversed() {
        val client = client()
        val request = authorization(150_000)

        // The cast fails the test if the gateway returns any other AuthorizationResponse subtype.
        val approved = client.authorize(request) as AuthorizationResponse.Approved

        assertEquals("VISA", approved.details?.scheme)
        // Status is looked up by the client-chosen requestId. It must echo the rrn and stan of the
        // approval, and after reverse() the same lookup reports REVERSED.
        val status = client.status(request.requestId)!!
        assertEquals(listOf(GatewayStatus.APPROVED, approved.rrn, approved.stan), listOf(status.status, status.rrn, status.stan))
        assertEquals(GatewayStatus.REVERSED, client.reverse(request.requestId)!!.status)
        assertEquals(GatewayStatus.REVERSED, client.status(request.requestId)!!.status)
    }

    @Test
    fun amountEndingIn51KoboIsDeclined() {
        // 150_051 minor units ends in 51 kobo, and the declined response carries "51" as its
        // response code.
        val declined = client().authorize(authorization(150_051)) as AuthorizationResponse.Declined

        assertEquals("51", declined.responseCode)
    }

    @Test
    fun echoReportsTheGatewayClock() {
        val echo = client().diagnosticsEcho()

        assertEquals("OK", echo.status)
        // Exact equality holds because the server and the client read the same `now` field.
        assertEquals(now, echo.serverTimeEpochSeconds)
        assertTrue(echo.switchEchoOk)
    }

    @Test
    fun qrIntentIsPendingUntilPaid() {
        val client = client()
        val created = client.createQrIntent(
            QrIntentCreateRequest(UUID.randomUUID().toString(), TENANT, MERCHANT, TERMINAL, 2_500, "566", "order-7", ticket!!)
        ) as QrCreateOutcome.Created
        val intentId = created.snapshot.intentId
        assertTrue(created.snapshot.qrPayload.startsWith("000201"))
        // A new intent reports PENDING until markPaid flips it on the server side. The next poll
        // then returns APPROVED with a six-character authCode.
        assertEquals(QrIntentStatusSnapshot.PENDING, client.qrStatus(intentId)!!.status)

        standIn.markPaid(intentId)

        val paid = client.qrStatus(intentId)!!
        assertEquals(QrIntentStatusSnapshot.APPROVED, paid.status)
        assertEquals(6, paid.authCode?.length)
    }

    @Test
    fun rtpIntentShowsTheMaskedPhoneAndSettlesWhenPaid() {
        val client = client()
        val created = client.createRtpIntent(
            RtpIntentCreateRequest(
                UUID.randomUUID().toString(), TENANT, MERCHANT, TERMINAL, 9_900, "566", "order-8",
                "08031234567".toCharArray(), ticket!!,
            )
        ) as RtpCreateOutcome.Created
        // The 11-digit number keeps its first four and last four digits with three asterisks
        // between them: 0803 + *** + 4567.
        assertEquals("0803***4567", created.snapshot.maskedPhone)

        standIn.markPaid(created.snapshot.intentId)

        // RTP intents are polled through qrStatus, the same status call that QR intents use.
        assertEquals(QrIntentStatusSnapshot.APPROVED, client.qrStatus(created.snapshot.intentId)!!.status)
    }

    @Test
    fun transferIsPendingWithAnAccountUntilPaid() {
        val client = client()
        val created = client.createTransfer(UUID.randomUUID().toString(), MERCHANT, TERMINAL, TxnRequest(250_000, "order-9"))
        assertEquals(TransferState.PENDING, created.state)
        // The created transfer carries a 10-character account number and stays PENDING until
        // markPaid, after which the status has a non-empty settledReference.
        assertEquals(10, created.accountNumber?.length)
        assertEquals(TransferState.PENDING, client.transferStatus(created.intentId)!!.state)

        standIn.markPaid(created.intentId)

        val paid = client.transferStatus(created.intentId)!!
        assertEquals(TransferState.PAID, paid.state)
        assertTrue(paid.settledReference!!.isNotEmpty())
    }

    @Test
    fun forgedSignatureStaleTimestampAndExpiredTicketAreRefusedBeforeProcessing() {
        // A key pair the gateway never registered, so its signatures cannot match the device key.
        val otherKey = ecKeyPair()
        val forged = assertThrows(GatewayException::class.java) {
            client(signer = { sign(otherKey.private, it) }).diagnosticsEcho()
        }
        // This client's clock runs 600 seconds behind the server, so its signed timestamp is
        // refused as stale while the ticket is still valid.
        val stale = assertThrows(GatewayException::class.java) { client(clock = { now - 600 }).diagnosticsEcho() }
        // Moving the shared clock 301 seconds ahead expires the ticket issued in activate(). It
        // happens after the other two cases, which still rely on the unexpired ticket.
        now += 301
        val expired = assertThrows(GatewayException::class.java) { client().diagnosticsEcho() }

        assertEquals(
            listOf("BAD_SIGNATURE", "STALE_TIMESTAMP", "BAD_TICKET"),
            listOf(forged, stale, expired).map { it.reason },
        )
        // All three refusals are reported as NOT_SENT, and only the BAD_TICKET one made the client
        // call invalidateTicket.
        assertTrue(listOf(forged, stale, expired).all { it.kind == GatewayException.Kind.NOT_SENT })
        assertEquals(1, ticketsInvalidated)
    }

    @Test
    fun downGatewayIsNotSentButASilentOneLeavesTheOutcomeUnknown() {
        // The client is built while the server is up, then the server stops, so the connection
        // itself fails and the request never leaves: NOT_SENT with CONNECT_FAILED.
        val down = client()
        standIn.stop()
        val refused = assertThrows(GatewayException::class.java) { down.authorize(authorization(1_000)) }
        assertEquals(GatewayException.Kind.NOT_SENT to "CONNECT_FAILED", refused.kind to refused.reason)

        // A bound listening socket whose accept() is never called. The OS can still complete the
        // connection, so the request is written but no reply ever comes. After the 500 ms read
        // timeout the client cannot tell whether the gateway acted, hence OUTCOME_UNKNOWN.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            val url = URI("http", null, silent.inetAddress.hostAddress, silent.localPort, "/", null, null).toString()
            val unknown = assertThrows(GatewayException::class.java) { client(baseUrl = url).authorize(authorization(1_000)) }
            assertEquals(GatewayException.Kind.OUTCOME_UNKNOWN to "IO_ERROR", unknown.kind to unknown.reason)
        }
    }

    /**
     * By default the client talks to standIn.baseUrl with the registered device key and the shared
     * clock, and each failure test overrides signer, clock or baseUrl. Empty pins and
     * allowCleartextForLoopback let it use plain http on loopback, and readTimeoutMs = 500 bounds
     * the silent-socket case.
     */
    private fun client(
        signer: DeviceSigner = DeviceSigner { sign(device.private, it) },
        clock: () -> Long = { now },
        baseUrl: String = standIn.baseUrl,
    ) = HttpGatewayClient(
        baseUrl = baseUrl,
        certificatePins = emptyList(),
        allowCleartextForLoopback = true,
        signer = signer,
        readTimeoutMs = 500,
        tenantId = TENANT,
        terminalId = { TERMINAL },
        ticketProvider = { ticket },
        invalidateTicket = { ticketsInvalidated++ },
        nowEpochSeconds = clock,
        pilotTestTerminalIds = emptySet(),
    )

    /**
     * A purchase with fixed test card fields where only the amount varies. requestId is a fresh
     * UUID, so status and reverse find exactly this request.
     */
    private fun authorization(amountMinor: Long) = AuthorizationRequest(
        requestId = UUID.randomUUID().toString(), tenantId = TENANT, merchantId = MERCHANT, terminalId = TERMINAL,
        type = "PURCHASE", amountMinor = amountMinor, currency = "566",
        localDateTime = OffsetDateTime.now().toString(), posEntryMode = "071", cvm = "NO_CVM",
        maskedPan = "411111******1111", encryptedCardData = ByteArray(32) { it.toByte() },
        cardKsn = "FFFF9876543210E00001", aid = "A0000000031010", pinBlock = null, pinKsn = null,
        emvData = "9F2608C2A1B3D4E5F60718", attestationTicket = ticket!!,
    )

    /**
     * A device certificate carrying [challenge] in a key-attestation extension, signed by a test
     * root, then the self-signed root.
     */
    private fun attestationChain(deviceKey: PublicKey, challenge: ByteArray): List<ByteArray> {
        // A fresh root key for each chain; it signs both the device certificate and its own.
        val root = ecKeyPair()
        // The challenge is the fifth element of the sequence, and the other elements are fixed
        // values.
        val keyDescription = DERSequence(
            arrayOf<ASN1Encodable>(
                ASN1Integer(3), ASN1Enumerated(1), ASN1Integer(4), ASN1Enumerated(1),
                DEROctetString(challenge), DEROctetString(ByteArray(0)), DERSequence(), DERSequence(),
            )
        )
        // The extension is non-critical, and its value wraps the DER of the sequence in an OCTET
        // STRING, as X.509 extension values require.
        val extension = Extension(ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17"), false, DEROctetString(keyDescription.encoded))
        // The leaf comes first and the root last.
        return listOf(
            certificate(deviceKey, root.private, "CN=device", Extensions(extension)),
            certificate(root.public, root.private, "CN=root", null),
        )
    }

    /**
     * Builds a minimal v3 certificate whose issuer is always CN=root and whose serial is always 1.
     * The TBS part is signed with issuerKey using ECDSA with SHA-256, and the result is the DER
     * SEQUENCE of TBS, algorithm and signature bit string.
     */
    private fun certificate(key: PublicKey, issuerKey: PrivateKey, subject: String, extensions: Extensions?): ByteArray {
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1))
            setIssuer(X500Name("CN=root"))
            setSubject(X500Name(subject))
            setStartDate(Time(Date(0)))
            setEndDate(Time(Date(4_102_444_800_000)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.encoded))
            setSignature(algorithm)
            // Only the device certificate carries extensions; the root passes null.
            extensions?.let(::setExtensions)
        }.generateTBSCertificate()
        return DERSequence(arrayOf(tbs, algorithm, DERBitString(sign(issuerKey, tbs.encoded)))).encoded
    }

    private companion object {
        const val TENANT = "tenant-1"
        const val MERCHANT = "MERCHANT-1"
        const val TERMINAL = "TID00001"

        /**
         * P-256 key pairs for the device, the per-chain roots and the wrong-key signer.
         */
        fun ecKeyPair(): KeyPair =
            KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

        /**
         * Returns the DER-encoded ECDSA signature that SHA256withECDSA produces. It is used both
         * for request signing and for certificate signing.
         */
        fun sign(key: PrivateKey, data: ByteArray): ByteArray =
            Signature.getInstance("SHA256withECDSA").run {
                initSign(key)
                update(data)
                sign()
            }
    }
}
